package com.quadanex.cleanrobot.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;

/**
 * Counts down on a code-request TextView: not clickable while ticking, clickable again with the
 * original text on finish. Its dark text reads on both the grey and the blue background.
 */
public class CodeCountDownTimer extends CountDownTimer {

    private Context context;
    private TextView textView;

    public CodeCountDownTimer(Context context, TextView view, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        textView = view;
        this.context = context;
        textView.setTextColor(context.getResources().getColor(R.color.text_black));
    }

    @Override
    public void onFinish() {
        textView.setText(R.string.login_get_code);
        textView.setClickable(true);
        textView.setBackgroundColor(context.getResources().getColor(R.color.text_theme));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setClickable(false);
        // Integer division rounds down: 59999 ms shows "59s".
        textView.setText((millisUntilFinished / 1000) + "s" + context.getResources().getString(R.string.login_get_code_again));
        textView.setBackgroundColor(context.getResources().getColor(R.color.text_shadow));
    }

}
