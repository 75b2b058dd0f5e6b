package ai.branefen.bellevo;

import app.tauri.plugin.Invoke;

import java.util.regex.Pattern;

/**
 * Runs the action and turns any Exception into invoke.c. Kind chooses the fallback code and
 * whether the message is filtered. An Error is not caught, and a successful run reports nothing
 * from here.
 */
public final class InvokeErrorTask implements Runnable {
    public final int kind;
    public final D1.i action;
    public final Invoke invoke;

    public InvokeErrorTask(C1.a_2 action, NativeMediaPlugin plugin, Invoke invoke, int kind) {
        this.kind = kind;
        // The action must really be a D1.i, or this constructor throws ClassCastException.
        this.action = (D1.i) action;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                D1.i action = this.action;
                Invoke invoke = this.invoke;
                try {
                    ((C1.a_2) action).a();
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message != null) {
                        // Only 1 to 100 lowercase letters or underscores pass as a code. For
                        // example, "disk_full" is kept, while "Disk full" or a 101-character
                        // message becomes the fallback.
                        Pattern compile = Pattern.compile("[a-z_]{1,100}");
                        if (!compile.matcher(message).matches()) {
                            message = null;
                        }
                        if (message == null) {
                            message = "native_upload_storage_failed";
                        }
                    } else {
                        message = "native_upload_storage_failed";
                    }
                    invoke.c(message);
                    break;
                }
                break;
            }
            case 1: {
                D1.i action = this.action;
                Invoke invoke = this.invoke;
                try {
                    ((C1.a_2) action).a();
                } catch (Exception e) {
                    String message = e.getMessage();
                    // This kind sends the raw message unfiltered, and only a null message gets the
                    // fallback.
                    if (message == null) {
                        message = "native_media_failed";
                    }
                    invoke.c(message);
                    break;
                }
                break;
            }
            case 2: {
                D1.i action = this.action;
                Invoke invoke = this.invoke;
                try {
                    ((C1.a_2) action).a();
                } catch (Exception e) {
                    // The permission check runs before the message is read, so a SecurityException
                    // always maps to one fixed code whatever its text.
                    if (e instanceof SecurityException) {
                        invoke.c("recording_source_permission_required");
                        break;
                    } else {
                        String message = e.getMessage();
                        if (message != null) {
                            Pattern compile = Pattern.compile("[a-z_]{1,100}");
                            if (!compile.matcher(message).matches()) {
                                message = null;
                            }
                            if (message == null) {
                                message = "recording_source_unavailable";
                            }
                        } else {
                            message = "recording_source_unavailable";
                        }
                        invoke.c(message);
                        break;
                    }
                }
                break;
            }
            default: {
                D1.i action = this.action;
                Invoke invoke = this.invoke;
                try {
                    ((C1.a_2) action).a();
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = "native_media_failed";
                    }
                    invoke.c(message);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Same fields as the other constructor; neither one keeps the plugin.
     */
    public InvokeErrorTask(C1.a_2 action, Invoke invoke, int kind) {
        this.kind = kind;
        this.action = (D1.i) action;
        this.invoke = invoke;
    }
}
