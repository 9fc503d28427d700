/*
 * Shows a single-button message dialog built from dialog_reset_psw. setMessage creates the dialog
 * on its first call and only updates the text afterwards, so it must come before setConfirmButton,
 * which otherwise hits a null button; show and dismiss do nothing until then.
 */
package com.quadanex.cleanrobot.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;

public class ResetPswDialog {

    private Dialog dialog;
    private Context context;
    private ImageView imageView;
    private Button confirmButton;
    private TextView messageView;

    public ResetPswDialog(Context context) {
        this.context = context;
    }

    public void setMessage(String message) {
        if (dialog == null) {
            dialog = new Dialog(context);
            // Must precede setContentView, as Android rejects window features requested after
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_reset_psw);
            dialog.setCanceledOnTouchOutside(false);
            confirmButton = (Button) dialog.findViewById(R.id.dialog_btn_confirm);
            imageView = (ImageView) dialog.findViewById(R.id.dialog_iv_img);
            messageView = (TextView) dialog.findViewById(R.id.dialog_set_tv_msg);
        }
        messageView.setText(message);
    }

    public void setConfirmButton(String text, View.OnClickListener listener) {
        confirmButton.setText(text);
        // The listener replaces any earlier one and does not dismiss the dialog itself.
        confirmButton.setOnClickListener(listener);
    }


    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
