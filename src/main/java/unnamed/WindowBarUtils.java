/*
 * Static wrappers that turn off system-bar contrast enforcement on a window and start a service in
 * the foreground.
 */
package unnamed;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.view.Window;

import pro.opencrm.app.NotifyService;

public abstract class WindowBarUtils {
    public final static void disableNavBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    public final static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }


    public static void startForeground(NotifyService service, Notification notification) {
        // Passes notification id 1 together with the special-use foreground service type.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
