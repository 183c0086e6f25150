package res;

import android.app.Activity;

/**
 * Applies the theme a caller hands to a screen
 */
public class ThemeApplier {

    public static void applyTheme(Activity activity, int themeId) {
        // Zero or negative ids leave the current theme, so callers pass -1 for none. The call must
        // come before setContentView to take effect.
        if (themeId > 0) activity.setTheme(themeId);
    }
}
