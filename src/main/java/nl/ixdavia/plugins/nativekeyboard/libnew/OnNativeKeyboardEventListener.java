package nl.ixdavia.plugins.nativekeyboard.libnew;

import org.json.JSONObject;

/**
 * Receives the events of NativeKeyboardImpl. The library's caller implements it.
 */
public interface OnNativeKeyboardEventListener {

  void onSuccess(JSONObject message);

  void onError(String message);
}
