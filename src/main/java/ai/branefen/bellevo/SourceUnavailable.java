package ai.branefen.bellevo;

final class SourceUnavailable extends s3.h implements r3.a_2 {
    protected SourceUnavailable() {
        super(0);
    }

    public final Object a() {
        throw new IllegalStateException("folder_source_unavailable");
    }
}
