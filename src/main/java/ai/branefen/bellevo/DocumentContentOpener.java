/*
 * A deferred step that opens a read stream for one document inside a granted folder tree. It runs
 * the transfer's cancellation check and refuses directory nodes. Then it resolves the node's
 * documentId against the tree URI and returns the open InputStream, which the caller must close.
 */
package ai.branefen.bellevo;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.InputStream;

final class DocumentContentOpener extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final NativeFolderTransfer.Node node;
    public final Context context;
    public final Uri uri;
    public final long startNanos;

    public DocumentContentOpener(long startNanos, NativeFolderTransfer.Node node, Context context, Uri uri) {
        super(0);
        this.node = node;
        this.context = context;
        this.uri = uri;
        this.startNanos = startNanos;
    }

    @Override
    public final Object invoke() {
        try {
            InputStream openInputStream;
            // checkCancelled runs before any I/O, so anything it rejects fails without the
            // document being opened.
            NativeFolderTransfer.checkCancelled(this.startNanos);
            NativeFolderTransfer.Node target = this.node;
            // Directories have no byte content; this case and a null stream both report the same
            // code, folder_source_unavailable.
            if ("vnd.android.document/directory".equals(target.mimeType)) {
                throw new IllegalArgumentException("folder_source_unavailable");
            }
            // buildDocumentUriUsingTree builds the document URI under the tree, so it is opened
            // through the permission granted for the whole folder.
            openInputStream = this.context.getContentResolver().openInputStream(DocumentsContract.buildDocumentUriUsingTree(this.uri, target.documentId));
            // ContentResolver can return null when the provider has nothing to read; this is
            // turned into an exception, so a successful call always returns a stream.
            if (openInputStream == null) {
                throw new IllegalStateException("folder_source_unavailable");
            }
            return openInputStream;
        } catch (Throwable failure) {
            // Every failure, checked ones included, leaves invoke() unchanged, though invoke() declares no
            // checked exceptions.
            throw rethrowUnchecked(failure);
        }
    }

    // Passes checked exceptions through invoke() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
