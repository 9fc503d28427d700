/*
 * Draws a label at the centre of a rectangle. updatePose stores that centre, and draw, while the
 * label is visible, sizes the icon by the inverse of the text scale before handing it to the
 * parent draw. setTextScale has to track the zoom for the on-screen size to stay fixed.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.mivevo.R;
import com.mivevo.view.MapView;

/**
 * Label drawn at the centre of a wall rectangle while it is edited. Its size on screen does not
 * change with the zoom. PoseEditor does not load its texture, so draw does it on first use.
 */
public class AreaLabelSprite extends Sprite {
    private static final int LABEL_RES = R.drawable.area_label;

    private boolean visible;
    private float textScale = 1f;
    private float[] center;

    public AreaLabelSprite(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(context.getResources(), LABEL_RES, null);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTextScale(float zoom) {
        textScale = zoom;
    }

    @Override
    public void updatePose(float[] area) {
        // The rectangle is in pose units; the centre is kept in meters for updatePose(pose, size).
        float ratio = resolution / MapView.UNIT_SIZE;
        // Corners 0 and 2 are opposite, so the midpoint of (area[0], area[1]) and (area[4],
        // area[5]) is the centre; the angle is always a quarter turn.
        center = new float[]{(area[0] + area[4]) / 2 * ratio, (area[1] + area[5]) / 2 * ratio, (float) (Math.PI / 2)};
    }

    @Override
    public void draw(int positionHandle, int textureCoordHandle) {
        // Nothing is drawn until a rectangle has been given and setVisible(true) has been called.
        if (!visible || center == null) {
            return;
        }
        if (textureId == 0) {
            createTexture();
        }
        // At a scale of 2 the half side is 0.125, half of 0.25, which cancels the doubled zoom on
        // screen.
        updatePose(center, 0.25f / textScale);
        super.draw(positionHandle, textureCoordHandle);
    }
}
