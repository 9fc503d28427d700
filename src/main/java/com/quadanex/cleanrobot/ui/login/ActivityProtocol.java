/*
 * A fixed user-agreement screen: it only inflates activity_protocol and sets its title, and it
 * ignores clicks.
 */
package com.quadanex.cleanrobot.ui.login;

import android.view.View;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;

public class ActivityProtocol extends BaseActivity {

    @Override
    protected void initData() {
        setContentView(R.layout.activity_protocol);
        setTitleById(R.string.login_user_protocol);
    }

    @Override
    public void onClick(View v) {

    }
}
