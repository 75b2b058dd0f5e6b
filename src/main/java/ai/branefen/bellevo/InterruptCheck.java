package ai.branefen.bellevo;

final class InterruptCheck extends s3.h implements r3.a_2 {
    static {
        new InterruptCheck(0);
    }

    @Override
    public final Object a() {
        return Boolean.valueOf(Thread.currentThread().isInterrupted());
    }

    public InterruptCheck(int arity) {
        super(arity);
    }
}
