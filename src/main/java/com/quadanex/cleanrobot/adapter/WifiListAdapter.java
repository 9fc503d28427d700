/*
 * Lists network names as single-line rows for a ListView, inflating item_wifi_list once per row
 * view and reusing it through a ViewHolder kept in the view's tag.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;

import java.util.List;

public class WifiListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;

	/**
	 * The caller's list itself, not a copy, so names the owner adds show up after
	 * notifyDataSetChanged.
	 */
	private List<String> wifiNames;

	public WifiListAdapter(Context context, List<String> wifiNames) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.wifiNames = wifiNames;
	}

	@Override
	public int getCount() {
		return wifiNames.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.item_wifi_list, null);
			holder.wifiText = (TextView) convertView.findViewById(R.id.item_wifi);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Always rebinds the text, since a reused row still holds the name of its previous
		// position.
		holder.wifiText.setText(wifiNames.get(position));

		return convertView;
	}

	class ViewHolder {
		public TextView wifiText;
	}

}
