/*
 * Shows a fixed AlertDialog for a bad server response on the user center's activity, with one
 * button that only closes it; like the other tasks, it needs the UI thread.
 */
package com.ralterix;

import android.app.AlertDialog;

class UserCenterServerErrorTask implements Runnable
{
	final UserCenterDialog userCenterDialog;

	UserCenterServerErrorTask(final UserCenterDialog dialog)
	{
		userCenterDialog = dialog;
	}


	public void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(userCenterDialog.activity);
		builder.setTitle("请求失败");
		builder.setMessage("服务器响应异常");
		builder.setPositiveButton("确定", null);
		builder.show();
	}

}
