/*
 * Marker drawn from a fixed drawable that is decoded when the sprite is built; each pose places it
 * as a rotated square of half side 0.2, half the base default.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.mivevo.R;

public class BottomLeftSprite extends Sprite {
    //左底
    private static final int BOTTOM_LEFT_RES = R.drawable.bottom_l;

    public BottomLeftSprite(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(context.getResources(), BOTTOM_LEFT_RES, null);
    }

    @Override
    public void updatePose(float[] pose) {
        updatePose(pose, 0.2f);
    }
}
