/*
 * Holds one editable map shape and keeps a set of sprites in step with it: fills, outline, corner
 * markers, a delete handle and a label. A rectangle (poseType 1) is eight floats, x, y pairs for
 * the top-left, bottom-left, bottom-right and top-right corners, with y growing upward. A line
 * (poseType 2) is its start and end points. initAsNew or initFromServer sets the pose, and
 * loadTextures calls createTexture on the sprites before drawing. A touch flow calls hitTest to
 * pick a corner, then resizeBy or moveBy with from and to points. isWall selects the marker set,
 * fill, outline colour, label visibility and minimum size.
 */
package com.mivevo.draw;

import android.content.Context;

import com.mivevo.view.MapView;
import com.mivevo.util.IdSource;
import com.mivevo.log.Logger;

import java.util.Arrays;

public class PoseEditor {

    private static final String TAG = PoseEditor.class.getSimpleName();
    private Context context;

    private boolean isWall;

    /**
     * Map resolution. Pose coordinates are meters / scale * UNIT_SIZE, and multiplying by scale /
     * UNIT_SIZE turns them back into meters.
     */
    private float scale;
    /**
     * UNIT_SIZE / scale, the pose length of one meter: with scale 0.05 it is 20 * UNIT_SIZE.
     */
    private float unit;
    /**
     * Filled by initFromServer with the converted server pose; no method here reads it besides
     * getPoseCopy.
     */
    private float[] poseCopy;

    /**
     * UNIT_SIZE times the sine and cosine of the line's angle. setLinePose sets them and
     * hitTestLine reuses them to locate the delete handle.
     */
    private float sinAngle;
    private float cosAngle;
    /**
     * Minimum rectangle side and minimum line length while resizing: 0.2 unit for walls, 1 unit
     * for areas.
     */
    private float cornerRadius;

    /**
     * A new wall rectangle is snapped against the x of robotPose and the y of navPose;
     * stretchHorizontal replaces robotPose.
     */
    private float[] robotPose;
    private float[] navPose;

    private BottomRightSprite wallBottomRight;
    private BottomLeftSprite wallBottomLeft;
    private TopLeftSprite wallTopLeft;
    private TopRightSprite wallTopRight;

    private AreaBottomRightMarker areaBottomRight;
    private AreaBottomLeftMarker areaBottomLeft;
    private AreaTopLeft areaTopLeft;
    private AreaTopRight areaTopRight;

    private DeleteSprite topHandle;
    private AreaFillSprite wallFill;
    private AreaSprite areaSprite;
    private CleanedSprite areaFill;
    private LineSprite edgeLine;
    private AreaLabelSprite label;

    /**
     * -1 means no id has been assigned yet.
     */
    private int objectId = -1;
    /**
     * 1 for a rectangle, 2 for a line.
     */
    private int poseType;
    private int cleanType;
    private int pointType;
    /**
     * Corner picked by the last successful hitTest, 0 to 3 for rectangle corners or 0 and 1 for
     * line ends; resizeBy moves this corner.
     */
    private int editCornerId = -1;
    private int editIndex = -1;

    /**
     * hitTest returns -1 unless this is set, and hitting the delete handle clears it.
     */
    private boolean editing;
    private boolean moving;
    private boolean ready;

    /**
     * Current shape in pose coordinates, 8 values for a rectangle or 4 for a line; getPose hands
     * out this same array.
     */
    private float[] pose;

    /**
     * Every sprite is created up front, wall and area variants alike, so changing isWall needs no
     * new objects; textures are made later in loadTextures.
     */
    public PoseEditor(Context context) {
        this.context = context;

        this.wallBottomRight = new BottomRightSprite(context);
        this.wallBottomLeft = new BottomLeftSprite(context);
        this.wallTopLeft = new TopLeftSprite(context);
        this.wallTopRight = new TopRightSprite(context);

        this.areaBottomRight = new AreaBottomRightMarker(context);
        this.areaBottomLeft = new AreaBottomLeftMarker(context);
        this.areaTopLeft = new AreaTopLeft(context);
        this.areaTopRight = new AreaTopRight(context);

        this.topHandle = new DeleteSprite(context);
        this.wallFill = new AreaFillSprite(context);
        this.areaSprite = new AreaSprite(context);
        this.areaFill = new CleanedSprite(context);
        this.edgeLine = new LineSprite(context);
        this.label = new AreaLabelSprite(context);
    }

    /**
     * Only the corner markers, delete handle and label get the resolution. The fill, outline and
     * area sprites take raw pose coordinates.
     */
    private void updateScale(float mapResolution) {
        wallBottomRight.setResolution(mapResolution);
        wallBottomLeft.setResolution(mapResolution);
        wallTopLeft.setResolution(mapResolution);
        wallTopRight.setResolution(mapResolution);
        areaBottomRight.setResolution(mapResolution);
        areaBottomLeft.setResolution(mapResolution);
        areaTopLeft.setResolution(mapResolution);
        areaTopRight.setResolution(mapResolution);
        topHandle.setResolution(mapResolution);
        label.setResolution(mapResolution);
    }

