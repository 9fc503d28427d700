/*
 * Draws one textured square on the map and serves as the base for the other markers. A pose (x, y,
 * angle) in map units is scaled by MapView.screenResolution / resolution into the shared vertices
 * array, copied into a direct buffer and drawn as a four-vertex triangle strip with the bitmap's
 * texture. setResolution must come before updatePose, since a zero resolution leaves the quad
 * unchanged. createTexture must run on the GL thread before draw, and releaseTextures frees the
 * texture at the end.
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
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class Sprite {
    private final String tag = getClass().getSimpleName();

    protected Context context;

    //顶点buffer
    protected FloatBuffer vertexBuffer;
    //纹理buffer
    protected FloatBuffer texCoordBuffer;
    //顶点缓冲
    protected float[] vertices = new float[8];
    //纹理坐标缓冲
    protected float[] texCoords = new float[]{
            0, 0,
            0, 1,
            1, 0,
            1, 1
    };
    //图片
    protected Bitmap bitmap;

    //纹理ID
    protected int textureId;

    //分辨率
    protected float resolution;

    /**
     * Set by hide and cleared by a successful updatePose; draw skips the sprite while it is set.
     */
    protected boolean hidden;

    /**
     * Allocates both direct buffers in native order so GL can read them; the vertices stay zero
     * until the first updatePose.
     */
    protected Sprite(Context context) {
        this.context = context;

        //动态分配内存, 传输到显卡
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        texCoordBuffer = tbb.asFloatBuffer();
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);
    }

    /**
     * Must be nonzero before updatePose can move the sprite.
     */
    public void setResolution(float res) {
        resolution = res;
    }

    public void updatePose(float[] pose) {
        updatePose(pose, 0.4f);
    }

    /**
     * 更新图标绘制顶点
     *
     * @param pose 位姿 (x, y, 角度)
     * @param size 图标半边长
     */
    public void updatePose(float[] pose, float size) {
        // A zero resolution would make the ratio infinite, so the pose is dropped and hidden stays
        // as it was.
        if (resolution == 0) {
            Logger.debug(tag, "processPose mResolution is 0 !");
            return;
        }
        hidden = false;

        //转成数据点
        float ratio = MapView.screenResolution / resolution;
        // ratio converts map units to screen units. For example, with screenResolution /
        // resolution = 20, a pose x of 1.5 gives cx 30 and a half side of 0.4 gives 8.
        float cx = pose[0] * ratio;
        float cy = pose[1] * ratio;

        //调整点在标准空间[0,0]
        float[] vertex = new float[]{-size * ratio, size * ratio,
                -size * ratio, -size * ratio,
                size * ratio, size * ratio,
                size * ratio, -size * ratio};

        //rotate
        float[] rotate = new float[]{
                (float) Math.cos(pose[2] - Math.PI / 2), -(float) Math.sin(pose[2] - Math.PI / 2),
                (float) Math.sin(pose[2] - Math.PI / 2), (float) Math.cos(pose[2] - Math.PI / 2)
        };

        // Rotates each corner by angle minus π/2, then moves it to the centre. An angle of π/2
        // leaves the square axis-aligned; an angle of 0 turns it a quarter turn clockwise, taking
        // the (-s, s) corner to (s, s).
        for (int n = 0; n < 4; n++) {
            //转换到canvas平面
            float x = vertex[n * 2] * rotate[0] + vertex[n * 2 + 1] * rotate[1] + cx;
            float y = vertex[n * 2] * rotate[2] + vertex[n * 2 + 1] * rotate[3] + cy;

            vertices[n * 2] = x;
            vertices[n * 2 + 1] = y;
        }

        if (vertexBuffer == null) {
            //动态分配内存, 传输到显卡
            ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
            vbb.order(ByteOrder.nativeOrder());
            vertexBuffer = vbb.asFloatBuffer();
        }
        // Rewinding with position(0) lets glVertexAttribPointer read from the first vertex.
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    public void hide() {
        hidden = true;
    }

    /**
     * 创建Bitmap的纹理
     *
     * @return 纹理ID
     */
    protected int loadTexture(Bitmap bitmap) {
        int[] textures = new int[1];

        // Returns 0 for a missing or recycled bitmap, and draw then binds texture 0.
        if (bitmap != null && !bitmap.isRecycled()) {
            glGenTextures(1, textures, 0);
            glBindTexture(GLES11.GL_TEXTURE_2D, textures[0]);

            // GL_NEAREST : 最邻近过滤, GL_LINEAR : 线性过滤
            glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // GL_CLAMP_TO_EDGE : 由最近似像素的颜色来填充, GL_REPEAT ：平铺
            // ES 2.0 draws a repeating texture black unless both sides are powers of two, so
            // other sizes are clamped.
            boolean powerOfTwo = (bitmap.getWidth() & (bitmap.getWidth() - 1)) == 0
                    && (bitmap.getHeight() & (bitmap.getHeight() - 1)) == 0;
            // For example a 64 by 128 bitmap repeats, while 100 by 64 clamps because 100 & 99 is
            // 96.
            int wrap = powerOfTwo ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE;
            glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrap);
            glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrap);
            // 生成真实纹理，即把图片绘入OpenGL
            GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);
            return textures[0];
        } else {
            return 0;
        }
    }

    /**
     * 加载 Bitmap 到OpenGL
     *
     * @return 纹理ID
     */
    public int createTexture() {
        // The bitmap is recycled right after upload, so a second call finds none and sets
        // textureId to 0.
        textureId = loadTexture(bitmap);
        recycleBitmap();

        return textureId;
    }

    /**
     * 绘图
     */
    public void draw(int positionHandle, int textureCoordHandle) {
        if (hidden) {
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

        //将顶点坐标数据传递给渲染管线
        glVertexAttribPointer(positionHandle, 2, GL10.GL_FLOAT, false, 0, vertexBuffer);
        //将纹理坐标数据传递给渲染管线
        glVertexAttribPointer(textureCoordHandle, 2, GL10.GL_FLOAT, false, 0, texCoordBuffer);

        //绑定现在的纹理
        glBindTexture(GLES11.GL_TEXTURE_2D, textureId);
        glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);    //纹理按条带方式使用

        //禁用顶点坐标
        glDisableVertexAttribArray(positionHandle);
        //禁用纹理坐标
        glDisableVertexAttribArray(textureCoordHandle);

        // Blending is switched off again so it does not carry into the draws that follow.
        glDisable(GL10.GL_BLEND);
    }

    public void recycleBitmap() {
        // Setting bitmap to null makes later loadTexture and recycleBitmap calls treat it as gone.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void releaseTextures() {
        // 图片可以直接释放掉，纹理是由OpenGL管理的，要手动删除，否则会占用内存
        recycleBitmap();

        // 删除纹理
        int[] textures = new int[]{textureId};
        // Deleting name 0, when no texture was made, is ignored by GL; textureId keeps its old
        // value afterwards.
        glDeleteTextures(1, textures, 0);
    }
}
