/*
 * Receives the string result of a script run in the WebView and applies it to the activity. The
 * result is unquoted and split on '|' into a CSS colour and an edge flag. An opaque rgb or rgba
 * colour becomes the WebView background and is saved as "pagebg", and a "false" flag turns
 * edge-to-edge mode off. Nothing changes while no activity is open; otherwise the method always
 * ends with applyInsets.
 */
package unnamed;

import android.graphics.Color;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pro.opencrm.app.MainActivity;

public final class ColorCallback implements ValueCallback {
    public final WebView webView;

    public ColorCallback(WebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(Object value) {
        WebView webView = this.webView;
        String raw = (String) value;
        // Strip the quotes around the string returned by the evaluated script
        char[] quotes = {'"'};
        // Strips any run of '"' characters from both ends: start moves right until it reaches a
        // non-quote, then end moves left. For "rgb(1, 2, 3)|true" with its quotes, length 19, this
        // gives start 1 and end 17; an empty or all-quote string leaves an empty range.
        int end = raw.length() - 1;
        int start = 0;
        int startFound = 0;
        while (start <= end) {
            char charAt = raw.charAt(startFound == 0 ? start : end);
            int index = 0;
            while (true) {
                if (index >= 1) {
                    index = -1;
                    break;
                }
                if (charAt == quotes[index]) {
                    break;
                }
                index++;
            }
            int isQuote;
            if (index >= 0) {
                isQuote = 1;
            } else {
                isQuote = 0;
            }
            if (startFound == 0) {
                if (isQuote == 0) {
                    startFound = 1;
                    continue;
                }
                start++;
                continue;
            }
            if (isQuote == 0) {
                break;
            }
            end--;
        }
        // The page reports "<css colour>|<edge flag>"
        List parts = StringUtils.split(raw.subSequence(start, end + 1).toString(), new char[]{'|'});
        // Matches rgb(r, g, b) or rgba(r, g, b, a); groups 1 to 3 are the channels and group 4 is
        // the optional alpha.
        Pattern pattern = Pattern.compile("rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+)(?:,\\s*([\\d.]+))?\\)");
        CharSequence sequence = (CharSequence) parts.get(0);
        Matcher matcher = pattern.matcher(sequence);
        boolean find = matcher.find(0);
        MatchGroups groups;
        // No match leaves groups null, so the background is left unchanged.
        if (!find) {
            groups = null;
        } else {
            groups = new MatchGroups(matcher, sequence);
        }
        MainActivity activity = WebViewManager.activity;
        if (activity != null) {
            CabStore store = CabStore.INSTANCE;
            // A zero-length alpha group or an alpha above 0.99 counts as opaque. rgba(10, 20, 30,
            // 0.5) is skipped, while rgb(10, 20, 30) becomes Color.rgb(10, 20, 30).
            if (groups != null && (((CharSequence) groups.getGroups().get(4)).length() == 0
                    || Float.parseFloat((String) groups.getGroups().get(4)) > 0.99F)) {
                int rgb = Color.rgb(Integer.parseInt((String) groups.getGroups().get(1)),
                        Integer.parseInt((String) groups.getGroups().get(2)), Integer.parseInt((String) groups.getGroups().get(3)));
                // Only a changed colour is stored and applied, so repeated callbacks with the same
                // colour do not rewrite preferences.
                if (rgb != WebViewManager.backgroundColor) {
                    WebViewManager.backgroundColor = rgb;
                    store.getPrefs(activity).edit().putInt("pagebg", rgb).apply();
                    webView.setBackgroundColor(rgb);
                }
            }
            // A missing second part is compared as null, so only an explicit "false" turns edge
            // mode off, and only while it is on.
            if (WebViewManager.edgeToEdge && AppHelpers.areEqual(1 < parts.size() ? parts.get(1) : null, "false")) {
                WebViewManager.edgeToEdge = false;
                store.getPrefs(activity).edit().putBoolean("edge", false).apply();
                WebViewManager.scriptText = "";
            }
            // While edge mode stays on, scriptText holds the current insets string; turning edge
            // mode off has just cleared it.
            if (WebViewManager.edgeToEdge) {
                WebViewManager.scriptText = WebViewManager.insets;
            }
            activity.applyInsets();
        }
    }
}
