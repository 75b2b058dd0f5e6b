// Replacement of the framework's Android plugin library (its annotations), which no registry here
// serves: a small working version with the members this app uses.
package app.tauri.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** One permission alias of a plugin and the Android permission strings it stands for. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Permission {
  String alias() default "";

  String[] strings() default {};
}
