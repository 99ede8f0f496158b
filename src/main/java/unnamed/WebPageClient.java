/*
 * Follows the page lifecycle of the app's WebView and mirrors it into WebViewManager's shared
 * state. Navigation callbacks keep the current host updated. Main-frame failures set loadFailed
 * and show the offline screen, and onPageFinished is skipped while loadFailed is set; otherwise it hides
 * that screen and refreshes page styling. A crashed renderer is detached and destroyed, and the
 * current cab is reopened when the activity can show it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pro.opencrm.app.MainActivity;

public final class WebPageClient extends WebViewClient {
    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        AppHelpers.checkParamNotNull(webView, "v");
        AppHelpers.checkParamNotNull(renderProcessGoneDetail, "detail");
        // The dead view is detached and destroyed. The shared references are cleared only if it is
        // the view WebViewManager holds, so a crash in some other view leaves the current one
        // alone.
        ViewParent parent = webView.getParent();
        ViewGroup viewGroup = null;
        if (parent instanceof ViewGroup) {
            viewGroup = (ViewGroup) parent;
        }
        if (viewGroup != null) {
            viewGroup.removeView(webView);
        }
        webView.destroy();
        if (WebViewManager.webView == webView) {
            WebViewManager.webView = null;
            WebViewManager.wrapper = null;
            WebViewManager.cabHost = null;
        }
        MainActivity mainActivity = WebViewManager.activity;
        if (mainActivity != null) {
            Company cab = CabStore.INSTANCE.getCurrentCab(mainActivity);
            // The reload needs a current cab, a screen other than login, and a true result from
            // showWebView(), which is not called otherwise. Returning true reports the crash as
            // handled so the app process continues.
            if (cab != null && !AppHelpers.areEqual(mainActivity.screen, "login") && mainActivity.showWebView()) {
                WebViewManager.openCab(cab, UrlUtils.resolveUrl(cab.host) + "/crm");
            }
        }
        return true;
    }

    @Override
    public final void onPageCommitVisible(WebView webView, String url) {
        AppHelpers.checkParamNotNull(webView, "v");
        // firstPageShown flips once, at the first non-blank page made visible, and the log reports how long
        // after process start that happened.
        if (!WebViewManager.firstPageShown && !AppHelpers.areEqual(url, "about:blank")) {
            WebViewManager.firstPageShown = true;
            Log.i("OpenCRM", "cabinet visible " + (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()) + " ms after the process start");
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        AppHelpers.checkParamNotNull(webView, "v");
        if (url != null) {
            if (!url.equals("about:blank")) {
                WebViewManager.updateCurrentHost(url);
            }
        }
        // Starting any load clears loadFailed, so the next onPageFinished is processed again.
        WebViewManager.loadFailed = false;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        AppHelpers.checkParamNotNull(webView, "v");
        // While loadFailed is set, a page finish follows an error and must not hide the offline
        // screen.
        if (!WebViewManager.loadFailed && url != null && !url.equals("about:blank")) {
            // clearHistory runs once, when the first page after a cab change has finished, so the
            // back history holds no earlier entries.
            if (WebViewManager.cabChanged) {
                webView.clearHistory();
                WebViewManager.cabChanged = false;
            }
            MainActivity mainActivity = WebViewManager.activity;
            if (mainActivity != null) {
                if (AppHelpers.areEqual(mainActivity.screen, "offline")) {
                    mainActivity.showScreen(null, "");
                }
            }
            if (WebViewManager.internalUrl) {
                // The script returns the body's background color and whether the --sa-top custom
                // property is set, joined by '|', for example "rgb(255, 255, 255)|true", and
                // passes the result to ColorCallback.
                webView.evaluateJavascript("(function(){var b=getComputedStyle(document.body).backgroundColor;return b+'|'+(getComputedStyle(document.documentElement).getPropertyValue('--sa-top')!=='')})()", new ColorCallback(webView));
            }
        }
    }

    @Override
    public final void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        AppHelpers.checkParamNotNull(webView, "v");
        // Keeps the current host in step with each history entry, as onPageStarted does.
        if (url != null) {
            if (!url.equals("about:blank")) {
                WebViewManager.updateCurrentHost(url);
            }
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        AppHelpers.checkParamNotNull(webView, "v");
        AppHelpers.checkParamNotNull(webResourceRequest, "r");
        AppHelpers.checkParamNotNull(webResourceError, "e");
        // Only main-frame failures switch to the offline screen. Failed subresources are left to
        // the page.
        if (webResourceRequest.isForMainFrame()) {
            WebViewManager.loadFailed = true;
            MainActivity mainActivity = WebViewManager.activity;
            if (mainActivity != null) {
                mainActivity.showOffline();
            }
        }
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        AppHelpers.checkParamNotNull(webView, "v");
        AppHelpers.checkParamNotNull(webResourceRequest, "r");
        AppHelpers.checkParamNotNull(webResourceResponse, "resp");
        // Only status 500 and above counts; other error responses are shown by the page as usual.
        if (webResourceRequest.isForMainFrame() && webResourceResponse.getStatusCode() >= 500) {
            WebViewManager.loadFailed = true;
            MainActivity mainActivity = WebViewManager.activity;
            if (mainActivity != null) {
                mainActivity.showOffline();
            }
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        AppHelpers.checkParamNotNull(webView, "v");
        AppHelpers.checkParamNotNull(webResourceRequest, "r");
        // Subframe navigations always load in place.
        if (!webResourceRequest.isForMainFrame()) {
            return false;
        }
        Uri url = webResourceRequest.getUrl();
        AppHelpers.checkNotNullValue(url, "getUrl(...)");
        // When WebViewManager takes the URL, the load is cancelled. Otherwise the host is updated
        // before the load begins.
        if (WebViewManager.shouldOverrideUrl(url)) {
            return true;
        }
        WebViewManager.updateCurrentHost(webResourceRequest.getUrl().toString());
        return false;
    }
}
