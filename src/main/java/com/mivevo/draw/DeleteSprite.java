/*
 * Marker for a fixed drawable, placed as a square of half side 0.25, with its own draw that
 * follows the base steps: skip when hidden, enable blending, bind both attribute buffers and the
 * texture, draw a four-vertex strip, then switch blending and the arrays off again.
 */
package com.mivevo.draw;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;

import com.mivevo.R;

import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class DeleteSprite extends Sprite {
    //删除图标
    private static final int DELETE_RES = R.drawable.map_delete;

    public DeleteSprite(Context context) {
        super(context);
        bitmap = BitmapFactory.decodeResource(context.getResources(), DELETE_RES, null);
    }

    @Override
    public void updatePose(float[] pose) {
        updatePose(pose, 0.25f);
    }

    @Override
    public void draw(int positionHandle, int textureCoordHandle) {
        // A hidden marker issues no GL calls at all, leaving blending and attribute state as the
        // caller set it.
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

        // Blending is turned off again so later draws in the frame start without it.
        glDisable(GL10.GL_BLEND);
    }
}
