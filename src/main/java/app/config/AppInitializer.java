package app.config;

public class AppInitializer {
    /** Whether the stream can be played back: catch-up works over http and https. */
    public static boolean checkUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