    /**
     * Assigns a fresh id only while the shape has neither an id nor ready set. For wall
     * rectangles, robotPose and navPose must each hold at least an x and a y, because initPose
     * snaps against them.
     */
    public void initAsNew(boolean isWall, int poseType, float scale, float[] startPose, float[] robotPose, float[] navPose) {
        // A repeated initAsNew keeps the id from the first call, since objectId is no longer -1; a
        // shape already marked ready also keeps its id.
        if (!this.ready && this.objectId == -1) {
            this.objectId = IdSource.nextId();
            this.ready = false;
        }

        this.editIndex = 0;
        this.isWall = isWall;
        this.poseType = poseType;
        this.cleanType = 0;

        this.scale = scale;
        this.robotPose = robotPose;
        this.navPose = navPose;
        // unit must be set before the initLine or initPose call below, which sizes the default
        // shape from it.
        this.unit = MapView.UNIT_SIZE / this.scale;

        this.label.setVisible(isWall);
        this.updateScale(scale);

        // A new line runs from 1.5 units above startPose to 1.25 units left of it. A new rectangle
        // is a 2 by 2 unit square with startPose as its top-left corner. Example: unit 20 and
        // startPose (100, 100) give x from 100 to 140 and y from 60 to 100.
        if (this.poseType == 2) {
            initLine(startPose[0], startPose[1] + 1.5f * this.unit, startPose[0] - 1.25f * this.unit, startPose[1]);
        } else {
            initPose(startPose[0], startPose[1], startPose[0] + this.unit * 2.0f, startPose[1] - this.unit * 2.0f);
        }

        // cornerRadius is set after the shape is built, which is fine because initPose and
        // initLine never read it.
        if (this.isWall) {
            this.cornerRadius = 0.2f * this.unit;
        } else {
            this.cornerRadius = 1.0f * this.unit;
        }

        Logger.info(TAG, "init mId : " + this.objectId);
    }

    /**
     * Converts each server value with value / mapResolution * UNIT_SIZE, so at resolution 0.05 a
     * value of 1.0 m becomes 20 * UNIT_SIZE. Marks the shape as ready and not moving.
     */
    public void initFromServer(boolean isWall, int objectId, int cleanType, float[] poseInMeters, float mapResolution, float[] robotPose) {
        int index = 0;

        this.objectId = objectId;
        this.isWall = isWall;
        this.scale = mapResolution;
        this.editIndex = 0;
        this.cleanType = cleanType;
        this.ready = true;
        this.moving = false;

        this.robotPose = robotPose;
        // pose and poseCopy are separate arrays with equal values, so later edits to pose leave
        // poseCopy as it was loaded.
        this.pose = new float[poseInMeters.length];
        this.poseCopy = new float[poseInMeters.length];
        this.unit = MapView.UNIT_SIZE / this.scale;

        this.label.setVisible(isWall);
        this.updateScale(mapResolution);

        for (; index < poseInMeters.length; index++) {
            this.pose[index] = poseInMeters[index] / mapResolution * MapView.UNIT_SIZE;
            this.poseCopy[index] = this.pose[index];
        }

        // 8 values describe a rectangle, 4 values a line
        if (this.pose.length == 8) {
            // applyPose expects the corner order top-left, bottom-left, bottom-right, top-right.
            // Any length other than 8 or 4 leaves poseType unchanged and updates no sprite.
            this.poseType = 1;
            this.applyPose(this.pose);
        } else if (this.pose.length == 4) {
            this.poseType = 2;
            this.setLinePose(this.pose);
        }

        if (this.isWall) {
            this.cornerRadius = 0.2f * this.unit;
        } else {
            this.cornerRadius = 1.0f * this.unit;
        }

        Logger.debug(TAG, "initFromServer - > mId : " + this.objectId
                + ", mIsWall : " + this.isWall
                + ", mCleanType : " + this.cleanType
                + ", mPose : " + Arrays.toString(this.pose));
    }

    /**
     * recycleTextures releases the same sprites whose createTexture is called here.
     */
    public void loadTextures() {
        this.wallFill.createTexture();
        this.areaSprite.createTexture();
        this.areaFill.createTexture();
        this.edgeLine.createTexture();
        this.topHandle.createTexture();

        this.wallBottomRight.createTexture();
        this.wallBottomLeft.createTexture();
        this.wallTopLeft.createTexture();
        this.wallTopRight.createTexture();

        this.areaBottomRight.createTexture();
        this.areaBottomLeft.createTexture();
        this.areaTopLeft.createTexture();
        this.areaTopRight.createTexture();
    }

