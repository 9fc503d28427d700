/*
 * A Toast that shows an inflated custom layout for a short duration, with Gravity.FILL so the view
 * fills the screen. show() catches any exception from the platform's show and only logs a fixed
 * tag with an empty message, so callers never see the failure.
 */
package com.quadanex.cleanrobot.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quadanex.cleanrobot.R;
import com.mivevo.log.Logger;

public class ImageToast extends Toast {

    private Context context;
    private TextView textView;

    public ImageToast(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.image_toast, null);
        textView = (TextView) view.findViewById(R.id.toast_text);

        //初始化toast风格
        setDuration(Toast.LENGTH_SHORT);
        setView(view);
        setGravity(Gravity.FILL, 0, 0);
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception ex) {
            Logger.d("ImageToast", "");
        }
    }

}
