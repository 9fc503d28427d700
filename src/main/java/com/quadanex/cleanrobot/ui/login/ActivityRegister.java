/*
 * Runs the sign-up screen. It collects an account, a password typed twice and, in debug server
 * mode, a verification code, then sends them as request 2011 through NetRequestManager. initData
 * binds the views and shapes the layout from ServerConfig.isDebug; initView uses those views to
 * wire the click, text and focus listeners, so it must run after initData. Every edit and every
 * protocol toggle recomputes whether the register button is enabled, and every error message
 * shares the single slot in errorTipLayout. Server replies come back through handleNetJsonMessage,
 * which either shows a mapped error tip or closes the screen on success.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.util.CodeCountDownTimer;
import com.quadanex.cleanrobot.util.InputValidator;
import com.quadanex.cleanrobot.util.LanguageUtils;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ServerConfig;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.mivevo.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册
 */
public class ActivityRegister extends BaseActivity {

    /**
     * Built only in the debug branch of initData, with 90000 ms in total and a 1000 ms tick, which
     * gives 90 one-second ticks shown on getCodeText. requestCode starts it and onDestroy cancels
     * it.
     */
    private CodeCountDownTimer codeTimer;

    private EditText accountEdit, passwordEdit, passwordAgainEdit, codeEdit;
    private Button registerButton;
    private ImageView passwordEyeImage, passwordAgainEyeImage;
    private TextView protocolText, getCodeText;
    private ImageView protocolImage;
    private RelativeLayout errorTipLayout;

