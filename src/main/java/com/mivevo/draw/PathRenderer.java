/*
 * Draws a travelled path as a ribbon plus dots with its own shader program. Each point comes
 * either from updatePose, one at a time, or from updateHistoryPath, which replaces the whole path.
 * It is scaled to screen units and stored twice: as an (x, y, size) dot in pathPoints and as two
 * ribbon vertices offset sideways in pathVertices. After every change both lists are copied into
 * fresh direct buffers, and drawPath renders the ribbon as a triangle strip and the dots as GL
 * points. initProgram must run on the GL thread before drawPath, and setResolution before any
 * point is added.
 */
package com.mivevo.draw;

import android.content.Context;

import com.mivevo.R;
import com.mivevo.view.MapView;
import com.mivevo.log.Logger;
import com.mivevo.util.ShaderLoader;
import com.mivevo.map.HistoryPoint;
import com.mivevo.render.MapRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * 路径 和 历史路径
 */
public class PathRenderer extends Sprite {
    private static final String TAG = PathRenderer.class.getSimpleName();

    /**
     * Scratch copy of MapRenderer.baseMatrix, refreshed on each draw.
     */
    private float[] mvpMatrix = new float[16];

    private static final int VERTEX_SHADER_RES = R.raw.map_vertex;
    private static final int FRAGMENT_SHADER_RES = R.raw.point_fragment;

    private int programId;
    private int positionAttrib;
    private int pointSizeUniform;
    private int matrixUniform;

    private FloatBuffer poseVertexBuffer;
    private FloatBuffer pathVertexBuffer;

    /**
     * Raw lists of boxed Floats, three per vertex (x, y, size); the rebuild methods cast each
     * entry back to Float.
     */
    private ArrayList pathPoints;
    private ArrayList pathVertices;
    /**
     * True while the live path is inside a run of nonzero poses; a zero pose ends the run.
     */
    private boolean hasPose = false;

    /**
     * The previous point of the ribbon. The first segment of a path has none, so it takes no
     * direction from these.
     */
    private float lastX;
    private float lastY;

    public PathRenderer(Context context) {
        super(context);
        pathPoints = new ArrayList();
        pathVertices = new ArrayList();
    }

    public void initProgram() {
        // Needs a current GL context; drawPath uses the handles found here.
        programId = ShaderLoader.loadProgram(context.getResources(), VERTEX_SHADER_RES, FRAGMENT_SHADER_RES);

        positionAttrib = glGetAttribLocation(programId, "aPosition");
        pointSizeUniform = glGetUniformLocation(programId, "aPointSize");
        matrixUniform = glGetUniformLocation(programId, "aMatrix");
    }

    @Override
    public void hide() {
        // Clears both lists and rebuilds empty buffers, so drawPath draws nothing until at least
        // two ribbon vertices exist again; unlike the base class, hidden is not set.
        pathPoints.clear();
        pathVertices.clear();
        rebuildPoseBuffer();
        rebuildPathBuffer();
    }

    /**
     * 设置历史路径点
     *
     * @param historyPoints 历史路径点
     */
    public void updateHistoryPath(List<HistoryPoint> historyPoints) {
        Logger.debug(TAG, "updateHistoryPath -> list.size() : " + historyPoints.size());
        // The history replaces everything added so far, live poses included.
        hide();

        if (historyPoints.size() == 0) {
            return;
        }

        boolean lineBreak = false;
        boolean inPath = false;
        for (HistoryPoint point : historyPoints) {
            float segmentSize = 0.4f;
            float pointSize = 0.2f;
            // Type 0 points are drawn larger and end the run. As on the live path, only the first
            // nonzero point after them adds the extra 0.6 marker.
            if (point.getType() == 0) {
                lineBreak = false;
                segmentSize = 0.6f;
                pointSize = 0.6f;
                inPath = false;
            } else {
                lineBreak = !inPath;
                inPath = true;
            }

            float x1 = point.getX() * MapView.screenResolution / resolution;
            float y1 = point.getY() * MapView.screenResolution / resolution;

            // A run's first point is added twice: a 0.6 marker, then its normal dot and segment.
            // The second ribbon entry at the same spot gets a zero normal, so the ribbon pinches
            // to that point.
            if (lineBreak) {
                addPoint(x1, y1, 0.6f);
                addPathSegment(x1, y1, 0.6f);
            }

            addPoint(x1, y1, pointSize);
            addPathSegment(x1, y1, segmentSize);
        }

        // Buffers are rebuilt once after the whole list, not per point.
        rebuildPoseBuffer();
        rebuildPathBuffer();
    }

    /**
     * 往路径上添加一个点
     *
     * @param pose 位姿
     */
    private void addPose(float[] pose) {
        boolean lineBreak = false;
        Logger.debug(TAG, "pose x : " + pose[0] + ", y : " + pose[1] + ", z : " + pose[2]);
        // pose[2] serves only as a flag: zero marks a larger point that ends the run, anything
        // else a normal path point. For example z values 1, 1, 0, 1 add the extra 0.6 marker
        // before the first and the fourth pose.
        float vX = pose[0] * MapView.screenResolution / resolution;
        float vY = pose[1] * MapView.screenResolution / resolution;

        float segmentSize;
        float pointSize;
        if (pose[2] == 0) {
            hasPose = false;
            segmentSize = 0.6f;
            pointSize = 0.6f;
        } else {
            lineBreak = !hasPose;
            hasPose = true;
            segmentSize = 0.4f;
            pointSize = 0.2f;
        }

        if (lineBreak) {
            addPoint(vX, vY, 0.6f);
            addPathSegment(vX, vY, 0.6f);
        }

        addPoint(vX, vY, pointSize);
        addPathSegment(vX, vY, segmentSize);
    }

