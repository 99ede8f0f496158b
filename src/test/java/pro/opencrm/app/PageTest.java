/*
 * What the page in the WebView does through the bridge and the clients, called as the
 * page and the WebView call them; then the rules they rest on.
 */
package pro.opencrm.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.CabStore;
import unnamed.ColorCallback;
import unnamed.Company;
import unnamed.WebBridge;
import unnamed.WebViewManager;

/**
 * Each test calls open() first, which sets these fields.
 */
public class PageTest extends Harness {
    static final String BELLA = "bella.worksuite.example";
    Company bella;
    MainActivity activity;
    WebView webView;
    WebBridge bridge;

    /** The Bella page open, with notifications allowed. */
    void open() {
        // The permission is granted first, so onboarding does not cover the page. The bridge is
        // the object registered under "OpenCRMApp", the same one the page calls.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bella = cab(BELLA, "owner");
        signedIn(bella);
        activity = start();
        webView = WebViewManager.webView;
        bridge = (WebBridge) shadowOf(webView).getJavascriptInterface("OpenCRMApp");
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request: a GET with a gesture, no headers and no redirect. Only the URL and
        // the main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    static WebChromeClient.FileChooserParams accepting(String... types) {
        // A single-file chooser with the given accept types. createIntent returns null, so any
        // chooser the tests see is built by the app.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return types;
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
    }

    @Test
    public void pageReadsKeyCompaniesAndVersionOnlyOnOwnPages() throws Exception {
        open();
        // On the company's own page the bridge gives the key, the company list with a current
        // flag, and the version.
        assertEquals(bella.key, bridge.key());
        JSONObject company = new JSONArray(bridge.companies()).getJSONObject(0);
        assertEquals(BELLA, company.getString("host"));
        assertTrue(company.getBoolean("current"));
        assertEquals("1.0.3", bridge.version());

        // Once the current host is another site, every read gives an empty value: "" for the key,
        // "[]" for companies, "{}" for insets.
        WebViewManager.updateCurrentHost("https://evil.test/crm");
        assertEquals("", bridge.key());
        assertEquals("[]", bridge.companies());
        assertEquals("{}", bridge.insets());
    }

