/*
 * Draws a shape outline as untextured, coloured geometry. updatePose copies four corner points
 * into the vertex buffer. drawRed or drawTeal then fills a per-vertex colour buffer with one
 * colour and draws a line loop followed by four points. The caller passes the attribute and
 * uniform handles of a program that has position, colour and point size inputs, and updatePose
 * must run before any draw.
 */
package com.mivevo.draw;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * Outline of a shape: its four corners as a closed line with a dot at each corner, red for walls
 * and teal for areas. It has no bitmap.
 */
public class LineSprite extends Sprite {
    private static final float[] RED = {0.9f, 0.2f, 0.2f, 1f};
    private static final float[] TEAL = {0.1f, 0.75f, 0.7f, 1f};

    private FloatBuffer colorBuffer;

    public LineSprite(Context context) {
        super(context);
        // Room for four RGBA float colours: 4 vertices × 4 components × 4 bytes = 64 bytes.
        ByteBuffer cbb = ByteBuffer.allocateDirect(4 * 4 * 4);
        cbb.order(ByteOrder.nativeOrder());
        colorBuffer = cbb.asFloatBuffer();
    }

    @Override
    public void updatePose(float[] area) {
        // Four corners in loop order, used as given like CleanedSprite.
        System.arraycopy(area, 0, vertices, 0, 8);
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    public void drawRed(int positionHandle, int colorHandle, int pointSizeHandle, float zoom) {
        drawLine(positionHandle, colorHandle, pointSizeHandle, zoom, RED);
    }

    public void drawTeal(int positionHandle, int colorHandle, int pointSizeHandle, float zoom) {
        drawLine(positionHandle, colorHandle, pointSizeHandle, zoom, TEAL);
    }

    private void drawLine(int positionHandle, int colorHandle, int pointSizeHandle, float zoom, float[] color) {
        for (int i = 0; i < 4; i++) {
            // The same colour is written for every vertex, refilling all 16 floats from position
            // 0, since the previous draw rewound the buffer.
            colorBuffer.put(color);
        }
        colorBuffer.position(0);

        glEnableVertexAttribArray(positionHandle);
        glEnableVertexAttribArray(colorHandle);
        glVertexAttribPointer(positionHandle, 2, GL10.GL_FLOAT, false, 0, vertexBuffer);
        glVertexAttribPointer(colorHandle, 4, GL10.GL_FLOAT, false, 0, colorBuffer);

        glLineWidth(3);
        glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);
        // Dot size follows the zoom; for example, zoom 1.5 gives 9.
        glUniform1f(pointSizeHandle, 6 * zoom);
        glDrawArrays(GL10.GL_POINTS, 0, 4);

        // With the array off, aColor falls back to (0,0,0,1) and textured draws sample again.
        glDisableVertexAttribArray(positionHandle);
        glDisableVertexAttribArray(colorHandle);
    }
}
