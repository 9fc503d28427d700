/*
 * Marker image decoded from a fixed drawable at construction and placed by each pose as a rotated
 * square of half side 0.2 instead of the base 0.4.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.mivevo.R;

public class BottomRightSprite extends Sprite {
    //右底
    private static final int BOTTOM_RIGHT_RES = R.drawable.bottom_r;

    public BottomRightSprite(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(context.getResources(), BOTTOM_RIGHT_RES, null);
    }

    @Override
    public void updatePose(float[] pose) {
        updatePose(pose, 0.2f);
    }
}
