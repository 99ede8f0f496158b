/*
 * Shared set-up of the Robolectric tests: the CRM stand-in as the app's server, a current WebView
 * as a device has, the app's static state cleared, and MainActivity started as the launcher does.
 */
package pro.opencrm.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import pro.opencrm.app.stubs.CrmStandIn;
import unnamed.AppHelpers;
import unnamed.CabStore;
import unnamed.Company;
import unnamed.UpdateManager;
import unnamed.WebViewManager;

/**
 * Robolectric runs each subclass's tests in a simulated Android process. The four public fields
 * are set afresh for each test, read by the subclasses and torn down in tearDownApp.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    public CrmStandIn crm;
    public Application app;
    public ActivityController<MainActivity> controller;
    /**
     * Stays null unless a test builds a service, and tearDownApp only destroys what a test built.
     */
    public ServiceController<NotifyService> service;

    @Before
    public void setUpApp() throws Exception {
        crm = CrmStandIn.forApp();
        crm.resendSeconds = 60;
        crm.holdMillis = 300L;
        crm.offerPackage(null, 0, null);
        app = RuntimeEnvironment.getApplication();
        // Set in every test, so a test can call webViewVersion again with another version before
        // calling start().
        webViewVersion("131.0.6778.39");
        // Static fields keep their values between tests that run in one process, so each static
        // the app shares is put back to a start value here.
        CabStore.prefs = null;
        WebViewManager.webView = null;
        WebViewManager.activity = null;
        WebViewManager.cabHost = null;
        WebViewManager.currentUrl = null;
        WebViewManager.edgeToEdge = false;
        WebViewManager.loadFailed = false;
        WebViewManager.backgroundColor = 0xFFF4F4F2;
        NotifyService.instance = null;
        NotifyService.running = false;
        NotifyService.keyStates.clear();
        UpdateManager.pendingUpdate = null;
        UpdateManager.checking = false;
        AppHelpers.allowUnsupportedWebView = false;
    }

    @After
    public void tearDownApp() {
        // The service is destroyed before the activity, and each is torn down only if the test set
        // its field.
        if (service != null) {
            service.destroy();
        }
        if (controller != null) {
            // Walks the activity back through pause, stop and destroy, in the order the platform
            // calls them.
            controller.pause().stop().destroy();
        }
    }

    public static void webViewVersion(String version) {
        PackageInfo info = new PackageInfo();
        // The WebView shadow reports this package and version as the current WebView provider.
        info.packageName = "com.google.android.webview";
        info.versionName = version;
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    public MainActivity start() {
        return start(new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN));
    }

    public MainActivity start(Intent intent) {
        // setup() drives create, start, postCreate, resume and visible, so the returned activity
        // is resumed and on screen.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Stores the companies and makes the first one current, as a sign-in leaves them. */
    public void signedIn(Company... cabs) {
        // At least one company must be passed, since cabs[0] below throws on an empty call; the
        // "cur" preference holds the current company's host.
        ArrayList<Company> list = new ArrayList<>();
        for (Company cab : cabs) {
            list.add(cab);
        }
        CabStore.INSTANCE.setCabs(app, list);
        CabStore.INSTANCE.getPrefs(app).edit().putString("cur", cabs[0].host).commit();
    }

    /** A company with a key that the stand-in knows. */
    public Company cab(String host, String role) {
        return new Company("", host, crm.newKey(host, role), role);
    }

    /** Runs the main looper, with its clock, until the condition holds (ten seconds at most). */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Each of the 400 passes advances the looper clock by 100 ms and then sleeps 25 ms of real
        // time, which gives 40 s of looper time and about 10 s of wall time. The real sleep lets
        // background threads make progress between checks.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    public static String lastUrl() {
        WebView webView = WebViewManager.webView;
        // Null while no WebView exists; otherwise it is the last URL passed to loadUrl, as the
        // shadow records it.
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    /** The texts shown under view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // An invisible view adds nothing, and neither do its children. Buttons are TextViews, so
        // their labels count too.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    /** The first visible view under root whose text is text. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters, so styled text matches as well. The search goes
        // depth-first in child order.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
