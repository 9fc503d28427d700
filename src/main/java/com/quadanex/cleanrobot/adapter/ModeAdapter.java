/*
 * Shows the cleaning modes in an adapter view, one cell per ModeInfo, with an icon, a label and a
 * new-version badge. Each mode's enabled flag picks both the icon resource and the label colour.
 * setModes can swap in a different list.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.ModeInfo;

import java.util.List;

public class ModeAdapter extends BaseAdapter {

    private Context context;
    private List<ModeInfo> modeInfos;

    public ModeAdapter(Context context, List<ModeInfo> modeInfos) {
        this.context = context;
        this.modeInfos = modeInfos;
    }

    /**
     * Only swaps the list reference and does not notify observers, so cells already shown keep
     * their content until the adapter is notified.
     */
    public void setModes(List<ModeInfo> modeInfos) {
        this.modeInfos = modeInfos;
    }

    @Override
    public int getCount() {
        return modeInfos.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the ModeInfo itself, so callers of getItem get the mode rather than an index.
        return modeInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new cell is inflated and its views are cached in the tag. Recycled cells take the
        // holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_clean_mode, null);
            holder = new ViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.clean_mode_layout);
            holder.icon = (ImageView) convertView.findViewById(R.id.clean_mode_image);
            holder.text = (TextView) convertView.findViewById(R.id.clean_mode_text);
            holder.newVersionIcon = (ImageView) convertView.findViewById(R.id.clean_mode_new_version);
            convertView.setTag(holder);
        } else {
            holder  = (ViewHolder) convertView.getTag();
        }

        ModeInfo info = modeInfos.get(position);
        boolean enable = info.isEnable();
        // Enabled modes get the enabled icon and the blue label, others the disabled icon and the
        // black label. Both branches set both values so a recycled cell never keeps the previous
        // mode's look.
        if (enable) {
            holder.icon.setImageResource(modeInfos.get(position).getEnableImageResId());
            holder.text.setTextColor(context.getResources().getColor(R.color.text_blue));
        } else {
            holder.icon.setImageResource(modeInfos.get(position).getDisableImageResId());
            holder.text.setTextColor(context.getResources().getColor(R.color.text_black));
        }
        // The badge is hidden with GONE rather than INVISIBLE, so it takes no space when there is
        // no new version.
        if (info.isNewVersion()) {
            holder.newVersionIcon.setVisibility(View.VISIBLE);
        } else {
            holder.newVersionIcon.setVisibility(View.GONE);
        }
        // getTextResId gives a string resource id, which setText resolves to the text.
        holder.text.setText(modeInfos.get(position).getTextResId());
        return convertView;
    }

    class ViewHolder {
        RelativeLayout layout;
        ImageView icon;
        TextView text;
        ImageView newVersionIcon;
    }

}