    @Test
    public void pageStoresAKey() throws Exception {
        open();
        // The empty loop drains every start queued by sign-in and start(), so the check below sees
        // only the one that setKey causes.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // A blank key and a 513-character key are both refused, and the stored key stays the same.
        bridge.setKey(" ");
        bridge.setKey("k".repeat(513));
        assertEquals(bella.key, CabStore.INSTANCE.getCurrentCab(app).key);

        bridge.setKey("fresh-key-123");
        assertEquals("fresh-key-123", CabStore.INSTANCE.getCurrentCab(app).key);
        // The service start is posted to the main looper, so the looper is idled before RESET is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pro.opencrm.app.RESET", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void pageLogsOut() throws Exception {
        open();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The same notification is posted under two tags, one for BELLA and one for another host.
        Notification item = new Notification.Builder(app, "items").setSmallIcon(R.drawable.ic_notify).build();
        manager.notify(BELLA + "|item1", 1, item);
        manager.notify("other.worksuite.example|item1", 1, item);
        // Set so the test can see logout clear it.
        NotifyService.running = true;

        bridge.logout();
        // Logout clears the key but keeps the company stored, and it cancels only BELLA's
        // notification. The login screen and the service stop appear once the posted work runs.
        assertEquals("", CabStore.INSTANCE.getCabs(app).get(0).key);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("login", activity.screen);
        assertFalse(NotifyService.running);
        assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pageTurnsEdgeToEdgeAndColoursTheWindow() throws Exception {
        open();
        float density = activity.getResources().getDisplayMetrics().density;
        // The insets are in pixels, made from 48 and 24 dp. While the page is not edge to edge,
        // applyInsets pads the frame's top by them.
        activity.padTop = Math.round(48 * density);
        activity.padBottom = Math.round(24 * density);
        activity.applyInsets();
        assertEquals(Math.round(48 * density), activity.frame.getPaddingTop());

        // The page gets the insets back in dp, 48 and 24. Reading them also turns edge to edge on:
        // after the idle, "edge" is saved and the frame's top padding drops to 0.
        JSONObject insets = new JSONObject(bridge.insets());
        assertEquals(48, insets.getInt("top"));
        assertEquals(24, insets.getInt("bottom"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CabStore.INSTANCE.getPrefs(app).getBoolean("edge", false));
        assertEquals(0, activity.frame.getPaddingTop());

        // The value arrives JSON-quoted, as evaluateJavascript returns a string, in the form
        // colour, "|", flag. A translucent colour with alpha 0.5 is not saved. An opaque rgb
        // colour is saved as Color.rgb(10, 20, 30), and the false flag turns edge to edge off and
        // restores the padding.
        new ColorCallback(webView).onReceiveValue("\"rgba(10, 20, 30, 0.5)|true\"");
        assertEquals(-1, CabStore.INSTANCE.getPrefs(app).getInt("pagebg", -1));
        new ColorCallback(webView).onReceiveValue("\"rgb(10, 20, 30)|false\"");
        assertEquals(Color.rgb(10, 20, 30), CabStore.INSTANCE.getPrefs(app).getInt("pagebg", -1));
        assertFalse(CabStore.INSTANCE.getPrefs(app).getBoolean("edge", true));
        assertEquals(Math.round(48 * density), activity.frame.getPaddingTop());

        // The next start takes the saved colour.
        controller.pause().stop().destroy();
        WebViewManager.webView = null;
        WebViewManager.backgroundColor = 0;
        start();
        assertEquals(Color.rgb(10, 20, 30), WebViewManager.backgroundColor);
    }

    @Test
    public void pageAsksAboutNotifications() throws Exception {
        open();
        // The stored value for the host comes back as ok_at.
        NotifyService.keyStates.put(BELLA, 1234L);
        JSONObject state = new JSONObject(bridge.notifications());
        assertTrue(state.getBoolean("permission"));
        assertEquals(1234L, state.getLong("ok_at"));

        // With the permission granted, the call opens the app's notification settings. After a
        // denial, the same call asks for the permission instead. Both go through the main looper.
        bridge.openNotificationSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.openNotificationSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void ownPagesStayAndOtherLinksGoToOtherApps() throws Exception {
        open();
        assertFalse(WebViewManager.webViewClient.shouldOverrideUrlLoading(webView, request(crm.url + "/crm/visits/1", true)));
        assertTrue(WebViewManager.webViewClient.shouldOverrideUrlLoading(webView, request(crm.url + "/login", true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        assertTrue(WebViewManager.webViewClient.shouldOverrideUrlLoading(webView, request("tel:+79001234567", true)));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(WebViewManager.shouldOverrideUrl(Uri.parse("mailto:a@b.test")));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        // For an intent: URI the component is dropped, the package is kept and CATEGORY_BROWSABLE
        // is added, so only browsable activities of that package can match.
        assertTrue(WebViewManager.shouldOverrideUrl(Uri.parse("intent://scan/#Intent;scheme=zxing;package=com.scanner;component=com.scanner/.Main;end")));
        Intent parsed = shadowOf(activity).getNextStartedActivity();
        assertNull(parsed.getComponent());
        assertEquals("com.scanner", parsed.getPackage());
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A blob: URL on the app's own origin is left to the WebView.
        assertFalse(WebViewManager.shouldOverrideUrl(Uri.parse("blob:" + crm.url + "/1")));

        // With checkActivities on, starting an intent that no activity handles throws in the
        // shadow. No SMS app is registered, so the user sees the no_app toast.
        shadowOf(app).checkActivities(true);
        assertTrue(WebViewManager.shouldOverrideUrl(Uri.parse("sms:+79001234567")));
        assertEquals(activity.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileInputTakesAPhotoOrGetsNothingOnCancel() throws Exception {
        open();
        // The provider is registered at the files authority so the photo URI can be opened. The
        // camera resolve info makes IMAGE_CAPTURE resolve, so a camera is offered.
        Robolectric.setupContentProvider(Files.class, "pro.opencrm.app.files");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.camera";
        camera.activityInfo.name = "com.camera.Shoot";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> got[0] = value;

        // ".JPG, image/PNG" leads to a single content type of image/png, with the camera shot as
        // an initial intent.
        assertTrue(WebViewManager.chromeClient.onShowFileChooser(webView, callback, accepting(".JPG, image/PNG")));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", content.getType());
        Intent shot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = shot.getParcelableExtra("output", Uri.class);
        // The shot's output is a content URI under shots/, named after activity.cameraFile.
        assertEquals("content://pro.opencrm.app.files/shots/" + activity.cameraFile.getName(), output.toString());
        try (FileOutputStream file = new FileOutputStream(activity.cameraFile)) {
            file.write(new byte[]{1, 2, 3});
        }
        // With RESULT_OK and null data, the callback gets the camera's URI, and the three bytes
        // written can be read back through it.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(output, got[0][0]);
        assertEquals(3, app.getContentResolver().openInputStream(output).readAllBytes().length);

        WebViewManager.chromeClient.onShowFileChooser(webView, callback, accepting("application/pdf", "image/png"));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("*/*", content.getType());
        assertArrayEquals(new String[]{"application/pdf", "image/png"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void downloadGoesToDownloadManagerWithCookiesAgentAndKey() throws Exception {
        open();
        String url = crm.url + "/files/report.pdf";
        CookieManager.getInstance().setCookie(url, "sid=42");
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "Agent/1", "attachment; filename=report.pdf", "application/pdf", 10L);
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = null;
        // The loop scans ids upward from 0 until it finds a request; the count of 1 above means
        // this is the only one.
        for (long id = 0; request == null; id++) {
            request = shadowOf(manager).getRequest(id);
        }
        // The request carries the company key, the page's user agent and the cookie set for the
        // URL.
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("X-Key", bella.key)));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        // A data: URL is not enqueued, and the user sees the download_failed toast.
        shadowOf(webView).getDownloadListener().onDownloadStart("data:text/plain,hi", "Agent/1", null, "text/plain", 2L);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmAnswersThePage() throws Exception {
        open();
        String[] answer = new String[1];
        // The receiver records the result as "ok" or "cancel" in answer[0].
        JsResult result = new JsResult(r -> answer[0] = r.getResult() ? "ok" : "cancel");
        assertTrue(WebViewManager.chromeClient.onJsConfirm(webView, crm.url + "/crm", "Удалить запись?", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Удалить запись?", shadowOf(dialog).getMessage().toString());
        // The negative button cancels the confirm.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());

        JsResult alert = new JsResult(r -> answer[0] = r.getResult() ? "ok" : "cancel");
        assertNull(answer[0]);
        // The alert's positive button confirms its result, which the receiver records as "ok".
        WebViewManager.chromeClient.onJsAlert(webView, crm.url + "/crm", "Готово", alert);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok", answer[0]);
    }

    @Test
    public void offlineScreenRetriesAndAFinishedPageHidesIt() throws Exception {
        open();
        // An error on a subframe request does not show the offline screen.
        WebViewManager.webViewClient.onReceivedError(webView, request(crm.url + "/crm", false), new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals("", activity.screen);
        // A 404 on the main frame leaves the screen as it is, while a 503 shows offline. A
        // finished page does not hide that screen yet.
        WebViewManager.webViewClient.onReceivedHttpError(webView, request(crm.url + "/crm", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0])));
        assertEquals("", activity.screen);
        WebViewManager.webViewClient.onReceivedHttpError(webView, request(crm.url + "/crm", true),
                new WebResourceResponse("text/html", "utf-8", 503, "Busy", null, new ByteArrayInputStream(new byte[0])));
        assertEquals("offline", activity.screen);
        WebViewManager.webViewClient.onPageFinished(webView, crm.url + "/crm");
        assertEquals("offline", activity.screen);

        // Loading about:blank before each check means lastUrl only returns to /crm if the app
        // reloads. That happens on the retry button, after 15 s on the looper clock, and when a
        // network becomes available.
        webView.loadUrl("about:blank");
        find(activity.overlay, activity.getString(R.string.retry)).performClick();
        assertEquals(crm.url + "/crm", lastUrl());
        webView.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(crm.url + "/crm", lastUrl());
        webView.loadUrl("about:blank");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Every registered network callback is called, as the system would call them.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(crm.url + "/crm", lastUrl());

        // After those reloads, a finished page clears the offline screen.
        WebViewManager.webViewClient.onPageFinished(webView, crm.url + "/crm");
        assertEquals("", activity.screen);
    }

    @Test
    public void crashedRendererIsReplacedWithANewView() throws Exception {
        open();
        // Returning true reports the loss as handled. A new WebView replaces the old one as the
        // frame's first child and loads /crm.
        assertTrue(WebViewManager.webViewClient.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            public boolean didCrash() {
                return true;
            }

            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
        assertNotSame(webView, WebViewManager.webView);
        assertEquals(crm.url + "/crm", lastUrl());
        assertEquals(WebViewManager.webView, activity.frame.getChildAt(0));
    }

    @Test
    public void backKeyGoesToThePageThenBackThenOut() throws Exception {
        open();
        // Back first asks the page through JavaScript. The answer "true" means the page handled
        // it, so there is no goBack and no move to the background, even after 1 s.
        activity.onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With history in the WebView, back goes back there, and no script answer is needed.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // With no history and the page answering "false", the task moves to the background.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
