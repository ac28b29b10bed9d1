/*
 * Tests UpgradeHelper, its download dialog, the app's file provider and UserCenterDialog against a
 * TestServer. check() answers /diyp/status, runs UpgradeHelper.check on a worker thread, then
 * idles the main looper so the resulting dialog appears. until() polls for later asynchronous
 * results. UpgradeHelper keeps static fields (upgradeDialogShown, lastIgnoredVersion, apkUrl) that
 * survive between tests, so setUp clears them and builds an activity for dialogs to attach to.
 */
package com.ralterix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.view.KeyEvent;
import android.widget.*;

import com.elrevik.diypi.ui.PlayerActivity;
import com.xwtv.diyp.*;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.attribute.*;
import java.util.Base64;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import unnamed.TMT;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Provider uris are AUTH followed by an absolute file path.
     */
    private static final String AUTH = "content://com.xwtv.diyp.fileprovider", ASK = "确定要取消下载吗？",
            APK = "application/vnd.android.package-archive";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 3 × 20000 = 60000 bytes of content.
     */
    private final byte[] apk = "apk".repeat(20000).getBytes();
    private Activity act;

    @Before
    public void setUp() {
        UpgradeHelper.upgradeDialogShown = false;
        UpgradeHelper.lastIgnoredVersion = null;
        UpgradeHelper.apkUrl = null;
        TMT.androidId = "box-1";
        act = Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    /** Idles the main looper until s holds, 5 s at most. */
    private static <T> T until(Supplier<T> s) throws Exception {
        // Returns the first result that is neither null nor Boolean.FALSE, so both object and
        // boolean conditions work. The looper is idled before each look.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = s.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Checks on a thread, as the watcher does. */
    private static AlertDialog check(TestServer s, String version, String url, String content) throws Exception {
        // An empty url leaves upgradeUrl empty instead of prefixing the server address.
        s.answer("/diyp/status", 200, String.format("{\"forcedUpgrade\":true,\"upgradeVersion\":\"%s\",\"upgradeUrl\":\"%s\","
                + "\"upgradeContent\":\"%s\"}", version, url.isEmpty() ? "" : s.url() + url, content));
        Thread t = new Thread(UpgradeHelper::check);
        t.start();
        // The join is bounded so a hung check cannot stall the test.
        t.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CharSequence message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void checkOffersUpgrade() throws Exception {
        try (TestServer s = new TestServer()) {
            AlertDialog d = check(s, "1.1", "/a.apk", "修复");
            // substring(18) drops "POST /diyp/status " (5 + 12 + 1 characters). The rest is Base64
            // of JSON that was XORed with a repeating eight-character string, which this loop
            // undoes.
            byte[] b = Base64.getDecoder().decode(s.requests.get(s.requests.size() - 1).substring(18));
            for (int i = 0; i < b.length; i++) b[i] ^= "xwtv2024".charAt(i % 8);
            JSONObject j = new JSONObject(new String(b, "UTF-8"));
            assertEquals("box-1 1 1.0", j.get("androidid") + " " + j.get("version") + " " + j.get("versionName"));
            assertEquals("发现新版本 修复", text(d, R.id.upgrade_title) + " " + text(d, R.id.upgrade_content));
            UpgradeHelper.upgradeDialogShown = false;
            // Empty upgradeContent falls back to a default message.
            assertEquals("请升级到最新版本", text(check(s, "1.1", "/a.apk", ""), R.id.upgrade_content));
        }
    }

    @Test
    public void confirmDownloadsAndInstalls() throws Exception {
        try (TestServer s = new TestServer().answer("/a.apk", 200, apk)) {
            check(s, "1.1", "/a.apk", "").findViewById(R.id.upgrade_confirm).performClick();
            Dialog dl = ShadowDialog.getLatestDialog();
            // Waits until the download finishes and the install intent starts.
            Intent in = until(() -> shadowOf(app).getNextStartedActivity());
            File f = new File(app.getCacheDir(), "update.apk");
            assertArrayEquals(apk, Files.readAllBytes(f.toPath()));
            assertEquals("100%", text(dl, R.id.download_percent));
            assertEquals(100, ((ProgressBar) dl.findViewById(R.id.download_progress)).getProgress());
            // On the current SDK the intent carries a content uri under AUTH and the package mime
            // type.
            assertEquals(Intent.ACTION_VIEW + " " + AUTH + f + " " + APK,
                    in.getAction() + " " + in.getData() + " " + in.getType());
            // Before Android 7 the installer reads the file itself; the app's own files are 0600.
            Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
            UpgradeHelper.upgradeDialogShown = false;
            // At SDK 23 a plain file uri is used, and the file is made world-readable. finally
            // restores the level the other tests run at.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
            try {
                check(s, "1.1", "/a.apk", "").findViewById(R.id.upgrade_confirm).performClick();
                in = until(() -> shadowOf(app).getNextStartedActivity());
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            }
            assertEquals(Uri.fromFile(f), in.getData());
            assertTrue(Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_READ));
        }
    }

    @Test
    public void cancelIgnoresVersionFailedDownloadWaitsForCancel() throws Exception {
        try (TestServer s = new TestServer()) {
            AlertDialog d = check(s, "1.1", "/a.apk", "");
            d.findViewById(R.id.upgrade_cancel).performClick();
            // After cancel, the same version shows no new dialog, so the latest is still d.
            assertSame(d, check(s, "1.1", "/a.apk", ""));
            // /b.apk gets no answer, so the download fails and the dialog stays open showing the
            // failure text.
            check(s, "1.2", "/b.apk", "").findViewById(R.id.upgrade_confirm).performClick();
            Dialog dl = ShadowDialog.getLatestDialog();
            until(() -> text(dl, R.id.download_status).equals("下载失败，请重试"));
            // Back and the cancel button both ask for confirmation; only the positive button
            // dismisses the dialog and marks it cancelled.
            dl.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(ASK, message());
            dl.findViewById(R.id.download_cancel).performClick();
            assertEquals(ASK, message());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(() -> !dl.isShowing() && text(dl, R.id.download_status).equals("已取消下载"));
        }
    }

    @Test
    public void downloadApkGivesPathOrNull() throws Exception {
        try (TestServer s = new TestServer().answer("/a.apk", 200, apk)) {
            // Returns the saved file's path, or null on failure; the null extra arguments are
            // accepted.
            String path = UpgradeHelper.downloadApk(s.url() + "/a.apk", null, null);
            assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
            assertNull(UpgradeHelper.downloadApk(s.url() + "/b.apk", null, null));
        }
    }

    @Test
    public void providerServesCacheFile() throws Exception {
        File f = new File(app.getCacheDir(), "x.apk");
        Files.write(f.toPath(), apk);
        ContentResolver cr = app.getContentResolver();
        Uri uri = Uri.parse(AUTH + f);
        assertEquals(APK, cr.getType(uri));
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            c.moveToFirst();
            // Column 0 is the file name and column 1 its size.
            assertEquals("x.apk " + apk.length, c.getString(0) + " " + c.getLong(1));
        }
        // left open: closing it fails in Robolectric
        FileDescriptor fd = cr.openFileDescriptor(uri, "r").getFileDescriptor();
        assertArrayEquals(apk, new FileInputStream(fd).readAllBytes());
        // The descriptor was opened read-only, so writing throws.
        assertThrows(IOException.class, () -> new FileOutputStream(fd).write(1));
    }

    @Test
    public void rules() throws Exception {
        try (TestServer s = new TestServer()) {
            // An empty upgradeUrl brings no dialog at all.
            assertNull(check(s, "1.2", "", ""));
        }
        Files.write(new File(app.getFilesDir(), "secret").toPath(), apk);
        // The ".." escapes the cache directory into files: opening it throws, and querying it
        // gives an empty cursor.
        Uri uri = Uri.parse(AUTH + app.getCacheDir() + "/../files/secret");
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openFileDescriptor(uri, "r"));
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void userCentre() throws Exception {
        try (TestServer s = new TestServer().answer("/diyp/user", 200, "{\"id\":7,\"username\":\"客厅\",\"group\":\"VIP\","
                + "\"regTime\":\"2024-01-01\",\"expireTime\":\"2030-01-01\",\"days\":100,\"wechat\":\"wx\"}")) {
            new UserCenterDialog(act).show();
            AlertDialog d = until(ShadowAlertDialog::getLatestAlertDialog);
            assertEquals("个人中心", shadowOf(d).getTitle());
            // The title, id, registration time and days left come from the JSON, and the request
            // posts the android id.
            assertEquals("ID: 7|注册时间: 2024-01-01|剩余 100 天",
                    text(d, R.id.user_id) + "|" + text(d, R.id.user_regtime) + "|" + text(d, R.id.user_days));
            assertTrue(s.requests.contains("POST /diyp/user {\"androidid\":\"box-1\"}"));
            s.answer("/diyp/user", 404, "");
            // A 404 and a non-JSON body both produce the same message.
            assertEquals("服务器响应异常", userMessage());
            s.answer("/diyp/user", 200, "<html>");
            assertEquals("服务器响应异常", userMessage());
        }
        // With the server closed, the network error message is shown.
        assertEquals("网络异常，请稍后再试", userMessage());
    }

    private CharSequence userMessage() throws Exception {
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        new UserCenterDialog(act).show();
        // Waits for a dialog other than the one that was latest before show().
        until(() -> old != ShadowAlertDialog.getLatestAlertDialog());
        return message();
    }
}
