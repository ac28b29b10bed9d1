/*
 * Holds the device id and two helpers for the app's server: a GET of the data answer keyed by that
 * id, and a reversible XOR-then-Base64 encoding of text.
 */
package unnamed;

import android.util.Base64;

import com.elrevik.diypi.plugin.http.HttpUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class TMT {
    /** Settings.Secure.ANDROID_ID, set at start. */
    public static String androidId;

    /** The key of the /diyp/status body's encoding, the same on the server. */
    private static final byte[] XOR_KEY = "xwtv2024".getBytes(StandardCharsets.UTF_8);

    /** The raw data answer of the app's server, or null. */
    public static String TTestData() throws Exception {
        // androidId is URL-encoded into the query and must be set first, as MyApplication does;
        // encoding null throws.
        return HttpUtils.get(crack.TMUrlHost + "/diyp/data?androidid=" + URLEncoder.encode(androidId, "UTF-8"));
    }

    /** XOR with the key, then Base64. */
    public static String xorEncrypt(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // The key repeats: byte k is combined with key byte k mod the key length, so applying
            // the same XOR twice gives the text back.
            bytes[i] ^= XOR_KEY[i % XOR_KEY.length];
        }
        // NO_WRAP keeps the result on one line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
