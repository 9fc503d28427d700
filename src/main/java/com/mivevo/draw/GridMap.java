/*
 * Turns an occupancy grid into one map-sized textured quad. updateMap colors each cell by the sign
 * of its value into RGBA bytes, packs them into gridBitmap and sets dataChanged. The next draw on
 * the GL thread then deletes the old texture and uploads a new one from that bitmap. The quad's
 * corners are the map bounds scaled by MapView.screenResolution / resolution, and getValidArea
 * reports the bounding box of nonzero cells in the same screen units. hide clears the size so draw
 * does nothing until the next updateMap.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import com.mivevo.view.MapView;
import com.mivevo.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * Global Map
 */
public class GridMap extends Sprite {

    //地图网格宽度
    private int gridWidth;
    //地图网格高度
    private int gridHeight;
    //地图最小坐标
    private float minX;
    private float minY;
    //地图最大坐标
    private float maxX;
    private float maxY;

    /**
     * RGBA bytes for the latest grid, four per cell; cleared by hide.
     */
    private byte[] colorBytes;
    /**
     * Set by updateMap and cleared by draw once the texture is rebuilt, so a texture upload
     * happens only after a new grid arrives.
     */
    private boolean dataChanged = false;
    /**
     * Reused between updates while the grid size stays the same; createTexture reads it but never
     * recycles it.
     */
    private Bitmap gridBitmap;

    //原始栅格数据
    private byte[] gridData;

    /**
     * Flips the base texture coordinates vertically: bitmap row 0 lands on the minY edge of the
     * quad, which matches gridToY mapping row 0 to minY.
     */
    private float[] texCoordsDefault = new float[]{//正常情况纹理坐标
            0, 1,
            0, 0,
            1, 1,
            1, 0
    };

