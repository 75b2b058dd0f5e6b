/*
 * A deferred check that a folder node still matches what the provider reports now. After the
 * cancellation check, it fetches the document again by id and compares it with the recorded node.
 * Any difference fails with folder_source_changed.
 */
package ai.branefen.bellevo;

import android.content.Context;
import android.net.Uri;

final class DocumentVerifier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final Context context;
    public final Uri uri;
    public final NativeFolderTransfer.Node node;
    public final long startNanos;

    public DocumentVerifier(long startNanos, NativeFolderTransfer.Node node, Context context, Uri uri) {
        super(0);
        this.context = context;
        this.uri = uri;
        this.node = node;
        this.startNanos = startNanos;
    }

    @Override
    public final Object invoke() {
        NativeFolderTransfer.checkCancelled(this.startNanos);
        NativeFolderTransfer.Node target = this.node;
        // What counts as a difference is whatever Node.equals compares; when nothing differs, the
        // step returns Unit.
        if (!NativeFolderTransfer.getDocument(this.context, this.uri, target.documentId).equals(target)) {
            throw new IllegalArgumentException("folder_source_changed");
        }
        return kotlin.Unit.INSTANCE;
    }
}
