/*
 * Shows one help topic, picked by the helpId extra, as a header with the topic title above a list
 * of question-and-answer pairs. setHelpIndex maps the id to a title string and a content array.
 * populateList turns that array into HelpInfo items for HelpDetailAdapter.
 */
package com.quadanex.cleanrobot.ui.user;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.HelpDetailAdapter;
import com.quadanex.cleanrobot.bean.HelpInfo;
import com.quadanex.cleanrobot.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityHelpDetail extends BaseActivity
{
	private View headerView;

	private int titleResId;
	private int contentResId;

	private ListView detailListView;
	private TextView titleText;

	private List<HelpInfo> helpInfoList;

	@Override
	protected void initData()
	{
		setContentView(R.layout.activity_help_detail);
		setTitleById(R.string.help_title);
		initHeaderViews();
		// A missing extra defaults to 0, which is the first topic.
		int id = getIntent().getIntExtra("helpId", 0);
		setHelpIndex(id);
		populateList();
	}

	@Override
	public void onClick(View v)
	{
	}

	private void initHeaderViews()
	{
		detailListView = (ListView) findViewById(R.id.help_detail_list_view);
		headerView = getLayoutInflater().inflate(R.layout.item_help_detail_header, null);
		titleText = (TextView) headerView.findViewById(R.id.item_help_header);
	}

	/**
	 * Ids outside 0–3 leave both resource ids at 0, and populateList then returns early, leaving
	 * the list empty.
	 */
	public void setHelpIndex(int helpId)
	{
		switch (helpId)
		{
			case 0:
				titleResId = R.string.help_problem_title_1;
				contentResId = R.array.help_problem_content_1;
				break;
			case 1:
				titleResId = R.string.help_problem_title_2;
				contentResId = R.array.help_problem_content_2;
				break;
			case 2:
				titleResId = R.string.help_problem_title_3;
				contentResId = R.array.help_problem_content_3;
				break;
			case 3:
				titleResId = R.string.help_problem_title_4;
				contentResId = R.array.help_problem_content_4;
				break;
			default:
				break;
		}
	}

	private void populateList()
	{
		if (titleResId == 0 || contentResId == 0)
		{
			return;
		}

		// The content array alternates question and answer entries
		helpInfoList = new ArrayList<HelpInfo>();
		String[] list = getResources().getStringArray(contentResId);
		// Requires an even number of entries, because list[i + 1] is read on each step. For
		// example, six strings become three HelpInfo items, from the pairs (0,1), (2,3) and (4,5).
		for (int i = 0; i < list.length; i += 2)
		{
			HelpInfo info = new HelpInfo();
			info.setQuestion(list[i]);
			info.setAnswer(list[i + 1]);
			helpInfoList.add(info);
		}

		HelpDetailAdapter adapter = new HelpDetailAdapter(this, helpInfoList);
		detailListView.setAdapter(adapter);
		titleText.setText(getString(titleResId));
		// The header was inflated with no parent in initHeaderViews and only gets its title text
		// here, just before it is attached to the list.
		detailListView.addHeaderView(headerView);
	}
}