    /**
     * Each flag is true while its field is masked. The matching toggle method reads the flag as
     * the state before the click and flips it at the end.
     */
    private boolean passwordHidden = true;
    private boolean passwordAgainHidden = true;
    /**
     * Required by updateRegisterButton before any field is checked. It is restored from
     * preferences in initData.
     */
    private boolean protocolChecked = false;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_register);
        setTitleById(R.string.login_register);

        accountEdit = (EditText) findViewById(R.id.register_account_edit);
        passwordEdit = (EditText) findViewById(R.id.register_password_edit);
        passwordEyeImage = (ImageView) findViewById(R.id.register_password_eye_image);
        passwordAgainEdit = (EditText) findViewById(R.id.register_password_again_edit);
        passwordAgainEyeImage = (ImageView) findViewById(R.id.register_login_psw_img_eye_again);
        protocolText = (TextView) findViewById(R.id.register_protocol_text);
        protocolImage = (ImageView) findViewById(R.id.register_protocol_image);
        codeEdit = (EditText) findViewById(R.id.register_code_edit);
        getCodeText = (TextView) findViewById(R.id.register_get_code_text);
        errorTipLayout = (RelativeLayout) findViewById(R.id.register_error_tip_layout);
        registerButton = (Button) findViewById(R.id.register_button);

        // Both fields start masked, which matches the initial true values of passwordHidden and
        // passwordAgainHidden.
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordAgainEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Debug mode keeps the verification-code row and the countdown timer. Release mode hides
        // the code row and its divider and switches the account field to an email icon and hint,
        // which matches submit rejecting every non-email account outside debug.
        if (ServerConfig.isDebug) {
            codeTimer = new CodeCountDownTimer(this, getCodeText, 90000L, 1000L);
        } else {
            ImageView accountImage = (ImageView) findViewById(R.id.register_account_image);
            LinearLayout codeLayout = (LinearLayout) findViewById(R.id.register_code_layout);
            View codeLine = findViewById(R.id.register_code_line);

            accountImage.setImageResource(R.drawable.icon_email);
            codeLayout.setVisibility(View.GONE);
            codeLine.setVisibility(View.GONE);

            accountEdit.setHint(R.string.login_account_hint_en);
        }

        //同步隐私协议勾选
        int protocol = PrefUtil.getInt(context, "appConfigue", "protocol", 0);
        // A stored 1 means the box was ticked before. Any other value, including the default 0
        // when nothing is stored, leaves it unticked. toggleProtocol only ever writes 1.
        if (protocol == 1) {
            protocolChecked = true;
            protocolImage.setImageResource(R.drawable.icon_check);
            protocolText.setTextColor(getResources().getColor(R.color.text_theme));
        }
    }

    @Override
    protected void initView() {
        passwordEyeImage.setOnClickListener(this);
        passwordAgainEyeImage.setOnClickListener(this);
        getCodeText.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        protocolText.setOnClickListener(this);
        protocolImage.setOnClickListener(this);

        // One watcher is shared by all four fields. Any keystroke drops the current error tip and
        // re-evaluates the button, so an old message never stays after the user edits.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearErrorTip();
                updateRegisterButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        accountEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        passwordAgainEdit.addTextChangedListener(textWatcher);
        codeEdit.addTextChangedListener(textWatcher);
        // When the account field loses focus, it checks the trimmed length. For example, " abc "
        // trims to 3 characters, which is under 6, so the tip appears. The button logic itself
        // only requires a non-empty account.
        accountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && accountEdit.getText().toString().trim().length() < 6) {//未获取焦点时执行
                    showErrorTip(getString(R.string.login_account_length));
                }
            }
        });
        // This length check on leaving the field only shows a tip and does not stop the user from
        // moving on.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && passwordEdit.getText().toString().trim().length() < 6) {//未获取焦点时执行
                    showErrorTip(getString(R.string.login_password_length));
                }
            }
        });
        passwordAgainEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && passwordAgainEdit.getText().toString().trim().length() < 6) {//未获取焦点时执行
                    showErrorTip(getString(R.string.login_password_length));
                }
            }
        });
    }

    /**
     * Handles the six views registered in initView. Only the protocol image toggles the agreement;
     * the protocol text opens ActivityProtocol instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_password_eye_image://隐藏显示密码
                togglePasswordVisibility();
                break;
            case R.id.register_login_psw_img_eye_again://隐藏显示密码
                toggleAgainPasswordVisibility();
                break;
            case R.id.register_get_code_text:
                getCode();
                break;
            case R.id.register_protocol_image:
                toggleProtocol();
                break;
            case R.id.register_protocol_text:
                startActivity(new Intent(context, ActivityProtocol.class));
                break;
            case R.id.register_button://注册
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * Any nonzero result goes to showResultError, which only shows an error tip. Result 0 on
     * request 2011 shows the success toast and closes this screen, on the UI thread because views
     * and finish() are touched.
     */
    @Override
    public void handleNetJsonMessage(int cmdID, String jsonMsg) {
        super.handleNetJsonMessage(cmdID, jsonMsg);
        // The code reads response as the superclass call leaves it. When it is null, no reply
        // handling happens.
        if (response != null) {
            if (response.getResult() != 0) {
                showResultError();
            } else {
                // A successful reply to any other request, such as the code request 2010, is
                // ignored here; only its error results reach showResultError.
                switch (cmdID) {
                    case 2011:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.getInstance(context).show(getString(R.string.login_register_success));
                                finish();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * response.getResult() is read when the runnable runs on the UI thread, not when it is posted.
     * Result codes that are not listed show no tip at all.
     */
    private void showResultError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (response.getResult()) {
                    case 10002:
                        showErrorTip(getString(R.string.login_password_error));
                        break;
                    case 10010:
                        showErrorTip(getString(R.string.login_password_error_limit));
                        break;
                    case 10017:
                        showErrorTip(getString(R.string.login_get_code_limit_in_minute));
                        break;
                    case 10008:
                        showErrorTip(getString(R.string.login_user_not_exists));
                        break;
                    case 10004:
                        showErrorTip(getString(R.string.login_user_already_exists));
                        break;
                    case 10011:
                        showErrorTip(getString(R.string.login_error_code_input_again));
                        break;
                    case 10012:
                        showErrorTip(getString(R.string.login_error_code_not_exist));
                        break;
                    case 13002://参数错误
                        showErrorTip(getString(R.string.login_invalid_request_parameter));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    //用户协议
    private void toggleProtocol() {
        // Unticking changes only the view and the flag. The stored preference stays at 1, so the
        // box comes back ticked on the next initData. The button is recomputed at the end because
        // the agreement is one of its conditions.
        if (protocolChecked) {
            protocolImage.setImageResource(R.drawable.icon_check_not);
            protocolText.setTextColor(getResources().getColor(R.color.text_shadow));
            protocolChecked = false;
        } else {
            protocolImage.setImageResource(R.drawable.icon_check);
            protocolText.setTextColor(getResources().getColor(R.color.text_theme));
            protocolChecked = true;
            PrefUtil.putInt(context, "appConfigue", "protocol", 1);
        }

        updateRegisterButton();
    }

    /**
     * Disables the button first and enables it only after every check passes; each early return
     * leaves it disabled. Example: agreement ticked, account "bob", both passwords "123456", debug
     * on, code "12345". The code has length 5, so the button stays disabled. All lengths are
     * measured after trimming.
     */
    private void updateRegisterButton() {
        registerButton.setEnabled(false);
        if (!protocolChecked) return;

        String username = accountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(username)) return;

        String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password) || password.length() < 6) return;

        String passwordAgain = passwordAgainEdit.getText().toString().trim();
        if (TextUtils.isEmpty(passwordAgain) || passwordAgain.length() < 6) return;

        if (ServerConfig.isDebug) {
            String code = codeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(code) || code.length() < 6) return;
        }

        registerButton.setEnabled(true);
    }

    //注册
    private void submit() {
        // Checks run in order and the first failure shows one tip and stops. The code is read even
        // when its row is hidden in release mode, and it is sent as typed, possibly empty.
        final String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String passwordAgain = passwordAgainEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        // An account that looksLikeEmail must pass isValidEmail. Any other account is rejected
        // outside debug, and in debug it must pass isValidPhone.
        if (InputValidator.looksLikeEmail(account)) {
            if (!InputValidator.isValidEmail(account)) {
                showErrorTip(getString(R.string.login_input_correct_email));
                return;
            }
        } else {
            if (!ServerConfig.isDebug) {
                showErrorTip(getString(R.string.login_input_correct_email));
                return;
            }
            if (!InputValidator.isValidPhone(account)) {
                showErrorTip(getString(R.string.login_input_correct_phone));
                return;
            }
        }

        // Applies the same 6-character minimum as updateRegisterButton, on values read again from
        // the fields at click time.
        if (password.length() < 6 || passwordAgain.length() < 6) {
            showErrorTip(getString(R.string.login_password_length));
            return;
        }

        // Compared after trimming, so "abc123 " and "abc123" count as equal.
        if (!TextUtils.equals(password, passwordAgain)) {
            showErrorTip(getString(R.string.login_new_password_error));
            return;
        }

        register(account, password, code);
    }

    /**
     * Parameter order is account, password, code, product id, then language index, added to the
     * list returned by resetParams(). The reply comes back as cmdID 2011.
     */
    private void register(String account, String password, String code) {
        List<String> params = NetRequestManager.getInstance().resetParams();
        params.add(account);
        params.add(password);
        params.add(code);
        params.add(ServerConfig.productId + "");
        params.add(LanguageUtils.getLanguageIndex(context) + "");
        NetRequestManager.getInstance().sendRequest(this, 2011, params);
    }

    //验证码
    private void getCode() {
        // Uses the same email/phone split as submit, but reports problems with a toast instead of
        // a tip. Phone accounts are allowed here whether or not debug is on. Email requests use
        // type 2 and phone requests type 1.
        String username = accountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            ToastHelper.getInstance(context).show(getString(R.string.login_account_not_null));
        } else {
            if (InputValidator.looksLikeEmail(username)) {
                if (InputValidator.isValidEmail(username)) {
                    Logger.d("ActivityRegister", "_login;;;   login_tv_codes---------- 2 username = " + username);
                    requestCode(2);
                } else {
                    ToastHelper.getInstance(context).show(getString(R.string.login_input_correct_email));
                }
            } else {
                if (InputValidator.isValidPhone(username)) {
                    Logger.d("ActivityRegister", "_login;;;   login_tv_codes----------");
                    requestCode(1);
                } else {
                    Logger.d("ActivityRegister", "_login;;;  手机号码错误");
                    ToastHelper.getInstance(context).show(getString(R.string.login_input_correct_phone));
                }
            }
        }
    }

    private void requestCode(int type) {
        // Without a network connection only a toast appears: no request is sent and the timer does
        // not start.
        if (NativeCaller.NetConnctStatus()) {
            List<String> params = new ArrayList<>();
            // The account is read from the field again rather than passed in, and it goes into a
            // fresh list together with the type, product id and language index.
            params.add(accountEdit.getText().toString().trim());
            params.add(type + "");
            params.add(ServerConfig.productId);
            params.add(LanguageUtils.getLanguageIndex(context) + "");
            NetRequestManager.getInstance().sendRequest(this, 2010, params);
            // The countdown starts as soon as the request is sent, not when the reply arrives, so
            // it runs even if the server later rejects the request.
            codeTimer.start();
            clearErrorTip();
        } else {
            ToastHelper.getInstance(context).show(getString(R.string.please_check_net));
        }
    }

    private void togglePasswordVisibility() {
        // HideReturnsTransformationMethod shows the text in plain form and
        // PasswordTransformationMethod masks it. The eye icon is switched to match.
        if (passwordHidden) {
            passwordEyeImage.setImageResource(R.drawable.icon_show_psw);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordEyeImage.setImageResource(R.drawable.icon_hide_psw);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Puts the cursor at the end of the text after the transformation is swapped.
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
        passwordHidden = !passwordHidden;
    }

    /**
     * Mirrors togglePasswordVisibility for the repeat field, using its own flag and eye image.
     */
    private void toggleAgainPasswordVisibility() {
        if (passwordAgainHidden) {
            passwordAgainEyeImage.setImageResource(R.drawable.icon_show_psw);
            passwordAgainEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordAgainEyeImage.setImageResource(R.drawable.icon_hide_psw);
            passwordAgainEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordAgainEdit.setSelection(passwordAgainEdit.getText().toString().length());
        passwordAgainHidden = !passwordAgainHidden;
    }

    /**
     * Keeps at most one tip by removing any existing children, then adding a new red, full-width
     * TextView at index 0. Any exception is logged instead of being thrown.
     */
    private void showErrorTip(String msg) {
        try {
            if (this.errorTipLayout != null && this.errorTipLayout.getChildCount() > 0) {
                this.errorTipLayout.removeAllViews();
            }
            TextView errorView = new TextView(this);
            errorView.setText(msg);
            errorView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            this.errorTipLayout.addView(errorView, 0, params);
        } catch (Exception e) {
            Logger.e("ActivityRegister", "showErrorTip Exception", e);
        }
    }

    /**
     * Runs on every text change and after a code request is sent.
     */
    private void clearErrorTip() {
        if (this.errorTipLayout != null && this.errorTipLayout.getChildCount() > 0) {
            this.errorTipLayout.removeAllViews();
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers release mode, where the timer is never created. Cancelling before
        // super stops further ticks from updating getCodeText.
        if (codeTimer != null) {
            codeTimer.cancel();
            codeTimer = null;
        }

        super.onDestroy();
    }
}
