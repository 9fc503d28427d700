/*
 * Feeds a ListView with cleaning-history rows from a caller-owned list of HistoryInfo, where each
 * entry is either a section title or a record line. getView inflates item_record_list once per row
 * view, caches its six child views in a ViewHolder stored as the view's tag, and on reuse only
 * re-binds text and visibility. The entry's flag picks which of the two sub-layouts shows.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.HistoryInfo;

import java.text.DecimalFormat;
import java.util.List;

public class HistoryAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private DecimalFormat decimalFormat;
	/**
	 * Held by reference, not copied, so changes the owner makes appear after notifyDataSetChanged.
	 */
	private List<HistoryInfo> historyList;

	public HistoryAdapter(Context context, List<HistoryInfo> list) {
		this.inflater = LayoutInflater.from(context);
		this.historyList = list;
		// One pattern for every record row: one decimal place, with at least one digit before the
		// point.
		decimalFormat = new DecimalFormat("#0.0");
	}
	
	@Override
	public int getCount() {
		return historyList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the Integer position rather than the HistoryInfo, so callers must index the list
		// themselves.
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
			
			convertView = inflater.inflate(R.layout.item_record_list, null);
			holder.titleLayout = (RelativeLayout)convertView.findViewById(R.id.record_item_title_layout);
			holder.infoLayout = (RelativeLayout)convertView.findViewById(R.id.record_item_info_layout);
			holder.titleText = (TextView)convertView.findViewById(R.id.record_item_title_text);
			holder.dateText = (TextView)convertView.findViewById(R.id.record_item_date_text);
			holder.areaText = (TextView)convertView.findViewById(R.id.record_item_area_text);
			holder.timeText = (TextView)convertView.findViewById(R.id.record_item_time_text);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		HistoryInfo historyInfo = historyList.get(position);
		// Both branches set both visibilities because a recycled row may still show the other kind.
		if (historyInfo.getFlag() == HistoryInfo.FLAG_TITLE) {
			holder.titleLayout.setVisibility(View.VISIBLE);
			holder.infoLayout.setVisibility(View.GONE);
			holder.titleText.setText(historyInfo.getTitleTime());
		} else {
			holder.titleLayout.setVisibility(View.GONE);
			holder.infoLayout.setVisibility(View.VISIBLE);
			// The stored area is scaled by 0.01 before formatting, so 1234 shows as "12.3"; zero
			// or a negative value shows as plain "0".
			String area = historyInfo.getTotalArea() > 0 ? decimalFormat.format(historyInfo.getTotalArea() * 0.01) : "0";
			holder.dateText.setText(historyInfo.getDataTime());
			// cleanRate is shown as-is with a "min" suffix, so 25 becomes "25min".
			holder.timeText.setText(historyInfo.getCleanRate() + "min");
			holder.areaText.setText(area + "m²");
		}
		return convertView;
	}

	class ViewHolder {
		RelativeLayout titleLayout;
		RelativeLayout infoLayout;
		TextView titleText;
		TextView dateText;
		TextView areaText;
		TextView timeText;
	}
}
