/*
 * Sets how a window's layout extends into the display cutout area, using the caller's mode value.
 */
package unnamed;

import android.view.WindowManager;

public abstract class CutoutUtils {
    public final static void setCutoutMode(WindowManager.LayoutParams attrs, int mode) {
        attrs.layoutInDisplayCutoutMode = mode;
    }
}
