package com.xwtv.diyp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a TV box would (run with -Dtest=AppLauncher, not part of the test run): the
 * manifest's launcher activity with the app's own Application, fed remote-control keys from
 * -Dkeys (NAME, NAME~ms to hold it, WAIT=ms). Prints what each window shows after each key, then
 * writes a PNG of the screen to -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = AppLauncher.DeviceSecure.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private int toastsSeen;

    /** The device's ANDROID_ID, -Dandroidid (a user of the stand-in server by default). */
    @Implements(Settings.Secure.class)
    public static class DeviceSecure extends ShadowSettings.ShadowSecure {
        @Implementation
        protected static String getString(ContentResolver resolver, String name) {
            return Settings.Secure.ANDROID_ID.equals(name) ? System.getProperty("androidid", "launcher-0001")
                    : ShadowSettings.ShadowSecure.getString(resolver, name);
        }
    }

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // A TV box has no touch screen.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Activity activity = Robolectric.buildActivity(type, intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        for (int i = 0; i < 100 && AppConfig.channelList == null; i++) {
            pump(100);
        }
        pump(500);
        show("start", activity);
        String keys = System.getProperty("keys", "");
        for (String key : keys.isEmpty() ? new String[0] : keys.split(",")) {
            if (key.startsWith("WAIT=")) {
                pump(Long.parseLong(key.substring(5)));
            } else {
                String[] hold = key.split("~");
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + hold[0]);
                long now = SystemClock.uptimeMillis();
                View top = focused(activity);
                if (!top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))) {
                    moveFocus(top, code);
                }
                pump(hold.length > 1 ? Long.parseLong(hold[1]) : 50);
                focused(activity).dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
            }
            pump(400);
            show(key, activity);
        }
        writePng(activity, System.getProperty("png", "target/screen.png"));
    }

    /** Lets real time and the app's clock run together, running what falls due. */
    private static void pump(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static List<View> windows(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root != roots.get(0) && root.isShown()) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** The top window takes the keys: a dialog or the panel, else the player. */
    private static View focused(Activity activity) {
        List<View> roots = windows(activity);
        View top = roots.get(roots.size() - 1);
        if (!top.hasFocus()) {
            top.requestFocus();
        }
        return top;
    }

    /** As a device's window does, an arrow key that no view takes moves the focus that way. */
    private static void moveFocus(View top, int code) {
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        View focus = top.findFocus();
        View next = direction == 0 || focus == null ? null : focus.focusSearch(direction);
        if (next != null) {
            next.requestFocus(direction);
        }
    }

    private void show(String step, Activity activity) {
        System.out.println("== " + step);
        for (View root : windows(activity)) {
            List<String> texts = new ArrayList<>();
            collect(root, false, texts);
            System.out.println("  [" + (root == activity.getWindow().getDecorView() ? "player" : "window") + "] " + String.join(" | ", texts));
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Visible texts; a selected row's texts in brackets. */
    private static void collect(View view, boolean selected, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        selected |= view.isSelected();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            texts.add(selected ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), selected, texts);
            }
        }
    }

    private static void writePng(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        for (View root : windows(activity)) {
            int x = 0;
            int y = 0;
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams && root != decor) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                boolean centred = (lp.gravity & Gravity.CENTER) == Gravity.CENTER;
                x = centred ? (screen.getWidth() - root.getWidth()) / 2 : lp.x;
                y = centred ? (screen.getHeight() - root.getHeight()) / 2 : lp.y;
            }
            canvas.save();
            canvas.translate(x, y);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + path);
    }
}
