/*
 * Hosts an OpenGL ES 2.0 map drawn by a MapRenderer and turns touch input into renderer calls.
 * One-finger drags pan the map or drag the selected area, two-finger gestures zoom and rotate, and
 * short taps set navigation spots. The public update methods pass map, pose, charger, path and
 * area data straight to the renderer, and most then call requestRender because the view draws only
 * when marked dirty. Touch handling depends on cleanMode and isEdit, which are set through
 * setCleanMode or setCleanModeAndEdit, and it reports hits through the optional listeners. The
 * constructor also fills static screen metrics that are shared by every instance.
 */
package com.mivevo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.mivevo.map.HistoryPoint;
import com.mivevo.map.RobotChargeInfo;
import com.mivevo.map.RobotPoseInfo;
import com.mivevo.map.SpotInfo;
import com.mivevo.log.Logger;
import com.mivevo.render.MapRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class MapView extends GLSurfaceView implements SurfaceHolder.Callback {

	public interface DeleteVWallRectListener{
		
	}
	
	// 로봇 위치 선택
	public interface RobotPoseDetectListener{
		void onRobotPoseDetected();
	}

	// 스팟 선택
	public interface SpotDetectListener{
		void onSpotDetected();
	}

	/**
	 * Holds all map state and does all drawing; nearly every public method here delegates to it.
	 */
	private MapRenderer renderer;

	/**
	 * These are static, so every MapView instance shares them and each constructor overwrites
	 * them.
	 */
	public static float screenResolution;
	public static int screenWidth, screenHeight;
	public static float UNIT_SIZE, mapScale;
	public static int viewWidth, viewHeight, maxViewSide;

	
	/**
	 * 0 when idle, 1 while a single pointer is down and 2 after a second pointer goes down;
	 * ACTION_MOVE acts only in modes 1 and 2.
	 */
	public int eventMode = 0;
	/**
	 * Event time of ACTION_DOWN; ACTION_UP compares against it to detect taps shorter than 300 ms.
	 */
	private long touchDownTime = 0;
	private long touchUpTime = 0;
	
	/**
	 * Compared with 9, 10 and 11 in onTouchEvent to pick which edit gestures apply.
	 */
	private int cleanMode;

	private boolean isEdit = false;
	
	/**
	 * Last processed single-pointer position, in screen pixels.
	 */
	private PointF touchDownPoint;
	private PointF touchMovePoint;
	/**
	 * Pointer positions from the previous two-pointer event; zoom and rotation are computed from
	 * the change between these and pointer1 and pointer2.
	 */
	private PointF lastPointer1;
	private PointF lastPointer2;
	private PointF pointer1;
	private PointF pointer2;
	private PointF pinchStartPoint1;
	private PointF pinchStartPoint2;

	private String stateA;
	private String stateB;

	public static boolean pinchMoved = false;
	
	private RobotPoseDetectListener robotPoseListener;
	private SpotDetectListener spotListener;
	private MapDataParseListener mapDataListener;
	private DeleteVWallRectListener deleteVWallListener;

	public MapView(Context context) {
		super(context);

		setBackgroundColor(Color.rgb(42, 47, 105));

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Example: an xdpi of 360 gives 1 / 360 * 1.8 = 0.005, and UNIT_SIZE and mapScale start
		// from this same value.
		screenResolution = 1 / dm.xdpi * 1.8f;
		UNIT_SIZE = mapScale = screenResolution;
		Logger.log("CommonView", "dm.xdpi : " + dm.xdpi + ", mScreenResolution : " + screenResolution);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		touchDownPoint = new PointF(0, 0);
		touchMovePoint = new PointF(0, 0);
		lastPointer1 = new PointF(0, 0);
		lastPointer2 = new PointF(0, 0);
		pointer1 = new PointF(0, 0);
		pointer2 = new PointF(0, 0);
		pinchStartPoint1 = new PointF(0, 0);
		pinchStartPoint2 = new PointF(0, 0);

		stateA = "";
		stateB = "";

		// These EGL settings must come before setRenderer: a version 2 context, 8-bit RGBA with a
		// 16-bit depth buffer and no stencil, and a translucent surface ordered above other
		// content.
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
		setZOrderMediaOverlay(true);
		renderer = new MapRenderer(context);
		setRenderer(renderer);
		setShowArea(false);
		// setRenderMode needs the render thread that setRenderer creates; with
		// RENDERMODE_WHEN_DIRTY a frame is drawn only after requestRender.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		renderer.resetView();
	}

	public void setRobotPoseDetectListener(RobotPoseDetectListener robotPoseListener){
		this.robotPoseListener = robotPoseListener;
	}
	
	public void setSpotDetectListener(SpotDetectListener spotListener){
		this.spotListener = spotListener;
	}
	
	public void setDeleteVWallRectListener(DeleteVWallRectListener deleteVWallListener){
		this.deleteVWallListener = deleteVWallListener;
	}

	public void setMapDataParseListener(MapDataParseListener mapDataListener){
		this.mapDataListener = mapDataListener;
	}
	
	public boolean isRendererReady()
	{
		return renderer.isMapLoaded();
	}

	public int getEventMode()
	{
		return eventMode;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int eventAction = event.getAction();

		Logger.log("GlobalView", "onTouchEvent -> eventAction : " + eventAction);
		switch (eventAction) {
			case MotionEvent.ACTION_DOWN:
				eventMode = 1;
				touchDownPoint.set(event.getX(), event.getY());
				touchDownTime = event.getEventTime();

				Logger.log("GlobalView", "mIsEdit : " + isEdit);
				// Runs only for one pointer in edit mode with cleanMode 9 or 10. The press,
				// converted to map coordinates, turns renderer edit mode on when it hits an area
				// corner or pressAt reports a hit, and off otherwise. The break leaves the switch
				// early but still reaches the matrix update.
				if (isEdit && event.getPointerCount() == 1) {
					float coord[] = renderer.screenToMapPoint(event.getX(), event.getY());
					// 영역 편집 모드일 때
					if (cleanMode == 10 || cleanMode == 9) {
						int cornerIndex = renderer.findAreaAt(coord[0], coord[1]);
						Logger.log("GlobalView", "cornerIndex : " + cornerIndex);
						if (cornerIndex > -1) {
							renderer.setEditMode(true);
							break;
						}
						
						if (isPointInArea(coord[0], coord[1])) {
							renderer.setEditMode(true);
							break;
						}
						
						renderer.setEditMode(false);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_2_DOWN:
				eventMode = 2;
				// lastPointer1 and lastPointer2 become the baseline that the first two-pointer
				// move compares against.
				lastPointer1.set(event.getX(0), event.getY(0));
				lastPointer2.set(event.getX(1), event.getY(1));

				pinchStartPoint1.set(event.getX(0), event.getY(0));
				pinchStartPoint2.set(event.getX(1), event.getY(1));
				break;
			case MotionEvent.ACTION_MOVE:
				if (eventMode == 1) {
					if (event.getPointerCount() == 1) {
						touchMovePoint.set(event.getX(), event.getY());
						// In cleanMode 9 or 10 with edit mode active, the drag goes to
						// dragSelected as old and new map points instead of panning.
						if (cleanMode == 9 || cleanMode == 10) {
							if (isEdit && renderer.isEditMode()) {
								float coord1[] = renderer.screenToMapPoint(touchDownPoint.x, touchDownPoint.y);
								float coord2[] = renderer.screenToMapPoint(touchMovePoint.x, touchMovePoint.y);
								renderer.dragSelected(coord1, coord2);
							} else {
								panBy(touchMovePoint.x - touchDownPoint.x, touchMovePoint.y - touchDownPoint.y);
							}
						} else {
							panBy(touchMovePoint.x - touchDownPoint.x, touchMovePoint.y - touchDownPoint.y);
						}

						// Advancing the start point makes each move incremental; without it, every
						// event would pan by the whole distance from the original press.
						touchDownPoint.set(touchMovePoint.x, touchMovePoint.y);
						
					}
				} else if (eventMode == 2) {
					if (event.getPointerCount() == 2) {
						// Zeroing the down time keeps a pinch from being taken as a tap on
						// ACTION_UP.
						touchDownTime = 0;
						pointer1.set(event.getX(0), event.getY(0));
						pointer2.set(event.getX(1), event.getY(1));

						// The ratio of new to old finger spacing drives the zoom: fingers moving
						// from 100 to 120 px apart give a factor of 1.2.
						float d = distanceBetween(lastPointer1, lastPointer2);
						float dNew = distanceBetween(pointer1, pointer2);
						zoomBy(dNew / d);

						// The rotation delta in degrees is the old angle of the line between the
						// fingers minus its new angle.
						float a = angleBetween(lastPointer1, lastPointer2);
						float aNew = angleBetween(pointer1, pointer2);
						
						renderer.rotate(a - aNew);

						// Storing the current pointers makes the next move measure only its own
						// change.
						lastPointer1.set(pointer1.x, pointer1.y);
						lastPointer2.set(pointer2.x, pointer2.y);
						pinchMoved = true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				touchUpTime = event.getEventTime();

				// cleanMode 11 in edit mode: a single-pointer press released within 300 ms goes to
				// handleTap, and a hit notifies spotListener.
				if (cleanMode == 11 && isEdit) {
					if ((touchUpTime - touchDownTime) < 300 && event.getPointerCount() == 1) {
						if (handleTap(event.getX(), event.getY())) {
							if (spotListener != null)
								spotListener.onSpotDetected();
						}
					}
				} else if (cleanMode == 10 && isEdit && renderer.isEditMode()) {
					// cleanMode 10 with renderer edit mode on: stretchHorizontal on the robot pose
					// and stretchVertical on the navigation pose each notify their own listener
					// when they return true.
					if (renderer.stretchHorizontal(renderer.getRobotPose())) {
						if (robotPoseListener != null)
							robotPoseListener.onRobotPoseDetected();
					}
					if (renderer.stretchVertical(renderer.getNavigationPose())) {
						if (spotListener != null)
							spotListener.onSpotDetected();
					}
				}

				touchDownTime = 0;
				touchUpTime = 0;
				eventMode = 0;
				break;
			default:
				// Other actions, such as a second pointer lifting, reset to idle, so later moves
				// are ignored until the next ACTION_DOWN.
				eventMode = 0;
				break;
		} 
			
		renderer.updateBaseMatrix();
		requestRender();
		
		return true;
	}
	
	private boolean isPointInArea(float x, float y) {
		return renderer.pressAt(x, y);
	}

	public void updateMapImage(int width, int height, float maxX, float maxY, float minX,
							   float minY, float resolution, byte[] data) {
		renderer.loadMap(width, height, maxX, maxY, minX, minY, resolution, data);
	}

	public void updateHistoryPath(List<HistoryPoint> points) {
		renderer.updateHistoryPath(points);
	}

	public void setTargetPoint(SpotInfo spotInfo) {
		// Only x and y are filled; index 2 stays 0 in the array passed to setNavigationPose.
		float[] spotPts = new float[3];
		spotPts[0] = spotInfo.getPoseX();
		spotPts[1] = spotInfo.getPoseY();
		renderer.setNavigationPose(spotPts);
		requestRender();
	}

	public void updateRobotPose(RobotPoseInfo robotPoseInfo) {
		
		updateRobotPosition(robotPoseInfo);
		requestRender();
	}
	
	public void updateRobotPosition(RobotPoseInfo robotPoseInfo) {
		Logger.log("GlobalView", "updateRobotPosition -> RobotPoseInfo : " + robotPoseInfo);
		float pose[] = new float[]{robotPoseInfo.getPoseX(), robotPoseInfo.getPoseY(), robotPoseInfo.getPosePhi()};
		renderer.setRobotPose(pose);

		// The array is reused. Index 2 now carries getUpdate() instead of the heading, for
		// addPathPose.
		pose[2] = robotPoseInfo.getUpdate();
		renderer.addPathPose(pose);
	}

	// Parses the charger position from raw bytes and shows it
	public void updateChargeFromBytes(byte[] data) {
		// A direct buffer in native byte order is filled, then rewound to position 0 so
		// RobotChargeInfo reads from the first byte.
		ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
		buffer.put(data).position(0);
		RobotChargeInfo chargeInfo = new RobotChargeInfo(buffer);
		updateChargePosition(chargeInfo);
		requestRender();
	}
	
	public void updateChargePosition(RobotChargeInfo chargInfo) {
		Logger.log("GlobalView", "updateChargePosition -> RobotChargeInfo : " + chargInfo);
		
		// A null info skips the renderer call entirely.
		if (chargInfo != null) {
			float[] charg = {chargInfo.getPoseX(), chargInfo.getPoseY(), chargInfo.getPosePhi()};
			renderer.setChargePose(charg);
		}
	}

	public void resetMap()
	{
		Logger.log("GlobalView", "resetMap");
		renderer.clearPrimaryAreas();
		renderer.resetMap();
		stateA = "";
		stateB = "";
		requestRender();
	}

	public void setCleanMode(int cleanMode)
	{
		this.cleanMode = cleanMode;
		renderer.setMapMode(cleanMode);

		requestRender();
	}

	public void setCleanModeAndEdit(int cleanMode, boolean edit)
	{
		Logger.log("GlobalView", "setCleanMode : " + cleanMode + ", isEdit : " + edit);
		this.cleanMode = cleanMode;
		isEdit = edit;
		renderer.setMapMode(cleanMode);
		renderer.setShowPoints(edit);
		// Unlike setCleanMode, this also stores the edit flag and shows points only while editing.
		// Renderer edit mode stays off until a press in onTouchEvent turns it on.
		renderer.setEditMode(false);

		requestRender();
	}

	public boolean hasEditableArea() {
		return renderer.hasEditableArea();
	}

	public void clearEdits() {
		renderer.restoreArea();
		
		requestRender();
	}
	
	public void setAreaEdit(boolean edit) {
		renderer.setEditMode(edit);
		
		requestRender();
	}
	
	public void setShowArea(boolean show) {
		renderer.setDrawEnabled(show);
	}

	public Vector<float[]> getAreaData() {
		// The selection is cleared and a redraw requested before the area list is read.
		renderer.deselectAll();

		requestRender();
		
		return renderer.getAreaData();
	}
	
	public void setVWallResult(boolean result) {
		renderer.setVisible(result);

		requestRender();
	}

	public void clearPrimaryAreas() {
		renderer.clearPrimaryAreas();
		requestRender();
	}

	public void resetNavigation() {
		renderer.resetNavigation();
		requestRender();
	}
	
	public int countAreas(boolean isWall)
	{
		return renderer.countAreas(isWall);
	}
	
	public float[] getSettingNavigationPose() {
		return renderer.getSettingNavigationPose();
	}

	protected boolean handleTap(float x, float y) {
		// x and y are screen coordinates here, whereas area edits use map coordinates; the
		// renderer's hit result is returned after a redraw is queued.
		boolean result = renderer.onTouchNavigation(x, y);
		
		requestRender();
		
		return result;
	}

	public void setAreaMode(boolean isWall, int poseType) {
		renderer.addArea(isWall, poseType);

		requestRender();
	}
	
	public void setAreaData(boolean isWall, int count, Vector<Integer> areaIds, Vector<Integer> cleanTypes, Vector<float[]> areaDatas) {
		renderer.updateAreas(isWall, count, areaIds, cleanTypes, areaDatas);
		
		requestRender();
	}
	
	/**
	 * Euclidean distance in pixels; for (0,0) and (3,4) the result is 5.
	 */
	protected float distanceBetween(PointF p1, PointF p2) {
		float d;
		double dx2, dy2;
		
		dx2 = Math.pow(p1.x - p2.x, 2.0);
		dy2 = Math.pow(p1.y - p2.y, 2.0);
		d = (float) Math.sqrt(dx2 + dy2);
		
		return d;
	}

	/**
	 * Angle in degrees of the vector p1 minus p2, from -90 up to but not including 270. A zero dx
	 * is handled separately to avoid dividing by zero, and a negative dx adds 180. Example: dx -1
	 * and dy 1 give atan(-1) = -45, plus 180 = 135.
	 */
	protected float angleBetween(PointF p1, PointF p2) {
		float dx = p1.x - p2.x;
		float dy = p1.y - p2.y;
		float a;
		
		if (dx == 0) {
			if (dy > 0) {
				a = 90;
			} else if (dy < 0) {
				a = -90;
			} else {
				a = 0;
			}
		} else {
			if (dx > 0) {
				a = (float) ((Math.atan(dy / dx)) * 180.0 / Math.PI);
			} else {
				a = (float) ((Math.atan(dy / dx)) * 180.0 / Math.PI + 180.0);
			}
		}
		
		return a;
	}

	public void reLocate() {
		Logger.log("GlobalView", "reLocation start");

		float poseScale = 0.5f;

		// Indices 2 and 3 each give a per-axis zoom of 1.236 divided by that value. The smaller
		// one wins and is clamped to 0.5..5.5. Example: values 2 and 4 give 0.618 and 0.309, and
		// the clamp raises the result to 0.5. Nothing happens when the data is null.
		float[] poseParams = renderer.getMapData();
		if (poseParams != null) {
			Logger.log("GlobalView", "reLocation -> pose : " + Arrays.toString(poseParams));

			float scaleX = 1.23600f / poseParams[2];
			float scaleY = 1.23600f / poseParams[3];

			if (scaleX < scaleY) poseScale = scaleX;
			else poseScale = scaleY;

			if (poseScale > 5.5f) poseScale = 5.5f;
			if (poseScale < 0.5f) poseScale = 0.5f;

			// The offset is the map position times the zoom, divided by screenResolution, then
			// negated for animateTo. With index 0 at 1, a zoom of 2 and screenResolution 0.005,
			// the target X is -400.
			float posX = (poseParams[0] * poseScale) / screenResolution;
			float posY = (poseParams[1] * poseScale) / screenResolution;

			Logger.log("GlobalView", "targetX : " + posX + ", targetY : " + posY);
			animateTo(-posX, -posY, poseScale);
		}
	}

	// Controls and Events 
	public void animateTo(final float targetX, final float targetY, final float targetZoom) {
		// Start values are captured once. The method returns early when the position and zoom
		// already match and the rotation is 0.
		final float currentX = renderer.getTranslateX();
		final float currentY = renderer.getTranslateY();
		final float currentZoom = renderer.getZoom();
		final float currentRotation = renderer.getRotation();

		Logger.log("GlobalView", "reLocation -> X : " + currentX + ", Y : " + currentY);

		if (currentX == targetX && currentY == targetY && currentZoom ==
				targetZoom && currentRotation == 0f) {
			return;
		}
		
		final Animation animMoveMap = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Each frame sets target + (start - target) * (1 - t), while rotation goes from
				// its start value to 0. Moving X from 100 to 0 at t = 0.5 gives 50.
				renderer.setTranslateX(targetX + (currentX - targetX) * (1.0f - interpolatedTime));
				renderer.setTranslateY(targetY + (currentY - targetY) * (1.0f - interpolatedTime));
				renderer.setZoom(targetZoom + (currentZoom - targetZoom) * (1.0f - interpolatedTime));
				renderer.setRotation(currentRotation * (1.0f - interpolatedTime));
				renderer.updateBaseMatrix();
				requestRender();
			}
		};
		
		// Eases in and out over 350 ms, runs once and keeps the final state.
		animMoveMap.setInterpolator(new AccelerateDecelerateInterpolator());
		animMoveMap.setDuration(350);
		animMoveMap.setRepeatCount(0);
		animMoveMap.setFillAfter(true);
	
		startAnimation(animMoveMap);
	}
	
	/**
	 * The square root softens pinches, so a spacing ratio of 4 doubles the zoom. A factor of 0
	 * leaves the zoom unchanged, and the result is always clamped to 0.5..5.5, the same bounds
	 * reLocate uses.
	 */
	protected void zoomBy(float factor) {
		if (0 != factor) {
			renderer.setZoom(renderer.getZoom() * (float) Math.sqrt(factor));
		}
		if (renderer.getZoom() > 5.5f) renderer.setZoom(5.5f);
		if (renderer.getZoom() < 0.5f) renderer.setZoom(0.5f);
	}
	
	/**
	 * Pixel deltas are divided by 3, and y is subtracted because screen y grows downward. Dragging
	 * 30 px right and 30 px down adds 10 to X and subtracts 10 from Y.
	 */
	protected void panBy(float dx, float dy) {
		renderer.setTranslateX(renderer.getTranslateX() + dx / 3f);
		renderer.setTranslateY(renderer.getTranslateY() - dy / 3f);
	}
	
	public void release()
	{
		// Listeners are cleared and the renderer released only when a renderer exists.
		if (renderer != null) {
			setMapDataParseListener(null);
			setRobotPoseDetectListener(null);
			setSpotDetectListener(null);
			setDeleteVWallRectListener(null);
			renderer.release();
		}
	}
	
}
