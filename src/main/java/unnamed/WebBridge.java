/*
 * Exposes methods to page JavaScript for reading and changing per-company keys, listing companies,
 * and reporting insets and notification state, and lets the page ask for UI actions. Every method
 * except key and version first checks WebViewManager.internalUrl and returns an empty result when
 * it is false; key gets the same check through currentCompany. Interface calls arrive off the main
 * thread, so anything that touches the activity is posted through the main-looper handler as a
 * UiTask or ServiceTask, while data is read and written through the shared CabStore.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.opencrm.app.NotifyService;

public final class WebBridge {
    public final Context context;
    public final Handler handler;

    public WebBridge(Context context) {
        this.context = context;
        // Bound to the main looper so that every posted task runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    // Company whose key the page may read: the one for the base URL, else the stored one for the current host
    public final Company currentCompany() {
        boolean internal = WebViewManager.internalUrl;
        Object match = null;
        if (!internal) {
            return null;
        }
        int length = UrlUtils.baseUrl.length();
        CabStore store = CabStore.INSTANCE;
        // With a non-empty base URL, the store's current entry is returned without the non-empty
        // key check that the host search below applies.
        if (length > 0) {
            return store.getCurrentCab(this.context);
        }
        String host = WebViewManager.currentHost;
        if (host == null) {
            return null;
        }
        // Otherwise the first stored company with the same host and a non-empty key wins; no match
        // gives null.
        for (Object item : store.getCabs(this.context)) {
            Company company = (Company) item;
            if (company.host.equals(host) && company.key.length() > 0) {
                match = item;
                break;
            }
        }
        return (Company) match;
    }

    @JavascriptInterface
    public final String companies() throws JSONException {
        if (!WebViewManager.internalUrl) {
            return "[]";
        }
        CabStore store = CabStore.INSTANCE;
        Company current = store.getCurrentCab(this.context);
        // With no current company, currentHost is null, so every entry gets current false.
        String currentHost = current != null ? current.host : null;
        JSONArray array = new JSONArray();
        ArrayList cabs = store.getCabs(this.context);
        ArrayList withKey = new ArrayList<>();
        // Only companies with a stored key are listed, and each becomes an object like
        // {"name":"N","host":"H","role":"R","current":false}.
        for (Object item : cabs) {
            if (((Company) item).key.length() > 0) {
                withKey.add(item);
            }
        }
        for (Company company : (ArrayList<Company>) withKey) {
            array.put(new JSONObject().put("name", company.name).put("host", company.host).put("role", company.role)
                    .put("current", company.host.equals(currentHost)));
        }
        return array.toString();
    }

    @JavascriptInterface
    public final String insets() {
        if (!WebViewManager.internalUrl) {
            return "{}";
        }
        // The UiTask is only posted, so the page gets the insets string as it is at call time, and
        // the edge-to-edge switch happens afterwards on the main thread.
        handler.post(new UiTask(1));
        return WebViewManager.insets;
    }

    @JavascriptInterface
    public final String key() {
        // The page gets an empty string when no company matches, the page is not internal, or the
        // key is null.
        Company company = currentCompany();
        if (company != null) {
            String key = company.key;
            if (key != null) {
                return key;
            }
        }
        return "";
    }

    @JavascriptInterface
    public final void logout() {
        if (!WebViewManager.internalUrl) {
            return;
        }
        Company company = currentCompany();
        if (company != null) {
            // The host's key and its notifications are cleared here, before the posted task logs
            // the activity out or stops the service.
            CabStore.INSTANCE.setHostKey(this.context, company.host, null);
            AppHelpers.cancelNotificationsByPrefix(this.context, company.host);
        }
        // This is posted even when no company matched, so the logout or service stop still
        // happens.
        handler.post(new ServiceTask(this, 0));
    }

    @JavascriptInterface
    public final String notifications() throws JSONException {
        if (!WebViewManager.internalUrl) {
            return "{}";
        }
        // The result has the keys permission, battery, running and ok_at.
        JSONObject result = new JSONObject();
        Context context = this.context;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        boolean enabled = manager.areNotificationsEnabled();
        boolean permission = false;
        // Permission needs app notifications turned on and the "items" channel to be either
        // missing or at an importance other than 0, the value Android uses for a blocked channel.
        if (enabled) {
            NotificationChannel channel = manager.getNotificationChannel("items");
            if (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                permission = true;
            }
        }
        JSONObject withPermission = result.put("permission", permission);
        Context batteryContext = this.context;
        // battery is true when the app is exempt from battery optimizations.
        JSONObject withBattery = withPermission.put("battery",
                batteryContext.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(batteryContext.getPackageName()));
        JSONObject withRunning = withBattery.put("running", NotifyService.running);
        Company company = currentCompany();
        // ok_at is the value NotifyService.keyStates holds for the company's host, or 0 when there
        // is no company or no entry.
        long okAt = 0L;
        if (company != null) {
            String host = company.host;
            Long stored = (Long) NotifyService.keyStates.get(host);
            if (stored != null) {
                okAt = stored;
            }
        }
        return withRunning.put("ok_at", okAt).toString();
    }

    @JavascriptInterface
    public final void openNotificationSettings() {
        if (!WebViewManager.internalUrl) {
            return;
        }
        // UiTask 2 asks the activity for notification permission on the main thread.
        handler.post(new UiTask(2));
    }

    @JavascriptInterface
    public final void setKey(String key) {
        // Blank keys and keys longer than 512 characters are dropped silently, and the page gets
        // no error.
        if (WebViewManager.internalUrl && key != null && !StringUtils.isBlank(key) && key.length() <= 512) {
            String host;
            Company baseCab;
            // The host comes from the base-URL company when one exists, and otherwise from the
            // page's current host; a null or empty host also drops the call.
            if (UrlUtils.baseUrl.length() > 0 && (baseCab = CabStore.INSTANCE.getCurrentCab(this.context)) != null) {
                host = baseCab.host;
            } else {
                host = WebViewManager.currentHost;
            }
            if (host != null && host.length() != 0) {
                CabStore store = CabStore.INSTANCE;
                Context context = this.context;
                // Reading the list and saving the merged copy happen under the store's lock, so
                // two setKey calls cannot interleave and lose an update.
                synchronized (store) {
                    ArrayList cabs = store.getCabs(context);
                    Iterator iterator = cabs.iterator();
                    Object found;
                    // This is a linear search for the first company with this host; found stays
                    // null when the list has none.
                    do {
                        if (!iterator.hasNext()) {
                            found = null;
                            break;
                        }
                        found = iterator.next();
                    } while (!((Company) found).host.equals(host));
                    Company existing = (Company) found;
                    // A new host gets an empty name and role, while an existing one keeps its name
                    // and role and only its key changes.
                    Company updated = new Company(existing != null ? existing.name : "", host, key, existing != null ? existing.role : "");
                    CabStore target = CabStore.INSTANCE;
                    ArrayList others = new ArrayList<>();
                    for (Object item : cabs) {
                        if (!((Company) item).host.equals(host)) {
                            others.add(item);
                        }
                    }
                    // Every entry for the host is removed and the updated one is appended last, so
                    // duplicates collapse into one. For entries A, B (this host), C, the saved
                    // order is A, C, B.
                    ArrayList merged = new ArrayList<>(others.size() + 1);
                    merged.addAll(others);
                    merged.add(updated);
                    target.saveCabs(context, merged, host);
                }
                // After saving, ServiceTask 1 refreshes the shortcuts and either starts the
                // service or shows onboarding on the main thread.
                this.handler.post(new ServiceTask(this, 1));
                return;
            }
        }
    }

    @JavascriptInterface
    public final void switchCompany() {
        if (!WebViewManager.internalUrl) {
            return;
        }
        // The chooser must be opened on the main thread, so this goes through UiTask 0.
        handler.post(new UiTask(0));
    }

    @JavascriptInterface
    public final String version() {
        return "1.0.3";
    }
}
