/*
 * The first step of password recovery. The user enters a phone number or email, the account is
 * checked locally, and command 2007 is sent with the account, type 5 for a phone or 6 for an
 * email, the product id and the language index. A prefilled "account" extra enables submit at
 * once. Otherwise the text watcher gates the button and clears the tip on each edit. When message
 * 2003 arrives with a response, result 0 opens ActivityFindPasswordCode with the trimmed account,
 * and any other result is mapped to an inline error tip in errorLayout.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.util.InputValidator;
import com.quadanex.cleanrobot.util.LanguageUtils;
import com.quadanex.cleanrobot.util.ServerConfig;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityFindPassword extends BaseActivity {
    private EditText accountEdit;
    /**
     * Holds the inline error tip. showError replaces its contents with one red TextView, and
     * clearError empties it on every edit.
     */
    private RelativeLayout errorLayout;
    private Button submitButton;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_find_password);
        setTitleById(R.string.login_find_password);

        accountEdit = (EditText) findViewById(R.id.find_password_account_edit);
        submitButton = (Button) findViewById(R.id.find_password_button);
        errorLayout = (RelativeLayout) findViewById(R.id.find_password_error_layout);

        // The build flag picks the hint: debug builds use login_find_password_tip, other builds
        // the _en variant.
        if (ServerConfig.isDebug) {
            accountEdit.setHint(getString(R.string.login_find_password_tip));
        } else {
            accountEdit.setHint(getString(R.string.login_find_password_tip_en));
        }

        // The account from the caller is prefilled with the cursor at its end. The button is
        // enabled here without the watcher's length rule, so a prefilled account of five
        // characters or fewer still ends with submit enabled.
        Intent intent = getIntent();
        if (intent != null) {
            String account = intent.getStringExtra("account");
            if (!TextUtils.isEmpty(account)) {
                accountEdit.setText(account);
                accountEdit.setSelection(account.length());
                submitButton.setEnabled(true);
            }
        }
    }

    @Override
    protected void initView() {
        submitButton.setOnClickListener(this);
        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearError();

                String userName = s.toString();
                // More than five characters are required: "12345" keeps the button disabled and
                // "123456" enables it. The untrimmed length counts, so spaces count here even
                // though onSubmitClick trims them.
                submitButton.setEnabled(userName.length() > 5);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_password_button:
                onSubmitClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessageReceived(int cmdID, int rspID, String jsonMsg, byte[] binaryMsg, int msgLen) {
        super.onMessageReceived(cmdID, rspID, jsonMsg, binaryMsg, msgLen);

        // Only message type 2003 is handled here.
        if (this.response != null && cmdID == 2003) {
            // Result 0 counts as success. Any other value goes to showResultError, which shows a
            // tip only for the codes it lists.
            if (this.response.getResult() != 0) {
                showResultError();
            } else {
                Intent intent = new Intent(context, ActivityFindPasswordCode.class);
                // The trimmed account goes on so the next screen can display it and resend codes
                // for it.
                intent.putExtra("account", accountEdit.getText().toString().trim());
                startActivity(intent);
            }
        }
    }

    /**
     * 校验账号后请求验证码
     */
    private void onSubmitClick() {
        // Text that looks like an email must pass the email check and is requested with type 6.
        // Any other text must pass the phone check and uses type 5. A failed check shows the
        // matching inline tip and sends nothing.
        String userName = accountEdit.getText().toString().trim();
        if (!InputValidator.looksLikeEmail(userName)) {
            if (InputValidator.isValidPhone(userName)) {
                requestVerifyCode(5);
            } else {
                showError(getString(R.string.login_input_correct_phone));
            }
        } else {
            if (InputValidator.isValidEmail(userName)) {
                requestVerifyCode(6);
            } else {
                showError(getString(R.string.login_input_correct_email));
            }
        }
    }

    private void requestVerifyCode(int type) {
        // With no connection, nothing is sent and only a toast appears.
        if (NativeCaller.NetConnctStatus()) {
            // The parameters are positional: account, code type, product id, language index. The
            // numbers are sent as decimal strings, so type 5 becomes "5".
            List<String> param = new ArrayList<>();
            param.add(accountEdit.getText().toString().trim());
            param.add(type + "");
            param.add(ServerConfig.productId);
            param.add(LanguageUtils.getLanguageIndex(context) + "");

            NetRequestManager.getInstance().sendRequest(this, 2007, param);
        } else {
            ToastHelper.getInstance(context).show(getString(R.string.please_check_net));
        }
    }

    /**
     * 根据服务器返回的错误码显示错误提示
     */
    private void showResultError() {
        // runOnUiThread keeps the view changes below on the UI thread, whichever thread delivered
        // the message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // response is read when the Runnable runs, not when it was posted. Unlisted
                // results show no tip.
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

    private void showError(final String error) {
        // Removing the old tip first keeps tips from stacking.
        clearError();

        TextView textView = new TextView(this);
        textView.setText(error);
        textView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inserted at child index 0, full width and wrapped height.
        errorLayout.addView(textView, 0, params);
    }

    /**
     * 清除错误提示
     */
    private void clearError() {
        // Does nothing while errorLayout is still null or already has no children.
        if (errorLayout != null && errorLayout.getChildCount() > 0) {
            errorLayout.removeAllViews();
        }
    }
}
