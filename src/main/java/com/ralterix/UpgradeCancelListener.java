/*
 * Handles the cancel button of the upgrade prompt: it closes the dialog, remembers the offered
 * version so UpgradeHelper.check skips that version next time, and clears the shown flag so a
 * later check can prompt again.
 */
package com.ralterix;

import android.app.AlertDialog;
import android.view.View;

class UpgradeCancelListener implements View.OnClickListener
{
	private AlertDialog dialog;
	private	String upgradeVersion;
	public UpgradeCancelListener(AlertDialog alertDialog, String version)
	{
		dialog = alertDialog;
		upgradeVersion = version;
	}
	@Override
	public void onClick(View v)
	{
		if (dialog != null) {
			dialog.dismiss();
		}
		// 记录本次忽略的版本
		if (upgradeVersion != null) {
			UpgradeHelper.lastIgnoredVersion = upgradeVersion;
		}
		UpgradeHelper.upgradeDialogShown = false; // 允许下次检查时重新显示
	}

}
