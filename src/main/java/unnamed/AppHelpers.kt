/*
 * Collects shared utilities: null checks that throw with this object's own frames stripped from
 * the trace, collection-to-array conversion, range and capacity arithmetic, a WebView version
 * gate, and notification and intent builders that open MainActivity. checkNotNull,
 * checkNotNullValue, checkParamNotNull and throwUninitialized all pass their exception through
 * sanitizeStackTrace, so each trace begins at the caller. toObjectArray and toTypedArray share one
 * fill-and-grow loop that copes with iterators yielding a different count than size. The only
 * mutable state is allowUnsupportedWebView, which getWebViewInfo reads.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import pro.opencrm.app.MainActivity
import pro.opencrm.app.R
import java.io.Closeable
import java.io.File
import java.util.Arrays
import java.util.Collections
import java.util.LinkedHashSet
import unnamed.IntRange

object AppHelpers {
    /**
     * Volatile so a change made on one thread is seen by the next getWebViewInfo call on another;
     * while true, an older WebView is no longer reported.
     */
    @Volatile
    @JvmField
    var allowUnsupportedWebView: Boolean = false

    /**
     * Shared zero-length result that toObjectArray returns for empty collections, so no new array
     * is allocated for them.
     */
    val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

    @JvmStatic
    fun areEqual(first: Any?, second: Any?): Boolean {
        // Null equals only null; otherwise the first value's equals decides.
        return if (first == null) second == null else first == second
    }

    /**
     * Returns info only when the WebView is missing or too old, and null when it is acceptable.
     * The major version is the part of versionName before the first dot: "110.0.5481" gives 110
     * and info is returned unless the flag is set, while "112.0" gives 112 and null. A missing or
     * unparsable versionName counts as 0.
     */
    @JvmStatic
    fun getWebViewInfo(): KeyValue? {
        // Whether getCurrentWebViewPackage throws or returns null, packageInfo is null, so the
        // package name below is null too.
        val packageInfo = runCatching { WebView.getCurrentWebViewPackage() }.getOrNull()
        val webViewPackage = packageInfo?.packageName
        val version = packageInfo?.versionName?.substringBefore('.')?.toIntOrNull() ?: 0
        val info = KeyValue(webViewPackage, version)
        return when {
            // No WebView provider at all is always reported, even when allowUnsupportedWebView is
            // set.
            webViewPackage == null -> info
            version >= 111 -> null
            // An older provider is tolerated only after the flag has been set.
            allowUnsupportedWebView -> null
            else -> info
        }
    }

    /**
     * Throws a bare NullPointerException whose trace starts at the caller.
     */
    @JvmStatic
    fun checkNotNull(value: Any?) {
        if (value == null) {
            val exception = NullPointerException()
            sanitizeStackTrace(exception)
            throw exception
        }
    }

    /**
     * Like checkNotNull but names the value, e.g. "context must not be null".
     */
    @JvmStatic
    fun checkNotNullValue(value: Any?, parameterName: String) {
        if (value == null) {
            val exception = NullPointerException("$parameterName must not be null")
            sanitizeStackTrace(exception)
            throw exception
        }
    }

    /**
     * The message names the calling class and method, found by walking the current thread's stack
     * rather than passed in.
     */
    @JvmStatic
    fun checkParamNotNull(value: Any?, parameterName: String) {
        if (value == null) {
            // The caller is the first frame after this class's own frames.
            val trace = Thread.currentThread().stackTrace
            val myName = AppHelpers::class.java.name
            var index = 0
            // Frames above this object, such as getStackTrace's own frame, come first and are
            // skipped.
            while (trace[index].className != myName) {
                index++
            }
            while (trace[index].className == myName) {
                index++
            }
            val caller = trace[index]
            val exception = NullPointerException(
                "Parameter specified as non-null is null: method " + caller.className + "." +
                    caller.methodName + ", parameter " + parameterName
            )
            sanitizeStackTrace(exception)
            throw exception
        }
    }

    /**
     * Cancels every active notification whose tag is prefix followed by '|' and more, e.g. prefix
     * "42" matches "42|call" but not "421|call". Any exception while listing or cancelling is
     * swallowed, leaving the remaining notifications in place.
     */
    @JvmStatic
    fun cancelNotificationsByPrefix(c: Context, prefix: String) {
        val manager = c.getSystemService(NotificationManager::class.java)!!
        try {
            for (notification in manager.activeNotifications) {
                val tag = notification.tag
                if (tag != null && tag.startsWith(prefix + "|")) {
                    manager.cancel(notification.tag, notification.id)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Closes closeable when a block ends. With no pending cause a close failure propagates; with a
     * cause it is attached as suppressed and not thrown. A null closeable does nothing.
     */
    fun closeWithSuppressed(closeable: Closeable?, cause: Throwable?) {
        if (closeable != null) {
            if (cause == null) {
                closeable.close()
                return
            }
            try {
                closeable.close()
            } catch (closeException: Throwable) {
                // A throwable cannot suppress itself, so a close failure that is the cause itself
                // is not attached.
                if (cause !== closeException) {
                    // Before API 19 addSuppressed is only reachable through reflection.
                    val sdkVersion = SdkInfo.sdkVersion
                    if (sdkVersion != null && sdkVersion < 19) {
                        val addSuppressed = SuppressedMethods.addSuppressedMethod
                        // When the reflective method is null the close failure is dropped.
                        addSuppressed?.invoke(cause, closeException)
                    } else {
                        cause.addSuppressed(closeException)
                    }
                }
            }
        }
    }

    /**
     * Clamps value into the closed range, e.g. coerceIn(15, 0, 10) is 10 and coerceIn(-3, 0, 10)
     * is 0; an inverted range throws instead.
     */
    @JvmStatic
    fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
        if (minimumValue <= maximumValue) {
            return when {
                value < minimumValue -> minimumValue
                value > maximumValue -> maximumValue
                else -> value
            }
        }
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    }

    /**
     * Picks a hash-table capacity that holds size entries under a 0.75 load factor: 12 gives 12 /
     * 0.75 + 1 = 17, and 2 gives 3. Sizes from 2^30 up saturate at Int.MAX_VALUE, and negative
     * sizes pass through unchanged.
     */
    @JvmStatic
    fun capacityFor(size: Int) = when {
        size < 0 -> size
        size < 3 -> size + 1
        size < 1073741824 -> (size / 0.75f + 1.0f).toInt()
        else -> Int.MAX_VALUE
    }

    /**
     * Builds an immutable PendingIntent that opens MainActivity with a VIEW intent for a page on
     * the company's host; FLAG_UPDATE_CURRENT makes a later call with the same requestCode replace
     * the earlier data and extras.
     */
    @JvmStatic
    fun createViewPendingIntent(
        context: Context,
        company: Company,
        requestedPath: String,
        requestCode: Int
    ): PendingIntent {
        // Only paths with a single leading slash are kept: "/deals/7" stays, while "//h/x" or
        // "deals" become "/crm".
        val path = if (requestedPath.startsWith("/") && !requestedPath.startsWith("//")) {
            requestedPath
        } else {
            "/crm"
        }
        // The path is appended directly to the resolved host URL, which is why it must begin with
        // a slash.
        val url = UrlUtils.resolveUrl(company.host) + path
        return PendingIntent.getActivity(
            context,
            requestCode,
            Intent(context, MainActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(url))
                .putExtra("host", company.host)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Posts a notification on channel "items" asking the user to log in again; named selects a
     * title carrying the company name, which falls back to the host when the name is blank.
     */
    @JvmStatic
    fun showReloginNotification(c: Context, company: Company, named: Boolean) {
        val name = company.name.let { if (StringUtils.isBlank(it)) company.host else it }
        val notification = Notification.Builder(c, "items")
            .setSmallIcon(R.drawable.ic_notify).setColor(0xFF0F0F0F.toInt())
            .setContentTitle(if (named) c.getString(R.string.relogin_named, name) else c.getString(R.string.relogin_title))
            .setContentText(c.getString(R.string.relogin_text))
            .setAutoCancel(true).setContentIntent(
                PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The tag holds the host and the id is fixed at 1, so each company keeps at most one
        // relogin notification and a repeat replaces it.
        c.getSystemService(NotificationManager::class.java)!!
            .notify("relogin:${company.host}", 1, notification)
    }

    /**
     * Drops every frame up to and including the last one from this object, so the trace begins at
     * the code that called the helper. With no such frame, lastIndex stays -1 and the whole trace
     * is kept.
     */
    fun sanitizeStackTrace(runtimeException: RuntimeException) {
        val myName = AppHelpers::class.java.name
        val trace = runtimeException.stackTrace
        var lastIndex = -1
        for (index in trace.indices) {
            if (myName == trace[index].className) {
                lastIndex = index
            }
        }
        runtimeException.stackTrace = trace.sliceArray(lastIndex + 1 until trace.size)
    }

    /**
     * Zero elements give the shared empty set and one a singleton; more go into a LinkedHashSet
     * sized by capacityFor that keeps first-seen order and drops duplicates, e.g. (a, b, a) gives
     * [a, b].
     */
    fun setOf(vararg elements: Any?): Set<Any?> {
        return when (elements.size) {
            0 -> Collections.emptySet<Any?>()
            1 -> Collections.singleton(elements[0])
            else -> elements.toCollection(LinkedHashSet(capacityFor(elements.size)))
        }
    }

    /**
     * The trace is trimmed like the null checks, so it begins where the unset property was read.
     */
    @JvmStatic
    fun throwUninitialized(propertyName: String): Nothing {
        val exception = AppException("lateinit property $propertyName has not been initialized")
        sanitizeStackTrace(exception)
        throw exception
    }

    /**
     * Copies a collection into a new Object array even when its iterator disagrees with size. With
     * size 4 and six elements, storing the fourth grows the array to (4 * 3 + 1) ushr 1 = 6 and
     * the sixth ends the loop at length 6; with only two elements, the result is trimmed to length
     * 2.
     */
    fun toObjectArray(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        var result = EMPTY_ARRAY
        if (size != 0) {
            val iterator = collection.iterator()
            // A collection that reports elements but yields none gets the shared empty array.
            if (iterator.hasNext()) {
                result = arrayOfNulls(size)
                var index = 0
                while (true) {
                    val next = index + 1
                    result[index] = iterator.next()
                    if (next >= result.size) {
                        if (!iterator.hasNext()) {
                            return result
                        }
                        // Grow by half when the collection yields more elements than its size.
                        var newSize = (next * 3 + 1) ushr 1
                        // The multiply can overflow near Int.MAX_VALUE and leave newSize no
                        // larger; the size is then capped at 2147483645, and an array already that
                        // long cannot grow further.
                        if (newSize <= next) {
                            newSize = 2147483645
                            if (next >= 2147483645) {
                                throw OutOfMemoryError()
                            }
                        }
                        result = Arrays.copyOf(result, newSize)
                    } else if (!iterator.hasNext()) {
                        return Arrays.copyOf(result, next)
                    }
                    index = next
                }
            }
        }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    fun toTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
        val size = collection.size
        var index = 0
        // An empty collection nulls slot 0 so the caller sees the end at once.
        if (size == 0) {
            if (array.size > 0) {
                array[0] = null
            }
        } else {
            val iterator = collection.iterator()
            if (iterator.hasNext()) {
                var result: Array<Any?> = if (size <= array.size) {
                    array
                } else {
                    // Reflection keeps the runtime component type, so a String[] argument yields a
                    // String[] result.
                    java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
                }
                while (true) {
                    val next = index + 1
                    result[index] = iterator.next()
                    if (next >= result.size) {
                        if (!iterator.hasNext()) {
                            return result
                        }
                        // Grow by half when the collection yields more elements than its size.
                        var newSize = (next * 3 + 1) ushr 1
                        if (newSize <= next) {
                            newSize = 2147483645
                            if (next >= 2147483645) {
                                throw OutOfMemoryError()
                            }
                        }
                        result = Arrays.copyOf(result, newSize)
                    } else if (!iterator.hasNext()) {
                        // Only the caller's own array gets a terminator; a grown or newly created
                        // array is trimmed instead.
                        if (result === array) {
                            array[next] = null
                            return array
                        }
                        return Arrays.copyOf(result, next)
                    }
                    index = next
                }
            }
            // Reached when size was positive but the iterator yielded nothing.
            if (array.size > 0) {
                array[0] = null
            }
        }
        return array
    }

    /**
     * Half-open range, e.g. rangeUntil(2, 5) is 2..4. An end of Int.MIN_VALUE would underflow on
     * endPosition - 1, so it yields the empty range instead.
     */
    @JvmStatic
    fun rangeUntil(startPosition: Int, endPosition: Int): IntRange {
        return if (endPosition <= Int.MIN_VALUE) {
            IntRange.EMPTY
        } else IntRange(startPosition, endPosition - 1, 1)
    }

    /**
     * Builds a content URI whose authority is the package name plus ".files" and whose path is the
     * parent directory's name then the file name, so only the last directory level is kept. A file
     * without a parent makes checkNotNull throw.
     */
    @JvmStatic
    fun getFileUri(c: MainActivity, f: File): Uri {
        val builder = Uri.Builder()
        val contentBuilder = builder.scheme(ContentResolver.SCHEME_CONTENT)
        val authorityBuilder = contentBuilder.authority("${c.packageName}.files")
        val parentFile = f.getParentFile()
        checkNotNull(parentFile)
        return authorityBuilder.appendPath(parentFile.name).appendPath(f.getName()).build()
    }

    /**
     * Read-only list view of the given strings, in their order.
     */
    @JvmStatic
    fun listOf(elements: Array<String>): List<String> = elements.asList()
}
