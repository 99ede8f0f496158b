/*
 * Connects a WebView's page requests to the host activity. It swallows console output and passes
 * alert and confirm dialogs to WebViewManager.showAlert. It also turns an HTML file input into an
 * Android picker: it parses the accepted types, builds a GET_CONTENT intent, may prepare a camera
 * shot in a cache file, and starts the result with request code 1. The pending ValueCallback and
 * the camera file are kept on the MainActivity in WebViewManager.activity, so only one chooser is
 * outstanding at a time.
 */
package unnamed;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pro.opencrm.app.MainActivity;
import pro.opencrm.app.R;

public final class FileChooserChromeClient extends WebChromeClient {

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        AppHelpers.checkParamNotNull(consoleMessage, "m");
        // Returning true marks every console message as handled, so none reach the default
        // handling.
        return true;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        AppHelpers.checkParamNotNull(webView, "v");
        AppHelpers.checkParamNotNull(valueCallback, "cb");
        AppHelpers.checkParamNotNull(fileChooserParams, "p");
        // Without an activity no picker can be started, and returning false tells the WebView this
        // client did not take the request.
        MainActivity mainActivity = WebViewManager.activity;
        if (mainActivity != null) {
            // An earlier chooser that never got a result is answered with null before its callback
            // is replaced, so that page is not left waiting.
            ValueCallback previousCallback = mainActivity.filePathCallback;
            if (previousCallback != null) {
                previousCallback.onReceiveValue(null);
            }
            mainActivity.filePathCallback = valueCallback;
            mainActivity.cameraFile = null;
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            AppHelpers.checkNotNullValue(acceptTypes, "getAcceptTypes(...)");
            // Each accept entry may itself be a comma list. Entries are split, trimmed, lowercased
            // and blanks dropped, so ".JPG, image/PNG" becomes ".jpg" and "image/png".
            ArrayList parts = new ArrayList();
            for (String acceptType : acceptTypes) {
                AppHelpers.checkNotNull(acceptType);
                parts.addAll(StringUtils.split(acceptType, new char[]{','}));
            }
            ArrayList lowered = new ArrayList(IterableUtils.collectionSizeOrDefault(parts));
            for (String part : (ArrayList<String>) parts) {
                String lowerCase = StringUtils.trim(part).toString().toLowerCase(Locale.ROOT);
                AppHelpers.checkNotNullValue(lowerCase, "toLowerCase(...)");
                lowered.add(lowerCase);
            }
            ArrayList types = new ArrayList();
            for (Object type : lowered) {
                if (((String) type).length() > 0) {
                    types.add(type);
                }
            }
            // Only images are accepted when every type is an image MIME type or a known image extension.
            boolean imagesOnly = true;
            // With no accepted types the loop never runs, so imagesOnly stays true and the request
            // is treated as image-only, camera included.
            for (Object type : types) {
                String value = (String) type;
                if (!StringUtils.startsWith(value, "image/")
                        && !AppHelpers.listOf(new String[]{".jpg", ".jpeg", ".png", ".webp", ".heic", ".gif"}).contains(value)) {
                    imagesOnly = false;
                    break;
                }
            }
            // Entries in which a slash is found count as MIME types. Bare extensions such as
            // ".png" only affect imagesOnly.
            ArrayList mimeTypes = new ArrayList();
            for (Object type : types) {
                String value = (String) type;
                AppHelpers.checkParamNotNull(value, "<this>");
                if (StringUtils.indexOf(value, '/', false, 2) >= 0) {
                    mimeTypes.add(type);
                }
            }
            Intent addCategory = new Intent("android.intent.action.GET_CONTENT").addCategory("android.intent.category.OPENABLE");
            addCategory.setType(mimeTypes.size() == 1 ? (String) mimeTypes.get(0) : imagesOnly ? "image/*" : "*/*");
            if (mimeTypes.size() > 1) {
                addCategory.putExtra("android.intent.extra.MIME_TYPES", (String[]) mimeTypes.toArray(new String[0]));
            }
            if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                addCategory.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            }
            Intent intent;
            // A camera option is built only for image-only input, and only when some activity
            // resolves IMAGE_CAPTURE.
            if (imagesOnly) {
                Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                List<ResolveInfo> queryIntentActivities = mainActivity.getPackageManager().queryIntentActivities(captureIntent, 0);
                AppHelpers.checkNotNullValue(queryIntentActivities, "queryIntentActivities(...)");
                if (!queryIntentActivities.isEmpty()) {
                    File file = new File(mainActivity.getCacheDir(), "shots");
                    file.mkdirs();
                    File[] listFiles = file.listFiles();
                    if (listFiles != null) {
                        // Camera shots older than a day are removed.
                        ArrayList staleFiles = new ArrayList();
                        for (File oldFile : listFiles) {
                            if (System.currentTimeMillis() - oldFile.lastModified() > 86400000L) {
                                staleFiles.add(oldFile);
                            }
                        }
                        for (File staleFile : (ArrayList<File>) staleFiles) {
                            staleFile.delete();
                        }
                    }
                    // The timestamp keeps each shot's file name distinct. The file is stored in
                    // mainActivity.cameraFile next to filePathCallback.
                    File shotFile = new File(file, "shot-" + System.currentTimeMillis() + ".jpg");
                    Uri shotUri = AppHelpers.getFileUri(mainActivity, shotFile);
                    mainActivity.cameraFile = shotFile;
                    // Every activity that could take the photo gets permission on the URI, since
                    // any of them may be chosen.
                    for (ResolveInfo resolveInfo : queryIntentActivities) {
                        mainActivity.grantUriPermission(resolveInfo.activityInfo.packageName, shotUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    intent = captureIntent.putExtra("output", shotUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("", shotUri));
                } else {
                    intent = null;
                }
            } else {
                intent = null;
            }
            // The camera starts directly only when capture is enabled and available. Otherwise a
            // chooser over the file intent is shown, with the camera intent added as an extra
            // initial option when one was built.
            if (intent == null || !fileChooserParams.isCaptureEnabled()) {
                Intent createChooser = Intent.createChooser(addCategory, mainActivity.getString(R.string.choose_photo));
                if (intent != null) {
                    createChooser.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[]) new Intent[]{intent});
                }
                intent = createChooser;
            }
            try {
                mainActivity.startActivityForResult(intent, 1);
            } catch (Exception e) {
                mainActivity.filePathCallback = null;
                valueCallback.onReceiveValue(null);
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        AppHelpers.checkParamNotNull(webView, "v");
        AppHelpers.checkParamNotNull(jsResult, "r");
        // The flag passed to showAlert is the only difference from onJsConfirm. Returning true
        // tells the WebView that this client takes charge of jsResult.
        WebViewManager.showAlert(message, jsResult, false);
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
        AppHelpers.checkParamNotNull(webView, "v");
        AppHelpers.checkParamNotNull(jsResult, "r");
        // Same path as onJsAlert, with the flag set to true.
        WebViewManager.showAlert(message, jsResult, true);
        return true;
    }
}
