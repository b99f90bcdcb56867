/*
 * Pure helpers for push-token registration: format check, SHA-256 fingerprint, resend decision,
 * request body and endpoint URL. PushRegistrar combines them so the device sends each token once,
 * plus a periodic refresh.
 */
package ir.evranor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Pattern;

/** منطق خالص پوش؛ وابسته به Android، WebView یا Firebase نیست. */
final class PushLogic {
    /**
     * 100 to 512 characters from letters, digits and _ : . -, with no quotes or backslashes.
     */
    private static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9_:.-]{100,512}$");

    private PushLogic() {
    }

    static boolean isWake(Map<String, String> data) {
        // A null map, or a "t" value other than "wake", yields false.
        return data != null && "wake".equals(data.get("t"));
    }

    static boolean validToken(String token) {
        return token != null && TOKEN.matcher(token).matches();
    }

    /**
     * Gives 64 lowercase hex characters. Callers pass an already validated, non-null token.
     */
    static String sha256Hex(String token) {
        try {
            byte[] raw = MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(raw.length * 2);
            for (byte b : raw) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    static boolean needsRegister(String storedHash, String currentHash,
                                 long lastSentAt, long now, long everyMs) {
        // Example: same hash, lastSentAt one day ago, everyMs three days gives false. A stored
        // hash with lastSentAt 0 gives true.
        return storedHash == null
                || !storedHash.equals(currentHash)
                || now - lastSentAt >= everyMs;
    }

    static String registerBody(String token) {
        // فقط توکن معتبر در JSON قرار می‌گیرد تا تزریق JSON ممکن نباشد.
        if (!validToken(token)) throw new IllegalArgumentException("توکن نامعتبر");
        return "{\"token\":\"" + token + "\"}";
    }

    static String pushUrl(String host) {
        return "https://" + host + "/api/app/push-token";
    }
}
