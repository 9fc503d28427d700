/*
 * Fills a list of consumable parts, one row per entry, showing the part's icon, name, remaining
 * percentage and remaining time. getView derives the remaining time and percentage from the
 * entry's total and used time, writes both back into the entry, and then displays them. Rows are
 * recycled through a ViewHolder kept as each row view's tag.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.ConsumablesInfo;

import java.util.List;

public class ConsumablesAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<ConsumablesInfo> consumables;

    public ConsumablesAdapter(Context context, List<ConsumablesInfo> consumables) {
        this.context = context;
        this.consumables = consumables;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return consumables == null ? 0 : consumables.size();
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
        // Only a new row is inflated and has its child views looked up; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_consumables_list, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.item_consumables_image);
            holder.percentageText = (TextView) convertView.findViewById(R.id.item_consumables_percentage_text);
            holder.nameText = (TextView) convertView.findViewById(R.id.item_consumables_name_text);
            holder.summaryText = (TextView) convertView.findViewById(R.id.item_consumables_summery_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ConsumablesInfo info = consumables.get(position);
        int totalTime = info.getTotalTime();
        int remainTime = totalTime - info.getUsageTime();
        // Usage beyond the total is clamped to zero, so the row never shows a negative time or
        // percentage.
        if (remainTime <= 0) {
            remainTime = 0;
        }
        // Rounded share of time left. For example, total 300 and used 75 give remainTime 225, and
        // 225 / 300 * 100 = 75, shown as "75%".
        int percentage = Math.round(remainTime / (float) totalTime * 100);
        // The derived figures are stored on the entry itself, so the list entries keep the values
        // last displayed.
        info.setRemainingTime(remainTime);
        info.setPercentage(percentage);
        holder.icon.setImageResource(info.getResId());
        holder.nameText.setText(info.getName());
        holder.percentageText.setText(percentage + "%");
        holder.summaryText.setText(context.getString(R.string.consumables_remaining_time, remainTime));
        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row view.
     */
    class ViewHolder {
        ImageView icon;
        TextView nameText;
        TextView summaryText;
        TextView percentageText;
    }

}
