/*
 * Wraps an Android Dialog built from dialog_robot in a chained builder: construct with an
 * Activity, call build, then any setters, then show. build creates the dialog and finds every
 * view, so every other method throws NullPointerException if called before it. Each of the title,
 * message and input setters makes its view visible, and setNegativeButton reveals the second
 * button, so one layout serves plain, confirm and input dialogs. Dismiss calls are skipped once
 * the activity is finishing.
 */
package com.quadanex.cleanrobot.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.util.InputValidator;

/**
 * 功能描述：自定义弹框
 */

public class MessageDialog {
    private LinearLayout bgLayout;
    private Button positiveButton, negativeButton;
    private TextView messageView;
    private TextView titleView;
    private Dialog dialog;
    private Activity activity;
    private View buttonLine;
    private EditText inputView;
    /**
     * Defaults to true; show reads it to decide whether the top-activity check is needed.
     */
    private boolean cancelable = true;

    public MessageDialog(Activity activity) {
        this.activity = activity;
    }

    public MessageDialog build() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_robot, null);
        bgLayout = (LinearLayout) view.findViewById(R.id.layout_bg);
        titleView = (TextView) view.findViewById(R.id.dialog_text_title);
        messageView = (TextView) view.findViewById(R.id.dialog_text_message);
        negativeButton = (Button) view.findViewById(R.id.dialog_negative_button);
        positiveButton = (Button) view.findViewById(R.id.dialog_positive_button);
        buttonLine = view.findViewById(R.id.dialog_button_line);
        inputView = (EditText) view.findViewById(R.id.dialog_edit_text);
        dialog = new Dialog(activity, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        // Fixes the card width from the dialog_width dimension while letting height follow
        // content.
        int dialogWidth = activity.getResources().getDimensionPixelOffset(R.dimen.dialog_width);
        bgLayout.setLayoutParams(new FrameLayout.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));
        return this;
    }

    public MessageDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        // Kept in a field as well as on the dialog because show reads it.
        dialog.setCancelable(cancelable);
        return this;
    }

    public MessageDialog setTitle(String title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
        return this;
    }

    public MessageDialog setMessage(String message) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        return this;
    }

    public String getInputText() {
        return inputView.getText().toString().trim();
    }

    public MessageDialog setInputText(String value) {
        inputView.setVisibility(View.VISIBLE);
        inputView.setText(value);
        // Places the cursor after the preset text; skipped for null or empty text, where there is
        // nothing to move past.
        if (!TextUtils.isEmpty(value)) {
            inputView.setSelection(value.length());
        }
        return this;
    }

    public MessageDialog setInputHint(String hint) {
        inputView.setVisibility(View.VISIBLE);
        inputView.setHint(hint);
        return this;
    }

    public MessageDialog setPositiveButton(String text, final View.OnClickListener listener) {
        // The common case: the dialog closes before the listener runs.
        return setPositiveButtonDismiss(text, listener, true);
    }

    public MessageDialog setPositiveButtonDismiss(String text, final View.OnClickListener listener, final boolean dismiss) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With dismiss false the dialog stays open after the click and the listener must
                // close it.
                if (dismiss) {
                    if (activity != null && !activity.isFinishing()) {
                        dialog.dismiss();
                    }
                }
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public MessageDialog setNegativeButton(String text, final View.OnClickListener listener) {
        buttonLine.setVisibility(View.VISIBLE);
        // Once two buttons show, the positive one takes the right-side background and a divider
        // appears between them.
        positiveButton.setBackground(activity.getResources().getDrawable(R.drawable.dialog_right_selector));
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(text);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the positive button, the listener runs first and the dialog closes after.
                if (listener != null) {
                    listener.onClick(v);
                }
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        return this;
    }

    public void show() {
        if (activity != null && !activity.isFinishing()) {
            // Before Android P the dialog always shows; from P on, a non-cancelable dialog shows
            // only when InputValidator.isTopActivity returns true for this activity's simple class
            // name.
            if (cancelable || Build.VERSION.SDK_INT < Build.VERSION_CODES.P || InputValidator.isTopActivity(activity.getClass().getSimpleName(), activity)) {
                dialog.show();
            }
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }


    public void dismiss() {
        if (activity != null && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}
