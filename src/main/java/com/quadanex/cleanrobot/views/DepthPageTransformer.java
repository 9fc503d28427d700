/*
 * Transforms ViewPager pages by their offset. Scale is 1 - |position| but never below 0.85, and
 * rotation about the Y axis is 20 degrees per unit of offset: positive for pages left of center,
 * negative otherwise. E.g. position -0.1 gives scale 0.9 and 2 degrees; 0.5 gives 0.85 and -10.
 * Pages beyond -1 are left as they were.
 */
package com.quadanex.cleanrobot.views;

import android.graphics.Camera;
import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer {

    private Camera camera = new Camera();

    @Override
    public void transformPage(View view, float position) {
        float width = view.getWidth() / 2;
        float height = view.getHeight() / 2;
        float scale = Math.max(0.85f, 1 - Math.abs(position));
        float rotation = 20 * Math.abs(position);

        if (position < -1) {     // [-Infinity,-1)
            // This page is way off-screen to the left.

        } else if (position < 0) {    // [-1,0)

            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotationY(rotation);//参数以Y轴为坐标进行旋转

        } else if (position >= 0 && position < 1) {  // [0,1)
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotationY(-rotation);

        } else if (position >= 1) { // [1,+Infinity]
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setRotationY(-rotation);
        }
    }
}
