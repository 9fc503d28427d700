/*
 * Lists help topics as plain text rows, one per string in the given list, reusing inflated rows
 * through a ViewHolder kept in each row's tag.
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

public class HelpAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<String> helpItems;

    public HelpAdapter(Context context, List<String> helpItems) {
        this.inflater = LayoutInflater.from(context);
        this.helpItems = helpItems;
    }

    @Override
    public int getCount() {
        return helpItems.size();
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
        // A new row is inflated and its text view is cached in the tag. Recycled rows reuse that
        // cached view, so findViewById runs once per row view.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_help_list, null);
            holder.textView = (TextView) convertView.findViewById(R.id.item_help);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The text is set on every call because a recycled row still shows the item it last
        // displayed.
        holder.textView.setText(helpItems.get(position));
        return convertView;
    }

    class ViewHolder {
        TextView textView;
    }

}
