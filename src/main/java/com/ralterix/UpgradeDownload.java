/*
 * Downloads an update APK into the cache directory on a worker thread, shows progress in a dialog,
 * and then hands the file to the system installer. run must execute off the main thread, and it
 * posts every UI change through PlayerActivity.activity. Confirming the cancel button sets the
 * volatile cancelled flag, which the copy loop checks after each read, and a cancelled download is
 * never passed to the installer. On Android 7 and later the file is exposed through a
 * SimpleFileProvider content URI; earlier versions use a world-readable file URI.
 */
package com.ralterix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrevik.diypi.ui.PlayerActivity;
import com.player.activity.MyApplication;
import com.xwtv.diyp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpgradeDownload implements Runnable, View.OnClickListener {
    /**
     * Every widget is optional: a missing id gives null, and each later use checks for null, so
     * the click handler is attached only when a cancel button exists.
     */
    public UpgradeDownload(Dialog dialog, String url) {
        this.url = url;
        this.dialog = dialog;
        cancelled = false;
        progressBar = dialog.findViewById(R.id.download_progress);
        percentText = dialog.findViewById(R.id.download_percent);
        statusText = dialog.findViewById(R.id.download_status);
        cancelButton = dialog.findViewById(R.id.download_cancel);
        if (cancelButton != null) cancelButton.setOnClickListener(this);
        installButton = dialog.findViewById(R.id.download_install);
    }

    @Override
    public void onClick(View view) {
        // The confirmation is built on PlayerActivity.activity, so that activity has to be alive
        // when the button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.activity);
        builder.setTitle("确认取消");
        builder.setMessage("确定要取消下载吗？");
        // 设置确定按钮
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            // The flag is set first, so the worker stops at its
                                            // next read and skips installation even if a later
                                            // dismiss throws.
                                            cancelled = true; // 设置取消标志
                                            if (statusText != null) statusText.setText("已取消下载");
                                            // 关闭整个下载界面 Dialog
                                            if (dialog != null) dialog.dismiss();
                                            dialogInterface.dismiss(); // 关闭确认对话框
                                        } catch (Throwable e) {
                                        }
                                    }
                                });
        // 设置取消按钮
        builder.setNegativeButton("继续下载", null);
        // 显示对话框
        builder.show();
    }

    /**
     * Volatile because the UI thread writes it and the download thread reads it.
     */
    volatile boolean cancelled = false;
    ProgressBar progressBar;
    TextView percentText;
    TextView statusText;
    private Button cancelButton;
    private Button installButton;
    private String url;
    Dialog dialog;



    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read may stall for at most 10 seconds; a longer stall throws and
            // ends in the failure message.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            final int code = connection.getResponseCode();
            // Only an exact 200 is accepted, and any other code is routed to the catch block as an
            // exception.
            if (code != 200) throw new Exception("HTTP " + code);
            // getContentLength gives -1 when the server sends no length, and then no progress is
            // shown.
            final int len = connection.getContentLength();
            InputStream is = connection.getInputStream();
            // The fixed name means each download overwrites the previous file, since
            // FileOutputStream truncates it on open.
            final String path = MyApplication.context.getCacheDir().getAbsolutePath() + "/update.apk";
            FileOutputStream fos = new FileOutputStream(path);
            byte[] buffer = new byte[8 * 1024];
            int read;
            long total = 0;
            // The read happens before the flag test, so after a cancel at most one more chunk is
            // read but it is not written.
            while ((read = is.read(buffer)) > 0 && !cancelled) {
                fos.write(buffer, 0, read);
                total += read;
                if (len > 0) {
                    // total is a long, so the multiplication cannot overflow; 5,000,000 bytes of
                    // 20,000,000 gives 25. Declaring it final lets each posted Runnable capture
                    // that iteration's value.
                    final int percent = (int)((total * 100) / len);
                    // One UI update is posted per chunk of up to 8 KB.
                    PlayerActivity.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (progressBar != null) progressBar.setProgress(percent);
                                                if (percentText != null) percentText.setText(percent + "%");
                                            }
                                        });
                }
            }
            fos.flush();
            fos.close();
            is.close();
            connection.disconnect();
            final File file = new File(path);
            // 已取消的下载不交给安装器
            if (!cancelled && file.exists()) {
                PlayerActivity.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (statusText != null) statusText.setText("复制文件中...");
                                                File publicFile = file;
                                                if (!publicFile.exists()) {
                                                    if (statusText != null) statusText.setText("文件不存在");
                                                    return;
                                                }
                                                if (statusText != null) statusText.setText("准备安装...");
                                                android.content.Intent intent;
                                                // From API 24 a file URI passed in an intent throws
                                                // FileUriExposedException, so a content URI is used
                                                // instead.
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                                    intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
                                                    // The intent resolves only if a provider is
                                                    // registered under the package name plus
                                                    // ".fileprovider".
                                                    android.net.Uri apkUri = SimpleFileProvider.getUriForFile(
                                                        MyApplication.context,
                                                        MyApplication.context.getPackageName() + ".fileprovider",
                                                        publicFile
                                                    );
                                                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    // The read grant lets the installer open the content
                                                    // URI even though it cannot read this app's cache
                                                    // directly.
                                                    intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                } else {
                                                    intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
                                                    // 安装器以另一个应用身份读取，缓存文件需对其可读
                                                    publicFile.setReadable(true, false);
                                                    intent.setDataAndType(android.net.Uri.fromFile(publicFile), "application/vnd.android.package-archive");
                                                    intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                                                }
                                                try {
                                                    MyApplication.context.startActivity(intent);
                                                    if (statusText != null) statusText.setText("已启动安装器");
                                                    // 延迟关闭弹窗
                                                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                                                        @Override public void run() {
                                                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                                                        }
                                                    }, 2000);
                                                } catch (android.content.ActivityNotFoundException e) {
                                                    if (statusText != null) statusText.setText("系统无安装器");
                                                } catch (Exception e) {
                                                    if (statusText != null) statusText.setText("安装异常: " + e.getClass().getSimpleName());
                                                    // On API 24+ the message is narrowed to the file-URI
                                                    // exposure case, matched either by exception class
                                                    // name or by "exposed" in the message.
                                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && ("FileUriExposedException".equals(e.getClass().getSimpleName()) || (e.getMessage()!=null && e.getMessage().contains("exposed")))) {
                                                        if (statusText != null) statusText.setText("Android 7+ 需要 FileProvider");
                                                    }
                                                }
                                            } catch (Exception e) {
                                                if (statusText != null) statusText.setText("总体异常");
                                            }
                                        }

                                        private boolean copyFile(File src, File dst) {
                                            try {
                                                FileInputStream in = new FileInputStream(src);
                                                FileOutputStream out = new FileOutputStream(dst);
                                                byte[] b = new byte[8 * 1024];
                                                int l;
                                                while ((l = in.read(b)) > 0) out.write(b, 0, l);
                                                in.close();
                                                out.close();
                                                return true;
                                            } catch (Exception e) { return false; }
                                        }
                                    });
            }
        } catch (final Exception e) {
            // Any exception in the download phase, including a non-200 code or a timeout, ends
            // with a single retry message on the UI thread.
            PlayerActivity.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusText != null) statusText.setText("下载失败，请重试");
                                }
                            });
        }
    }
}
