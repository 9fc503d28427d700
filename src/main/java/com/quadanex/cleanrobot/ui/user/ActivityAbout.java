/*
 * Shows the app version and four rows: the user agreement, an app-store page, the website, and a
 * server picker. The picker is an AlertDialog that is built lazily and cached in serverDialog, and
 * its preselected row comes from the stored server host. Picking a different server calls
 * switchServer. switchServer saves the new host, wipes the saved user and device caches, points
 * the native layer at the new host, and goes back to the login screen.
 */
package com.quadanex.cleanrobot.ui.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.login.ActivityProtocol;
import com.quadanex.cleanrobot.util.FileCacheUtil;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ServerConfig;
import com.mivevo.log.Logger;

public class ActivityAbout extends BaseActivity implements View.OnClickListener
{
	private TextView versionText;

	private RelativeLayout layoutUserProtocol;
	private RelativeLayout layoutAppUpdate;
	private RelativeLayout layoutWebsite;
	private RelativeLayout layoutSelectServer;

	/**
	 * Cached picker dialog. It is null until it is first shown, and dismissServerDialog resets it
	 * to null so that the next showServerDialog rebuilds it and re-reads the stored host.
	 */
	private AlertDialog serverDialog;

	@Override
	protected void initData()
	{
		setContentView(R.layout.activity_about);

		setTitleById(R.string.about_title);

		versionText = (TextView) findViewById(R.id.about_version_text);

		layoutUserProtocol = (RelativeLayout) findViewById(R.id.about_user_protocol_layout);
		layoutAppUpdate = (RelativeLayout) findViewById(R.id.about_app_update_layout);
		layoutWebsite = (RelativeLayout) findViewById(R.id.about_website_layout);
		layoutSelectServer = (RelativeLayout) findViewById(R.id.about_select_server_layout);

		// getVersionName returns an empty string, not null, when the package lookup fails, so in
		// that case the label is set to empty text.
		String versionName = getVersionName(this);
		if(versionName != null)
		{
			versionText.setText(versionName);
		}
	}

	@Override
	protected void initView()
	{
		// Relies on initData having already assigned the four layouts, otherwise these calls throw
		// NullPointerException.
		layoutUserProtocol.setOnClickListener(this);
		layoutAppUpdate.setOnClickListener(this);
		layoutWebsite.setOnClickListener(this);
		layoutSelectServer.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.about_user_protocol_layout:

				Intent i = new Intent(ActivityAbout.this, ActivityProtocol.class);
				startActivity(i);

				break;

			case R.id.about_app_update_layout:
				Intent viewIntent = new Intent();
				viewIntent.setAction(Intent.ACTION_VIEW);
				viewIntent.setData(Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=" + getPackageName()));
				startActivity(viewIntent);
				break;

			case R.id.about_website_layout:

				Intent websiteIntent = new Intent();
				websiteIntent.setAction(Intent.ACTION_VIEW);
				websiteIntent.setData(Uri.parse(getString(R.string.about_website)));
				startActivity(websiteIntent);

				break;

			case R.id.about_select_server_layout:

				showServerDialog();

				break;
			default:
				break;
		}
	}

	public String getVersionName(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		String versionName = "";
		try
		{
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packInfo.versionName;
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Reuses the cached dialog if there is one. Otherwise it builds a single-choice list from the
	 * server_name string array, with the stored host's row checked.
	 */
	private void showServerDialog()
	{
		if(serverDialog == null)
		{
			final String [] serverNames = getResources().getStringArray(R.array.server_name);
			String host = PrefUtil.getString(context, "appConfigue", "serverUrl");
			// checkedIndex is fixed when the dialog is built and is 0 when the stored host is empty or
			// not in ServerConfig.hosts.
			final int checkedIndex = findServerIndex(host);
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAbout.this);
			builder.setTitle(getString(R.string.server_title));
			builder.setSingleChoiceItems(serverNames,checkedIndex,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Logger.log("ActivityAbout","ServerIndex : " + which);

					dismissServerDialog();

					// Guards against a row index that has no matching entry in ServerConfig.hosts,
					// because the names come from a separate resource array. It also makes
					// re-picking the already-checked server a no-op, so the session is not reset.
					if(which < 0 || which >= ServerConfig.hosts.length || which == checkedIndex)
					{
						return;
					}

					String newHost = ServerConfig.hosts[which];
					switchServer(newHost);
				}
			});
			builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dismissServerDialog();
				}
			});
			serverDialog = builder.create();
		}

		if(!serverDialog.isShowing())
		{
			serverDialog.show();
		}
	}

	private void dismissServerDialog()
	{
		if(serverDialog!=null && serverDialog.isShowing() && !isFinishing())
		{
			serverDialog.dismiss();
			serverDialog = null;
		}
	}

	/**
	 * Linear search that returns the first index whose host equals the stored one. For example, a
	 * host equal to ServerConfig.hosts[2] gives 2, while null, "" or an unknown host gives 0.
	 */
	private int findServerIndex(String host)
	{
		if(!TextUtils.isEmpty(host))
		{
			for(int i=0;i<ServerConfig.hosts.length;i++)
			{
				if(TextUtils.equals(host, ServerConfig.hosts[i]))
				{
					return i;
				}
			}
		}

		return 0;
	}

	// Stores the new server, drops the saved login and cached devices, then returns to the login screen
	private void switchServer(String newHost)
	{
		PrefUtil.putString(context, "appConfigue", "serverUrl", newHost);

		// The saved user, the cached device list file and the in-memory devices all belong to the
		// old server, so they are cleared before the native user is reset to 0 and "".
		PrefUtil.putString(context, "user_info", "user", "");
		FileCacheUtil.deleteFile(context, "deviceList");
		BridgeService.sDevices.clear();

		NativeCaller.SetUserInfo(0, "");
		NativeCaller.SetServerHost(newHost, newHost);

		Intent intent = new Intent(context, ActivityLogin.class);
		// CLEAR_TOP removes any activities above an existing login screen in the task, and
		// finish() closes this screen in either case.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
