// Replacement of the framework's Android plugin library (its annotations), which no registry here
// serves: a small working version with the members this app uses.
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a plugin class and names the Android permissions behind each permission alias. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TauriPlugin {
  Permission[] permissions() default {};
}