    /**
     * Builds the corner array from left, top, right and bottom, snaps it when the shape is a wall,
     * then stores it and passes it to the sprites.
     */
    private void initPose(float leftX, float topY, float rightX, float bottomY) {
        // 0.2 unit, the same tolerance nearestCorner uses.
        float halfSize = 0.2f * MapView.UNIT_SIZE / this.scale;
        float[] cornerData = new float[]{leftX, topY, leftX, bottomY, rightX, bottomY, rightX, topY};
        Logger.debug(TAG, "initPose: " + Arrays.toString(cornerData));

        // walls are snapped next to the given bounds
        if (this.isWall) {
            // Width and height are measured before any shift, so the snapped rectangle keeps its
            // size.
            float width = Math.abs(cornerData[4] - cornerData[0]);
            float height = Math.abs(cornerData[1] - cornerData[5]);
            // If the point robotPose[0..1] is near a left corner, the rectangle goes to its right.
            // If it is near a right corner, the rectangle goes to its left. Either way there is a
            // halfSize gap (0.2 units) and the width is kept. Outside the tolerance, x is left
            // alone.
            int zone = this.nearestCorner(cornerData, this.robotPose);

            if (zone == 1 || zone == 2) {
                // Example: robotPose[0] = 10, halfSize = 0.5 and width = 4 give a left x of 10.5
                // and a right x of 14.5.
                cornerData[6] = (cornerData[0] = cornerData[2] = this.robotPose[0] + halfSize) + width;
                cornerData[4] = cornerData[0] + width;
            } else if (zone == 3 || zone == 4) {
                // Puts the right edge halfSize left of robotPose[0]. Example: robotPose[0] = 10,
                // halfSize 0.5 and width 4 give x from 5.5 to 9.5.
                float edge = this.robotPose[0] - halfSize;
                cornerData[4] = edge;
                cornerData[6] = edge;
                cornerData[2] = edge - width;
                cornerData[0] = edge - width;
            }

            // This is tested on the already shifted rectangle, so the horizontal snap must run
            // first. Near a top corner, the top edge sits halfSize below navPose[1]. Near a
            // bottom corner, the bottom edge sits halfSize above it.
            int wallZone = this.nearestCorner(cornerData, this.navPose);

            // Zones 1 and 4 are the top corners, 2 and 3 the bottom ones.
            if (wallZone == 1 || wallZone == 4) {
                // Example: navPose[1] = 50, halfSize 0.5 and height 4 put the top at 49.5 and the
                // bottom at 45.5.
                float lineY = this.navPose[1] - halfSize;
                cornerData[5] = lineY - height;
                cornerData[3] = lineY - height;
                cornerData[7] = lineY;
                cornerData[1] = lineY;
            } else if (wallZone == 2 || wallZone == 3) {
                float lineY = this.navPose[1] + halfSize;
                cornerData[5] = lineY;
                cornerData[3] = lineY;
                cornerData[7] = lineY + height;
                cornerData[1] = lineY + height;
            }
        }

        // The same array becomes this.pose and the sprites' input.
        this.pose = cornerData;
        this.applyPose(cornerData);
        this.editIndex = 0;
    }

    /**
     * setLinePose computes the line's angle, its quad and the delete handle from the two stored
     * end points.
     */
    private void initLine(float startX, float startY, float endX, float endY) {
        this.pose = new float[]{startX, startY, endX, endY};
        this.setLinePose(this.pose);
        this.editIndex = 0;
    }

    /**
     * Returns 1 to 4 for the rectangle corner nearest to the point,
     * or 0 when the point lies outside the rectangle plus tolerance.
     */
    private int nearestCorner(float[] rect, float[] point) {
        double distTopLeft;
        double distBottomLeft;
        double distBottomRight;
        double distTopRight;
        // The tolerance is 0.2 unit. The test reads rect[0] as left, rect[1] as top, rect[4] as
        // right and rect[5] as bottom, the corner order initPose builds.
        float tolerance = 0.2f * MapView.UNIT_SIZE / this.scale;
        float touchX = point[0];
        float touchY = point[1];

        if (touchX < rect[0] - tolerance || touchY > rect[1] + tolerance ||
                touchX > rect[4] + tolerance || touchY < rect[5] - tolerance) {
            return 0;
        }

        // Squared distances are enough for comparing. Results 1 to 4 match corner pairs 0 to 3 of
        // the array.
        distTopLeft = Math.pow(touchX - rect[0], 2.0) + Math.pow(rect[1] - touchY, 2.0);
        distBottomLeft = Math.pow(touchX - rect[2], 2.0) + Math.pow(touchY - rect[3], 2.0);
        distBottomRight = Math.pow(rect[4] - touchX, 2.0) + Math.pow(touchY - rect[5], 2.0);
        distTopRight = Math.pow(rect[6] - touchX, 2.0) + Math.pow(rect[7] - touchY, 2.0);

        double minDist = Math.min(Math.min(Math.min(distTopLeft, distBottomLeft), distBottomRight), distTopRight);

        // On a tie the earlier corner wins, in the order top-left, bottom-left, bottom-right,
        // top-right. If any distance is NaN, Math.min yields NaN, no equality holds and 0 is
        // returned.
        if (minDist == distTopLeft) {
            return 1;
        } else if (minDist == distBottomLeft) {
            return 2;
        } else if (minDist == distBottomRight) {
            return 3;
        } else if (minDist == distTopRight) {
            return 4;
        } else {
            return 0;
        }
    }

