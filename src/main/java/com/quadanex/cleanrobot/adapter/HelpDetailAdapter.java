/*
 * Lists help questions with their answers, one row per HelpInfo entry, reusing inflated rows
 * through a ViewHolder kept as the view's tag. getView only copies the question and answer text
 * into the row. The count follows the list's size, so the list has to be non-null.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.HelpInfo;

import java.util.List;

public class HelpDetailAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<HelpInfo> helpInfos;
    private Context context;

    public HelpDetailAdapter(Context context, List<HelpInfo> infos) {
        this.inflater = LayoutInflater.from(context);
        this.helpInfos = infos;
        this.context = context;
    }

    @Override
    public int getCount() {
        return helpInfos.size();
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
        // Only a fresh row is inflated and has its two text views looked up; otherwise the holder
        // from the tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_help_detail_list, null);
            holder.questionText = (TextView) convertView.findViewById(R.id.item_help_question);
            holder.answerText = (TextView) convertView.findViewById(R.id.item_help_answer);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HelpInfo info = helpInfos.get(position);
        // Both texts are rewritten each time so a recycled row drops the previous entry's question
        // and answer.
        holder.questionText.setText(info.getQuestion());
        holder.answerText.setText(info.getAnswer());
        return convertView;
    }

    class ViewHolder {
        TextView questionText;
        TextView answerText;
    }

}
