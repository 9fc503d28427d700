/*
 * Loads the top-right marker bitmap and overrides the one-argument updatePose, so that this marker
 * always uses a half side of 0.2 instead of the default.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.mivevo.R;

/**
 * Top-right marker, drawn with a half side of 0.2.
 */
public class TopRightSprite extends Sprite {
    //右顶
    private static final int TOP_RIGHT_RES = R.drawable.top_r;

    public TopRightSprite(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(context.getResources(), TOP_RIGHT_RES, null);
    }

    @Override
    public void updatePose(float[] pose) {
        // Uses the same half side as the bottom markers.
        updatePose(pose, 0.2f);
    }
}
