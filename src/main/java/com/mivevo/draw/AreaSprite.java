/*
 * Draws a rectangle filled with a repeating texture. Two bitmaps are decoded from resources in the
 * constructor. createTexture uploads them to GL textures and frees them straight away. Each
 * updatePose rewrites the quad's vertex and texture-coordinate buffers from an 8-value corner
 * array.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.mivevo.R;

import java.nio.Buffer;

public class AreaSprite extends Sprite {

    private static final int areaTextureRes = R.drawable.area_texture;
    private static final int areaTextureAltRes = R.drawable.area_texture;

    /**
     * GL texture names returned by loadTexture; releaseTextures deletes them.
     */
    protected int textureHandle;
    protected int borderHandle;

    protected Bitmap textureBitmap;
    protected Bitmap borderBitmap;

    public AreaSprite(Context context) {
        super(context);
        this.textureBitmap = BitmapFactory.decodeResource(context.getResources(), areaTextureRes, null);
        this.borderBitmap = BitmapFactory.decodeResource(context.getResources(), areaTextureAltRes, null);
    }

    @Override
    public int createTexture() {
        this.textureHandle = loadTexture(this.textureBitmap);
        this.borderHandle = loadTexture(this.borderBitmap);
        // The bitmaps are recycled and nulled right after upload, so a later createTexture has no
        // decoded image left to upload.
        recycleBitmap();
        return 0;
    }

    @Override
    public void updatePose(float[] poses) {
        // texture repeats once per 0.4 units
        float cols = (float) (Math.abs(poses[0] - poses[4]) / 0.4d);
        // Columns come from the x distance between indices 0 and 4, rows from the y distance
        // between indices 1 and 5. Example: an area 0.8 wide and 0.4 tall gives cols 2 and rows 1,
        // so the far texture coordinates become 32 and 16.
        float rows = (float) (Math.abs(poses[1] - poses[5]) / 0.4d);
        // Vertices are taken as pose pairs 0, 3, 1, 2, which in PoseEditor's corner order are
        // top-left, top-right, bottom-left and bottom-right.
        this.vertices[0] = poses[0];
        this.vertices[1] = poses[1];
        this.vertices[2] = poses[6];
        this.vertices[3] = poses[7];
        this.vertices[4] = poses[2];
        this.vertices[5] = poses[3];
        this.vertices[6] = poses[4];
        this.vertices[7] = poses[5];
        this.texCoords[3] = cols * 16.0f;
        this.texCoords[4] = rows * 16.0f;
        this.texCoords[6] = rows * 16.0f;
        this.texCoords[7] = cols * 16.0f;
        // put writes at the current position and advances it, so the position is reset to 0.
        // Drawing then reads from the start, and the next update overwrites the same slots.
        this.vertexBuffer.put(this.vertices);
        ((Buffer) this.vertexBuffer).position(0);
        this.texCoordBuffer.put(this.texCoords);
        ((Buffer) this.texCoordBuffer).position(0);
    }

    @Override
    public void recycleBitmap() {
        // The null and isRecycled checks make a second call do nothing, for example
        // releaseTextures after createTexture.
        if (this.textureBitmap != null && !this.textureBitmap.isRecycled()) {
            this.textureBitmap.recycle();
            this.textureBitmap = null;
        }
        if (this.borderBitmap != null && !this.borderBitmap.isRecycled()) {
            this.borderBitmap.recycle();
            this.borderBitmap = null;
        }
    }

    @Override
    public void releaseTextures() {
        recycleBitmap();
        // Like every GLES20 call, this needs a current GL context; glDeleteTextures ignores a name
        // of 0.
        GLES20.glDeleteTextures(1, new int[]{this.textureHandle}, 0);
        GLES20.glDeleteTextures(1, new int[]{this.borderHandle}, 0);
    }
}
