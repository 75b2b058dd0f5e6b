package ai.branefen.bellevo;

final class CompletedResult extends s3.h implements r3.a_2 {
    protected CompletedResult() {
        super(0);
    }

    public final Object a() {
        return g3.f_2.c;
    }
}
