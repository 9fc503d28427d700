/*
 * Sets a new password for an account that was already verified, using the account and code passed
 * in the Intent extras "account" and "code". Both password fields feed updateSubmitState on every
 * change. resetPassword sends request 2006 once the two entries match, and onMessageReceived
 * handles the reply. On success it shows a toast, clears the "user_info" preference file, calls
 * NativeCaller.SetUserInfo(0, "") and shows a dialog whose OK button opens ActivityLogin. Errors
 * become a single tip in errorTipLayout.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.dialog.ResetPswDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ServerConfig;
import com.quadanex.cleanrobot.util.ToastHelper;

import java.util.ArrayList;

/**
 * 重置密码
 */
public class ActivityResetPassword extends BaseActivity {

    /**
     * Both values are read from the starting Intent in initData and sent unchanged. getStringExtra
     * returns null when an extra is absent.
     */
    private String account;
    private String code;
    private EditText passwordEdit, passwordAgainEdit;
    private ImageView passwordEyeImage, passwordAgainEyeImage;
    private Button resetButton;
    private RelativeLayout errorTipLayout;

    /**
     * Created on the first successful reset and reused on later ones. onDestroy dismisses it.
     */
    private ResetPswDialog dialog;

    /**
     * Each flag is true while its field is masked, which matches the PasswordTransformationMethod
     * applied in initData.
     */
    private boolean passwordHidden = true;
    private boolean passwordAgainHidden = true;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_reset_password);
        setTitleById(R.string.login_reset_password);

        resetButton = (Button) findViewById(R.id.reset_button);
        passwordEdit = (EditText) findViewById(R.id.reset_password_edit);
        passwordAgainEdit = (EditText) findViewById(R.id.reset_password_again_edit);
        passwordEyeImage = (ImageView) findViewById(R.id.reset_password_eye_image);
        passwordAgainEyeImage = (ImageView) findViewById(R.id.reset_password_again_eye_image);
        errorTipLayout = (RelativeLayout) findViewById(R.id.reset_error_tip_layout);

        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordAgainEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        account = getIntent().getStringExtra("account");
        code = getIntent().getStringExtra("code");
    }

    @Override
    protected void initView() {
        resetButton.setOnClickListener(this);
        passwordEyeImage.setOnClickListener(this);
        passwordAgainEyeImage.setOnClickListener(this);

        // Shared by both fields: any edit clears the tip and re-evaluates the reset button.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearErrorTip();
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        passwordEdit.addTextChangedListener(textWatcher);
        passwordAgainEdit.addTextChangedListener(textWatcher);
        // Leaving a field whose trimmed text is under 6 characters shows the length tip. For
        // example, "12345" shows it; focus still moves on.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && passwordEdit.getText().toString().trim().length() < 6) {//未获取焦点时执行
                    showErrorTip(getResources().getString(R.string.login_password_length));
                }
            }
        });
        passwordAgainEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && passwordAgainEdit.getText().toString().trim().length() < 6) {//未获取焦点时执行
                    showErrorTip(getResources().getString(R.string.login_password_length));
                }
            }
        });
    }

    /**
     * The two eye images toggle masking on their own fields. The reset button sends the reset
     * request through resetPassword.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_password_eye_image://隐藏显示密码
                togglePasswordVisibility();
                break;
            case R.id.reset_password_again_eye_image:
                toggleAgainPasswordVisibility();
                break;
            case R.id.reset_button:
                resetPassword();
                break;

            default:
                break;
        }
    }

    /**
     * The code reads response as the superclass call leaves it; when it is null, nothing happens.
     * A nonzero result goes to showServerError, and a success for any cmdID other than 2006 is
     * ignored.
     */
    @Override
    public void onMessageReceived(int cmdID, int rspID, String jsonMsg, byte[] binaryMsg, int msgLen) {
        super.onMessageReceived(cmdID, rspID, jsonMsg, binaryMsg, msgLen);
        if (response != null) {
            if (response.getResult() != 0) {
                showServerError();
            } else {
                switch (cmdID) {
                    case 2006:
                        // The toast, the preference clearing, the NativeCaller call and the dialog
                        // all run inside one runOnUiThread runnable, in that order.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.getInstance(context).show(getString(R.string.login_reset_password_success));
                                PrefUtil.clear(ActivityResetPassword.this, "user_info");
                                NativeCaller.SetUserInfo(0, "");
                                showResetSuccessDialog();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void resetPassword() {
        // Only equality is checked here; the 6-character minimum is enforced by updateSubmitState
        // keeping the button disabled. Values are trimmed, so "pass12 " equals "pass12".
        String password = passwordEdit.getText().toString().trim();
        String passwordAgain = passwordAgainEdit.getText().toString().trim();

        if (!TextUtils.equals(password, passwordAgain)) {
            showErrorTip(getResources().getString(R.string.login_new_password_error));
            return;
        }

        // Parameter order is account, code, password, then product id. The reply arrives as cmdID
        // 2006.
        ArrayList<String> params = NetRequestManager.getInstance().resetParams();
        params.add(account);
        params.add(code);
        params.add(password);
        params.add(ServerConfig.productId);
        NetRequestManager.getInstance().sendRequest(this, 2006, params);
    }

    private void togglePasswordVisibility() {
        // The condition is written inverted compared with the field name: when currently visible,
        // mask the field; when masked, show plain text. The cursor is then moved to the end and
        // the flag flipped.
        if (!passwordHidden) {
            passwordEyeImage.setImageResource(R.drawable.icon_hide_psw);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            passwordEyeImage.setImageResource(R.drawable.icon_show_psw);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
        passwordHidden = !passwordHidden;
    }

    /**
     * Same logic as togglePasswordVisibility, for the repeat field and its own flag.
     */
    private void toggleAgainPasswordVisibility() {
        if (!passwordAgainHidden) {
            passwordAgainEyeImage.setImageResource(R.drawable.icon_hide_psw);
            passwordAgainEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            passwordAgainEyeImage.setImageResource(R.drawable.icon_show_psw);
            passwordAgainEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        passwordAgainEdit.setSelection(passwordAgainEdit.getText().toString().length());
        passwordAgainHidden = !passwordAgainHidden;
    }

    private void showServerError() {
        // Posted to the handler from NetRequestManager.getHandler(), not through runOnUiThread.
        // The result is read when the runnable runs, and codes that are not listed show no tip.
        NetRequestManager.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                switch (response.getResult()) {
                    case 10010:
                        showErrorTip(getResources().getString(R.string.login_password_error_limit));
                        break;

                    case 10008:
                        showErrorTip(getResources().getString(R.string.login_user_not_exists));
                        break;

                    case 10011:
                        showErrorTip(getResources().getString(R.string.login_error_code_input_again));
                        break;

                    case 10012:
                        showErrorTip(getResources().getString(R.string.login_error_code_not_exist));
                        break;

                    default:
                        break;
                }
            }
        });
    }

    private void updateSubmitState() {
        // Disabled first and enabled only if both trimmed entries have at least 6 characters. For
        // example, "123456" and "12345" leave it disabled.
        resetButton.setEnabled(false);
        String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password) || password.length() < 6) return;

        String passwordAgain = passwordAgainEdit.getText().toString().trim();
        if (TextUtils.isEmpty(passwordAgain) || passwordAgain.length() < 6) return;

        resetButton.setEnabled(true);
    }

    private void showErrorTip(String msg) {
        // Clears first so only one red, full-width tip is shown, inserted at index 0. This version
        // has no try/catch, so exceptions propagate.
        clearErrorTip();
        TextView errorView = new TextView(this);
        errorView.setText(msg);
        errorView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        errorTipLayout.addView(errorView, 0, params);
    }

    private void clearErrorTip() {
        if (errorTipLayout != null && errorTipLayout.getChildCount() > 0) {
            errorTipLayout.removeAllViews();
        }
    }

    private void showResetSuccessDialog() {
        // The dialog is created lazily and reused; its message and confirm listener are set again
        // on every call.
        if (dialog == null) {
            dialog = new ResetPswDialog(this);
        }

        dialog.setMessage(getString(R.string.login_reset_psw_success));
        dialog.setConfirmButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog and starts ActivityLogin. This screen itself is not
                // finished by the listener.
                if (dialog != null) {
                    dialog.dismiss();
                }

                Intent intent = new Intent(context, ActivityLogin.class);
                startActivity(intent);
            }
        });

        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super so the dialog window does not outlive the activity, and the
        // reference is cleared.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }
}
