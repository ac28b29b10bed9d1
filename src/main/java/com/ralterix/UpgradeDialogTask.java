/*
 * Builds and shows the upgrade prompt; it touches views, so it needs the UI thread, which is why
 * UpgradeHelper.check posts it with runOnUiThread. It inflates upgrade_dialog, fills the title and
 * content, shows the dialog with a transparent window background, and wires the confirm and cancel
 * buttons to UpgradeConfirmListener and UpgradeCancelListener. Only the cancel path receives the
 * offered version. If anything throws, the shown flag is cleared so a later check can try again.
 */
package com.ralterix;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elrevik.diypi.ui.PlayerActivity;
import com.xwtv.diyp.R;

class UpgradeDialogTask implements Runnable
{
	private String upgradeUrl;
	private String upgradeContent;
	private String upgradeVersion;

	public UpgradeDialogTask(String url, String content, String version)
	{
		upgradeUrl = url;
		upgradeContent = content;
		upgradeVersion = version;
	}


	public void run()
	{
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PlayerActivity.activity);
			LayoutInflater inflater = (LayoutInflater) PlayerActivity.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialog = inflater.inflate(R.layout.upgrade_dialog, null);
			// 动态设置标题
			TextView titleTextView = dialog.findViewById(R.id.upgrade_title);
			if (titleTextView != null) {
				titleTextView.setText("发现新版本");
			}
			// 动态设置内容
			TextView contentTextView = dialog.findViewById(R.id.upgrade_content);
			String content = null;
			if (contentTextView != null) {
				content = upgradeContent;
				// A missing or empty content string from the server falls back to a generic
				// "please upgrade" message.
				if (content == null || content.isEmpty()) {
					content = "请升级到最新版本";
				}
			}
			contentTextView.setText(content);
			dialogBuilder.setView(dialog);
			// The buttons are wired only after show(), because both listeners need this
			// AlertDialog instance in order to dismiss it.
			final AlertDialog alertDialog = dialogBuilder.show();
			// 设置透明背景
			Window window = alertDialog.getWindow();
			if (window != null) {
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			// 升级选项按钮点击事件
			Button upgradeButton = dialog.findViewById(R.id.upgrade_confirm);
			if (upgradeButton != null) {
				upgradeButton.setOnClickListener(new UpgradeConfirmListener(alertDialog));
			}
			// 取消选项按钮点击事件
			Button cancelButton = dialog.findViewById(R.id.upgrade_cancel);
			if (cancelButton != null) {
				cancelButton.setOnClickListener(new UpgradeCancelListener(alertDialog, upgradeVersion));
			}
		} catch (Exception e) {
			UpgradeHelper.upgradeDialogShown = false; // 异常时重置标志位
		}
	}

}
