/*
 * Marker for a fixed drawable whose poses either move it as a square of half side 0.2 or hide it.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.mivevo.R;

public class ChargeSprite extends Sprite {
    private static final String TAG = ChargeSprite.class.getSimpleName();

    //充电桩
    private static final int CHARGE_RES = R.drawable.map_charge;

    public ChargeSprite(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(context.getResources(), CHARGE_RES, null);
    }

    @Override
    public void updatePose(float[] pose) {
        // A pose with both x and y equal to 1100 hides the marker instead of placing it; draw then
        // skips it until a later pose shows it again.
        if (pose[0] == 1100 && pose[1] == 1100) {
            hide();
        } else {
            updatePose(pose, 0.2f);
        }
    }
}
