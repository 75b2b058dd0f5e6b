package ai.branefen.bellevo;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {
    /**
     * True only when every permission is granted. An empty array gives true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String str : permissions) {
            if (ContextCompat.checkSelfPermission(context, str) != 0) {
                return false;
            }
        }
        return true;
    }
}
