/*
 * Shows short toasts through one lazily created shared instance. Each new toast cancels the
 * previous one, and a repeat of the same message within 500 ms is dropped.
 */
package com.quadanex.cleanrobot.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    public static ToastHelper instance;
    private Context context;
    private String lastMessage = "";
    private long lastShowTime = 0L;
    private long nowTime = 0L;
    private Toast toast = null;

    private ToastHelper(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context is kept for the instance's lifetime, and later context arguments
     * are ignored.
     */
    public static ToastHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ToastHelper(context);
        }
        return instance;
    }

    public void show(String message) {
        if (toast == null) {
            lastMessage = message;
            lastShowTime = System.currentTimeMillis();
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            nowTime = System.currentTimeMillis();
            // A dropped repeat clears lastMessage. So for "A" at 0 ms, again at 100 ms and again
            // at 200 ms, the first shows, the second is dropped and the third shows.
            if (lastMessage.equals(message) && ((nowTime - lastShowTime) < 500)) {
                lastMessage = "";
                lastShowTime = System.currentTimeMillis();
                return;
            } else {
                toast.cancel();
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                lastMessage = message;
                lastShowTime = System.currentTimeMillis();
            }
        }
        toast.show();
    }
}
