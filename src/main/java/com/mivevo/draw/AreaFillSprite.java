/*
 * Supplies only the wall texture resource to CleanedSprite, which does all of the geometry, tiling
 * and drawing for this class.
 */
package com.mivevo.draw;

import android.content.Context;

import com.mivevo.R;

/**
 * Tiled fill of a virtual wall, drawn like CleanedSprite with the wall texture.
 */
public class AreaFillSprite extends CleanedSprite {
    //虚拟墙纹理
    private static final int WALL_RES = R.drawable.wall_texture;

    public AreaFillSprite(Context context) {
        super(context, WALL_RES);
    }
}
