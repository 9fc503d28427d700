/*
 * Lets a logged-in user change their password by entering the old password, the new one, and a
 * confirmation. The submit button stays disabled until all three trimmed fields reach six
 * characters, and each edit hides the error line. On submit, a mismatch between the new and
 * confirm fields is shown locally. Otherwise, command 2005 is sent with the old and new passwords,
 * and onMessageReceived handles the reply. A success reply clears the stored login and opens the
 * login screen, and result 10003 shows the wrong-original-password error.
 */
package com.quadanex.cleanrobot.ui.user;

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
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ToastHelper;

import java.util.ArrayList;

public class ActivityChangePassword extends BaseActivity
{
	private EditText originalPasswordEdit, newPasswordEdit, confirmPasswordEdit;
	private ImageView passwordEyeImage, confirmEyeImage;
	private Button submitButton;

	private TextView errorText;

	/**
	 * Tracks only the new-password field, which the login_eye_image toggles. The original-password
	 * field has no toggle and stays masked.
	 */
	private boolean passwordHidden = true;//密码框眼睛显示隐藏
	private boolean confirmHidden = true;//确认密码框眼睛显示隐藏

	@Override
	protected void initData()
	{
		setContentView(R.layout.activity_change_password);
		setTitleById(R.string.login_change_password);
		originalPasswordEdit = (EditText) findViewById(R.id.reset_original_password_edit);
		newPasswordEdit = (EditText) findViewById(R.id.reset_new_password_edit);
		confirmPasswordEdit = (EditText) findViewById(R.id.reset_confirm_password_edit);

		passwordEyeImage = (ImageView) findViewById(R.id.login_eye_image);
		confirmEyeImage = (ImageView) findViewById(R.id.reset_confirm_password_eye_image);

		errorText = (TextView) findViewById(R.id.change_psw_error);

		submitButton = (Button) findViewById(R.id.wifi_config_button);

		originalPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());//默认密码不可见
		newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());//默认密码不可见
		confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());//默认密码不可见
	}

	@Override
	protected void initView()
	{
		passwordEyeImage.setOnClickListener(this);
		confirmEyeImage.setOnClickListener(this);
		submitButton.setOnClickListener(this);

		// Starts disabled because all fields are empty; updateSubmitState re-enables the button as
		// text is typed.
		submitButton.setEnabled(false);

		TextWatcher textWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateSubmitState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};

		newPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				String newPassword = newPasswordEdit.getText().toString().trim();
				if (!hasFocus)
				{
					// Only warns when focus leaves the new-password field. It does not block
					// submit; that is left to updateSubmitState.
					if (newPassword.length() < 6)
					{
						ToastHelper.getInstance(context).show(getResources().getString(R.string.login_password_length));
					}
				}
			}
		});

		originalPasswordEdit.addTextChangedListener(textWatcher);
		newPasswordEdit.addTextChangedListener(textWatcher);
		confirmPasswordEdit.addTextChangedListener(textWatcher);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.login_eye_image:
				// The flag holds the state before the click. If the text is currently shown it is
				// masked again, otherwise it is revealed, and the flag is flipped afterwards.
				if (!passwordHidden)
				{
					passwordEyeImage.setImageResource(R.drawable.icon_hide_psw);
					newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				else
				{
					passwordEyeImage.setImageResource(R.drawable.icon_show_psw);
					newPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}

				// Moves the cursor back to the end of the text after the transformation method
				// changes.
				newPasswordEdit.setSelection(newPasswordEdit.getText().toString().length());
				passwordHidden = !passwordHidden;
				break;
			case R.id.reset_confirm_password_eye_image:
				if (!confirmHidden)
				{
					confirmEyeImage.setImageResource(R.drawable.icon_hide_psw);
					confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				else
				{
					confirmEyeImage.setImageResource(R.drawable.icon_show_psw);
					confirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}

				confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().toString().length());
				confirmHidden = !confirmHidden;
				break;
			case R.id.wifi_config_button:
				submitPasswordChange();

				break;
			default:
				break;
		}
	}

	@Override
	public void onMessageReceived(int cmdID, int rspID, String jsonMsg, byte[] binaryMsg, int msgLen)
	{
		super.onMessageReceived(cmdID, rspID, jsonMsg, binaryMsg, msgLen);
		// Uses the response field inherited from BaseActivity. UI work is posted with
		// runOnUiThread so it runs on the main thread, whichever thread delivers the message.
		if(response != null)
		{
			if(response.getResult() != 0)
			{
				// Only result 10003 is surfaced here; any other non-zero result produces no
				// visible feedback on this screen.
				if(response.getResult() == 10003)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							errorText.setVisibility(View.VISIBLE);
							errorText.setText(R.string.login_original_password_error);
						}
					});
				}
			}
			else
			{
				switch (cmdID)
				{
					case 2005:
						if (response.getResult() == 0)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									ToastHelper.getInstance(context).show(getResources().getString(R.string.login_update_password_success));
									// The user_info preferences are cleared and the native user is
									// reset to 0 and "", so the login screen starts without the
									// old credentials.
									PrefUtil.clear(ActivityChangePassword.this,"user_info");
									NativeCaller.SetUserInfo(0,"");
									Intent intent = new Intent(ActivityChangePassword.this, ActivityLogin.class);
									startActivity(intent);
								}
							});
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private void updateSubmitState()
	{
		errorText.setVisibility(View.GONE);
		String originalPassword = originalPasswordEdit.getText().toString().trim();
		String newPassword = newPasswordEdit.getText().toString().trim();
		String confirmPassword = confirmPasswordEdit.getText().toString().trim();
		// Each length check is "> 5", meaning at least six characters after trimming. For example,
		// "abc12" (5) keeps the button disabled, "abc123" (6) qualifies, and "  abc12 " trims to
		// 5.
		if (originalPassword.length() > 5 && newPassword.length() > 5 && confirmPassword.length() > 5)
		{
			submitButton.setEnabled(true);
		}
		else
		{
			submitButton.setEnabled(false);
		}
	}

	private void submitPasswordChange()
	{
		// The comparison uses trimmed text, so confirm and new values that differ only in
		// surrounding spaces count as equal.
		if (!TextUtils.equals(confirmPasswordEdit.getText().toString().trim(), newPasswordEdit.getText().toString().trim()))
		{
			errorText.setVisibility(View.VISIBLE);
			errorText.setText(getResources().getString(R.string.login_new_password_error));
		}
		else
		{
			// Parameter order is the original password first, then the new one, sent as command
			// 2005. The confirm field is sent because it has just been checked equal to the new
			// field.
			ArrayList<String> values = NetRequestManager.getInstance().resetParams();
			values.add(originalPasswordEdit.getText().toString().trim());
			values.add(confirmPasswordEdit.getText().toString().trim());
			NetRequestManager.getInstance().sendRequest(this, 2005, values);
		}
	}
}
