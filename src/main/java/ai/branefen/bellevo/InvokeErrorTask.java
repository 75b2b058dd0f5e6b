/*
 * Runs a wrapped no-argument action and converts any Exception it throws into a rejection of the
 * given Invoke. The kind field chooses one of three failure policies: storage-style filtering (0),
 * recording-source handling (2), and pass-through of the raw message (1 and any other value).
 * Filtering keeps a message only if it is entirely lowercase letters and underscores, up to 100
 * characters; otherwise a fixed fallback code is used. Both constructors store the same three
 * fields, and run can be called more than once, running the action again each time.
 */
package ai.branefen.bellevo;

import app.tauri.plugin.Invoke;

import java.util.regex.Pattern;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Runs the action and turns any Exception into invoke.reject. Kind chooses the fallback code and
 * whether the message is filtered. An Error is not caught, and a successful run reports nothing
 * from here.
 */
public final class InvokeErrorTask implements Runnable {
    /**
     * Selects the failure policy in run; values other than 0, 1 and 2 behave the same as 1.
     */
    public final int kind;
    public final Lambda action;
    public final Invoke invoke;

    public InvokeErrorTask(Function0 action, NativeMediaPlugin plugin, Invoke invoke, int kind) {
        this.kind = kind;
        // The action must really be a Lambda, or this constructor throws ClassCastException.
        this.action = (Lambda) action;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Lambda action = this.action;
                Invoke invoke = this.invoke;
                try {
                    ((Function0) action).invoke();
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message != null) {
                        // matches() tests the whole message, so "disk_full" is kept, while "Disk
                        // full" (capital letter and space) or a 101-character message becomes null
                        // and falls back below.
                        Pattern compile = Pattern.compile("[a-z_]{1,100}");
                        if (!compile.matcher(message).matches()) {
                            message = null;
                        }
                        // Reached only when the filter cleared the message, because the outer
                        // branch already excluded a null one.
                        if (message == null) {
                            message = "native_upload_storage_failed";
                        }
                    } else {
                        message = "native_upload_storage_failed";
                    }
                    invoke.reject(message);
                    break;
                }
                break;
            }
            case 1: {
                Lambda action = this.action;
                Invoke invoke = this.invoke;
                try {
                    ((Function0) action).invoke();
                } catch (Exception e) {
                    // No filtering here: any non-null message, including one with spaces or
                    // capitals, is passed to reject as it stands.
                    String message = e.getMessage();
                    if (message == null) {
                        message = "native_media_failed";
                    }
                    invoke.reject(message);
                    break;
                }
                break;
            }
            case 2: {
                Lambda action = this.action;
                Invoke invoke = this.invoke;
                try {
                    ((Function0) action).invoke();
                } catch (Exception e) {
                    // Tested before the message, so a SecurityException always gets the permission
                    // code, whatever its text.
                    if (e instanceof SecurityException) {
                        invoke.reject("recording_source_permission_required");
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
                        invoke.reject(message);
                        break;
                    }
                }
                break;
            }
            // Same handling as kind 1: the raw message, or the generic fallback when it is null.
            default: {
                Lambda action = this.action;
                Invoke invoke = this.invoke;
                try {
                    ((Function0) action).invoke();
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = "native_media_failed";
                    }
                    invoke.reject(message);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Like the four-argument constructor, this one throws ClassCastException if the action is not
     * a Lambda.
     */
    public InvokeErrorTask(Function0 action, Invoke invoke, int kind) {
        this.kind = kind;
        this.action = (Lambda) action;
        this.invoke = invoke;
    }
}
