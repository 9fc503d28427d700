/*
 * Top-right corner marker for non-wall areas. It decodes its image into the inherited bitmap and
 * places itself through the two-argument updatePose with 0.2f.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.mivevo.R;

public class AreaTopRight extends Sprite {
    private static final int topRightResId = R.drawable.area_top_right;

    public AreaTopRight(Context context) {
        super(context);
        this.bitmap = BitmapFactory.decodeResource(context.getResources(), topRightResId, null);
    }

    @Override
    public void updatePose(float[] poses) {
        updatePose(poses, 0.2f);
    }
}
