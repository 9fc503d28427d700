/*
 * Lets the user choose Chinese or English. A check mark shows the current language, and its row is
 * made unclickable. Choosing the other row stores the language code in preferences, returns
 * RESULT_OK, and restarts this screen without animation so that it is rebuilt. ActivityMenu
 * watches for that result.
 */
package com.quadanex.cleanrobot.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.util.LanguageUtils;
import com.quadanex.cleanrobot.util.PrefUtil;

public class ActivityLanguage extends BaseActivity implements View.OnClickListener
{
	public RelativeLayout layoutChinese, layoutEnglish;

	private ImageView checkChinese, checkEnglish;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate, which must already have assigned the check images and
		// layouts, otherwise updateLanguageSelection fails on null views.
		updateLanguageSelection(LanguageUtils.getLanguage(context));
	}

	@Override
	protected void initData()
	{
		setContentView(R.layout.activity_language);

		setTitleById(R.string.laguage_change);

		layoutChinese = (RelativeLayout) findViewById(R.id.language_zh_layout);
		layoutEnglish = (RelativeLayout) findViewById(R.id.language_en_layout);
		checkChinese = (ImageView) findViewById(R.id.language_select_zh_image);
		checkEnglish = (ImageView) findViewById(R.id.language_select_en_image);
	}

	@Override
	protected void initView()
	{
		layoutChinese.setOnClickListener(this);
		layoutEnglish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.language_zh_layout:
				setLanguage("zh");
				break;

			case R.id.language_en_layout:
				setLanguage("en");
				break;

			default:
				break;
		}
	}

	@Override
	public void setLanguage(String lang)
	{
		updateLanguageSelection(lang);
		PrefUtil.putString(context, "appConfigue","language", lang);

		// RESULT_OK is set before finishing so that ActivityMenu, which started this screen with
		// request code 1, also restarts itself.
		setResult(RESULT_OK);
		finish();
		startActivity(new Intent(context, ActivityLanguage.class));
		overridePendingTransition(0, 0);
	}

	private void updateLanguageSelection(String lang)
	{
		// Any value other than "zh", including null or an unknown code, is treated as English.
		if(TextUtils.equals(lang,"zh"))
		{
			checkChinese.setBackgroundResource(R.drawable.icon_check);
			checkEnglish.setBackgroundResource(0);

			this.layoutChinese.setClickable(false);
			layoutEnglish.setClickable(true);
		}
		else
		{
			checkChinese.setBackgroundResource(0);
			checkEnglish.setBackgroundResource(R.drawable.icon_check);

			this.layoutChinese.setClickable(true);
			layoutEnglish.setClickable(false);
		}
	}
}