    public GridMap(Context context) {
        super(context);

        //为texCoordBuffer赋值
        ByteBuffer tbb = ByteBuffer.allocateDirect(texCoordsDefault.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        texCoordBuffer = tbb.asFloatBuffer();
        texCoordBuffer.put(texCoordsDefault);
        texCoordBuffer.position(0);

        Logger.debug("GridMap", "mScreenResolution : " + MapView.screenResolution);
    }

    public boolean hasGrid() {
        return gridWidth > 0 && gridHeight > 0;
    }

    /**
     * 更新地图数据
     */
    public void updateMap(int sx, int sy, float _maxX, float _maxY, float _minX, float _minY, float res, byte[] gridData) {
        Logger.debug("GridMap", "updateGlobalMap -> sx : " + sx + ", sy : " + sy + ", minX : " + _minX + ", minY : " + _minY
                + ", maxX : " + _maxX + ", maxY : " + _maxY + ", res : " + res + ", gridData : " + gridData.length);
        //更新分辨率
        resolution = res;

        // 更新位置
        updatePosition(_maxX, _maxY, _minX, _minY);

        //按栅格值转为RGBA颜色
        colorBytes = new byte[gridData.length * 4];
        // Every cell becomes an opaque color chosen by the sign of its value, with one fixed RGB
        // each for positive, zero and negative.
        for (int i = 0; i < gridData.length; i++) {
            if (gridData[i] > 0) {
                colorBytes[i * 4] = 67;//0x43;
                colorBytes[i * 4 + 1] = 77;//0x4d;
                colorBytes[i * 4 + 2] = (byte) 166;//0xa6;
                colorBytes[i * 4 + 3] = (byte) 255;
            } else if (gridData[i] == 0) {
                colorBytes[i * 4] = 42;//0x2a;
                colorBytes[i * 4 + 1] = 47;//0x2f;
                colorBytes[i * 4 + 2] = 105;//0x69;
                colorBytes[i * 4 + 3] = (byte) 255;
            } else {
                colorBytes[i * 4] = 104;//0x68;
                colorBytes[i * 4 + 1] = 126;//0x7e;
                colorBytes[i * 4 + 2] = (byte) 244;//0xf4;
                colorBytes[i * 4 + 3] = (byte) 255;
            }
        }

        // dataChanged must be set before uploadPixels, which returns early while it is false.
        dataChanged = true;
        uploadPixels(sx, sy, colorBytes);

        // Width and height are stored only after uploadPixels, which compares the old values with
        // sx and sy to decide whether to recreate the bitmap; storing them first would keep a
        // bitmap of the old size.
        gridWidth = sx;
        gridHeight = sy;
        minX = _minX;
        minY = _minY;
        maxX = _maxX;
        maxY = _maxY;

        // The array itself is kept for getValidArea, which returns null when its length is not
        // gridWidth * gridHeight.
        this.gridData = gridData;
    }

    /**
     * 更新地图位置
     */
    private void updatePosition(float _maxX, float _maxY, float _minX, float _minY) {
        // With no resolution the corners stay as they were, since the ratio would divide by zero.
        if (resolution == 0) {
            return;
        }

        // For example, with ratio = 20 and minX = -2.5, the left edge is at -50.
        float ratio = MapView.screenResolution / resolution;
        // Corner order top-left, bottom-left, top-right, bottom-right forms the triangle strip
        // that texCoordsDefault is laid out for.
        vertices[0] = _minX * ratio;
        vertices[1] = _maxY * ratio;
        vertices[2] = _minX * ratio;
        vertices[3] = _minY * ratio;
        vertices[4] = _maxX * ratio;
        vertices[5] = _maxY * ratio;
        vertices[6] = _maxX * ratio;
        vertices[7] = _minY * ratio;

        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        Logger.debug("GridMap", "mPosition : " + Arrays.toString(vertices));
    }

    /**
     * 获得扫描区域, 包括中点坐标, 长, 高
     */
    public float[] getValidArea() {
        // Returns null when there is no grid or the stored data does not fill exactly gridWidth *
        // gridHeight cells, which the index m + n * gridWidth relies on.
        if (gridData == null || gridWidth == 0 || gridHeight == 0 || gridWidth * gridHeight != gridData.length) {
            return null;
        }

        // Starts with an inverted box, left at the width and right at 0, so the first nonzero cell
        // sets all four edges; with no nonzero cell the box stays inverted and the method returns
        // null.
        int left = gridWidth, right = 0, top = gridHeight, bottom = 0;
        //遍历网格数据
        for (int n = 0; n < gridHeight; n++) {
            for (int m = 0; m < gridWidth; m++) {
                int z = m + n * gridWidth;
                // Only zero cells are skipped, so negative values widen the box just as positive
                // ones do.
                if (gridData[z] == 0) {
                    continue;
                }

                left = m < left ? m : left;
                right = m > right ? m : right;

                top = n < top ? n : top;
                bottom = n > bottom ? n : bottom;
            }
        }

        Logger.debug("GridMap", "getValidArea -> left : " + left + ", right : " + right + ", top : " + top + ", bottom : " + bottom);
        // Strict inequality means a box one column wide or one row high also gives null. For
        // example, a 100-wide grid over x from -2.5 to 2.5 with nonzero columns 20 to 60 spans map
        // x -1.5 to 0.5, so area[0] is -0.5 and area[2] is 2, each then times screenResolution /
        // resolution.
        if (left < right && top < bottom) {
            //转换到canvas坐标系下
            float _gridMinX = gridToX(left);
            float _gridMaxX = gridToX(right);

            float _gridMinY = gridToY(top);
            float _gridMaxY = gridToY(bottom);

            float[] area = new float[4];
            area[0] = (_gridMinX + _gridMaxX) / 2;
            area[1] = (_gridMinY + _gridMaxY) / 2;
            area[2] = _gridMaxX - _gridMinX;
            area[3] = _gridMaxY - _gridMinY;

            return area;
        }

        return null;
    }

    /**
     * 转换网格到片段坐标
     *
     * @param x 网格坐标x
     * @return 屏幕上片段坐标x
     */
    private float gridToX(int x) {
        // Linear map from cell index to map units, then to screen units as in updatePosition; the
        // value is the left side of cell x, so the right edge of the box is the left side of its
        // last column.
        float v = x * (maxX - minX) / gridWidth + minX;
        return v * MapView.screenResolution / resolution;
    }

    /**
     * 转换网格到片段坐标
     *
     * @param y 网格坐标y
     * @return 屏幕上片段坐标y
     */
    private float gridToY(int y) {
        float v = y * (maxY - minY) / gridHeight + minY;
        return v * MapView.screenResolution / resolution;
    }

    @Override
    public void hide() {
        Logger.debug("GridMap", "resetMap");
        // Setting gridWidth to 0 makes draw return early, makes getValidArea return null and
        // forces uploadPixels to allocate a new bitmap on the next update.
        gridWidth = 0;
        gridHeight = 0;
        minX = 0;
        minY = 0;
        resolution = 0;
        dataChanged = false;
        colorBytes = null;
    }

    // 上传bitmap
    private void uploadPixels(int sx, int sy, byte[] pixelsValue) {
        // An empty grid leaves gridBitmap as it was.
        if (sx == 0 || sy == 0) {
            Logger.debug("GridMap", "sx == 0 or sy == 0");
            return;
        }

        if (!dataChanged) {
            Logger.debug("GridMap", "mIsDataChange is false");
            return;
        }

        // A new bitmap is made only when the size differs from the previous grid; otherwise its
        // pixels are overwritten in place.
        if (gridWidth != sx || gridHeight != sy) {
            if (gridBitmap != null && !gridBitmap.isRecycled()) {
                gridBitmap.recycle();
            }
            Logger.debug("GridMap", "createBitmap");
            gridBitmap = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
        }

        // Packs RGBA bytes into Android's ARGB ints; & 0xff turns signed bytes back into 0..255,
        // so (byte) 166, stored as -90, reads as 166. pixelsValue needs at least sx * sy * 4
        // bytes.
        int[] colorInts = new int[sx * sy];

        for (int i = 0; i < colorInts.length; i++) {
            int r = (pixelsValue[i * 4] & 0xff);
            int g = (pixelsValue[i * 4 + 1] & 0xff);
            int b = (pixelsValue[i * 4 + 2] & 0xff);
            int a = (pixelsValue[i * 4 + 3] & 0xff);
            colorInts[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        gridBitmap.setPixels(colorInts, 0, sx, 0, 0, sx, sy);
    }

    @Override
    public void draw(int positionHandle, int textureCoordHandle) {
        // Checks gridWidth rather than hidden, since hide here clears the size instead of setting
        // the flag.
        if (gridWidth == 0) {
            return;
        }

        //启用混合
        glEnable(GL10.GL_BLEND);
        //指定alpha混合函数
        glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        //激活并加载顶点坐标Buffer，与shader中顶点坐标属性相关联
        glEnableVertexAttribArray(positionHandle);
        //激活并加载纹理坐标Buffer, 与shader中纹理坐标属性相关联
        glEnableVertexAttribArray(textureCoordHandle);

        // The texture is rebuilt on the GL thread after a grid change; the old name is deleted
        // first, and deleting name 0 on the first change is ignored by GL.
        if (dataChanged) {
            glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = createTexture();
            dataChanged = false;
        }

        //绑定现在的纹理
        glBindTexture(GLES11.GL_TEXTURE_2D, textureId);

        //将顶点坐标数据传递给渲染管线
        glVertexAttribPointer(positionHandle, 2, GL10.GL_FLOAT, false, 0, vertexBuffer);
        //将纹理坐标数据传递给渲染管线
        glVertexAttribPointer(textureCoordHandle, 2, GL10.GL_FLOAT, false, 0, texCoordBuffer);

        glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);    //纹理按条带方式使用

        //禁用顶点坐标
        glDisableVertexAttribArray(positionHandle);
        //禁用纹理坐标
        glDisableVertexAttribArray(textureCoordHandle);

        glDisable(GL10.GL_BLEND);
    }

    /**
     * 创建Bitmap的纹理
     *
     * @return 纹理ID
     */
    @Override
    public int createTexture() {
        // Returns 0 when no bitmap exists, in which case draw binds texture 0.
        if (gridBitmap == null || gridBitmap.isRecycled()) {
            return 0;
        }

        int[] textures = new int[1];

        glGenTextures(1, textures, 0);
        glBindTexture(GLES11.GL_TEXTURE_2D, textures[0]);

        // GL_NEAREST : 最邻近过滤, GL_LINEAR : 线性过滤
        glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // GL_CLAMP_TO_EDGE : 由最近似像素的颜色来填充, GL_REPEAT ：平铺
        glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // 生成真实纹理，即把图片绘入OpenGL
        GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, gridBitmap, 0);

        return textures[0];
    }
}
