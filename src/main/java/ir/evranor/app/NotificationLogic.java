/*
 * String helpers that validate server URLs, paths and cookies and build poll and target URLs.
 * urlFor combines hostOf and safePath, so a target is always https on a checked host.
 */
package ir.evranor.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class NotificationLogic {
    static final String DEFAULT_PATH = "/start";
    static final String PARENT_COOKIE = "evranor_stay_p";
    static final String USER_COOKIE = "evranor_stay_u";
    private static final Pattern HOST = Pattern.compile("^[a-z0-9]([a-z0-9.-]*[a-z0-9])?$");
    private static final Pattern PATH = Pattern.compile("^/[A-Za-z0-9/_.?=&%-]*$");
    private static final Pattern COOKIE_VALUE = Pattern.compile("^[A-Za-z0-9%_.=+/-]+$");

    private NotificationLogic() {
    }

    static String hostOf(String serverUrl) {
        if (serverUrl == null) {
            return null;
        }
        try {
            URI u = new URI(serverUrl);
            String host = u.getHost();
            if (!"https".equals(u.getScheme()) || host == null) {
                return null;
            }
            host = host.toLowerCase();
            if (host.length() > 100 || !host.contains(".") || !HOST.matcher(host).matches()) {
                return null;
            }
            return host;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null, empty, over 120 characters, starting with //, or any character outside PATH all give
     * /start.
     */
    static String safePath(String url) {
        return (url == null || url.isEmpty() || url.length() > 120 || url.startsWith("//") || !PATH.matcher(url).matches()) ? DEFAULT_PATH : url;
    }

    /**
     * Keeps the two stay cookies with values of at most 2000 characters matching COOKIE_VALUE, in
     * header order; a=1; evranor_stay_u=abc gives evranor_stay_u=abc, and no match gives null.
     */
    static String stayCookies(String header) {
        if (header == null) {
            return null;
        }
        List<String> kept = new ArrayList<>();
        for (String raw : header.split(";")) {
            String item = raw.trim();
            int eq = item.indexOf('=');
            if (eq > 0) {
                String name = item.substring(0, eq);
                String value = item.substring(eq + 1);
                if ((USER_COOKIE.equals(name) || PARENT_COOKIE.equals(name)) && value.length() <= 2000 && COOKIE_VALUE.matcher(value).matches()) {
                    kept.add(name + "=" + value);
                }
            }
        }
        if (kept.isEmpty()) {
            return null;
        }
        return String.join("; ", kept);
    }

    static String pollUrl(String host, long after) {
        return pollUrl(host, after, false);
    }

    static String pollUrl(String host, long after, boolean push) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(host).append("/api/app/poll");
        if (after >= 0) {
            sb.append("?after=").append(after);
            if (push) {
                sb.append("&via=push");
            }
        }
        return sb.toString();
    }

    static String urlFor(String serverUrl, String path) {
        String host = hostOf(serverUrl);
        if (host == null) {
            return null;
        }
        return "https://" + host + safePath(path);
    }

    /**
     * Null becomes empty; a negative length makes substring throw.
     */
    static String clip(String text, int length) {
        if (text == null) {
            return "";
        }
        return text.length() <= length ? text : text.substring(0, length);
    }
}
