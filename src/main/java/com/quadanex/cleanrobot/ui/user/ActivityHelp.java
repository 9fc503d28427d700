/*
 * Lists four help questions from string resources. A tapped row opens ActivityHelpDetail, with the
 * row position passed as the helpId extra.
 */
package com.quadanex.cleanrobot.ui.user;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.HelpAdapter;
import com.quadanex.cleanrobot.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityHelp extends BaseActivity
{
	private ListView helpListView;
	private List<String> helpTitles;

	@Override
	protected void initData()
	{
		setContentView(R.layout.activity_help);

		setTitleById(R.string.help_title);

		helpListView = (ListView) findViewById(R.id.help_list_view);
		loadHelpTitles();
	}

	@Override
	protected void initView()
	{
		helpListView.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(ActivityHelp.this, ActivityHelpDetail.class);
				// The position is used directly as the topic id, so the order of the titles in
				// loadHelpTitles must match the 0–3 cases in ActivityHelpDetail.setHelpIndex.
				intent.putExtra("helpId", position);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v)
	{
	}

	private void loadHelpTitles()
	{
		helpTitles = new ArrayList<>();

		helpTitles.add(getString(R.string.help_problem_title_1));
		helpTitles.add(getString(R.string.help_problem_title_2));
		helpTitles.add(getString(R.string.help_problem_title_3));
		helpTitles.add(getString(R.string.help_problem_title_4));

		HelpAdapter adapter = new HelpAdapter(ActivityHelp.this, helpTitles);
		helpListView.setAdapter(adapter);
	}
}