    /**
     * The fill, area, cleaned fill, outline and label sprites get raw pose coordinates. The delete
     * handle and corner markers get values times scale / UNIT_SIZE, that is meters: with scale
     * 0.05, a pose x of 20 * UNIT_SIZE becomes 1.0.
     */
    public void applyPose(float[] pose) {
        float ratio = this.scale / MapView.UNIT_SIZE;
        this.wallFill.updatePose(pose);
        this.areaSprite.updatePose(pose);
        this.areaFill.updatePose(pose);
        this.edgeLine.updatePose(pose);
        // The delete handle sits over the middle of the top edge, 8 * UNIT_SIZE above it. Its
        // third value is 0, while the corner markers pass π/2.
        float[] topPose = new float[]{(pose[4] + pose[0]) / 2.0f * ratio, (pose[1] + 8.0f * MapView.UNIT_SIZE) * ratio, 0.0f};
        this.topHandle.updatePose(topPose);

        // Only the marker set matching isWall is updated, and drawCorners draws only that set.
        if (this.isWall) {
            this.wallTopLeft.updatePose(new float[]{pose[0] * ratio, pose[1] * ratio, 1.5707964f});
            this.wallBottomLeft.updatePose(new float[]{pose[2] * ratio, pose[3] * ratio, 1.5707964f});
            this.wallBottomRight.updatePose(new float[]{pose[4] * ratio, pose[5] * ratio, 1.5707964f});
            this.wallTopRight.updatePose(new float[]{pose[6] * ratio, ratio * pose[7], 1.5707964f});
        } else {
            this.areaTopLeft.updatePose(new float[]{pose[0] * ratio, pose[1] * ratio, 1.5707964f});
            this.areaBottomLeft.updatePose(new float[]{pose[2] * ratio, pose[3] * ratio, 1.5707964f});
            this.areaBottomRight.updatePose(new float[]{pose[4] * ratio, pose[5] * ratio, 1.5707964f});
            this.areaTopRight.updatePose(new float[]{pose[6] * ratio, ratio * pose[7], 1.5707964f});
        }

        this.label.updatePose(pose);
    }

    /**
     * atan returns values in (-π/2, π/2), so cosAngle is never negative and (-sinAngle, cosAngle)
     * is a normal of length UNIT_SIZE pointing toward positive y. For a vertical line the slope is
     * infinite, its atan is ±π/2, and the normal is horizontal.
     */
    private void setLinePose(float[] linePose) {
        float ratio = this.scale / MapView.UNIT_SIZE;
        float slope = (float) Math.atan((linePose[1] - linePose[3]) / (linePose[0] - linePose[2]));
        this.sinAngle = MapView.UNIT_SIZE * (float) Math.sin(slope);
        this.cosAngle = MapView.UNIT_SIZE * (float) Math.cos(slope);

        // The delete handle lies 8 * UNIT_SIZE along the normal from the midpoint. Example: a line
        // from (0, 0) to (10, 0) gives sinAngle 0, cosAngle UNIT_SIZE and a handle at (5, 8 *
        // UNIT_SIZE).
        float deleteX = (linePose[0] + linePose[2]) / 2.0f - 8.0f * this.sinAngle;
        float deleteY = (linePose[1] + linePose[3]) / 2.0f + 8.0f * this.cosAngle;
        // thin quad around the line, offset perpendicular to it
        float[] polygonPose = new float[]{
                linePose[0] - 1 * this.sinAngle, linePose[1] + 1 * this.cosAngle,
                linePose[0] + 1 * this.sinAngle, linePose[1] - 1 * this.cosAngle,
                linePose[2] + 1 * this.sinAngle, linePose[3] - 1 * this.cosAngle,
                linePose[2] - 1 * this.sinAngle, linePose[3] + 1 * this.cosAngle
        };

        // The quad is 2 * UNIT_SIZE wide, one normal length on each side of the line. Only the
        // outline, the wall fill and the delete handle follow a line, and only the handle is
        // converted by scale / UNIT_SIZE.
        this.edgeLine.updatePose(polygonPose);
        this.wallFill.updatePose(polygonPose);
        this.topHandle.updatePose(new float[]{deleteX * ratio, deleteY * ratio, 0.0f});
    }

