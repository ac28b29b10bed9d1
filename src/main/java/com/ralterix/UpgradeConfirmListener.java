/*
 * Handles the confirm button of the upgrade prompt. It closes the prompt and reads the download
 * URL that UpgradeHelper.check stored in apkUrl. It then shows a non-cancelable progress dialog on
 * PlayerActivity.activity and hands that dialog and the URL to an UpgradeDownload started on a new
 * thread, so the download never blocks the UI thread.
 */
package com.ralterix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.elrevik.diypi.ui.PlayerActivity;
import com.xwtv.diyp.R;

class UpgradeConfirmListener implements View.OnClickListener
{
	private AlertDialog dialog;

	public UpgradeConfirmListener(AlertDialog alertDialog)
	{
		dialog=alertDialog;
	}
	@Override
	public void onClick(View v)
	{
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
			// 使用从 server 获取的 URL 进行下载
			String downloadUrl = UpgradeHelper.apkUrl;
			// When no URL has been stored, the click only closes the prompt and no progress dialog
			// appears.
			if (downloadUrl == null || downloadUrl.isEmpty()) {
				return;
			}
			// 创建下载进度弹窗
			final Dialog downloadDialog = new Dialog(PlayerActivity.activity);
			downloadDialog.setContentView(R.layout.download_dialog);
			downloadDialog.setCancelable(false);
			downloadDialog.setOnKeyListener(new CancelKeyListener());
			Window window2 = downloadDialog.getWindow();
			if (window2 != null) {
				window2.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			downloadDialog.show();
			// 在新线程中下载
			Runnable downloadTask = new UpgradeDownload(downloadDialog, downloadUrl);
			new Thread(downloadTask).start();
		} catch (Exception e) {
			// 发生异常时不处理
		}
	}
	
}
