/*
 * Draws a robot's grid map and its overlays with OpenGL ES 2.0 inside a GLSurfaceView, and maps
 * screen touches back into map space. The overlays are a path, charge point, robot position,
 * navigation point and two pools of editable area boxes. Layers are built in the constructor, get
 * their GL program and textures in onSurfaceCreated, and are drawn each frame in a fixed order
 * with one shared shader program. Data setters such as loadMap, setRobotPose and updateAreas hold
 * renderLock while they change layer state, so a frame drawn on the GL thread does not see a
 * half-applied update. Positions from outside arrive in map units and are kept internally in
 * render units, scaled by MapView.mapScale / resolution. The static baseMatrix and the MapView
 * view-size fields are shared state read by both drawing and touch conversion.
 */
package com.mivevo.render;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.mivevo.R;
import com.mivevo.draw.ChargeSprite;
import com.mivevo.draw.GridMap;
import com.mivevo.draw.MapBoundsSprite;
import com.mivevo.draw.MapNavigationSprite;
import com.mivevo.draw.MapPositionSprite;
import com.mivevo.draw.PathRenderer;
import com.mivevo.draw.PoseEditor;
import com.mivevo.map.HistoryPoint;
import com.mivevo.log.Logger;
import com.mivevo.util.ShaderLoader;
import com.mivevo.view.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements the GLSurfaceView.Renderer callbacks, so onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame run on the GL thread. The public setters are called from other threads and rely on
 * renderLock where they change drawn data.
 */
public class MapRenderer implements GLSurfaceView.Renderer {

    public static final String TAG = MapRenderer.class.getSimpleName();

    /**
     * 项目着色器文件id
     */
    private static final int vertexShaderRes = R.raw.map_vertex;
    private static final int fragmentShaderRes = R.raw.map_fragment;
    /**
     * 上下文
     */
    private Context context;
    /**
     * 着色器程序id
     */
    private int programId;
    /**
     * 顶点属性索引
     */
    private int aPositionLoc;
    private int aCoordinateLoc;
    private int aColorLoc;
    /**
     * aPointSizeLoc and aMatrixLoc come from glGetUniformLocation, unlike the three attribute
     * locations above them.
     */
    private int aPointSizeLoc;
    private int aMatrixLoc;
    /**
     * 视图宽高
     */
    protected int viewWidth;
    /**
     * Set only in onSurfaceChanged; the same values are also published to MapView for touch
     * conversion.
     */
    protected int viewHeight;
    /**
     * 最大视图边
     */
    public static int maxViewSide;
    /**
     * 地图变量
     */
    private GridMap mapLayer;
    /**
     * 障碍物变量
     */
    private PathRenderer pathLayer;
    /**
     * 扫地机当前位置
     */
    private MapPositionSprite robotLayer;
    /**
     * 扫地机充电点
     */
    private ChargeSprite chargeLayer;
    /**
     * 导航点
     */
    private MapNavigationSprite navLayer;
    /**
     * Holds the four corners of the map extent, in render units, filled by loadMap.
     */
    private MapBoundsSprite boundsLayer;
    /**
     * Fixed pool of ten box slots, so at most ten primary areas can exist; a slot whose
     * getEditIndex() is -1 counts as free and is skipped when drawing and hit-testing.
     */
    private List<PoseEditor> primaryAreas;
    /**
     * Second pool of ten slots, handled the same way as primaryAreas; it is drawn in every mode
     * and is also used by hitsSecondaryArea and the stretch methods.
     */
    private List<PoseEditor> secondaryAreas;

    /**
     * 页面模式
     */
    private int mapMode;
    /**
     * 图片缩放
     */
    private float zoom = 1.6f;
    /**
     * 图片平移
     */
    private float translateX = 0, translateY = 0;
    /**
     * 图片旋转角度
     */
    private float rotation = 0;
    /**
     * 图片分辨率
     */
    private float resolution = 0.05f;
    /**
     * Together with drawEnabled, this gates the label drawing at the end of onDrawFrame.
     */
    private boolean showPoints = false;
    /**
     * 是否是编辑状态
     */
    private boolean editMode = false;
    /**
     * 原点
     */
    private PointF origin = new PointF(0, 0);

    /**
     * Reentrant, so clearAreas can take it again when updateAreas already holds it.
     */
    private ReentrantLock renderLock;
    /**
     * 是否需要绘制所有的形状
     */
    private boolean drawEnabled = false;
    /**
     * Offset added by nextTargetPoint so boxes added repeatedly without moving the view do not
     * land on exactly the same spot.
     */
    private float jitterOffset = 0;

