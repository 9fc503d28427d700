/*
 * Lists scheduled cleaning plans, one row per PlanTimeInfo, showing the start time, a summary of
 * repeat and weekdays, and an on/off switch. getView formats each entry, then binds click,
 * long-click and switch handlers that forward to the one PlanItemListener set through setListener.
 * Tapping the switch area flips the entry's enable flag in place before the listener is told, so
 * the listener receives the already updated entry. Weekday names are read once, in the
 * constructor.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;

import java.util.ArrayList;

public class PlanAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<PlanTimeInfo> planTimes;
    private PlanItemListener listener;
    /**
     * Names indexed by weekday bit. getWeekdayText reads indexes 0 to 6, so the array needs at
     * least seven entries.
     */
    private String[] weekNames;

    public PlanAdapter(Context context, ArrayList<PlanTimeInfo> planTimes) {
        this.context = context;
        this.planTimes = planTimes;
        this.weekNames = context.getResources().getStringArray(R.array.plan_weeks);
    }

    @Override
    public int getCount() {
        return planTimes.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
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
            convertView = LayoutInflater.from(context).inflate(R.layout.plan_list_item, null);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.plan_item_layout);
            holder.switchLayout = (RelativeLayout) convertView.findViewById(R.id.plan_item_switch_layout);
            holder.timeText = (TextView) convertView.findViewById(R.id.plan_item_time_text);
            holder.summaryText = (TextView) convertView.findViewById(R.id.plan_item_summery_text);
            holder.planSwitch = (Switch) convertView.findViewById(R.id.plan_item_switch);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final PlanTimeInfo info = planTimes.get(position);
        int enable = info.getEnable();
        // Only 1 counts as enabled. Any other value shows the switch off and greys both texts.
        if (enable == 1) {
            holder.planSwitch.setChecked(true);
            holder.timeText.setTextColor(context.getResources().getColor(R.color.text_show));
            holder.summaryText.setTextColor(context.getResources().getColor(R.color.text_show));
        } else {
            holder.planSwitch.setChecked(false);
            holder.timeText.setTextColor(context.getResources().getColor(R.color.text_shadow));
            holder.summaryText.setTextColor(context.getResources().getColor(R.color.text_shadow));
        }
        // dayTime holds minutes and is split into hours and minutes. For example, 510 gives 8 and
        // 30, shown as "08:30".
        int daytime = info.getDayTime();
        int hour = daytime/60;
        int minute = daytime%60;
        String time = String.format("%02d:%02d", hour, minute);
        // The summary starts with the plan label, adds the repeat text only when repeat is 1, then
        // appends the days.
        String allInfos = context.getString(R.string.history_clean_mode_plan) + ", ";
        if (info.getRepeat() == 1) {
            allInfos += context.getString(R.string.plan_repeat) + " ";
        }
        int weekday = info.getWeekday();
        // 127 has exactly the low seven bits set, the same bits getWeekdayText tests. A plan on
        // every day therefore shows the daily text instead of seven names.
        if (weekday == 127) {
            allInfos += context.getString(R.string.plan_daily);
        } else {
            allInfos += getWeekdayText(info);
        }
        holder.timeText.setText(time);
        holder.summaryText.setText(allInfos);
        // Listeners are rebound on every call because a recycled row's old handlers captured a
        // different position and entry.
        bindItemListeners(holder, position);
        return convertView;
    }

    private void bindItemListeners(final ViewHolder holder, final int position) {
        final PlanTimeInfo info = planTimes.get(position);
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Events are dropped while no listener is set.
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemLongClick(position);
                }
                return true;
            }
        });
        holder.switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips only when a listener is set, so without one the entry stays as it
                // is.
                if (listener != null) {
                    int enable = info.getEnable();
                    info.setEnable(enable == 0 ? 1 : 0);
                    listener.onSwitchToggled(info);
                }
            }
        });
    }

    private String getWeekdayText(PlanTimeInfo info) {
        String weekText = "";
        int weekday = info.getWeekday();
        // Bit i of weekday selects weekNames[i]. For example, 5 has bits 0 and 2 set, giving those
        // two names separated by a space.
        for (int i = 0; i < 7; i++) {
            int isSet = (weekday >> i) & 0x1;
            if (1 == isSet) {
                weekText += weekNames[i] + " ";
            }
        }
        // Removes the trailing space left by the loop. A mask with no bits set yields an empty
        // string.
        if (weekText.endsWith(" ")) {
            weekText = weekText.substring(0, weekText.length() - 1);
        }
        return weekText;
    }

    public void setListener(PlanItemListener listener) {
        this.listener = listener;
    }

    class ViewHolder {
        RelativeLayout layout;
        RelativeLayout switchLayout;
        TextView timeText;
        TextView summaryText;
        Switch planSwitch;
    }

    /**
     * Callbacks for row clicks, long clicks and switch toggles. The toggle passes the entry with
     * its flag already flipped.
     */
    public interface PlanItemListener {
        public void onItemClick(int position);
        public void onItemLongClick(int position);
        public void onSwitchToggled(PlanTimeInfo info);
    }

}