    @Override
    public void updatePose(float[] pose) {
        // Each pose reallocates both direct buffers, so the cost grows with the length of the
        // path.
        addPose(pose);
        rebuildPoseBuffer();
        rebuildPathBuffer();
    }

    private void addPoint(float x, float y, float size) {
        pathPoints.add(x);
        pathPoints.add(y);
        pathPoints.add(size);
    }

    private void rebuildPoseBuffer() {
        float[] vertices = new float[pathPoints.size()];
        for (int i = 0; i < pathPoints.size(); i++) {
            vertices[i] = (Float) pathPoints.get(i);
        }

        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        poseVertexBuffer = vbb.asFloatBuffer();
        poseVertexBuffer.put(vertices);
        poseVertexBuffer.position(0);
    }

    private void addPathSegment(float x1, float y1, float size) {
        float normX = 0.0f;
        float normY = 0.0f;

        // The first point of a path, or an unchanged point, leaves the normal at zero. This avoids
        // dividing by zero and collapses both offsets onto the point.
        if (pathVertices.size() > 0 && (x1 != lastX || y1 != lastY)) {
            // Unit direction from the previous point to this one.
            float mod = (float) Math.sqrt(Math.pow(x1 - lastX, 2) + Math.pow(y1 - lastY, 2));
            normX = (x1 - lastX) / mod;
            normY = (y1 - lastY) / mod;
        }

        // Half-width of the ribbon, scaled by screenResolution only, so it does not change with
        // the map resolution.
        float pathSize = 0.575f * MapView.screenResolution;

        // Each segment appends the previous point's pair again, offset by the new direction,
        // before the new pair, giving four strip vertices per segment. For example, with pathSize
        // 0.575, going from (0, 0) to (10, 0) gives normal (1, 0) and adds (0, 0.575), (0,
        // -0.575), (10, 0.575), (10, -0.575).
        if (pathVertices.size() > 0) {
            float _x1 = lastX - pathSize * normY;
            float _y1 = lastY + pathSize * normX;

            float _x2 = lastX + pathSize * normY;
            float _y2 = lastY - pathSize * normX;

            pathVertices.add(_x1);
            pathVertices.add(_y1);
            pathVertices.add(size);

            pathVertices.add(_x2);
            pathVertices.add(_y2);
            pathVertices.add(size);
        }

        // The first point of a path adds only this pair, both at the point itself since the normal
        // is zero.
        float x11 = x1 - pathSize * normY;
        float y11 = y1 + pathSize * normX;

        float x22 = x1 + pathSize * normY;
        float y22 = y1 - pathSize * normX;

        pathVertices.add(x11);
        pathVertices.add(y11);
        pathVertices.add(size);

        pathVertices.add(x22);
        pathVertices.add(y22);
        pathVertices.add(size);

        lastX = x1;
        lastY = y1;
    }

    public void rebuildPathBuffer() {
        float[] vertices = new float[pathVertices.size()];
        for (int i = 0; i < pathVertices.size(); i++) {
            vertices[i] = (Float) pathVertices.get(i);
        }

        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        pathVertexBuffer = vbb.asFloatBuffer();
        pathVertexBuffer.put(vertices);
        pathVertexBuffer.position(0);
    }

    /**
     * Switches to this class's program and leaves it in use; zoom affects only the dot size.
     */
    public void drawPath(int positionHandle, int pointSizeHandle, float zoom) {
        //path
        if (pathVertices.size() / 3 > 1) {
            //启用混合
            glEnable(GL10.GL_BLEND);
            //指定alpha混合函数
            glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

            // Copied on each call so the current base matrix is used.
            System.arraycopy(MapRenderer.baseMatrix, 0, mvpMatrix, 0, mvpMatrix.length);

            glUseProgram(programId);

            glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);

            glEnableVertexAttribArray(positionAttrib);
            // Reads three floats per vertex, so the stored size reaches the shader as the third
            // component of aPosition.
            glVertexAttribPointer(positionAttrib, 3, GL10.GL_FLOAT, false, 0, pathVertexBuffer);

            // Vertex count is the list length divided by 3; every segment after the first
            // contributes four.
            glDrawArrays(GL_TRIANGLE_STRIP, 0, pathVertices.size() / 3);
            glDisableVertexAttribArray(positionAttrib);

            //绘制poses
            glEnableVertexAttribArray(positionAttrib);
            glVertexAttribPointer(positionAttrib, 3, GL10.GL_FLOAT, false, 0, poseVertexBuffer);
            // Point size is resolution / screenResolution * zoom * 0.2. For example, equal
            // resolutions and zoom 10 give 2. Points are drawn only when the path has at least 2
            // vertices.
            glUniform1f(pointSizeUniform, resolution / MapView.screenResolution * zoom * 0.5f * 0.4f);
            glDrawArrays(GL10.GL_POINTS, 0, pathPoints.size() / 3);
            glDisableVertexAttribArray(positionAttrib);

            glDisable(GL10.GL_BLEND);
        }
    }
}
