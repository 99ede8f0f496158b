/*
 * Static helpers that let a window draw behind the system bars and that set bar appearance flags
 * through the insets controller.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class InsetsUtils {
    public final static void allowEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public final static void setLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
