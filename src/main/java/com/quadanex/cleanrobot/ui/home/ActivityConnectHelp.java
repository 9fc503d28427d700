/*
 * Shows a static help screen by inflating the connection help layout and setting its title; its
 * click handler does nothing.
 */
package com.quadanex.cleanrobot.ui.home;

import android.view.View;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;

public class ActivityConnectHelp extends BaseActivity {

    @Override
    protected void initData() {
        setContentView(R.layout.activity_connect_help);
        setTitleById(R.string.connect_help_title);
    }

    @Override
    public void onClick(View v) {
    }

}
