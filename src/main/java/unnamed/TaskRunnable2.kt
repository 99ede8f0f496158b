/*
 * Runs one of two jobs chosen by taskType, casting its untyped constructor fields differently for
 * each. Type 0 handles a login response on a LoginView: it stops the loading indicator, then shows
 * a network or dead-link error, or saves a single Company built from the response and shows the
 * chooser. Any other type downloads an update APK into the cache on the running thread, posting
 * percentage progress and finally a verification result to UpdateManager's main handler.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.Handler
import pro.opencrm.app.MainActivity
import pro.opencrm.app.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import org.json.JSONObject

/**
 * For type 0, target is the LoginView, payload the ApiResponse or null, and info and callback the
 * two strings passed into Company; otherwise target is a Context, payload an UpdateInfo, info the
 * progress ResponseHandler and callback the UpdateDownloadCallback.
 */
class TaskRunnable2(val target: Any?, val payload: Any?, val info: Any?, val callback: Any?, val taskType: Int) : Runnable {
    override fun run() {
        when (taskType) {
            0 -> {
                val loginView = target as LoginView
                // A view that is no longer active ignores the result entirely, loading indicator
                // included.
                if (loginView.running) {
                    LoginView.setButtonBusy(loginView.openLinkButton, false)
                    val response = payload as ApiResponse?
                    val activity: MainActivity = loginView.activity
                    // A null response is reported as no network.
                    if (response == null) {
                        val message = activity.getString(R.string.no_network)
                        loginView.showError(message)
                    } else {
                        if (response.isSuccess()) {
                            val json: JSONObject = response.json
                            val salon = json.optJSONObject("salon")
                            // Missing objects or fields become empty strings rather than failing.
                            val salonName = salon?.optString("name") ?: ""
                            val role = json.optJSONObject("me")?.optString("role") ?: ""
                            val company = Company(salonName, info as String?, callback as String?, role)
                            val list = Collections.singletonList(company)
                            CabStore.INSTANCE.setCabs(activity, list)
                            activity.showCompanyChooser(company)
                            // Returning here skips the dead-link error shown for any unsuccessful
                            // response.
                            return
                        }
                        val message = activity.getString(R.string.link_dead)
                        loginView.showError(message)
                    }
                }
            }
            else -> {
                val progressHandler = info as ResponseHandler
                val handler: Handler = UpdateManager.mainHandler
                val context = target as Context
                AppHelpers.checkNotNull(context)
                // Every earlier file in cache/updates is deleted first, so only the current
                // download remains there.
                val updatesDir = File(context.cacheDir, "updates")
                updatesDir.mkdirs()
                val files = updatesDir.listFiles()
                if (files != null) {
                    for (oldFile in files) {
                        oldFile.delete()
                    }
                }
                val update = payload as UpdateInfo
                // The file name carries the versionCode, e.g. versionCode 12 gives opencrm-12.apk.
                val apkFile = File(updatesDir, "opencrm-" + update.versionCode + ".apk")
                // The holder goes to the result task and stays false unless every check below
                // passes.
                val verified = BooleanHolder()
                try {
                    val connection = URL(update.url).openConnection() as HttpURLConnection
                    connection.connectTimeout = 15000
                    connection.readTimeout = 30000
                    connection.setRequestProperty("User-Agent", ApiClient.USER_AGENT)
                    // Any status but 200 becomes an IOException and so ends as an unverified
                    // result.
                    if (connection.responseCode != 200) {
                        val responseCode = connection.responseCode
                        throw IOException("HTTP $responseCode")
                    }
                    val contentLengthLong = connection.contentLengthLong
                    val digest = MessageDigest.getInstance("SHA-256")
                    val inputStream: InputStream = connection.inputStream
                    inputStream.use {
                        FileOutputStream(apkFile).use { stream ->
                            val buffer = ByteArray(65536)
                            var read: Int
                            var total = 0L
                            var lastPercent = -1
                            // Each chunk feeds both the SHA-256 digest and the file, so the hash
                            // covers exactly the bytes written.
                            while (inputStream.read(buffer).also { read = it } >= 0) {
                                digest.update(buffer, 0, read)
                                stream.write(buffer, 0, read)
                                total += read
                                // Progress is posted only when the server sent a length, and only
                                // when the whole percent changes, so at most 101 posts (0 through
                                // 100) are made however many 64 KB reads the file takes.
                                if (contentLengthLong > 0) {
                                    val percent = (100 * total / contentLengthLong).toInt()
                                    if (percent != lastPercent) {
                                        handler.post(ValueDeliveryTask(progressHandler, percent))
                                        lastPercent = percent
                                    }
                                }
                            }
                        }
                    }
                    val hashBytes = digest.digest()
                    val builder = StringBuilder()
                    for (value in hashBytes) {
                        // Each byte becomes two lowercase hex digits, giving the 64-character form
                        // compared with update.sha256.
                        builder.append(String.format("%02x", value))
                    }
                    val hash = builder.toString()
                    val packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.path, 0)
                    // Verified only when the hash matches, the archive parses as a package, its
                    // name equals this app's and its version code exceeds 4; longVersionCode is
                    // read on API 28 and later, where it exists.
                    verified.value = hash == update.sha256 && packageArchiveInfo != null && AppHelpers.areEqual(packageArchiveInfo.packageName, context.getPackageName()) && (if (Build.VERSION.SDK_INT >= 28) packageArchiveInfo.longVersionCode else packageArchiveInfo.versionCode.toLong()) > 4L
                } catch (e: Exception) {
                }
                // An exception anywhere above leaves verified false, so a partial or rejected file
                // is removed before the result is posted.
                if (!verified.value) {
                    apkFile.delete()
                }
                // The holder and file are posted to the main handler in a TaskRunnable of type 4,
                // even when verification failed.
                handler.post(TaskRunnable(callback as UpdateDownloadCallback?, verified, apkFile, 4))
            }
        }
    }
}
