// Replacement of the framework's Android plugin library (its annotations), which no registry here
// serves: a small working version with the members this app uses.
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A plugin method {@code name(Invoke)} called once a permission request has been answered. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionCallback {
}
