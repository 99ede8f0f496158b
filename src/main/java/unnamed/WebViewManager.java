/*
 * Keeps one process-wide WebView and its surrounding state in static fields, so the page outlives
 * any single activity. attachWebView builds and configures the view on its first call. On every
 * call it rebinds the view to the given activity through a MutableContextWrapper and moves it into
 * the given container. openCab and reloadPage then load URLs, refreshing currentHost and
 * internalUrl through updateCurrentHost first. shouldOverrideUrl decides which navigations stay in
 * the view and which go to other apps as intents. showAlert turns page alerts and confirms into
 * dialogs on the current activity.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Locale;

import pro.opencrm.app.MainActivity;
import pro.opencrm.app.R;

public final class WebViewManager {

    /**
     * Created once by attachWebView and reused afterwards; while it is null, openCab and
     * reloadPage return without loading anything.
     */
    public static WebView webView;
    /**
     * The context the view was built on; attachWebView swaps its base context on every call, so
     * the view follows the latest activity rather than the one it was created with.
     */
    public static MutableContextWrapper wrapper;
    /**
     * Latest activity passed to attachWebView; showAlert uses it to own dialogs and
     * shouldOverrideUrl uses it to start intents.
     */
    public static MainActivity activity;
    /**
     * Host of the company last opened by openCab; a different host on the next call sets
     * cabChanged.
     */
    public static String cabHost;
    /**
     * URL from the last openCab; when set, reloadPage loads it again instead of calling
     * WebView.reload.
     */
    public static String currentUrl;
    /**
     * Set to true when openCab switches to a host other than the previous one; nothing here sets
     * it back to false.
     */
    public static boolean cabChanged = false;
    /**
     * Cleared whenever openCab or reloadPage starts a load.
     */
    public static boolean loadFailed = false;
    /**
     * Opaque ARGB colour applied to the view once, when it is created.
     */
    public static int backgroundColor = 0xFFF4F4F2;
    public static volatile boolean edgeToEdge = false;
    /**
     * JSON text holding four edge values, all zero at start; volatile, so a write on one thread is
     * visible to readers on other threads.
     */
    public static volatile String insets = "{\"top\":0,\"bottom\":0,\"left\":0,\"right\":0}";
    public static String scriptText = "";
    public static boolean firstPageShown = false;
    /**
     * Both are written by updateCurrentHost before each load and are volatile for the same
     * cross-thread visibility.
     */
    public static volatile String currentHost;
    public static volatile boolean internalUrl;
    /**
     * Single client instances; they are attached only when the view is first built, because later
     * attaches reuse that view.
     */
    public static final WebPageClient webViewClient = new WebPageClient();
    public static final FileChooserChromeClient chromeClient = new FileChooserChromeClient();

    /**
     * Shows a JavaScript alert, or a confirm dialog when isConfirm is true, on the current
     * activity and routes the outcome back to result. With no activity, or one that is finishing
     * or destroyed, result is cancelled at once, so the page gets an answer without any dialog.
     * The positive button passes code 0, the optional negative button passes code 1, and
     * dismissing the dialog any other way cancels through DialogCancelListener.
     */
    public static final void showAlert(String message, JsResult result, boolean isConfirm) {
        Activity a = WebViewManager.activity;
        if (a == null) { result.cancel(); return; }
        // An activity that is finishing or destroyed cannot host a dialog, so it is treated like a
        // missing one.
        if (a.isFinishing() || a.isDestroyed()) { a = null; }
        if (a == null) { result.cancel(); return; }
        AlertDialog.Builder builder = new AlertDialog.Builder(a, R.style.Dialog)
            .setMessage(message)
            .setPositiveButton("\u041e\u041a", new DialogConfirmListener(result, 0));
        if (isConfirm) {
            builder.setNegativeButton(R.string.cancel, new DialogConfirmListener(result, 1));
        }
        builder.setOnCancelListener(new DialogCancelListener(result)).show();
    }

    /**
     * Must run before openCab or reloadPage can load anything. The first call creates the view and
     * applies view settings, service worker settings, cookie settings, the JavaScript bridge and
     * the clients; later calls reuse that view. Every call then points the wrapper at a. If the
     * view sits in a different container, it is detached from there and inserted at index 0 of
     * parent.
     */
    public static void attachWebView(MainActivity a, FrameLayout parent) {
        AppHelpers.checkParamNotNull(a, "a");
        AppHelpers.checkParamNotNull(parent, "parent");
        activity = a;
        WebView wv = webView;
        if (wv == null) {
            // Building the view on a wrapper instead of directly on a lets its context be switched
            // to later activities.
            MutableContextWrapper mcw = new MutableContextWrapper(a);
            wrapper = mcw;
            WebView view = new WebView(mcw);

            view.setBackgroundColor(backgroundColor);
            view.setVerticalScrollBarEnabled(false);
            view.setHorizontalScrollBarEnabled(false);

            WebSettings s = view.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            // File and content access are turned off here and again below for service workers,
            // which use a separate settings object.
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setSupportMultipleWindows(false);
            s.setJavaScriptCanOpenWindowsAutomatically(false);
            s.setGeolocationEnabled(false);
            // Fixed at 100 percent, so the system font-size setting does not rescale page text.
            s.setTextZoom(100);
            s.setOffscreenPreRaster(true);
            s.setSafeBrowsingEnabled(false);
            // Keeps the stock user agent and appends the app token after a space.
            s.setUserAgentString(s.getUserAgentString() + " OpenCRMApp/1.0.3");
            // Service workers take their settings from the global controller, not from the view,
            // so the same limits are repeated there.
            ServiceWorkerController sc = ServiceWorkerController.getInstance();
            ServiceWorkerWebSettings sws = sc.getServiceWorkerWebSettings();
            sws.setAllowContentAccess(false);
            sws.setAllowFileAccess(false);
            sws.setCacheMode(WebSettings.LOAD_DEFAULT);
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Cookies are accepted in general, but third-party cookies are refused for this view.
            cm.setAcceptThirdPartyCookies(view, false);
            Context ctx = a.getApplicationContext();
            AppHelpers.checkNotNullValue(ctx, "getApplicationContext(...)");
            // Page scripts see the bridge as OpenCRMApp; it receives the application context, so
            // it is not tied to any one activity.
            view.addJavascriptInterface(new WebBridge(ctx), "OpenCRMApp");
            view.setWebViewClient(webViewClient);
            view.setWebChromeClient(chromeClient);
            view.setDownloadListener(new DownloadStarter());
            webView = view;
            wv = view;
        }
        // Runs on every call, including the first, so the wrapper's base context is always the
        // activity passed in this call.
        MutableContextWrapper mcw2 = wrapper;
        if (mcw2 != null) mcw2.setBaseContext(a);
        // Reparenting happens only when the container differs; a view already in parent keeps its
        // current position.
        if (wv.getParent() != parent) {
            ViewParent parent2 = wv.getParent();
            ViewGroup vg = parent2 instanceof ViewGroup ? (ViewGroup) parent2 : null;
            if (vg != null) vg.removeView(wv);
            // Index 0 places the view beneath any existing siblings.
            parent.addView(wv, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Loads url in the shared view for company c and records it as the page reloadPage returns to.
     * Without a view it returns before storing anything. Example: with cabHost "a", opening a
     * company with host "b" sets cabChanged; the very first call, when cabHost is null, does not
     * set it.
     */
    public static void openCab(Company c, String url) {
        AppHelpers.checkParamNotNull(c, "c");
        AppHelpers.checkParamNotNull(url, "url");
        WebView wv = webView;
        if (wv == null) return;
        String prev = cabHost;
        String host = c.host;
        if (prev != null && !prev.equals(host)) cabChanged = true;
        cabHost = host;
        currentUrl = url;
        loadFailed = false;
        // Refreshed before loadUrl, so currentHost and internalUrl already describe the new page
        // while it loads.
        updateCurrentHost(url);
        wv.loadUrl(url);
    }

    /**
     * Returns false to let the WebView load uri itself, and true when the app takes over or drops
     * the navigation. An http or https URL stays in the view only when isOwnUrl accepts it and its
     * path is /crm or starts with /crm/; the blob, data, about and javascript schemes also stay.
     * Everything else becomes an intent, including own-host pages outside /crm. Example: an own
     * https URL with path /crm/x returns false, while the same host with path /login opens as a
     * VIEW intent and returns true.
     */
    public static boolean shouldOverrideUrl(Uri uri) {
        String raw = uri.getScheme();
        // A URI without a scheme is neither loaded nor forwarded.
        if (raw == null) return true;
        // Lower-cased with Locale.ROOT, so scheme matching does not depend on the device language.
        String s = raw.toLowerCase(Locale.ROOT);
        AppHelpers.checkNotNullValue(s, "toLowerCase(...)");
        if (s.equals("http") || s.equals("https")) {
            if (UrlUtils.isOwnUrl(uri.toString())) {
                String p = uri.getPath();
                // A missing path counts as empty, which matches neither /crm nor /crm/.
                if (p == null) p = "";
                if (p.equals("/crm") || StringUtils.startsWith(p, "/crm/")) return false;
            }
        }
        switch (s) {
            case "blob":
            case "data":
            case "about":
            case "javascript":
                return false;
        }
        Context ctx = activity;
        // With no activity there is nothing to start an intent from, so the navigation is simply
        // blocked.
        if (ctx == null) return true;
        Intent intent;
        try {
            switch (s) {
                case "tel":
                    intent = new Intent("android.intent.action.DIAL", uri);
                    break;
                case "sms":
                case "smsto":
                case "mailto":
                    intent = new Intent("android.intent.action.SENDTO", uri);
                    break;
                case "intent":
                    // Clearing the selector and the component and adding BROWSABLE means the
                    // parsed intent is resolved only by action, data and categories, among
                    // activities that accept browsable links.
                    Intent i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                    i.setSelector(null);
                    i.setComponent(null);
                    i.addCategory("android.intent.category.BROWSABLE");
                    intent = i;
                    break;
                default:
                    intent = new Intent("android.intent.action.VIEW", uri).addCategory("android.intent.category.BROWSABLE");
                    break;
            }
        } catch (Exception e) {
            intent = null;
        }
        if (intent == null) return true;
        try {
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e2) {
            String fb = intent.getStringExtra("browser_fallback_url");
            if (fb != null && (StringUtils.startsWith(fb, "https://") || StringUtils.startsWith(fb, "http://"))) {
                Uri fbUri = Uri.parse(fb);
                AppHelpers.checkNotNullValue(fbUri, "parse(...)");
                if (shouldOverrideUrl(fbUri)) return true;
                // An own fallback page is loaded here, as false would load the intent URI itself.
                updateCurrentHost(fb);
                webView.loadUrl(fb);
                return true;
            }
            Toast.makeText(ctx, R.string.no_app, Toast.LENGTH_SHORT).show();
            return true;
        } catch (SecurityException e3) {
            // A refused start is handled exactly like a missing app.
            Toast.makeText(ctx, R.string.no_app, Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    /**
     * Sets internalUrl from isOwnUrl, and sets currentHost to the lower-cased host of url. A null
     * url, or one with no host, gives a null currentHost. Example: a host written Foo.Bar is
     * stored as foo.bar.
     */
    public static void updateCurrentHost(String url) {
        internalUrl = UrlUtils.isOwnUrl(url);
        String h = null;
        if (url != null) {
            String rawHost = Uri.parse(url).getHost();
            if (rawHost != null) {
                h = rawHost.toLowerCase(Locale.ROOT);
                AppHelpers.checkNotNullValue(h, "toLowerCase(...)");
            }
        }
        currentHost = h;
    }

    /**
     * Reloads the URL from the last openCab through loadUrl, refreshing the host fields first.
     * Before any openCab it falls back to WebView.reload of whatever page is showing. Does nothing
     * without a view.
     */
    public static void reloadPage() {
        WebView wv = webView;
        if (wv == null) return;
        loadFailed = false;
        String url = currentUrl;
        if (url != null) {
            updateCurrentHost(url);
            wv.loadUrl(url);
        } else {
            wv.reload();
        }
    }
}
