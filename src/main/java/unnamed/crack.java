/*
 * Holds the server base URLs, the radio name and the application context, set at start and read
 * across the app. It also has small string helpers for the data answer: stripping a BOM, removing
 * line breaks and decrypting the AES payload.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app server's addresses and the decoding of its data answer.
 */
public class crack {
    /** Base URL of the app's server; null switches the upgrade check off. */
    public static String TMUrlHost;
    /** Base URL of the images: logos are name + ".png", radio covers name + "C.jpg". */
    public static String TMUrlHostImg;
    /** Name of the radio being played. */
    public static String TMRadioText;
    public static Context TMDIYPContext;

    /** The data protocol's AES key, the same on the server. */
    private static final byte[] DATA_KEY = "xwtv.diyp.data16".getBytes(StandardCharsets.UTF_8);

    public static void puts(String text) {
        // Everything logged here goes out at debug level under the DIYP tag.
        Log.d("DIYP", text);
    }

    /** Drops a leading byte order mark. */
    public static String TMReplaceBOM(String text) {
        // Null passes through unchanged, and only one leading BOM is removed.
        return text != null && text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /** Drops every CR and LF. */
    public static String TMReplaceHH(String text) {
        // Unlike TMReplaceBOM, null input throws here.
        return text.replace("\r", "").replace("\n", "");
    }

    /** Decrypts the Base64 AES payload of the data answer. */
    public static String MyAESCJZB(String text) throws Exception {
        // Decodes the Base64 text, then decrypts with AES in ECB mode and removes PKCS5 padding. A
        // wrong key or a damaged payload throws. The key's byte length sets the AES key size and
        // must be 16, 24 or 32.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DATA_KEY, "AES"));
        return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
