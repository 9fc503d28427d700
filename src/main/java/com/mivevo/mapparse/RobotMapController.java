/*
 * Turns robot command payloads into updates on a MapView. dispatchCmd queues each payload on the
 * view's event queue, where parseCmd picks a handler by command code. A full-map payload is
 * zlib-inflated and read as a series of optional sections, each switched on by a bit of a leading
 * short mask. The sections are read in a fixed order from one shared native-order buffer. The
 * map-head section sets mapId, and each later section is applied only when its own map id matches
 * it, so the order of the parse calls matters. Most public methods forward to the MapView and do
 * nothing, or return 0 or false, until attachTo has created it.
 */
package com.mivevo.mapparse;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import com.mivevo.log.Logger;
import com.mivevo.map.AreaListInfo;
import com.mivevo.map.HistoryHeadInfo;
import com.mivevo.map.HistoryPoint;
import com.mivevo.map.MapHeadInfo;
import com.mivevo.map.RobotChargeInfo;
import com.mivevo.map.RobotPoseInfo;
import com.mivevo.map.SpotInfo;
import com.mivevo.map.StatusInfo;
import com.mivevo.view.MapDataParseListener;
import com.mivevo.view.MapView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Vector;

/**
 * 地图解析控制器
 */
public class RobotMapController {

    private static final String TAG = RobotMapController.class.getSimpleName();

    /**
     * Stays -1 until a map-head section is parsed; every later section is compared against this id
     * and dropped on mismatch.
     */
    private int mapId = -1;
    /**
     * Holds the payload last passed to parseGlobalInfo as it arrived, before inflating; it is set
     * only after inflate returned non-null.
     */
    private byte[] rawData;

    private MapListener listener;
    private Callback callback;

    private MapView mapView;

    /**
     * Replaced on every full-map parse, and set to null when that payload's mask lacks bit 0x01.
     */
    private StatusInfo statusInfo;

    /**
     * Pose id taken from the last history section whose map id matched mapId.
     */
    private int historyPoseId;

    /**
     * Set by pauseParsing and cleared only by command 4015. While it is set, 4017 pose updates are
     * dropped, but 4016 full-map data is still parsed.
     */
    private boolean ignoreData;

