/*
 * The second recovery step. It shows the account passed as the "account" extra and starts a
 * 90-second countdown on the resend text at once. The user then types the received code. Tapping
 * the resend text validates the account again and resends command 2007 with type 5 or 6,
 * restarting the countdown and clearing the tip. Validation failures here are toasts. Submit
 * forwards the account and trimmed code to ActivityResetPassword without asking the server. A
 * nonzero result on message 2003 becomes an inline tip, and onDestroy cancels the timer.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.util.CodeCountDownTimer;
import com.quadanex.cleanrobot.util.InputValidator;
import com.quadanex.cleanrobot.util.LanguageUtils;
import com.quadanex.cleanrobot.util.ServerConfig;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityFindPasswordCode extends BaseActivity {
    /**
     * Created and started in initData, restarted after each resend that is actually sent, and
     * cancelled and nulled in onDestroy.
     */
    private CodeCountDownTimer countDownTimer;
    /**
     * The account from the previous screen. It is shown, used for resends and passed on to the
     * reset screen.
     */
    private String account;
    private EditText codeEdit;
    private RelativeLayout errorTipLayout;
    private TextView getCodeText;
    private TextView accountText;
    private TextView sendTipText;
    private Button submitButton;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_find_password_send_code);
        setTitleById(R.string.login_find_password);

        getCodeText = (TextView) findViewById(R.id.find_password_get_code_text);
        accountText = (TextView) findViewById(R.id.find_password_account_text);
        codeEdit = (EditText) findViewById(R.id.find_password_code_edit);
        submitButton = (Button) findViewById(R.id.find_password_button);
        errorTipLayout = (RelativeLayout) findViewById(R.id.find_password_error_tip_layout);
        sendTipText = (TextView) findViewById(R.id.find_password_send_tip_text);

        account = getIntent().getStringExtra("account");
        accountText.setText(account + " " + getString(R.string.login_send_code));
        // Only accounts that pass the phone check get the phone send tip. Other accounts keep the
        // text set in the layout.
        if (InputValidator.isValidPhone(account)) {
            sendTipText.setText(R.string.login_send_to_phone);
        }

        // 90 * 1000 ms in total with 1000 ms steps, so 90 one-second ticks. The timer is given
        // getCodeText and starts at once, because the previous screen has just sent a request.
        countDownTimer = new CodeCountDownTimer(this, getCodeText, 90 * 1000, 1000);
        countDownTimer.start();
    }

    @Override
    protected void initView() {
        getCodeText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearError();

                String code = s.toString();
                // The code needs more than five characters: "12345" keeps submit disabled and
                // "123456" enables it. The length counts untrimmed text, while the code passed on
                // is trimmed.
                submitButton.setEnabled(code.length() > 5);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_password_get_code_text:
                // Same email and phone rules as the first screen, but failures appear as toasts,
                // not inline tips.
                if (!InputValidator.looksLikeEmail(account)) {
                    if (InputValidator.isValidPhone(account)) {
                        requestVerifyCode(5);
                    } else {
                        ToastHelper.getInstance(context).show(getString(R.string.login_input_correct_phone));
                    }
                } else {
                    if (InputValidator.isValidEmail(account)) {
                        requestVerifyCode(6);
                    } else {
                        ToastHelper.getInstance(context).show(getString(R.string.login_input_correct_email));
                    }
                }
                break;

            case R.id.find_password_button:
                // The code is not checked with the server here. It only travels as the "code"
                // extra, with "account", to ActivityResetPassword.
                Intent intent = new Intent(context, ActivityResetPassword.class);
                intent.putExtra("account", account);
                intent.putExtra("code", codeEdit.getText().toString().trim());
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onMessageReceived(int cmdID, int rspID, String jsonMsg, byte[] binaryMsg, int msgLen) {
        super.onMessageReceived(cmdID, rspID, jsonMsg, binaryMsg, msgLen);

        // Only failures are handled. A zero result for 2003 does nothing on this screen.
        if (this.response != null && cmdID == 2003) {
            if (this.response.getResult() != 0) {
                showResultError();
            }
        }
    }

    /**
     * 根据服务器返回的错误码显示错误提示
     */
    private void showResultError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same code-to-tip table as the first recovery screen. Unlisted results, including
                // 0, show nothing.
                switch (response.getResult()) {
                    case 10002:
                        showError(getResources().getString(R.string.login_password_error));
                        break;
                    case 10010:
                        showError(getResources().getString(R.string.login_password_error_limit));
                        break;
                    case 10011:
                        showError(getResources().getString(R.string.login_error_code_input_again));
                        break;
                    case 10012:
                        showError(getResources().getString(R.string.login_error_code_not_exist));
                        break;
                    case 10017:
                        showError(getResources().getString(R.string.login_get_code_limit_in_minute));
                        break;
                    case 10008:
                        showError(getResources().getString(R.string.login_user_not_exists));
                        break;
                    case 13002:
                        showError(getString(R.string.login_invalid_request_parameter));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void requestVerifyCode(int type) {
        if (NativeCaller.NetConnctStatus()) {
            List<String> param = new ArrayList<>();
            param.add(account);
            param.add(type + "");
            param.add(ServerConfig.productId);
            param.add(LanguageUtils.getLanguageIndex(context) + "");

            NetRequestManager.getInstance().sendRequest(this, 2007, param);

            // The countdown restarts and the old tip clears only after a request was sent. Offline
            // taps leave both as they are.
            countDownTimer.start();
            clearError();
        } else {
            ToastHelper.getInstance(context).show(getString(R.string.please_check_net));
        }
    }

    /**
     * 清除错误提示
     */
    private void clearError() {
        if (errorTipLayout != null && errorTipLayout.getChildCount() > 0) {
            errorTipLayout.removeAllViews();
        }
    }

    private void showError(final String error) {
        clearError();

        TextView textView = new TextView(this);
        textView.setText(error);
        textView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errorTipLayout.addView(textView, 0, params);
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps the countdown from running past the activity. Nulling the field lets a
        // second call skip the block.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }
}
