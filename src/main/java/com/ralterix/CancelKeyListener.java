/*
 * Intercepts a released Back key on a dialog and, instead of letting that dialog close, asks
 * through a confirmation dialog built on PlayerActivity.activity whether to cancel the download.
 * The confirmation's positive button dismisses only the confirmation itself, and this listener
 * sets no cancel flag.
 */
package com.ralterix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.elrevik.diypi.ui.PlayerActivity;

class CancelKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent keyEvent) {
        // Only the up event is consumed, so the down event still returns false, while consuming
        // the up event keeps the dialog's default Back handling from closing it.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            AlertDialog.Builder  builder         = new AlertDialog.Builder(PlayerActivity.activity);
            builder.setTitle("确认取消");
            builder.setMessage("确定要取消下载吗？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            try {
                                                // This dialogInterface is the confirmation, not the
                                                // dialog this listener is attached to; any error
                                                // while dismissing is swallowed.
                                                dialogInterface.dismiss();
                                            } catch (Throwable e) {
                                            }
                                        }
                                    });
            // A null listener means the button only closes the confirmation.
            builder.setNegativeButton("继续下载", null);
            builder.show();
            return true; // 事件已处理
        }
        return false; // 事件未处理，继续向上传递
    }
}
