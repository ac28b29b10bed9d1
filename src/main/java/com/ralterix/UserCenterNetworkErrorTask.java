/*
 * Shows a fixed network-failure AlertDialog with one button on the user center's activity; the
 * message is the same whatever exception was passed in, and building the dialog needs the UI
 * thread.
 */
package com.ralterix;

import android.app.AlertDialog;

class UserCenterNetworkErrorTask implements Runnable
{
	final UserCenterDialog userCenterDialog;
	private final Exception exception;

	UserCenterNetworkErrorTask(final UserCenterDialog dialog, Exception e)
	{
		userCenterDialog = dialog;
		this.exception = e;
	}


	public void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(userCenterDialog.activity);
		builder.setTitle("获取失败");
		builder.setMessage("网络异常，请稍后再试");
		builder.setPositiveButton("确定", null);
		builder.show();
	}

}
