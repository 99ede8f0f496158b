/*
 * Hands web view downloads to the system DownloadManager for http and https URLs only. It copies
 * the browser's user agent and cookies onto the request. For the app's own URLs it also adds the
 * matching cabinet's key as an X-Key header. A short toast reports whether the download was queued
 * or failed.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Locale;

import pro.opencrm.app.R;

public final class DownloadStarter implements DownloadListener {
    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        AppHelpers.checkNotNull(url);
        Context context = WebViewManager.activity;
        // Without a registered activity there is no context for toasts or services, so the
        // download is silently dropped.
        if (context == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        // Other schemes, such as data or blob, cannot be fetched by DownloadManager and are
        // rejected with the failure toast.
        if (!AppHelpers.areEqual(uri.getScheme(), "https") && !AppHelpers.areEqual(uri.getScheme(), "http")) {
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // The system notification stays visible during the download and after it completes.
            DownloadManager.Request request = new DownloadManager.Request(uri).setTitle(fileName).setMimeType(mimeType).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (userAgent != null) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            // Session cookies are passed along so downloads that need the logged-in session still
            // succeed.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            if (UrlUtils.isOwnUrl(url)) {
                CabStore store = CabStore.INSTANCE;
                // With a fixed base URL the current cabinet supplies the key. Otherwise the
                // cabinet is found by matching the lowercased download host against every stored
                // cabinet.
                boolean hasBaseUrl = UrlUtils.baseUrl.length() > 0;
                String cabKey = null;
                if (!hasBaseUrl) {
                    // Without a fixed base URL the cabinet is matched by the download's host.
                    String lowerCase = uri.getHost();
                    if (lowerCase != null) {
                        lowerCase = lowerCase.toLowerCase(Locale.ROOT);
                        AppHelpers.checkNotNullValue(lowerCase, "toLowerCase(...)");
                    } else {
                        lowerCase = null;
                    }
                    Company company = null;
                    Iterator<Company> it = store.getCabs(context).iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Company next = it.next();
                        if (next.host.equals(lowerCase)) {
                            company = next;
                            break;
                        }
                    }
                    if (company != null) {
                        cabKey = company.key;
                    }
                } else {
                    Company currentCab = store.getCurrentCab(context);
                    if (currentCab != null) {
                        cabKey = currentCab.key;
                    }
                }
                // The header is added only when a cabinet matched and its key is non-empty.
                if (cabKey != null && cabKey.length() != 0) {
                    request.addRequestHeader("X-Key", cabKey);
                }
            }
            // From API 29 the file goes to the public Downloads folder; older versions use the
            // app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= 29) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            } else {
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            DownloadManager downloadManager = context.getSystemService(DownloadManager.class);
            downloadManager.enqueue(request);
            Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
