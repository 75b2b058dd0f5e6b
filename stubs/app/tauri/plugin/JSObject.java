// Replacement of the framework's Android plugin library, which no registry here serves: a small
// working version with the members this app uses.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON object that carries a command's arguments and answers. */
public class JSObject extends JSONObject {
  public JSObject() {
    super();
  }

  public JSObject(String json) throws JSONException {
    super(json);
  }
}
