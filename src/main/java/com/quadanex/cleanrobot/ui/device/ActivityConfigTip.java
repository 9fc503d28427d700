/*
 * Shows the tip screen shown before network configuration, where the check row stays locked until
 * a countdown has finished. A background thread counts from 3 down to 0 and sends each value to
 * the UI thread, which redraws the tip text and unlocks the row at 0. Tapping the row marks it
 * checked and enables the next button, and that button opens ActivityWifiConfig. onDestroy
 * interrupts the thread so the countdown stops with the screen.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;

/**
 * 配网提示界面
 */
public class ActivityConfigTip extends BaseActivity {

    private ImageView checkImage;
    private RelativeLayout checkLayout;
    private Button nextButton;
    private TextView lightText;
    private Thread countdownThread;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_config_tip);
        setTitleById(R.string.device_config_network);

        checkImage = (ImageView) findViewById(R.id.config_check_image);
        checkLayout = (RelativeLayout) findViewById(R.id.config_check_layout);
        nextButton = (Button) findViewById(R.id.config_next_button);
        lightText = (TextView) findViewById(R.id.config_light_text);
        checkLayout.setEnabled(false);

        //倒计时完成后才可以勾选
        startCountdown();
    }

    @Override
    protected void initView() {
        nextButton.setOnClickListener(this);
        checkLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.config_next_button:
                startActivity(new Intent(this, ActivityWifiConfig.class));
                break;
            case R.id.config_check_layout:
                // Tapping only sets the checked state, and tapping again gives the same result, so
                // the box cannot be unchecked here.
                checkImage.setImageResource(R.drawable.icon_check);
                nextButton.setEnabled(true);
                break;
            default:
                break;
        }
    }

    private void startCountdown() {
        countdownThread = new Thread() {
            @Override
            public void run() {
                // There are four ticks (3, 2, 1, 0) with a one-second sleep after each one,
                // including after 0, so the thread runs for about four seconds.
                for (int i = 3; i >= 0; i--) {
                    showCountdown(i);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // onDestroy interrupted it: the countdown ends.
                        return;
                    }
                }
            }
        };
        countdownThread.start();
    }

    private void showCountdown(final int seconds) {
        // Views may only be changed on the UI thread, so each tick is posted there and never
        // touched from the countdown thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String prefix = getString(R.string.device_config_light_tip);

                String suffix = " ( " + seconds + "s )";
                // While seconds > 0 the span starts after the prefix, so only the " ( 3s )" suffix
                // is black; at 0 prefixLen stays 0 and the whole text is black.
                int prefixLen = 0;
                if (seconds == 0) {
                    checkLayout.setEnabled(true);
                } else {
                    prefixLen = prefix.length();
                }

                SpannableString ss = new SpannableString(prefix + suffix);
                ss.setSpan(new ForegroundColorSpan(Color.BLACK), prefixLen, (prefix + suffix).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                lightText.setText(ss);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Interrupting wakes the thread from its current sleep and ends the countdown.
        if (countdownThread != null) {
            countdownThread.interrupt();
            // Clearing the field makes a later call skip the interrupt.
            countdownThread = null;
        }
        super.onDestroy();
    }
}
