/*
 * Only supplies the robot bitmap, decoded from resources at construction; pose updates, sizing and
 * drawing are all inherited from Sprite.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.mivevo.R;

/**
 * Robot icon, drawn with the default half side of 0.4 and turned to the robot's heading.
 */
public class MapPositionSprite extends Sprite {
    //扫地机
    private static final int ROBOT_RES = R.drawable.map_robot;

    public MapPositionSprite(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(context.getResources(), ROBOT_RES, null);
    }
}
