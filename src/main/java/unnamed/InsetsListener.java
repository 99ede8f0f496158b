/*
 * Turns window insets into padding values on MainActivity and then calls applyInsets, so the
 * activity can lay out its content around bars, cutouts and the keyboard. API 30 and later read
 * typed insets, while older versions combine system window insets with cutout safe insets. The
 * insets are returned as consumed, so they are not passed on to child views.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import pro.opencrm.app.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public InsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
        int sdk = Build.VERSION.SDK_INT;
        MainActivity activity = this.activity;
        if (sdk >= 30) {
            int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
            Insets bars = ins.getInsets(mask);
            Insets ime = ins.getInsets(WindowInsets.Type.ime());
            int keyboard = ime.bottom;
            int navBar = bars.bottom;
            activity.padLeft = bars.left;
            activity.padTop = bars.top;
            activity.padRight = bars.right;
            activity.padBottom = navBar;
            // bottomInset is the keyboard height only when it exceeds the bar: a keyboard of 800
            // and a bar of 60 give 800, and a closed keyboard gives 0.
            activity.bottomInset = keyboard > navBar ? keyboard : 0;
        } else {
            DisplayCutout cutout = null;
            if (sdk >= 28) {
                cutout = ins.getDisplayCutout();
            }
            int left = ins.getSystemWindowInsetLeft();
            int leftCutout = cutout != null ? cutout.getSafeInsetLeft() : 0;
            // Each side takes the larger of the bar inset and the cutout safe inset, since either
            // can reach further in.
            activity.padLeft = Math.max(left, leftCutout);
            int right = ins.getSystemWindowInsetRight();
            int rightCutout = cutout != null ? cutout.getSafeInsetRight() : 0;
            activity.padRight = Math.max(right, rightCutout);
            activity.padTop = ins.getSystemWindowInsetTop();
            int stableBottom = ins.getStableInsetBottom();
            int navBar = ins.getSystemWindowInsetBottom();
            // With the keyboard open the system inset grows while the stable one does not: system
            // 900 and stable 60 give padBottom 60 and bottomInset 900.
            activity.padBottom = Math.min(navBar, stableBottom);
            int sysBottom = ins.getSystemWindowInsetBottom();
            activity.bottomInset = sysBottom > stableBottom ? ins.getSystemWindowInsetBottom() : 0;
        }
        activity.applyInsets();
        return sdk >= 30 ? WindowInsets.CONSUMED : ins.consumeSystemWindowInsets();
    }


}