    /**
     * Walls get the red outline and areas the teal one, both drawn by edgeLine.
     */
    public void drawOutline(int positionHandle, int colorHandle, int pointSizeHandle, float zoom) {
        if (this.isWall) {
            this.edgeLine.drawRed(positionHandle, colorHandle, pointSizeHandle, zoom);
        } else {
            this.edgeLine.drawTeal(positionHandle, colorHandle, pointSizeHandle, zoom);
        }
    }

    public void drawFill(int positionHandle, int textureCoordHandle) {
        if (this.isWall) {
            this.wallFill.drawWithTexture(positionHandle, textureCoordHandle);
        } else {
            this.areaFill.drawWithTexture(positionHandle, textureCoordHandle);
        }
    }

    public void drawCorners(int positionHandle, int textureCoordHandle) {
        // Corner markers are drawn only for rectangles; lines have none.
        if (this.poseType == 1) {
            if (this.isWall) {
                this.wallTopLeft.draw(positionHandle, textureCoordHandle);
                this.wallBottomLeft.draw(positionHandle, textureCoordHandle);
                this.wallBottomRight.draw(positionHandle, textureCoordHandle);
                this.wallTopRight.draw(positionHandle, textureCoordHandle);
            } else {
                this.areaTopLeft.draw(positionHandle, textureCoordHandle);
                this.areaBottomLeft.draw(positionHandle, textureCoordHandle);
                this.areaBottomRight.draw(positionHandle, textureCoordHandle);
                this.areaTopRight.draw(positionHandle, textureCoordHandle);
            }
        }
    }

    public void drawDeleteHandle(int positionHandle, int textureCoordHandle) {
        this.topHandle.draw(positionHandle, textureCoordHandle);
    }

    public void drawLabel(int positionHandle, int textureCoordHandle) {
        this.label.draw(positionHandle, textureCoordHandle);
    }

    public void setLabelScale(float zoom) {
        this.label.setTextScale(zoom);
    }

    /**
     * Returns the touched corner index, 4 for the delete handle, or -1.
     */
    public int hitTest(float touchX, float touchY) {
        if (!this.editing) {
            return -1;
        }

        // Lines check their end points before the delete handle; rectangles pick the nearest of
        // their four corners and the handle.
        return this.poseType == 2 ? this.hitTestLine(touchX, touchY) : this.hitTestRect(touchX, touchY);
    }

    /**
     * Checks end 0, then end 1, then the delete handle, each within 0.05 pose units, and stops at
     * the first hit. The handle position is recomputed from sinAngle and cosAngle, so setLinePose
     * must have run on the current pose.
     */
    private int hitTestLine(float touchX, float touchY) {
        int cornerIndex = -1;
        for (int index = 0; index < 3; index++) {
            if (index == 2) {
                float deleteX = (this.pose[0] + this.pose[2]) / 2.0f - this.sinAngle * 8.0f;
                float deleteY = (this.pose[1] + this.pose[3]) / 2.0f + this.cosAngle * 8.0f;
                if (Math.sqrt(Math.pow(deleteX - touchX, 2.0) + Math.pow(deleteY - touchY, 2.0)) < 0.05000000074505806) {
                    // A delete hit ends editing, so later hitTest calls return -1 until
                    // setEditing(true).
                    this.editing = false;
                    this.editIndex = -1;
                    cornerIndex = 4;
                    Logger.debug(TAG, "isInLineCircle delete");
                    break;
                }
            } else {
                float curX = this.pose[index * 2];
                float curY = this.pose[index * 2 + 1];
                if (Math.sqrt(Math.pow(curX - touchX, 2.0) + Math.pow(curY - touchY, 2.0)) < 0.05000000074505806) {
                    // Only a hit updates editCornerId; a miss leaves the last value in place for
                    // resizeBy.
                    cornerIndex = this.editCornerId = index;
                    Logger.debug(TAG, "isInLineCircle mEditLineCornerId : " + this.editCornerId);
                    break;
                }
            }
        }

        return cornerIndex;
    }

