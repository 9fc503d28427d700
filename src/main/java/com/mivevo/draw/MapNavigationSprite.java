/*
 * Shows the navigation target and remembers it. updatePose keeps a private copy of the pose before
 * drawing with a half side of 0.2. getPose hands out copies, so callers cannot alter the stored
 * pose. clearPose forgets the pose and calls hide.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.mivevo.R;

/**
 * Navigation target icon, drawn with a half side of 0.2. It keeps the last pose it was given.
 */
public class MapNavigationSprite extends Sprite {
    //导航点
    private static final int NAVIGATION_RES = R.drawable.map_navigation;

    private float[] pose;

    public MapNavigationSprite(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(context.getResources(), NAVIGATION_RES, null);
    }

    @Override
    public void updatePose(float[] pose) {
        this.pose = pose.clone();
        updatePose(pose, 0.2f);
    }

    /**
     * @return a copy of the last pose (x, y, angle), or null after clearPose
     */
    public float[] getPose() {
        return pose == null ? null : pose.clone();
    }

    public void clearPose() {
        pose = null;
        hide();
    }
}
