/*
 * Asks a server whether an upgrade is required and downloads the new APK. check() posts the device
 * id and installed version. When the reply sets forcedUpgrade, it stores the download URL in
 * apkUrl and posts an UpgradeDialogTask to the player activity's UI thread; that dialog's
 * listeners later read apkUrl and update upgradeDialogShown or lastIgnoredVersion. downloadApk
 * streams a URL into update.apk in the app cache and shows the percentage done. Both methods do
 * blocking network I/O, which Android refuses on the main thread, so they need a background
 * thread.
 */
package com.ralterix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrevik.diypi.ui.PlayerActivity;
import com.player.activity.MyApplication;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import unnamed.TMT;
import unnamed.crack;

public class UpgradeHelper {
    /**
     * Holds the version the user dismissed with cancel; a later reply offering the same
     * upgradeVersion shows no prompt. It lives only in memory, so it is lost when the process
     * restarts.
     */
    public static String lastIgnoredVersion;
    /**
     * Set once the prompt is posted, and cleared by cancel or by a failed dialog build. While it
     * is true, check() returns before any network call, so at most one prompt is pending.
     */
    public static boolean upgradeDialogShown;
    public static String apkFilePath;
    /**
     * Written by check() before the dialog is posted and read by UpgradeConfirmListener when the
     * user confirms.
     */
    public static String apkUrl;

    public static void check() {
        try {
            if (upgradeDialogShown) return;
            if (crack.TMUrlHost == null) return;
            final Context context = MyApplication.context;// 获取 Context
            if (context == null) return;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int version = packageInfo.versionCode;
            JSONObject json = new JSONObject();
            json.put("androidid", TMT.androidId);
            // Both the integer versionCode and the display versionName are sent.
            json.put("version", version);
            json.put("versionName", packageInfo.versionName);
            String body = json.toString();

            // The JSON text goes through TMT.xorEncrypt before sending, so the body is that
            // transformed text rather than plain JSON; hence the text/plain content type.
            body = TMT.xorEncrypt(body);

            URL url = new URL(crack.TMUrlHost + "/diyp/status");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain");
            // setDoOutput has to be called before getOutputStream, or the body cannot be written.
            connection.setDoOutput(true);

            // Write POST data
            byte[] input = body.getBytes("UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(input);
            os.close();

            // Read response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuilder response = new StringBuilder();
            // Lines are joined without separators, which keeps the JSON valid because newlines are
            // only whitespace in JSON.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            connection.disconnect();

            String jsonString = response.toString();
            if (jsonString == null || jsonString.isEmpty()) return;
            JSONObject status = new JSONObject(jsonString);
            // A missing forcedUpgrade key reads as false, and then the check ends with no prompt.
            boolean forcedUpgrade = status.optBoolean("forcedUpgrade", false);
            Log.e("DIYP_UPGRADE", "forcedUpgrade=" + forcedUpgrade);
            if (forcedUpgrade) {
                final String upgradeVersion = status.optString("upgradeVersion");
                final String upgradeUrl = status.optString("upgradeUrl");
                // apkUrl is assigned before the empty-URL and ignored-version checks, so it always
                // holds the latest reply's URL even when no prompt appears.
                apkUrl = upgradeUrl; // 保存下载 URL 供确认升级时使用
                final String upgradeContent = status.optString("upgradeContent");

                // Show upgrade dialog
                if (upgradeUrl == null || upgradeUrl.isEmpty()) return;
                // Example: after the user cancels "2.1", a reply offering "2.1" returns here,
                // while a reply offering "2.2" is prompted again.
                if (lastIgnoredVersion != null) {
                    if (lastIgnoredVersion.equals(upgradeVersion)) return;
                }
                Runnable task = new UpgradeDialogTask(upgradeUrl, upgradeContent, upgradeVersion);
                Activity activity = PlayerActivity.activity;
                if (activity != null) {
                    // The flag is set on this thread right after posting, before the task has run.
                    // With no activity, the flag stays false and the next check retries.
                    activity.runOnUiThread(task);
                    upgradeDialogShown = true; // 设置标志位表示弹窗已显示
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * 下载 APK 文件
     * @param downloadUrl 下载 URL
     * @param progressBar 进度条
     * @param progressText 进度文本
     * @return 下载到的 APK 文件路径，失败时返回 null
     */
    public static String downloadApk(String downloadUrl, ProgressBar progressBar, TextView progressText) {
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The five-second connect and read timeouts turn a stalled server into an exception,
            // so the method returns null instead of hanging.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            
            // getContentLength gives -1 when the server sends no length. The file is still
            // written, but no percentage is shown.
            int fileSize = connection.getContentLength();
            InputStream inputStream = connection.getInputStream();
            
            // 创建缓存文件
            String fileName = "update.apk";
            // The file name never changes, so each download overwrites the previous update.apk.
            String filePath = MyApplication.context.getCacheDir().getAbsolutePath() + "/" + fileName;
            FileOutputStream outputStream = new FileOutputStream(filePath);
            
            byte[] buffer = new byte[10 * 1024];
            int bytesRead = 0;
            int downloadedBytes = 0;
            int progress = 0;
            
            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
                downloadedBytes += bytesRead;
                
                // 更新进度
                if (fileSize > 0) {
                    // Multiplying by 100L makes the product a long, so it cannot overflow int on
                    // large files; for example, 3,000,000 of 12,000,000 bytes gives 25.
                    progress = (int) ((downloadedBytes * 100L) / fileSize);
                    if (progressText != null) {
                        progressText.setText(progress + "%");
                    }
                }
            }
            
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            connection.disconnect();
            
            return filePath;
        } catch (Exception e) {
            return null;
        }
    }
}
