/*
 * Sprite whose bitmap is decoded from the area_bottom_right drawable in the constructor, and whose
 * one-argument pose update forwards to Sprite's updatePose with a fixed second argument of 0.2.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.mivevo.R;

public class AreaBottomRightMarker extends Sprite {

	private static final int TEXTURE_RES = R.drawable.area_bottom_right;

	public AreaBottomRightMarker(Context context) {
		super(context);
		bitmap = BitmapFactory.decodeResource(context.getResources(), TEXTURE_RES, null);
	}

	@Override
	public void updatePose(float pose[]) {
		updatePose(pose, 0.2f);
	}

}
