/*
 * Covers the map's bounding rectangle with a repeating texture. createTexture uploads the bitmap
 * with repeat wrapping and then calls recycleBitmap. updatePose reorders the four corners into the
 * vertex buffer and sets texture coordinates in proportion to the rectangle's size, so the pattern
 * tiles instead of stretching.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import com.mivevo.R;

import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * Tiled texture over the map's bounds, whose corners are used as given, with no resolution
 * scaling.
 */
public class MapBoundsSprite extends Sprite {
    //区域纹理
    private static final int AREA_RES = R.drawable.area;

    public MapBoundsSprite(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(context.getResources(), AREA_RES, null);
    }

    @Override
    public int createTexture() {
        int[] textures = new int[1];

        // Without a usable bitmap it returns 0 and makes no GL calls.
        if (bitmap != null && !bitmap.isRecycled()) {
            glGenTextures(1, textures, 0);
            glBindTexture(GLES11.GL_TEXTURE_2D, textures[0]);

            // GL_NEAREST : 最邻近过滤, GL_LINEAR : 线性过滤
            glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // GL_CLAMP_TO_EDGE : 由最近似像素的颜色来填充, GL_REPEAT ：平铺
            glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
            // 生成真实纹理，即把图片绘入OpenGL
            GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);

            textureId = textures[0];
            recycleBitmap();
            return textures[0];
        } else {
            return 0;
        }
    }

    @Override
    public void updatePose(float[] pose) {
        // Corners 0 and 2 are opposite. For example, a width of 2 gives deltaX 5, and at 24
        // repeats per unit the texture tiles 120 times.
        float deltaX = (float) (Math.abs(pose[0] - pose[4]) / 0.4);
        float deltaY = (float) (Math.abs(pose[1] - pose[5]) / 0.4);

        //更新顶点缓冲
        vertices[0] = pose[0];
        vertices[1] = pose[1];
        vertices[2] = pose[6];
        vertices[3] = pose[7];
        vertices[4] = pose[2];
        vertices[5] = pose[3];
        vertices[6] = pose[4];
        vertices[7] = pose[5];

        // Gives vertex 1 the coordinates (0, dX*24), vertex 2 (dY*24, 0) and vertex 3 (dY*24,
        // dX*24).
        texCoords[3] = deltaX * 24;
        texCoords[4] = deltaY * 24;
        texCoords[6] = deltaY * 24;
        texCoords[7] = deltaX * 24;

        // Both buffers are rewound so the next draw reads them from the start.
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);
    }
}