    /**
     * Unlike the line test, this first finds the closest of the five targets and only then applies
     * the 0.05 threshold. Overlapping targets therefore go to the nearest one, or to the lower
     * index on an exact tie.
     */
    private int hitTestRect(float touchX, float touchY) {
        double minDistance = Double.MAX_VALUE;
        int cornerIndex = -1;

        for (int index = 0; index < 5; index++) {
            float targetX;
            float targetY;

            if (index == 4) {
                targetX = (this.pose[4] + this.pose[0]) / 2.0f;
                // Same handle position as in applyPose, but in raw pose coordinates.
                targetY = this.pose[1] + 8.0f * MapView.UNIT_SIZE;
            } else {
                targetX = this.pose[index * 2];
                targetY = this.pose[index * 2 + 1];
            }

            double distance = Math.sqrt(Math.pow(targetX - touchX, 2.0) + Math.pow(targetY - touchY, 2.0));
            if (minDistance > distance) {
                minDistance = distance;
                cornerIndex = index;
            }
        }

        if (minDistance < 0.05000000074505806) {
            if (cornerIndex == 4) {
                this.editing = false;
                this.editIndex = -1;
                Logger.info(TAG, "isInRectCircle delete : " + this.objectId);
                return 4;
            }

            this.editCornerId = cornerIndex;
            Logger.debug(TAG, "isInRectCircle mEditCornerId : " + this.editCornerId);
            return this.editCornerId;
        }

        return -1;
    }

    /**
     * The rectangle test reads pose[0] as left, pose[1] as top, pose[4] as right and pose[5] as
     * bottom, with 1e-4 slack, so points on the border count.
     */
    public boolean containsPoint(float touchX, float touchY) {
        if (this.poseType == 2) {
            return this.isOnSegment(touchX, touchY);
        }

        return touchX >= this.pose[0] - 1.0E-4f && touchY <= this.pose[1] + 1.0E-4f
                && touchX <= this.pose[4] + 1.0E-4f && touchY >= this.pose[5] - 1.0E-4f;
    }

    /**
     * First compares the perpendicular distance to the infinite line through both ends with 0.05,
     * using |a x + b y + c| / sqrt(a² + b²) where c = pose[2] * pose[1] − pose[0] * pose[3].
     * Identical ends give 0/0 = NaN, which fails the test and returns false.
     */
    private boolean isOnSegment(float touchX, float touchY) {
        float a = this.pose[3] - this.pose[1];
        float b = this.pose[0] - this.pose[2];
        double c = Math.abs(this.pose[2] * this.pose[1] - this.pose[0] * this.pose[3] + (a * touchX + b * touchY))
                / Math.sqrt(a * a + b * b);

        if (c < 0.05000000074505806) {
            float distance = (float) Math.sqrt(Math.pow(this.pose[2] - this.pose[0], 2.0) + Math.pow(this.pose[3] - this.pose[1], 2.0));
            float d1 = (float) Math.sqrt(Math.pow(touchX - this.pose[0], 2.0) + Math.pow(touchY - this.pose[1], 2.0));
            float d2 = (float) Math.sqrt(Math.pow(touchX - this.pose[2], 2.0) + Math.pow(touchY - this.pose[3], 2.0));
            // Then the summed distances to both ends must stay below sqrt(L² + 0.05²) + 0.05, an
            // ellipse around the segment. A point on the line e past an end adds 2e, so on a long
            // line e can be at most about 0.025.
            return d1 + d2 < Math.sqrt(distance * distance + 0.0025000002f) + 0.05000000074505806;
        }

        return false;
    }

    /**
     * getPose returns the stored array, so the shift edits this.pose in place before the sprites
     * are refreshed. Example: from (1, 1) to (3, 0) moves every point by (2, -1).
     */
    public void moveBy(float[] from, float[] to) {
        float[] nextPose = this.getPose();
        if (this.poseType == 2) {
            nextPose[0] = nextPose[0] + (to[0] - from[0]);
            nextPose[1] = nextPose[1] + (to[1] - from[1]);
            nextPose[2] = nextPose[2] + (to[0] - from[0]);
            nextPose[3] = nextPose[3] + (to[1] - from[1]);
            this.setLinePose(nextPose);
        } else {
            // The rectangle is rebuilt from only its left, top, right and bottom, which keeps it
            // axis-aligned.
            float leftX = nextPose[0] + (to[0] - from[0]);
            float topY = nextPose[1] + (to[1] - from[1]);
            float rightX = nextPose[4] + (to[0] - from[0]);
            float bottomY = nextPose[5] + (to[1] - from[1]);

            nextPose[0] = leftX;
            nextPose[1] = topY;
            nextPose[2] = leftX;
            nextPose[3] = bottomY;
            nextPose[4] = rightX;
            nextPose[5] = bottomY;
            nextPose[6] = rightX;
            nextPose[7] = topY;
            this.applyPose(nextPose);
        }
    }

    /**
     * Moves the corner chosen by the last hitTest and edits this.pose in place. An editCornerId
     * the helper does not handle changes no point, but the sprites are still refreshed.
     */
    public void resizeBy(float[] from, float[] to) {
        float[] nextPose = this.getPose();
        if (this.poseType == 2) {
            this.rotateCorner(nextPose, from, to);
            this.setLinePose(nextPose);
        } else {
            this.clampCorner(nextPose, from, to);
            this.applyPose(nextPose);
        }
    }

