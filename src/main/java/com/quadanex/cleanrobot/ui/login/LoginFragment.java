/*
 * Drives a login screen that signs in with either a password or a verification code, chosen by
 * loginType, which has to be set through setLoginType before the view is created because initViews
 * reads it to pick the visible layout. Taps are routed through onClick. The get-code and login
 * paths validate the trimmed account as a phone number or an email, then send a parameter list to
 * NetRequestManager along with the hosting ActivityLogin. One TextWatcher shared by the three
 * inputs clears any error tip and recomputes whether the login button is enabled. The public
 * showErrorTip lets outside code put a red message into the error area, and the countdown timer
 * made in onCreateView is cancelled in onDestroyView.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.util.InputValidator;
import com.quadanex.cleanrobot.util.LanguageUtils;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ServerConfig;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.quadanex.cleanrobot.util.CodeCountDownTimer;
import com.mivevo.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录fragment
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText codeEdit;

    private TextView getCodeText;
    private TextView forgetText;
    private TextView registerText;

    private ImageView eyeImage;

    private Button loginButton;

    /**
     * Created in onCreateView with a 90 000 ms total and a 1000 ms tick, bound to getCodeText;
     * started by requestVerifyCode and cancelled and nulled in onDestroyView.
     */
    private CodeCountDownTimer countDownTimer;
    /**
     * Application context rather than the activity, used for preferences and toasts.
     */
    private Context context;
    /**
     * Read by initViews, onLoginClick, login and updateLoginButton, so a value set after
     * onCreateView leaves the layouts out of step with the login mode.
     */
    private int loginType; //登录模式，0为常规登录，非0为验证码登录

    private LinearLayout resetPasswordLayout ;
    private LinearLayout loginCodeLayout ;
    private RelativeLayout errorCodeLayout;

    /**
     * Starts true to match the masking that initViews applies in password mode;
     * togglePasswordVisibility flips it.
     */
    private boolean passwordHidden = true;
    private ActivityLogin loginActivity;

    public void setLoginType(int type) {
        this.loginType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, null);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // ActivityLogin.
        loginActivity = (ActivityLogin) getActivity();
        context = loginActivity.getApplicationContext();

        // initViews must run first, because initListeners attaches to the views it finds and the
        // timer is given getCodeText.
        initViews(view);
        initListeners();

        //验证码发送倒计时
        countDownTimer = new CodeCountDownTimer(loginActivity, getCodeText, 90 * 1000L, 1000L);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_eye_image:
                togglePasswordVisibility();
                break;
            case R.id.login_code_txt_get_code:
                onGetCodeClick();
                break;
            case R.id.login_button:
                onLoginClick();
                break;
            case R.id.login_forget_text:
                // Hands the current trimmed account to the find-password screen under the extra
                // key "account".
                Intent intent = new Intent(loginActivity, ActivityFindPassword.class);
                intent.putExtra("account", accountEdit.getText().toString().trim());
                startActivity(intent);
                break;
            case R.id.login_register_text:
                startActivity(new Intent(loginActivity, ActivityRegister.class));
                break;
        }
    }

    private void initViews(View view) {
        resetPasswordLayout = (LinearLayout) view.findViewById(R.id.reset_password_layout);
        loginCodeLayout = (LinearLayout) view.findViewById(R.id.login_code_layout);
        errorCodeLayout = (RelativeLayout) view.findViewById(R.id.login_error_code_layout);

        accountEdit = (EditText) view.findViewById(R.id.login_account_edit);
        passwordEdit = (EditText) view.findViewById(R.id.login_password_edit);
        codeEdit = (EditText) view.findViewById(R.id.login_code_edt_code);

        getCodeText = (TextView) view.findViewById(R.id.login_code_txt_get_code);

        eyeImage = (ImageView) view.findViewById(R.id.login_eye_image);

        loginButton = (Button) view.findViewById(R.id.login_button);

        forgetText = (TextView) view.findViewById(R.id.login_forget_text);
        registerText = (TextView) view.findViewById(R.id.login_register_text);

        // Debug builds get login_account_hint as the hint, and other builds get
        // login_account_hint_en.
        if (ServerConfig.isDebug) {
            accountEdit.setHint(getString(R.string.login_account_hint));
        } else {
            accountEdit.setHint(getString(R.string.login_account_hint_en));
        }

        // Restores the account that onLoginClick stored under "mobile" in "appConfigue" and puts
        // the cursor after its last character.
        String account = PrefUtil.getString(context, "appConfigue", "mobile");
        if (!TextUtils.isEmpty(account)) {
            accountEdit.setText(account);
            accountEdit.setSelection(account.length());
        }
        // INVISIBLE keeps the hidden layout's space in the layout. Masking is applied only in
        // password mode.
        if (loginType == 0) {
            resetPasswordLayout.setVisibility(View.VISIBLE);
            loginCodeLayout.setVisibility(View.INVISIBLE);
            //隐藏密码
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            resetPasswordLayout.setVisibility(View.INVISIBLE);
            loginCodeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initListeners() {
        getCodeText.setOnClickListener(this);
        eyeImage.setOnClickListener(this);
        forgetText.setOnClickListener(this);
        registerText.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // One watcher serves all three fields, so a keystroke in any of them clears the error tip
        // and re-evaluates the button.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearErrorTip();
                updateLoginButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        accountEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        codeEdit.addTextChangedListener(textWatcher);
    }

    private void togglePasswordVisibility(){
        // When the password is visible (passwordHidden false), it is masked again; otherwise it is
        // shown with HideReturnsTransformationMethod.
        if (!passwordHidden){
            //设置成隐藏
            eyeImage.setImageResource(R.drawable.icon_hide_psw);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }else {
            //显示成可见
            eyeImage.setImageResource(R.drawable.icon_show_psw);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        // Changing the transformation method can move the cursor, so it is put back at the end of
        // the text before the flag flips.
        passwordEdit.setSelection(passwordEdit.getText().length());
        passwordHidden = !passwordHidden;
    }

    /**
     * Picks the code channel. Text that does not look like an email must pass isValidPhone and is
     * sent as type 3, and email-looking text must pass isValidEmail and is sent as type 4. An
     * empty account or a failed check only shows a toast.
     */
    private void onGetCodeClick() {
        String account = accountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            ToastHelper.getInstance(context).show(getString(R.string.login_account_not_null));
        } else if (!InputValidator.looksLikeEmail(account)) {
            if (InputValidator.isValidPhone(account)) {
                requestVerifyCode(3);
            } else {
                ToastHelper.getInstance(context).show(getString(R.string.login_input_correct_phone));
            }
        } else {
            if (InputValidator.isValidEmail(account)) {
                requestVerifyCode(4);
            } else {
                ToastHelper.getInstance(context).show(getString(R.string.login_input_correct_email));
            }
        }
    }

    private void onLoginClick() {
        String account = accountEdit.getText().toString().trim();
        // The account is saved before any validation, so an empty or invalid entry also overwrites
        // the value that initViews restores next time.
        PrefUtil.putString(context, "appConfigue", "mobile", account);
        if (TextUtils.isEmpty(account)) {
            ToastHelper.getInstance(context).show(getString(R.string.login_account_not_null));
        } else {
            // Non-email-looking input must pass isValidPhone and email-looking input must pass
            // isValidEmail; either failure shows a toast and stops before login.
            if (!InputValidator.looksLikeEmail(account) && !InputValidator.isValidPhone(account)) {
                ToastHelper.getInstance(context).show(getString(R.string.login_input_correct_phone));
                return;
            }
            if (InputValidator.looksLikeEmail(account) && !InputValidator.isValidEmail(account)) {
                ToastHelper.getInstance(context).show(getString(R.string.login_input_correct_email));
                return;
            }
            // The second argument is the password when loginType is 0 and the verification code
            // otherwise.
            login(account, loginType == 0 ? passwordEdit.getText().toString().trim() :
                    codeEdit.getText().toString().trim());
        }
    }

    /**
     * Sends request 2003 with params in this order: account, type, productId, language index. The
     * timer starts and the tip clears right after sending, without waiting for a reply. With no
     * connection only a toast is shown.
     */
    private void requestVerifyCode(int type) {
        if (NativeCaller.NetConnctStatus()) {
            List<String> params = new ArrayList<String>();
            params.add(accountEdit.getText().toString().trim());
            params.add(type + "");
            params.add(ServerConfig.productId);
            params.add(LanguageUtils.getLanguageIndex(context)+"");
            NetRequestManager.getInstance().sendRequest(loginActivity,2003,params);
            countDownTimer.start();
            clearErrorTip();
        } else {
            ToastHelper.getInstance(context).show(getString(R.string.please_check_net));
        }
    }

    private void login(String account, String passwordOrCode) {
        if (NativeCaller.NetConnctStatus()){
            // Reuses the manager's list from resetParams instead of a new list. The order is
            // account, secret, "true" or "false" for password mode, then productId, sent as
            // request 2001; for example, loginType 0 sends "true".
            ArrayList<String> params = NetRequestManager.getInstance().resetParams();
            params.add(account);
            params.add(passwordOrCode);
            params.add((loginType == 0) + "");
            params.add(ServerConfig.productId);
            NetRequestManager.getInstance().sendRequest(loginActivity,2001,params);
        }else {
            ToastHelper.getInstance(context).show(getString(R.string.please_check_net));
        }
    }

    /**
     * Removing old children first keeps at most one tip. Any exception, such as getResources
     * failing once the fragment is detached, is caught and logged instead of thrown.
     */
    public void showErrorTip(String msg) {
        try {
            Log.d("LoginFragment", "showErrorTip : " + msg);
            if (errorCodeLayout != null && errorCodeLayout.getChildCount() > 0) {
                errorCodeLayout.removeAllViews();
            }
            TextView errorTip = new TextView(getActivity());
            errorTip.setText(msg);
            errorTip.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            errorCodeLayout.addView(errorTip, 0, layoutParams);
        } catch (Exception e) {
            Logger.error("LoginFragment", "showErrorTip Exception : " + e);
        }
    }

    /**
     * Null-safe so the watcher can call it at any time after initViews.
     */
    private void clearErrorTip() {
        if (errorCodeLayout != null && errorCodeLayout.getChildCount()>0) {
            errorCodeLayout.removeAllViews();
        }
    }

    /**
     * 判断登录按键是否需要更新
     */
    private void updateLoginButton() {
        // Disabling first means every early return leaves the button off. It is enabled only when
        // the account is non-empty and the active secret is at least 6 characters after trimming;
        // for example, a 5-character password keeps it disabled.
        loginButton.setEnabled(false);

        String account = accountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            return;
        }

        if (loginType == 0) {
            String password = passwordEdit.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                return;
            }
            if (password.length() < 6) {
                return;
            }
        } else {
            String verifyCode = codeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(verifyCode)) {
                return;
            }
            if (verifyCode.length() < 6) {
                return;
            }
        }

        loginButton.setEnabled(true);
    }

    /**
     * Exposes the account field so outside code can read or change it.
     */
    public EditText getAccountEdit(){
        return accountEdit;
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown from ticking against getCodeText after the view is gone; nulling it
        // lets a later onCreateView start with a fresh timer.
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }
}
