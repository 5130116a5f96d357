package nl.ixdavia.plugins.nativekeyboard.libnew;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {

  /**
   * Loads a font from the app's assets, or returns null when it can't be loaded.
   */
  public static Typeface getTypeface(Context context, String font) {
    try {
      return Typeface.createFromAsset(context.getAssets(), font);
    } catch (RuntimeException e) {
      return null;
    }
  }
}
