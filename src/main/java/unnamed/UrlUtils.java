/*
 * Decides which hosts and URLs count as the app's own, and builds the address to open for a host.
 * A non-empty baseUrl is matched exactly on scheme, host and port. Failing that, or when baseUrl
 * is empty, hosts under the built-in domain are accepted over https when no explicit port is
 * given.
 */
package unnamed;

import android.net.Uri;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class UrlUtils {
    // The system properties opencrm.baseUrl and opencrm.defaultUrl point these at another server,
    // such as the CRM stand-in on this machine.
    public static final String baseUrl = StringUtils.trimTrailing(System.getProperty("opencrm.baseUrl", ""), '/');
    public static final String defaultUrl = StringUtils.trimTrailing(System.getProperty("opencrm.defaultUrl", "https://worksuite.example"), '/');

    public static String resolveUrl(String url) {
        return baseUrl.length() > 0 ? baseUrl : "https://".concat(url);
    }

    /**
     * With a non-empty baseUrl and a non-blank host, every host is accepted. Otherwise the host
     * must be dot-separated labels of lower-case letters, digits and hyphens ending in the
     * built-in domain. Upper-case and blank hosts therefore fail.
     */
    public static boolean isAllowedHost(String host) {
        AppHelpers.checkParamNotNull(host, "host");
        if (baseUrl.length() <= 0 || StringUtils.isBlank(host)) {
            Pattern patternCompile = Pattern.compile("^[a-z0-9-]+(\\.[a-z0-9-]+)*\\.worksuite\\.example$");
            AppHelpers.checkNotNullValue(patternCompile, "compile(...)");
            return patternCompile.matcher(host).matches();
        }
        return true;
    }

    /**
     * A null or empty URL, or one with no host, is never own. Only the scheme, host and port of
     * baseUrl are compared; its path is ignored. Hosts are compared in lower case. An explicit
     * port such as :8443 fails the built-in domain check even over https, because getPort must
     * return -1.
     */
    public static boolean isOwnUrl(String url) {
        if (url != null && url.length() != 0) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (host == null) return false;
            String s = host.toLowerCase(Locale.ROOT);
            AppHelpers.checkNotNullValue(s, "toLowerCase(...)");
            if (baseUrl.length() > 0) {
                Uri parse = Uri.parse(baseUrl);
                if (AppHelpers.areEqual(scheme, parse.getScheme())) {
                    String host2 = parse.getHost();
                    String s2 = null;
                    if (host2 != null) {
                        s2 = host2.toLowerCase(Locale.ROOT);
                        AppHelpers.checkNotNullValue(s2, "toLowerCase(...)");
                    }
                    if (s.equals(s2) && uri.getPort() == parse.getPort()) return true;
                }
            }
            return AppHelpers.areEqual(scheme, "https") && uri.getPort() == -1 && (s.equals("worksuite.example") || s.endsWith(".worksuite.example"));
        }
        return false;
    }
}