    /**
     * Moves the picked corner by the drag and clamps it against the opposite corner so each side
     * stays longer than cornerRadius. It then copies the new x and y to the two neighbouring
     * corners that share them. Example: corner 2 with left x 0, cornerRadius 20 and a drag to x 10
     * ends at x 20.
     */
    private void clampCorner(float[] pose, float[] from, float[] to) {
        if (this.editCornerId == 0) {
            pose[0] = pose[0] + (to[0] - from[0]);
            pose[0] = pose[4] - pose[0] > this.cornerRadius ? pose[0] : pose[4] - this.cornerRadius;
            pose[1] = pose[1] + (to[1] - from[1]);
            pose[1] = pose[1] - pose[5] > this.cornerRadius ? pose[1] : pose[5] + this.cornerRadius;
            pose[2] = pose[0];
            pose[7] = pose[1];
        } else if (this.editCornerId == 1) {
            pose[2] = pose[2] + (to[0] - from[0]);
            pose[2] = pose[6] - pose[2] > this.cornerRadius ? pose[2] : pose[6] - this.cornerRadius;
            pose[3] = pose[3] + (to[1] - from[1]);
            pose[3] = pose[7] - pose[3] > this.cornerRadius ? pose[3] : pose[7] - this.cornerRadius;
            pose[0] = pose[2];
            pose[5] = pose[3];
        } else if (this.editCornerId == 2) {
            pose[4] = pose[4] + (to[0] - from[0]);
            pose[4] = pose[4] - pose[0] > this.cornerRadius ? pose[4] : pose[0] + this.cornerRadius;
            pose[5] = pose[5] + (to[1] - from[1]);
            pose[5] = pose[1] - pose[5] > this.cornerRadius ? pose[5] : pose[1] - this.cornerRadius;
            pose[3] = pose[5];
            pose[6] = pose[4];
        } else if (this.editCornerId == 3) {
            pose[6] = pose[6] + (to[0] - from[0]);
            pose[6] = pose[6] - pose[2] > this.cornerRadius ? pose[6] : pose[2] + this.cornerRadius;
            pose[7] = pose[7] + (to[1] - from[1]);
            pose[7] = pose[7] - pose[3] > this.cornerRadius ? pose[7] : pose[3] + this.cornerRadius;
            pose[4] = pose[6];
            pose[1] = pose[7];
        }
    }

    /**
     * Moves the picked line end. If the line is now shorter than cornerRadius, that end is pushed
     * back out to exactly cornerRadius along the line, on the side where it now lies. Example:
     * fixed end (0, 0), dragged end (3, 4) and cornerRadius 10 give cos 0.6 and sin 0.8, so the
     * end moves to (6, 8).
     */
    private void rotateCorner(float[] pose, float[] from, float[] to) {
        if (this.editCornerId == 0) {
            pose[0] = pose[0] + (to[0] - from[0]);
            pose[1] = pose[1] + (to[1] - from[1]);
            double dx = Math.pow(pose[2] - pose[0], 2.0);
            double dy = Math.pow(pose[3] - pose[1], 2.0);
            // keep the line at least cornerRadius long
            if (Math.sqrt(dx + dy) < this.cornerRadius) {
                float angle = (float) Math.atan((pose[1] - pose[3]) / (pose[0] - pose[2]));
                // atan loses the quadrant, so the x comparison picks the side; cos is never
                // negative here.
                if (pose[0] > pose[2]) {
                    pose[0] = pose[2] + this.cornerRadius * (float) Math.cos(angle);
                    pose[1] = pose[3] + this.cornerRadius * (float) Math.sin(angle);
                } else {
                    pose[0] = pose[2] - this.cornerRadius * (float) Math.cos(angle);
                    pose[1] = pose[3] - this.cornerRadius * (float) Math.sin(angle);
                }
            }
        } else if (this.editCornerId == 1) {
            pose[2] = pose[2] + (to[0] - from[0]);
            pose[3] = pose[3] + (to[1] - from[1]);
            double dx = Math.pow(pose[2] - pose[0], 2.0);
            double dy = Math.pow(pose[3] - pose[1], 2.0);
            if (Math.sqrt(dx + dy) < this.cornerRadius) {
                float angle = (float) Math.atan((pose[1] - pose[3]) / (pose[0] - pose[2]));
                if (pose[2] > pose[0]) {
                    pose[2] = pose[0] + this.cornerRadius * (float) Math.cos(angle);
                    pose[3] = pose[1] + this.cornerRadius * (float) Math.sin(angle);
                } else {
                    pose[2] = pose[0] - this.cornerRadius * (float) Math.cos(angle);
                    pose[3] = pose[1] - this.cornerRadius * (float) Math.sin(angle);
                }
            }
        }
    }