    public void setListener(MapListener listener) {
        this.listener = listener;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setRobotPoseDetectListener(MapView.RobotPoseDetectListener robotPoseDetectListener) {
        if (mapView != null) {
            mapView.setRobotPoseDetectListener(robotPoseDetectListener);
        }
    }

    public void setSpotListener(MapView.SpotDetectListener listener) {
        if (mapView != null) {
            mapView.setSpotDetectListener(listener);
        }
    }

    public void setMapDataParseListener(MapDataParseListener mapDataParseListener) {
        if (mapView != null) {
            mapView.setMapDataParseListener(mapDataParseListener);
        }
    }

    /**
     * The same MapView is reused across calls, so listeners set earlier still apply. The container
     * is emptied first so the map is its only child. Listener setters called before the first
     * attachTo have no effect because mapView is still null.
     */
    public void attachTo(Context context, FrameLayout container) {
        if (mapView == null) {
            mapView = new MapView(context);
        }

        if (container.getChildCount() != 0) {
            container.removeAllViews();
        }
        container.addView(mapView);
    }

    public MapView getMapView() {
        return mapView;
    }

    public void resetMap() {
        Logger.debug(TAG, "resetMap");
        if (mapView != null) {
            mapView.resetMap();
        }
    }

    /**
     * Parsing runs inside the Runnable on the view's queue, not on the caller's thread. The array
     * is captured by reference, so changing it after this call changes what gets parsed. Calls
     * made before attachTo are discarded.
     */
    public void dispatchCmd(final int cmd, final byte[] bytes) {
        if (mapView != null) {
            mapView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    parseCmd(cmd, bytes, mapView);
                }
            });
        }
    }

    public void setMapBackground(Drawable bgDrawable) {
        if (mapView != null) {
            mapView.setBackground(bgDrawable);
        }
    }

    public void setRegionState(int regionType, boolean isEdit) {
        if (mapView != null) {
            mapView.setCleanModeAndEdit(regionType, isEdit);
        }
    }

    public void setAreaEdit(boolean isEdit) {
        if (mapView != null) {
            mapView.setAreaEdit(isEdit);
        }
    }


    public int countAreas(boolean isWall) {
        if (null != mapView) {
            return mapView.countAreas(isWall);
        }
        return 0;
    }

    public void clearPrimaryAreas() {
        if (mapView != null) {
            mapView.clearPrimaryAreas();
        }
    }

    public void setAreaMode(boolean isWall, int poseType) {
        if (mapView != null) {
            mapView.setAreaMode(isWall, poseType);
        }
    }

    public void setAreaData(boolean isWall, int count, Vector<Integer> areaIds, Vector<Integer> cleanTypes, Vector<float[]> areaDatas) {
        if (mapView != null) {
            mapView.setAreaData(isWall, count, areaIds, cleanTypes, areaDatas);
        }
    }

    public void setShowArea(boolean showArea) {
        if (mapView != null) {
            mapView.setShowArea(showArea);
        }
    }

    public boolean hasEditableArea() {
        return null != mapView ? mapView.hasEditableArea() : false;
    }

    public void clearEdits() {
        if (mapView != null) {
            mapView.clearEdits();
        }
    }

    public boolean isMapLoaded() {
        return null != mapView ? mapView.isRendererReady() : false;
    }

    public void resetNavigation() {
        if (null != mapView) {
            mapView.resetNavigation();
        }
    }

    /**
     * Returns the current count. Below 10 it also switches to area mode with pose type 1 and turns
     * on editing; at 10 or more it changes nothing.
     */
    public int checkAreaCount(boolean isWall) {
        if (null == mapView) {
            return 0;
        }

        int curCount = mapView.countAreas(isWall);
        if (curCount < 10) {
            setAreaMode(isWall, 1);
            setAreaEdit(true);
        }

        return curCount;
    }

    /**
     * Same as checkAreaCount, except the caller chooses the pose type.
     */
    public int checkAreaCountWithMode(boolean isWall, int poseType) {
        if (null == mapView) {
            return 0;
        }

        int curCount = mapView.countAreas(isWall);
        if (curCount < 10) {
            setAreaMode(isWall, poseType);
            setAreaEdit(true);
        }

        return curCount;
    }

    /**
     * Unlike the setters above, this method and the three after it use mapView without a null
     * check, so attachTo must have run first.
     */
    public float[] getNavigationPose() {
        return mapView.getSettingNavigationPose();
    }

    public Vector<float[]> getAreaList() {
        return mapView.getAreaData();
    }

    public void reLocate() {
        mapView.reLocate();
    }

    public int getEventMode() {
        return mapView.getEventMode();
    }

    /**
     * 处理数据
     */
    private void parseCmd(int cmd, byte[] bytes, MapView mapView) {
        Logger.info(TAG, "parseCMDMsg: cmd = " + cmd + "   , bytes.length = " + bytes.length);
        switch (cmd) {
            // full map data; 4015 also clears the ignore flag and then falls through
            case 4015:
                ignoreData = false;
            case 4016:
                // An OutOfMemoryError from parsing is logged and not rethrown, so the command
                // simply ends.
                try {
                    parseGlobalInfo(bytes);
                } catch (OutOfMemoryError e) {
                    Logger.warn(TAG,"parseGlobalInfo : "+ e);
                }
                break;
            // robot pose only
            case 4017:
                // Pose updates are skipped until the renderer is ready, and also while ignoreData
                // is set.
                if (mapView.isRendererReady() && !ignoreData) {
                    // 解析机器坐标
                    ByteBuffer poseBuffer = ByteBuffer.allocateDirect(bytes.length);
                    poseBuffer.order(ByteOrder.nativeOrder());
                    poseBuffer.put(bytes).position(0);

                    RobotPoseInfo robotPoseInfo = new RobotPoseInfo(poseBuffer);
                    mapView.updateRobotPose(robotPoseInfo);
                }
                break;

            // charger position only
            case 4019:
                // Charger bytes go to the view unparsed; ignoreData does not block this case.
                if (mapView.isRendererReady()) {
                    mapView.updateChargeFromBytes(bytes);
                }
                break;
            default:
                break;
        }
    }

    public int getMapId() {
        return mapId;
    }

    public byte[] getRawData(){
        return rawData;
    }

    /**
     * If inflate returns null, the method returns without touching rawData or requesting a render.
     */
    public void parseGlobalInfo(byte[] bytes) {
        byte[] out = null;
        try{
            out = ZlibUtil.inflate(bytes);
        }catch (OutOfMemoryError e){
            Logger.error(TAG,"parseGlobalInfo OutOfMemoryError",e);
        }
        if (out == null) {
            return;
        }

        rawData = bytes;
        Logger.debug(TAG, "parseGlobalInfo bytes.length = " + out.length);

        // Each section is read with the buffer's relative getters, so each parse step starts where
        // the previous one stopped.
        ByteBuffer buffer = ByteBuffer.allocateDirect(out.length);
        buffer.order(ByteOrder.nativeOrder());
        buffer.put(out).position(0);

        // The short is sign-extended to int. Bits 0x01 to 0x80 enable, in order: status, map head,
        // history, charger, walls, areas, spot and robot pose. For example, mask 0x0003 parses
        // only status and map head.
        int mask = buffer.getShort();
        Logger.info(TAG, "parseGlobalInfo mask : " + mask);
        // The call order must match the payload layout. An exception stops the remaining sections,
        // but the render request below still runs.
        try {
            parseStatusInfo(mask, buffer);
            parseMapHeadInfo(mask, buffer);
            parseHistoryHeadInfo(mask, buffer);
            parseChargeInfo(mask, buffer);
            parseWallListInfo(mask, buffer);
            parseAreaListInfo(mask, buffer);
            parseSpotInfo(mask, buffer);
            parseRobotPoseInfo(mask, buffer);
        } catch (Exception e) {
            Logger.error(TAG, "parseGlobalInfo Exception", e);
        }

        mapView.requestRender();
    }

    private void parseStatusInfo(int mask, ByteBuffer buffer) {
        //StatusInfo
        if ((mask & 1) > 0) {
            StatusInfo statusInfo = new StatusInfo(buffer);
            Logger.debug(TAG, "StatusInfo -> " + statusInfo);
            this.statusInfo = statusInfo;
        } else {
            this.statusInfo = null;
        }
    }

    private void parseMapHeadInfo(int mask, ByteBuffer buffer) {
        //MapHeadInfo
        if ((mask & 2) > 0) {
            MapHeadInfo mapHeadInfo = new MapHeadInfo(buffer);
            Logger.debug(TAG, "MapHeadInfo -> " + mapHeadInfo);
            // This must run before the sections that follow, because they compare their own map id
            // with this value.
            mapId = mapHeadInfo.getMapHeadId();

            int sizeX = mapHeadInfo.getSizeX();
            int sizeY = mapHeadInfo.getSizeY();
            float maxX = mapHeadInfo.getMaxX();
            float maxY = mapHeadInfo.getMaxY();
            float minX = mapHeadInfo.getMinX();
            float minY = mapHeadInfo.getMinY();
            float rate = mapHeadInfo.getResolution();
            byte[] data = mapHeadInfo.getData();
            mapView.updateMapImage(sizeX, sizeY, maxX, maxY, minX, minY, rate, data);

            // Areas are made visible only once the renderer reports it is ready.
            if (isMapLoaded()) {
                setShowArea(true);
            }
        }
    }

    private void parseHistoryHeadInfo(int mask, ByteBuffer buffer) {
        //HistoryHeadInfo
        if ((mask & 4) > 0) {
            HistoryHeadInfo historyHeadInfo = new HistoryHeadInfo(buffer);
            Logger.debug(TAG, "HistoryHeadInfo -> " + historyHeadInfo);
            // A history section belonging to another map is discarded, and historyPoseId keeps its
            // old value.
            if (mapId == historyHeadInfo.getMapHeadId()) {
                List<HistoryPoint> points = historyHeadInfo.getPoints();
                mapView.updateHistoryPath(points);

                historyPoseId = historyHeadInfo.getPoseId();
            }
        }
    }

    private void parseChargeInfo(int mask, ByteBuffer buffer) {
        //RobotChargeInfo
        if ((mask & 8) > 0) {
            RobotChargeInfo robotChargeInfo = new RobotChargeInfo(buffer);
            Logger.debug(TAG, "RobotChargeInfo -> " + robotChargeInfo);
            if (mapId == robotChargeInfo.getMapHeadId()) {
                mapView.updateChargePosition(robotChargeInfo);
            }
        }
    }

    /**
     * Walls and areas use the same AreaListInfo type and differ only in the isWall flag passed to
     * applyRegionList.
     */
    private void parseWallListInfo(int mask, ByteBuffer buffer) {
        //WallListInfo
        if ((mask & 0x10) > 0) {
            AreaListInfo wallListInfo = new AreaListInfo(buffer);
            Logger.debug(TAG, "WallListInfo -> " + wallListInfo);
            if (mapId == wallListInfo.getMapHeadId()) {
                applyRegionList(true, wallListInfo);
            }
        }
    }

    private void parseAreaListInfo(int mask, ByteBuffer buffer) {
        //AreaListInfo
        if ((mask & 0x20) > 0) {
            AreaListInfo areaListInfo = new AreaListInfo(buffer);
            Logger.debug(TAG, "AreaListInfo -> " + areaListInfo);
            if (mapId == areaListInfo.getMapHeadId()) {
                applyRegionList(false, areaListInfo);
            }
        }
    }

    private void parseSpotInfo(int mask, ByteBuffer buffer) {
        //SpotInfo
        if ((mask & 0x40) > 0) {
            SpotInfo spotInfo = new SpotInfo(buffer);
            Logger.debug(TAG, "SpotInfo -> " + spotInfo);

            if (mapId == spotInfo.getMapHeadId()) {
                mapView.setTargetPoint(spotInfo);
            }
        }
    }

    private void parseRobotPoseInfo(int mask, ByteBuffer buffer) {
        //RobotPoseInfo
        if ((mask & 0x80) > 0) {
            RobotPoseInfo robotPoseInfo = new RobotPoseInfo(buffer);
            Logger.debug(TAG, "RobotPoseInfo -> " + robotPoseInfo);
            if (mapId == robotPoseInfo.getMapHeadId()) {
                mapView.updateRobotPosition(robotPoseInfo);
            }
        }
    }

    /**
     * Interleaves each region's separate x and y arrays into pairs. For example, xs {1,2} and ys
     * {5,6} become {1,5,2,6}. The count from the header is passed on as it is, not the size of the
     * list.
     */
    private void applyRegionList(boolean isWall, AreaListInfo regionList) {
        int count = regionList.getAreaCount();
        List<AreaListInfo.AreaDataInfo> areaDataInfos = regionList.getAreaList();
        Vector<Integer> areaIDs = new Vector<>();
        Vector<Integer> cleanTypes = new Vector<>();
        Vector<float[]> areaDatas = new Vector<>();
        for (AreaListInfo.AreaDataInfo areaDataInfo : areaDataInfos) {
            int areaID = areaDataInfo.getId();
            int cleanType = areaDataInfo.getType();
            int pointCount = areaDataInfo.getCount();
            float[] xs = areaDataInfo.getXs();
            float[] ys = areaDataInfo.getYs();

            // The array is sized from the region's own point count, so xs and ys must hold at
            // least pointCount entries.
            float[] areaData = new float[pointCount * 2];
            for (int j = 0; j < pointCount; j++) {
                areaData[j * 2] = xs[j];
                areaData[j * 2 + 1] = ys[j];
            }

            // 加入不同区域的参数数组
            areaIDs.add(areaID);
            cleanTypes.add(cleanType);
            areaDatas.add(areaData);
        }
        setAreaData(isWall, count, areaIDs, cleanTypes, areaDatas);

    }

    public void redrawIfReady() {
        if (mapView != null) {

        }
    }

    /**
     * Pose-only updates stay blocked until the next 4015 command.
     */
    public void pauseParsing() {
        ignoreData = true;

        if (mapView != null) {

        }
    }

    public void invalidateMap() {
        if (mapView != null) {
            mapView.release();
        }
    }

    public interface MapListener {

    }

    public interface Callback {

    }

}
