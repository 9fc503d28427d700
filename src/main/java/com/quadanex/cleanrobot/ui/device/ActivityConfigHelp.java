/*
 * Shows the network configuration help screen, picking the image for the fourth step by language
 * index: index 1 uses help_4, and any other index uses help_4_en.
 */
package com.quadanex.cleanrobot.ui.device;

import android.view.View;
import android.widget.ImageView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.util.LanguageUtils;

/**
 * 配网帮助
 */
public class ActivityConfigHelp extends BaseActivity {
    @Override
    protected void initData() {
        setContentView(R.layout.activity_config_help);
        setTitleById(R.string.device_connect_help);

        ImageView img_four = (ImageView) findViewById(R.id.img_four);

        // Only index 1 takes the first drawable, so an index of 0 or 2 shows help_4_en.
        if (LanguageUtils.getLanguageIndex(context) == 1) {
            img_four.setImageResource(R.drawable.help_4);
        } else {
            img_four.setImageResource(R.drawable.help_4_en);
        }
    }

    @Override
    public void onClick(View v) {}
}
