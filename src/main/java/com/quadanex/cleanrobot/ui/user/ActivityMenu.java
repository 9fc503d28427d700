/*
 * Settings menu with rows for changing the password, changing the language, help, about, and
 * logging out. The language screen is started with request code 1. When it returns RESULT_OK, the
 * menu passes RESULT_OK on to its own caller and restarts itself without animation so that it is
 * rebuilt. Logging out asks for confirmation, then sends command 2004 and finishes with result 1.
 */
package com.quadanex.cleanrobot.ui.user;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.dialog.MessageDialog;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.mivevo.log.Logger;

public class ActivityMenu extends BaseActivity
{
	private RelativeLayout layoutPassword, layoutLanguage;
	private RelativeLayout layoutHelp, layoutAbout, layoutLogout;

	@Override
	protected void initData()
	{
		setContentView(R.layout.activity_menu);

		setTitleById(R.string.setting_title);

		layoutPassword = (RelativeLayout) findViewById(R.id.menu_modify_password_layout);
		layoutLanguage = (RelativeLayout) findViewById(R.id.menu_change_language_layout);
		layoutHelp = (RelativeLayout) findViewById(R.id.menu_help_layout);
		layoutAbout = (RelativeLayout) findViewById(R.id.menu_about_layout);
		layoutLogout = (RelativeLayout) findViewById(R.id.menu_logout_layout);
	}

	@Override
	protected void initView()
	{
		layoutPassword.setOnClickListener(this);
		layoutLanguage.setOnClickListener(this);
		layoutHelp.setOnClickListener(this);
		layoutAbout.setOnClickListener(this);
		layoutLogout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
			case R.id.menu_modify_password_layout:

				intent = new Intent(ActivityMenu.this, ActivityChangePassword.class);
				startActivity(intent);

				break;

			case R.id.menu_change_language_layout:
				// Request code 1 is the value onActivityResult checks in order to restart this
				// menu after a language change.
				startActivityForResult(new Intent(ActivityMenu.this, ActivityLanguage.class), 1);
				break;

			case R.id.menu_help_layout:
				startActivity(new Intent(ActivityMenu.this, ActivityHelp.class));
				break;

			case R.id.menu_about_layout:
				startActivity(new Intent(ActivityMenu.this, ActivityAbout.class));
				break;

			case R.id.menu_logout_layout:

				showLogoutDialog();
				break;
			default:
				break;
		}
	}

	private void showLogoutDialog()
	{
		new MessageDialog(this)
				.build()
				.setTitle(getString(R.string.note))
				.setMessage(getString(R.string.login_sure_quit))
				.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Command 2004 is sent with null parameters. Result 1 is set before
						// finish() so that whichever screen opened the menu can tell a logout
						// happened.
						NetRequestManager.getInstance().sendRequest(context, 2004, null);
						setResult(1);
						finish();
					}
				})
				.setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.log("ActivityMenu", "onActivityResult -> requestCode : " + requestCode + ", resultCode : " + resultCode);
		// Only a RESULT_OK from the language screen triggers the restart; backing out of that
		// screen leaves the menu as it is.
		if (1 == requestCode && RESULT_OK == resultCode)
		{
			setResult(RESULT_OK);
			finish();
			startActivity(new Intent(context, ActivityMenu.class));
			overridePendingTransition(0, 0);
		}
	}
}
