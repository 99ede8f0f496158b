/*
 * Stand-in for Robolectric, which has no ServiceWorkerController: getInstance hands out one
 * controller whose service-worker settings keep what they are set to.
 */
package pro.opencrm.app.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadows getInstance to return one shared controller whose settings keep values in plain fields
 * across calls.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Settings SETTINGS = new Settings();
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return SETTINGS;
        }

        // The client is dropped, unlike Android, which passes service-worker requests to it.
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    public static final class Settings extends ServiceWorkerWebSettings {
        public int cacheMode;
        public boolean contentAccess = true;
        public boolean fileAccess = true;
        public boolean blockNetworkLoads;

        @Override
        public void setCacheMode(int mode) {
            cacheMode = mode;
        }

        @Override
        public int getCacheMode() {
            return cacheMode;
        }

        @Override
        public void setAllowContentAccess(boolean allow) {
            contentAccess = allow;
        }

        @Override
        public boolean getAllowContentAccess() {
            return contentAccess;
        }

        @Override
        public void setAllowFileAccess(boolean allow) {
            fileAccess = allow;
        }

        @Override
        public boolean getAllowFileAccess() {
            return fileAccess;
        }

        @Override
        public void setBlockNetworkLoads(boolean block) {
            blockNetworkLoads = block;
        }

        @Override
        public boolean getBlockNetworkLoads() {
            return blockNetworkLoads;
        }
    }
}
