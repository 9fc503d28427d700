/*
 * Covers a four-corner area with a repeating texture kept apart from the base bitmap. The image is
 * decoded at construction and turned into cleanedTexture by createTexture on the GL thread. It is
 * bound only through drawWithTexture, which swaps it into textureId before the base draw.
 * updatePose takes eight floats, four x, y corners, rather than a pose.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivevo.R;

import static android.opengl.GLES20.*;

public class CleanedSprite extends Sprite {
    private static final int CLEANED_RES = R.drawable.cleaned_texture;

    /**
     * Texture name made from image; kept apart from textureId, which drawWithTexture overwrites
     * with it.
     */
    protected int cleanedTexture;
    protected Bitmap image;

    public CleanedSprite(Context context) {
        this(context, CLEANED_RES);
    }

    /**
     * Lets subclasses supply another drawable; this constructor leaves the inherited bitmap unset,
     * so all texture work goes through image.
     */
    protected CleanedSprite(Context context, int imageRes) {
        super(context);
        image = BitmapFactory.decodeResource(context.getResources(), imageRes, null);
    }

    @Override
    public int createTexture() {
        // The base loader returns 0 for a null or recycled image, so a second call leaves
        // cleanedTexture at 0; this method returns 0 in every case and does not touch textureId.
        cleanedTexture = loadTexture(image);
        recycleBitmap();

        return 0;
    }

    @Override
    public void updatePose(float[] area) {
        // Repeat counts come from the spread between corner 0 (indices 0, 1) and corner 2 (indices
        // 4, 5), 16 repeats per 0.4 units; for example corners 0.8 apart in x give deltaX 2 and a
        // coordinate of 32.
        float deltaX = (float) (Math.abs(area[0] - area[4]) / 0.4);
        float deltaY = (float) (Math.abs(area[1] - area[5]) / 0.4);

        //更新顶点缓冲
        vertices[0] = area[0];
        vertices[1] = area[1];
        vertices[2] = area[6];
        vertices[3] = area[7];
        vertices[4] = area[2];
        vertices[5] = area[3];
        vertices[6] = area[4];
        vertices[7] = area[5];

        // Entries 0, 1, 2 and 5 keep the base zeros, so the texture starts at the first vertex and
        // repeats outward from there.
        texCoords[3] = deltaX * 16;
        texCoords[4] = deltaY * 16;
        texCoords[6] = deltaY * 16;
        texCoords[7] = deltaX * 16;

        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);
    }

    //使用特定的纹理绘图
    public void drawWithTexture(int positionHandle, int textureCoordHandle) {
        // Binds cleanedTexture through the shared textureId field, so after this call textureId no
        // longer refers to any earlier texture.
        textureId = cleanedTexture;
        draw(positionHandle, textureCoordHandle);
    }

    @Override
    public void recycleBitmap() {
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
    }

    @Override
    public void releaseTextures() {
        // Deletes only cleanedTexture; textureId merely borrows that name in drawWithTexture.
        recycleBitmap();
        // 删除纹理
        int[] textures = new int[]{cleanedTexture};
        glDeleteTextures(1, textures, 0);
    }
}