    public boolean stretchHorizontal(float[] point) {
        // The point becomes this.robotPose even when nothing moves. If it is near a left corner,
        // the rectangle goes to the right of point[0] with a 0.2-unit gap. If it is near a right
        // corner, the rectangle goes to its left. The width is kept. Returns false when the point
        // is beyond nearestCorner's tolerance.
        boolean result = false;
        float[] pose = this.getPose();
        float width = Math.abs(pose[4] - pose[0]);
        this.robotPose = point;
        // Same 0.2-unit gap as initPose. Example: point x 100, gap 4 and width 40 near a left
        // corner give x from 104 to 144.
        float gap = 0.2f * MapView.UNIT_SIZE / this.scale;
        int corner = this.nearestCorner(pose, point);
        if (corner == 1 || corner == 2) {
            pose[0] = point[0] + gap;
            pose[2] = point[0] + gap;
            pose[4] = point[0] + gap + width;
            pose[6] = point[0] + gap + width;
            this.setPose(pose);
            this.applyPose(pose);
            result = true;
        } else if (corner == 3 || corner == 4) {
            pose[0] = point[0] - gap - width;
            pose[2] = point[0] - gap - width;
            pose[4] = point[0] - gap;
            pose[6] = point[0] - gap;
            this.setPose(pose);
            this.applyPose(pose);
            result = true;
        }
        return result;
    }

    /**
     * Vertical counterpart of stretchHorizontal, except that point is not stored. Near a top
     * corner (1 or 4) the top edge goes gap below point[1]; near a bottom corner (2 or 3) the
     * bottom edge goes gap above it. Height is kept, and false means the point is beyond
     * tolerance. Example: point y 100, gap 4 and height 40 near a top corner give y from 56 to 96.
     */
    public boolean stretchVertical(float[] point) {
        boolean result = true;
        float[] pose = this.getPose();
        float height = Math.abs(pose[1] - pose[5]);
        float gap = 0.2f * MapView.UNIT_SIZE / this.scale;
        int corner = this.nearestCorner(pose, point);
        if (corner == 1 || corner == 4) {
            pose[1] = point[1] - gap;
            pose[7] = point[1] - gap;
            pose[3] = point[1] - gap - height;
            pose[5] = point[1] - gap - height;
            this.setPose(pose);
            this.applyPose(pose);
        } else if (corner == 2 || corner == 3) {
            pose[1] = point[1] + gap + height;
            pose[7] = point[1] + gap + height;
            pose[3] = point[1] + gap;
            pose[5] = point[1] + gap;
            this.setPose(pose);
            this.applyPose(pose);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Releases the textures of the same sprites loadTextures set up, wall and area markers
     * included.
     */
    public void recycleTextures() {
        this.wallBottomRight.releaseTextures();
        this.wallBottomLeft.releaseTextures();
        this.wallTopLeft.releaseTextures();
        this.wallTopRight.releaseTextures();
        this.topHandle.releaseTextures();
        this.wallFill.releaseTextures();
        this.areaSprite.releaseTextures();
        this.areaFill.releaseTextures();
        this.edgeLine.releaseTextures();
        this.areaBottomRight.releaseTextures();
        this.areaBottomLeft.releaseTextures();
        this.areaTopLeft.releaseTextures();
        this.areaTopRight.releaseTextures();
    }

    public int getObjectId() {
        return this.objectId;
    }

    public void setObjectId(int id) {
        this.objectId = id;
    }

    public int getPointType() {
        return this.pointType;
    }

    public void setPointType(int type) {
        this.pointType = type;
    }

    public int getEditIndex() {
        return this.editIndex;
    }

    public void setEditIndex(int index) {
        this.editIndex = index;
    }

    public int getPoseType() {
        return this.poseType;
    }

    public int getCleanType() {
        return this.cleanType;
    }

    public int getEditCornerId() {
        return this.editCornerId;
    }

    public void setEditCornerId(int point) {
        this.editCornerId = point;
    }

    public boolean isEditing() {
        return this.editing;
    }

    /**
     * Must be true for hitTest to report anything.
     */
    public void setEditing(boolean is) {
        this.editing = is;
    }

    public boolean isMoving() {
        return this.moving;
    }

    public void setMoving(boolean move) {
        this.moving = move;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setReady(boolean is) {
        this.ready = is;
    }

    /**
     * Returns the live array, not a copy. Changing it changes the shape, but the sprites follow
     * only after applyPose or setLinePose.
     */
    public float[] getPose() {
        return this.pose;
    }

    public void setPose(float[] pose) {
        this.pose = pose;
    }

    public float[] getPoseCopy() {
        return this.poseCopy;
    }

    public void setPoseCopy(float[] poseCopy) {
        this.poseCopy = poseCopy;
    }

    /**
     * Changes the value used for conversions and tolerances; unit, cornerRadius and the sprites'
     * resolution are not recomputed.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }
}