    /**
     * Robot position in render units (map units × mapScale / resolution), passed to new and
     * server-loaded boxes.
     */
    private float[] robotPose = new float[2];
    /**
     * Navigation point in render units, written by setNavigationPose and onTouchNavigation.
     */
    private float[] navPose = new float[2];
    /**
     * Per-frame copy of baseMatrix that is uploaded as the aMatrix uniform.
     */
    private float[] mvpMatrix = new float[16];
    /**
     * View centre returned by the previous nextTargetPoint call; it is compared with the current
     * centre to decide whether the jitter grows.
     */
    private float[] lastCenter = new float[2];
    /**
     * Static, so every instance and any code reading MapRenderer.baseMatrix sees the same
     * transform; updateBaseMatrix rebuilds it in place, and it holds only scale and translation.
     */
    public static float[] baseMatrix;
    /**
     * Box chosen by findAreaAt or pressAt; dragSelected acts on it.
     */
    private PoseEditor pressedArea;

    /**
     * Only Java objects are built here, with no GL calls; each layer's program or textures are
     * created later in onSurfaceCreated. Calling updateBaseMatrix first sets the shared matrix
     * from the default zoom of 1.6 and zero translation.
     */
    public MapRenderer(Context context) {
        this.context = context;
        updateBaseMatrix();
        // init map
        mapLayer = new GridMap(context);
        pathLayer = new PathRenderer(context);
        robotLayer = new MapPositionSprite(context);
        chargeLayer = new ChargeSprite(context);
        navLayer = new MapNavigationSprite(context);
        boundsLayer = new MapBoundsSprite(context);
        // 初始化区域框
        primaryAreas = new ArrayList<>();
        // Each slot gets its index as point type, so slot i in a pool reports point type i.
        for (int i = 0; i < 10; i++) {
            PoseEditor primaryArea = new PoseEditor(context);
            primaryArea.setPointType(i);
            primaryAreas.add(primaryArea);
        }
        secondaryAreas = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            PoseEditor secondaryArea = new PoseEditor(context);
            secondaryArea.setPointType(i);
            secondaryAreas.add(secondaryArea);
        }
        renderLock = new ReentrantLock();
    }


    /**
     * Needs a current GL context, so it is only called from onSurfaceCreated, which runs again
     * whenever the surface and context are recreated. Names that are not active in the linked
     * program give location -1.
     */
    private void initShaderLocations() {
        programId = ShaderLoader.loadProgram(context.getResources(), vertexShaderRes, fragmentShaderRes);
        // 编译顶点着色器和片段着色器，并将它们链接到一个OpenGL程序中，并返回该程序的ID
        aPositionLoc = GLES20.glGetAttribLocation(programId, "aPosition");
        aCoordinateLoc = GLES20.glGetAttribLocation(programId, "aCoordinate");
        aColorLoc = GLES20.glGetAttribLocation(programId, "aColor");
        aPointSizeLoc = GLES20.glGetUniformLocation(programId, "aPointSize");
        aMatrixLoc = GLES20.glGetUniformLocation(programId, "aMatrix");
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    public void setTranslateY(float translateY) {
        this.translateY = translateY;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Setting zoom or translation does not change the drawn view by itself; updateBaseMatrix must
     * be called afterwards to rebuild baseMatrix.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Keeps rotation in (-180, 180] as long as delta is within ±180. Example: rotation 170, delta
     * 30 gives (170 + 30 + 360) % 360 = 200, which is above 180 and becomes -160.
     */
    public void rotate(float delta) {
        rotation = (rotation + delta + 360) % 360;
        if (rotation > 180) {
            rotation -= 360;
        }
    }

    /**
     * 重置视图
     */
    public void resetView() {
        // Restores the default zoom and clears translation but leaves rotation as it is.
        zoom = 1.6f;
        translateX = 0;
        translateY = 0;
        updateBaseMatrix();
    }

    /**
     * Scale is applied first and translateM then post-multiplies, so the translation acts in
     * scaled space. Dividing by zoom cancels that scaling, making the on-screen shift translate ×
     * mapScale at any zoom. Example: zoom 2 and translateX 0.1 give an inner offset of 0.05 ×
     * mapScale, which the scale doubles to 0.1 × mapScale.
     */
    public void updateBaseMatrix() {
        if (baseMatrix == null) {
            baseMatrix = new float[16];
        }
        Matrix.setIdentityM(baseMatrix, 0); // 重置矩阵
        Matrix.scaleM(baseMatrix, 0, zoom, zoom, 1f);   // 缩放
        Matrix.translateM(baseMatrix, 0, translateX * MapView.mapScale / zoom, translateY * MapView.mapScale / zoom, 0f);   // 平移
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Holding the lock keeps loadMap and other setters from changing layers while programs and
        // textures are being created.
        renderLock.lock();
        Logger.debug(TAG, "onSurfaceCreated");
        // Background colour, given as 0–255 RGB components divided down to the 0–1 range GL
        // expects.
        GLES20.glClearColor(42 / 255.0f, 47 / 255.0f, 105 / 255.0f, 1.0f);
        // 构造着色器程序，获取顶点索引用于操作
        initShaderLocations();

        // 子渲染器初始化
        pathLayer.initProgram();        // 障碍物
        robotLayer.createTexture();     // 扫地机当前位置
        chargeLayer.createTexture();    // 充电点
        navLayer.createTexture();       // 导航点
        boundsLayer.createTexture();
        // 加载图片纹理
        for (PoseEditor area : primaryAreas) {
            area.loadTextures();
        }
        for (PoseEditor secondPoint : secondaryAreas) {
            secondPoint.loadTextures();
        }
        renderLock.unlock();
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The sizes are pushed into MapView's static fields because screenToMapCoords and
        // nextTargetPoint read them from there.
        this.viewWidth = width;
        this.viewHeight = height;
        Log.e("CommonView", "CommonRenderer  onSurfaceChanged:  mWidth " + viewWidth + "   ,mHeight  " + viewHeight);
        MapView.viewHeight = viewHeight;
        MapView.viewWidth = viewWidth;
        if (viewWidth >= viewHeight) {
            MapView.maxViewSide = viewWidth;
            maxViewSide = viewWidth;
        } else {
            MapView.maxViewSide = viewHeight;
            maxViewSide = viewHeight;
        }
        Logger.debug(TAG, "onSurfaceChanged width : " + width + ", height : " + height);
        int glWidth = width, glHeight = height;
        int x = 0, y = 0;
        // The viewport is a square with the longer side, centred so that one axis overflows the
        // screen and a map unit has equal length on both axes. Example: 1080×1920 gives x = (1080
        // − 1920) / 2 = -420 and a 1920×1920 viewport.
        if (width < height) {
            x = (width - height) / 2;
            glWidth = height;
        } else {
            y = (height - width) / 2;
            glHeight = width;
        }
        // 窗口坐标 (x, y)，宽度为 glWidth，高度为 glHeight
        GLES20.glViewport(x, y, glWidth, glHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Layers are drawn in order under the lock, so later draws sit on top: map, path, charge
        // point, robot, area boxes, navigation point, then edit labels.
        renderLock.lock();
        // clear buffer: color | depth
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // One snapshot of baseMatrix is taken per frame and uploaded both before and after
        // pathLayer, so every layer in a frame uses the same transform.
        System.arraycopy(baseMatrix, 0, mvpMatrix, 0, mvpMatrix.length);
        GLES20.glUseProgram(programId);
        GLES20.glUniformMatrix4fv(aMatrixLoc, 1, false, mvpMatrix, 0);
        mapLayer.draw(aPositionLoc, aCoordinateLoc);
        pathLayer.drawPath(aPositionLoc, aPointSizeLoc, zoom);
        // pathLayer draws with its own program, so the shared program and matrix must be bound
        // again before the sprites below use these locations.
        GLES20.glUseProgram(programId);
        GLES20.glUniformMatrix4fv(aMatrixLoc, 1, false, mvpMatrix, 0);
        // 绘制充电点
        chargeLayer.draw(aPositionLoc, aCoordinateLoc);
        // 绘制扫地机当前位置
        robotLayer.draw(aPositionLoc, aCoordinateLoc);

        // Secondary boxes are passed to drawAreas in every mode, and drawAreas still returns early
        // while drawEnabled is false; primary boxes are drawn only in modes 9 and 10.
        drawAreas(secondaryAreas);
        if (mapMode == 9 || mapMode == 10) {
            drawAreas(primaryAreas);
        }
        // 绘制导航点
        if (mapMode == 11 || mapMode == 10) {
            navLayer.draw(aPositionLoc, aCoordinateLoc);
        }
        // Labels need both flags; mode 10 labels the secondary boxes and mode 9 the primary ones.
        if (showPoints && drawEnabled) {
            if (mapMode == 10) {
                drawEditAreas(secondaryAreas);
            }
            if (mapMode == 9) {
                drawEditAreas(primaryAreas);
            }
        }
        renderLock.unlock();
    }

    /**
     * 绘制有效的区域框，编辑状态下同时绘制角点和操作图标
     *
     * @param areas
     */
    private void drawAreas(List<PoseEditor> areas) {
        // 是否需要绘制
        if (!drawEnabled) {
            return;
        }
        // Free slots are skipped; corner and delete handles appear only when the global editMode
        // is on and the box itself is marked editing.
        for (PoseEditor area : areas) {
            // index 为-1，当前框无效
            if (area.getEditIndex() == -1) {
                continue;
            }
            // Fill comes before outline so the border is drawn over the fill; the outline takes
            // zoom as an argument.
            area.drawFill(aPositionLoc, aCoordinateLoc);
            area.drawOutline(aPositionLoc, aColorLoc, aPointSizeLoc, zoom);
            // 编辑状态
            if (editMode && area.isEditing()) {
                //角点
                area.drawCorners(aPositionLoc, aCoordinateLoc);
                //删除和旋转
                area.drawDeleteHandle(aPositionLoc, aCoordinateLoc);
            }
        }
    }

    /**
     * 绘制有效区域框的操作图片
     *
     * @param areas
     */
    private void drawEditAreas(List<PoseEditor> areas) {
        for (PoseEditor area : areas) {
            // index 为-1，当前框无效
            if (area.getEditIndex() == -1) {
                continue;
            }
            // The label scale is refreshed from the current zoom just before each draw.
            area.setLabelScale(zoom);
            //绘制缩放图片和移动图片
            area.drawLabel(aPositionLoc, aCoordinateLoc);
        }
    }

    /**
     * 地图是否已经加载
     *
     * @return
     */
    public boolean isMapLoaded() {
        // Reports the map layer's own state, without taking renderLock.
        return mapLayer.hasGrid();
    }

    /**
     * 加载地图数据
     *
     * @param mWidth  地图宽度（像素为单位）
     * @param mHeight 地图高度（像素为单位）
     * @param data    地图数据
     */
    public void loadMap(int mWidth, int mHeight, float maxX, float maxY, float minX, float minY, float mResolution, byte[] data) {
        // ratio converts map units to render units. Example: with resolution 0.05, minX = -2
        // becomes -2 × 20 × mapScale = -40 × mapScale. The bounds corners go (minX,minY),
        // (minX,maxY), (maxX,maxY), (maxX,minY). mResolution must be non-zero, since float
        // division by zero would give infinities.
        renderLock.lock();
        // 缩放比例
        float ratio = MapView.mapScale / mResolution;
        boundsLayer.updatePose(new float[]{minX * ratio, minY * ratio, minX * ratio, maxY * ratio,
                maxX * ratio, maxY * ratio, maxX * ratio, minY * ratio});
        // 地图数据更新
        mapLayer.updateMap(mWidth, mHeight, maxX, maxY, minX, minY, mResolution, data);
        // 障碍物图层数据更新
        pathLayer.setResolution(mResolution);
        // 扫地机位置数据更新
        robotLayer.setResolution(mResolution);
        // 扫地机充电点数据更新
        chargeLayer.setResolution(mResolution);
        // 导航点数据更新
        navLayer.setResolution(mResolution);
        // 区域框绘制数据更新
        for (PoseEditor area : primaryAreas) {
            area.setScale(mResolution);
        }
        for (PoseEditor secondPoint : secondaryAreas) {
            secondPoint.setScale(mResolution);
        }
        // Stored for later conversions in setRobotPose, onTouchNavigation, getAreaData and the box
        // methods; until the first loadMap the default 0.05 is used.
        this.resolution = mResolution;
        renderLock.unlock();
    }

    // 更新障碍数据
    public void updateHistoryPath(List<HistoryPoint> points) {
        // Path data is swapped under the lock so a frame never draws a partly replaced path.
        renderLock.lock();
        pathLayer.updateHistoryPath(points);
        renderLock.unlock();
    }

    /**
     * 清除导航点
     */
    public void resetNavigation() {
        // Only the drawn point is cleared; navPose keeps its last value.
        renderLock.lock();
        navLayer.clearPose();
        renderLock.unlock();
    }

    /**
     * 获取导航点数据
     *
     * @return
     */
    public float[] getSettingNavigationPose() {
        // Read without renderLock.
        return navLayer.getPose();
    }

    public void addPathPose(float[] pose) {
        renderLock.lock();
        pathLayer.updatePose(pose);
        renderLock.unlock();
    }

    /**
     * 设置地图上的扫地机位置，需要根据分辨率缩小
     *
     * @param pose
     */
    public void setRobotPose(float[] pose) {
        renderLock.lock();
        // Stored in render units, while robotLayer receives the pose unscaled. Example: with
        // resolution 0.05, x = 1 becomes 20 * mapScale.
        robotPose[0] = pose[0] * MapView.mapScale / resolution;
        robotPose[1] = pose[1] * MapView.mapScale / resolution;
        robotLayer.updatePose(pose);
        renderLock.unlock();
    }

    public void setChargePose(float[] pose) {
        renderLock.lock();
        // Writes π/2 into element 2 of the caller's own array before passing it on, so pose needs
        // at least three elements and the caller sees the change.
        pose[2] = 1.5707963267948966f;
        chargeLayer.updatePose(pose);
        renderLock.unlock();
    }

    /**
     * 设置模式
     *
     * @param mode
     */
    public void setMapMode(int mode) {
        // Not locked; onDrawFrame reads mapMode on the GL thread each frame, and the area methods
        // use it to pick a pool.
        mapMode = mode;
    }

    /**
     * 设置导航点
     *
     * @param pose
     */
    public void setNavigationPose(float[] pose) {
        renderLock.lock();
        // navPose keeps the render-unit copy, while navLayer gets the map-unit pose with its
        // heading set to π/2 in the caller's array.
        navPose[0] = pose[0] * MapView.mapScale / resolution;
        navPose[1] = pose[1] * MapView.mapScale / resolution;
        pose[2] = 1.5707963267948966f;
        navLayer.updatePose(pose);
        Logger.debug(TAG, "updateNavigationPoint -> pose : " + Arrays.toString(pose));
        renderLock.unlock();
    }

    public boolean onTouchNavigation(float rawX, float rawY) {
        // The tap is converted outside the lock using the shared baseMatrix.
        float[] mapPos = screenToMapCoords(rawX, rawY);
        if(hitsSecondaryArea(mapPos[0], mapPos[1])){
            // A tap within the margin of a secondary box returns true and leaves the navigation
            // point unchanged.
            return true;
        }
        renderLock.lock();
        navPose[0] = mapPos[0];
        navPose[1] = mapPos[1];

        // Converts render units back to map units for navLayer. Example: with resolution 0.05,
        // mapPos x = 20 × mapScale gives 20 × mapScale × 0.05 / mapScale = 1. The heading is fixed
        // at π/2.
        float[] pose = {mapPos[0] * resolution / MapView.mapScale,
                mapPos[1] * resolution / MapView.mapScale,
                1.5707963267948966f};
        navLayer.updatePose(pose);
        renderLock.unlock();
        return false;
    }

    public float[] screenToMapCoords(float screenX, float screenY) {
        // Screen pixels map to normalised device coordinates of the square viewport set in
        // onSurfaceChanged, shifted by half the size difference, with y flipped. Example: width
        // 1080, maxViewSide 1920, screenX 540 gives (420 + 540) / 1920 × 2 − 1 = 0, the centre.
        float ndcX = ((MapView.maxViewSide - MapView.viewWidth) / 2.0f + screenX) / MapView.maxViewSide * 2 - 1;
        float ndcY = 1 - ((MapView.maxViewSide - MapView.viewHeight) / 2.0f + screenY) / MapView.maxViewSide * 2;

        float[] invMatrix = new float[16];
        // Undoing baseMatrix turns device coordinates back into render units; a new array is
        // allocated on each call.
        Matrix.invertM(invMatrix, 0, baseMatrix, 0);
        // 将向量(x, y, 0, 1)与逆矩阵相乘，只取x、y
        float[] worldVec = new float[2];
        // Android matrices are column-major, so elements 12 and 13 hold the translation that the w
        // = 1 term adds; the z = 0 terms drop out.
        worldVec[0] = invMatrix[0] * ndcX + invMatrix[4] * ndcY + invMatrix[8] * 0f + invMatrix[12] * 1f;
        worldVec[1] = invMatrix[1] * ndcX + invMatrix[5] * ndcY + invMatrix[9] * 0f + invMatrix[13] * 1f;
        return worldVec;
    }

    private boolean hitsSecondaryArea(float x, float y) {
        for (PoseEditor item : secondaryAreas) {
            if (item.getEditIndex() == -1) continue;

            // A 0.2 map-unit margin in render units. Example: resolution 0.05 gives 0.2 × mapScale
            // / 0.05 = 4 × mapScale.
            float margin = 0.2f * MapView.mapScale / resolution;
            float[] pose = item.getPose();
            // The box test treats vertex 0 as the top-left corner and vertex 2 as the bottom-right
            // one, taking x from pose[0]/pose[4] and y from pose[1]/pose[5].
            if (x >= pose[0] - margin && x <= pose[4] + margin
                    && y <= pose[1] + margin && y >= pose[5] - margin
            ) {
                return true;
            }
        }
        return false;
    }

    private float[] nextTargetPoint() {
        // The view centre in render units becomes the spot for a new box.
        float[] center = screenToMapCoords(MapView.viewWidth / 2, MapView.viewHeight / 2);
        if (center[0] == lastCenter[0] && center[1] == lastCenter[1]) {
            // If the centre matches the previous call, the offset grows by 0.05 and returns to 0
            // once it passes 0.5. Any view change resets it to 0.
            jitterOffset += 0.05f;
            if (jitterOffset > 0.5f) {
                jitterOffset = 0.0f;
            }
        } else {
            jitterOffset = 0.0f;
        }
        float[] pose = {center[0] + jitterOffset, center[1] + jitterOffset};
        // The new array replaces lastCenter, so the next call compares against this centre.
        lastCenter = center;
        return pose;
    }

    private List<PoseEditor> selectAreas(boolean isSecondary) {
        return isSecondary ? secondaryAreas : primaryAreas;
    }

    private List<PoseEditor> areasForMode(int mode) {
        // Chooses by the current mapMode field: primary boxes in mode 9, secondary boxes
        // otherwise.
        return mapMode == 9 ? primaryAreas : secondaryAreas;
    }

    /**
     * 新增一个框
     */
    public void addArea(boolean secondary, int type) {
        Logger.debug(TAG, "addAreaRect -> mResolution : " + resolution + ", mRobotPose : " + Arrays.toString(robotPose));
        renderLock.lock();
        // 设置不能操作
        for (PoseEditor area : selectAreas(secondary)) {
            if (area.getEditIndex() == -1) {
                continue;
            }
            area.setEditing(false);
        }
        Logger.info(TAG, "mTranslate : " + translateX + ", " + translateY);

        // 查找第一个未使用的框，新增的位置在屏幕中央
        for (PoseEditor area : selectAreas(secondary)) {
            // 未使用的框
            if (area.getEditIndex() == -1) {
                // Takes the first free slot only; if all ten are used, nothing is added. The box
                // is placed at the jittered view centre and receives the robot and navigation
                // poses in render units.
                area.initAsNew(secondary, type, resolution, nextTargetPoint(), robotPose, navPose);
                // 设置编辑状态
                area.setEditing(true);
                // Marking it moving makes hasEditableArea report true.
                area.setMoving(true);
                // 跳出循环
                break;
            }
        }
        renderLock.unlock();
    }

    /**
     * 根据传入的框信息更新框的绘制
     */
    public void updateAreas(boolean secondary, int count, Vector<Integer> idList, Vector<Integer> cleanTypeList, Vector<float[]> listPos) {
        // 编辑状态下不更新
        if (isEditMode()) {
            // Returning here leaves every slot, including edits in progress, as it is.
            return;
        }
        List<PoseEditor> areas = selectAreas(secondary);
        // The slots are cleared and filled under renderLock, so a frame never draws them half done.
        renderLock.lock();
        // 清除所有的框数据
        clearAreas(areas);
        // The pool has already been cleared, so invalid input leaves every slot free.
        if (count <= 0 || idList == null || listPos == null || idList.size() != listPos.size()) {
            renderLock.unlock();
            return;
        }
        int id, cleanType;
        float[] pose;
        // Each entry fills the first slot that is still free; entries beyond the ten slots find
        // none and are dropped.
        for (int i = 0; i < idList.size(); i++) {
            id = idList.get(i);
            cleanType = cleanTypeList.get(i);
            pose = listPos.get(i);
            Logger.debug(TAG, "updateAreaData -> pose : " + Arrays.toString(pose));

            for (PoseEditor area : areas) {
                if (area.getEditIndex() != -1) {
                    continue;
                }
                area.initFromServer(secondary, id, cleanType, pose, resolution, robotPose);
                break;
            }
        }
        renderLock.unlock();

    }

    public void setDrawEnabled(boolean drawEnabled) {
        // When false, drawAreas returns at once and onDrawFrame skips the labels.
        this.drawEnabled = drawEnabled;
    }

    public void setVisible(boolean visible) {

    }

    public void setShowPoints(boolean showPoints) {
        this.showPoints = showPoints;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * 返回已设置的框数据：编号、清扫类型、顶点数和地图坐标下的顶点
     *
     * @return
     */
    public Vector<float[]> getAreaData() {
        // Each record is [id, cleanType, n, x0, y0, …] with n vertices converted back to map
        // units. Pose type 2 gives n = 2, so 7 floats; otherwise n = 4, so 11 floats. A free slot
        // still marked ready gives n = 0 and a 3-float record. Example: with resolution 0.05, a
        // vertex at 20 × mapScale becomes 1.
        Vector<float[]> objects = new Vector<>();
        float[] tempPose;
        float[] tempF;
        int pointCount = 4;
        for (PoseEditor area : areasForMode(mapMode)) {
            if (area.getEditIndex() == -1 && !area.isReady()) {
                continue;
            }
            if (area.getEditIndex() == -1 && area.isReady()) {
                pointCount = 0;
            } else {
                if (area.getPoseType() == 2) {
                    pointCount = 2;
                } else {
                    pointCount = 4;
                }
            }
            // 设置图层数据顶点位置信息
            tempF = new float[pointCount * 2 + 3];
            tempPose = area.getPose();
            int j = 3;
            tempF[0] = area.getObjectId();
            tempF[1] = area.getCleanType();
            tempF[2] = pointCount;
            // 按照地图坐标更新
            for (int i = 0; i < pointCount * 2; i++) {
                // 修改缩放比例
                tempF[j++] = tempPose[i] * resolution / MapView.mapScale;
            }
            Logger.debug(TAG, "tempF : " + Arrays.toString(tempF));
            objects.add(tempF);
        }

        return objects;
    }

    public int countAreas(boolean isSecondary) {
        int count = 0;
        for (PoseEditor area : selectAreas(isSecondary)) {
            // Counts used slots only; ready-but-free slots are left out.
            if (area.getEditIndex() != -1) {
                count++;
            }
        }
        return count;
    }

    public boolean hasEditableArea() {
        // True when any used or ready slot in the current pool is marked moving.
        for (PoseEditor area : areasForMode(mapMode)) {
            if (area.getEditIndex() == -1 && !area.isReady()) continue;
            if (area.isMoving()) return true;
        }
        return false;
    }

    public void restoreArea() {
        Logger.debug(TAG, "restoreArea");
        // Slots without the ready flag or a saved copy become free. The others become used again
        // with the saved pose, given as a fresh array so later edits do not change the saved copy.
        // No lock is taken.
        for (PoseEditor area : areasForMode(mapMode)) {
            area.setEditing(false);
            if (!area.isReady() || area.getPoseCopy() == null) {
                area.setEditIndex(-1);
                continue;
            }
            area.setEditIndex(0);
            float[] pose = new float[area.getPoseCopy().length];
            System.arraycopy(area.getPoseCopy(), 0, pose, 0, area.getPoseCopy().length);
            area.setPose(pose);
            area.applyPose(pose);
        }
    }

    public void deselectAll() {
        // Only used slots are deselected; moving flags stay as they are.
        for (PoseEditor area : areasForMode(mapMode)) {
            if (area.getEditIndex() != -1) {
                area.setEditing(false);
            }
        }
    }

    public void resetMap() {
        Logger.debug(TAG, "resetMap");
        renderLock.lock();
        // Hides the map, path, robot and charge layers; navigation point and area boxes remain.
        mapLayer.hide();
        pathLayer.hide();
        robotLayer.hide();
        chargeLayer.hide();
        renderLock.unlock();
    }

    public void clearPrimaryAreas() {
        // Shares clearAreas, so it also resets the placement jitter.
        clearAreas(primaryAreas);
    }

    public void clearAreas(List<PoseEditor> areas) {
        renderLock.lock();
        // Resets all four markers per slot, so getAreaData, countAreas and restoreArea all see the
        // slot as unused.
        for (PoseEditor area : areas) {
            area.setEditIndex(-1);
            area.setObjectId(-1);
            area.setReady(false);
            area.setPoseCopy(null);
        }
        jitterOffset = 0.0f;
        renderLock.unlock();
    }

    /**
     * 是否选中框 点击的点在线框的位置内
     */
    public int findAreaAt(float x, float y) {
        // The first used slot whose hitTest gives a non-negative index becomes pressedArea and is
        // marked moving; that index is returned, or -1 when nothing is hit.
        for (PoseEditor item : areasForMode(mapMode)) {
            if (item.getEditIndex() == -1) {
                continue;
            }
            int pointIndex = item.hitTest(x, y);
            if (pointIndex < 0) {
                continue;
            }
            pressedArea = item;
            pressedArea.setMoving(true);
            return pointIndex;
        }
        return -1;
    }

    /**
     * 框的点击事件
     */
    public boolean pressAt(float x, float y) {
        // The first pass keeps an already-editing box that contains the point and sets its corner
        // id to -1, so a drag moves the whole box.
        boolean isPressMark = false;
        // 当前点击点在框线的内，是否是编辑状态
        for (PoseEditor item : areasForMode(mapMode)) {
            if (item.getEditIndex() == -1) {
                continue;
            }
            if (item.isEditing() && item.containsPoint(x, y)) {
                item.setEditCornerId(-1);
                pressedArea = item;
                return true;
            }
        }
        // 刷新框数据、修改当前框信息
        for (PoseEditor item : areasForMode(mapMode)) {
            if (item.getEditIndex() == -1) {
                continue;
            }
            item.setEditCornerId(-1);
            item.setEditing(false);
            // Every used slot is deselected, and only the first box that contains the point
            // becomes editing; in mode 9, boxes with a non-zero clean type cannot be chosen.
            if (isPressMark || (mapMode == 9 && item.getCleanType() != 0)) {
                continue;
            }

            if (item.containsPoint(x, y)) {
                item.setEditing(true);
                isPressMark = true;
                pressedArea = item;
            }
            Logger.debug(TAG, "detectPressPoint index : " + item.getPointType() + ", isPressPoint : " + isPressMark + ", mIsEdit : " + item.isEditing());
        }

        // 点击到了
        return isPressMark;
    }

    public float[] getRobotPose() {
        return robotPose;
    }

    public float[] getNavigationPose() {
        return navPose;
    }

    public void dragSelected(float[] from, float[] to) {
        // A corner id of 0 or more resizes the box from that corner; pressAt sets it to -1, which
        // makes a drag move the box.
        if (pressedArea != null) {
            pressedArea.setMoving(true);
            if (pressedArea.getEditCornerId() >= 0) {
                pressedArea.resizeBy(from, to);
            } else {
                pressedArea.moveBy(from, to);
            }
        }
    }

    /**
     * 横向拉伸当前编辑的框
     *
     * @param floatPose
     * @return
     */
    public boolean stretchHorizontal(float[] floatPose) {
        // Acts only on the first used, editing secondary box of pose type 1, in any mode, and
        // returns false if none matches.
        for (PoseEditor area : secondaryAreas) {
            // 表示当前不是一个可操作对象
            if (area.getEditIndex() == -1) {
                continue;
            }
            if (!area.isEditing()) {
                continue;
            }
            if (area.getPoseType() != 1) {
                continue;
            }
            return area.stretchHorizontal(floatPose);
        }
        return false;
    }

    /**
     * 纵向拉伸当前编辑的框
     *
     * @param floatPose
     * @return
     */
    public boolean stretchVertical(float[] floatPose) {
        // Chooses its box the same way as stretchHorizontal.
        for (PoseEditor area : secondaryAreas) {
            // 表示当前不是一个可操作对象
            if (area.getEditIndex() == -1) {
                continue;
            }
            if (!area.isEditing()) {
                continue;
            }
            if (area.getPoseType() != 1) {
                continue;
            }
            return area.stretchVertical(floatPose);
        }
        return false;
    }

    public float[] screenToMapPoint(float screenX, float screenY) {
        // Same conversion as screenToMapCoords: square-viewport device coordinates, then the
        // inverse of baseMatrix.
        float ndcX = ((MapView.maxViewSide - MapView.viewWidth) / 2.0f + screenX) / MapView.maxViewSide * 2 - 1;
        float ndcY = 1 - ((MapView.maxViewSide - MapView.viewHeight) / 2.0f + screenY) / MapView.maxViewSide * 2;

        float[] invMatrix = new float[16];
        Matrix.invertM(invMatrix, 0, baseMatrix, 0);
        // 将向量(x, y, 0, 1)与逆矩阵相乘，只取x、y
        float[] worldVec = new float[2];
        worldVec[0] = invMatrix[0] * ndcX + invMatrix[4] * ndcY + invMatrix[8] * 0f + invMatrix[12] * 1f;
        worldVec[1] = invMatrix[1] * ndcX + invMatrix[5] * ndcY + invMatrix[9] * 0f + invMatrix[13] * 1f;
        return worldVec;
    }

    public float[] getMapData() {
        renderLock.lock();
        // Read under the lock so a concurrent loadMap cannot swap the grid mid-read.
        float[] validArea = mapLayer.getValidArea();
        renderLock.unlock();
        return validArea;
    }

    public void release() {
        // Each layer and slot is null-checked before its textures are released; the path layer is
        // not touched here.
        if (mapLayer != null) {
            mapLayer.releaseTextures();
        }
        if (robotLayer != null) {
            robotLayer.releaseTextures();
        }
        if (chargeLayer != null) {
            chargeLayer.releaseTextures();
        }
        if (navLayer != null) {
            navLayer.releaseTextures();
        }
        if (boundsLayer != null) {
            boundsLayer.releaseTextures();
        }
        if (primaryAreas != null) {
            for (PoseEditor primaryArea : primaryAreas) {
                if(primaryArea != null) {
                    primaryArea.recycleTextures();
                }
            }
        }
        if (secondaryAreas != null) {
            for (PoseEditor secondaryArea : secondaryAreas) {
                if(secondaryArea != null) {
                    secondaryArea.recycleTextures();
                }
            }
        }
    }
}
