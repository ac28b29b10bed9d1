/*
 * Shows the user's account details in an AlertDialog titled 个人中心. The constructor only copies the
 * values it is given. run() inflates UserCenterDialog.LAYOUT_ID against the dialog's activity,
 * writes each value into the view with the matching UserCenterDialog id, and shows the dialog with
 * a single button that just closes it.
 */
package com.ralterix;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

class UserCenterInfoTask implements Runnable
{

	/**
	 * Supplies the activity used for both the inflater and the builder, and holds the layout and
	 * view ids.
	 */
	final UserCenterDialog userCenterDialog;
	private final int userId;
	private final String username;
	private final String groupName;
	private final String regTime;
	private final String expireTime;
	private final int expireDays;
	private final String wechat;

	/**
	 * Mind the parameter order: expireTime comes before regTime, and the two ints follow the
	 * strings, so callers must pass arguments in exactly this order.
	 */
	UserCenterInfoTask(final UserCenterDialog dialog, String username, String groupName, String expireTime, String regTime, int id, int days, String wechat)
	{
		userCenterDialog = dialog;
		this.username = username;
		this.groupName = groupName;
		this.expireTime = expireTime;
		this.regTime = regTime;
		this.userId = id;
		this.expireDays = days;
		this.wechat = wechat;
	}
	// 弹窗构建须在UI线程执行
	@Override
	public void run()
	{
		// Each findViewById result is cast to TextView with no null check, so the layout must
		// contain all seven ids.
		LayoutInflater inflater = (LayoutInflater) userCenterDialog.activity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(UserCenterDialog.LAYOUT_ID, null);

		// 设置动态内容
		((TextView)dialogView.findViewById(UserCenterDialog.ID_USER_ID)).setText("ID: " + userId);
		((TextView)dialogView.findViewById(UserCenterDialog.ID_USER_NAME)).setText(username);
		((TextView)dialogView.findViewById(UserCenterDialog.ID_USER_GROUP)).setText(groupName);
		((TextView)dialogView.findViewById(UserCenterDialog.ID_USER_REGTIME)).setText("注册时间: " + regTime);
		((TextView)dialogView.findViewById(UserCenterDialog.ID_USER_EXPIRE)).setText("到期时间: " + expireTime);
		((TextView)dialogView.findViewById(UserCenterDialog.ID_USER_DAYS)).setText("剩余 " + expireDays + " 天");
		((TextView)dialogView.findViewById(UserCenterDialog.ID_CONTACT_WECHAT)).setText(wechat);

		AlertDialog.Builder builder = new AlertDialog.Builder(userCenterDialog.activity);
		builder.setTitle("个人中心");
		builder.setView(dialogView);
		// A null listener means the button only dismisses the dialog.
		builder.setPositiveButton("确定", null);
		builder.show();
	}

}
