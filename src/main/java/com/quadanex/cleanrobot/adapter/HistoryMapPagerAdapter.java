/*
 * Pages through cleaning history entries. Each page shows the task's begin time and, when the map
 * holds a bitmap for the task id, the map image. Tapping that image opens a full-screen dialog
 * where the same bitmap can be pinch-zoomed, dragged, or dismissed with a single tap. The zoom
 * state lives in shared fields: after the dialog image is laid out, the view and drawable sizes
 * give a fit scale and its limits, centerImage builds the matrix, and the scale listener then
 * edits that matrix. One dialog and one set of these fields serve every page.
 */
package com.quadanex.cleanrobot.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.mivevo.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class HistoryMapPagerAdapter extends PagerAdapter {

    private View dialogView;
    private Context context;
    /**
     * currentInfo, currentTaskId, bitmap, imageView and timeText are overwritten by each
     * instantiateItem call, so they describe the last page built, not necessarily the page on
     * screen.
     */
    private HistoryInfo currentInfo;
    private long currentTaskId;
    private Bitmap bitmap;
    private ImageView imageView;
    /**
     * Bitmaps keyed by task id. An entry with no bitmap here shows no image and gets no click
     * handler.
     */
    private HashMap<Long, Bitmap> bitmaps;
    private TextView timeText;
    private ArrayList<HistoryInfo> historyInfos;
    private LayoutInflater inflater;

    /**
     * Created on the first image tap and reused for later taps.
     */
    private Dialog dialog;
    private ImageView dialogImage;
    /**
     * Transform applied to the dialog image. centerImage creates it after layout, and the scale
     * listener then edits it in place.
     */
    private Matrix matrix;
    private int imageWidth;
    private int imageHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Zoom limits set in computeFitScale at three times and half of fitScale.
     */
    private float maxScale;
    private float minScale;
    private float fitScale;
    private Drawable drawable;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public HistoryMapPagerAdapter(Context context, ArrayList<HistoryInfo> historyInfos,
                                  HashMap<Long, Bitmap> bitmaps) {
        this.context = context;
        this.historyInfos = historyInfos;
        this.bitmaps = bitmaps;
        this.inflater = LayoutInflater.from(this.context);
        // Both detectors are built once and shared by every dialog opened from this adapter.
        this.scaleDetector = new ScaleGestureDetector(this.context, new ScaleListener());
        this.gestureDetector = new GestureDetector(new GestureListener());
    }

    @Override
    public int getCount() {
        return historyInfos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        ((ViewPager) container).removeView(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Logger.debug("MapPagerAdapter", "instantiateItem position : " + position);
        RelativeLayout layout = null;
        if (historyInfos.size() == 0 && position >= historyInfos.size()) {
            return layout;
        }

        currentInfo = historyInfos.get(position);
        // A null entry in the list yields no page, only a log message.
        if (currentInfo == null) {
            Logger.error("MapPagerAdapter", "mCurrentInfo is null");
            return layout;
        }
        layout = (RelativeLayout) inflater.inflate(R.layout.history_detail_item, null);
        imageView = (ImageView) layout.findViewById(R.id.history_detail_image);
        timeText = (TextView) layout.findViewById(R.id.history_detail_time_text);
        String timeStr = formatBeginTime(currentInfo);
        timeText.setText(timeStr);

        currentTaskId = currentInfo.getTaskId();
        bitmap = bitmaps.get(currentTaskId);
        // The click handler is attached only when a bitmap exists, so pages without a map cannot
        // open the dialog.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The captured position is used rather than currentInfo, because the shared
                    // fields change as other pages are built.
                    showImageDialog(position);
                }
            });
        }
        container.addView(layout);

        return layout;
    }

    private String formatBeginTime(HistoryInfo info) {
        long beginTime = info.getBeginTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        // beginTime is in seconds, so it is multiplied by 1000 for Date. The pattern shows only
        // the time of day, in the default time zone.
        String timeStr = dateFormat.format(new Date(beginTime * 1000));
        return context.getString(R.string.history_begin_time) + timeStr;
    }

    private void showImageDialog(int position) {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context, R.style.Theme_Light_Dialog).create();
        }
        // A second tap while the dialog is open does nothing.
        if (dialog.isShowing()) {
            return;
        }
        dialog.show();
        // A new dialog view is inflated on every open, so each open starts with a fresh ImageView
        // and a fresh layout pass.
        dialogView = View.inflate(context, R.layout.dialog_show_image, null);
        dialog.getWindow().setContentView(dialogView);
        // Setting the window width and height to MATCH_PARENT makes the dialog fill the screen,
        // which gives the image the full view size used for the fit scale.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        initDialogImage(position);
    }

    private void initDialogImage(int position) {
        dialogImage = (ImageView) dialogView.findViewById(R.id.iv_dialog_image);
        // The bitmap is looked up again from the page's own task id rather than taken from the
        // bitmap field, which holds the last page built.
        Bitmap dialogImageBitmap = bitmaps.get(historyInfos.get(position).getTaskId());
        dialogImage.setImageBitmap(dialogImageBitmap);
        setupImageListener();
        dialogImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors receive every event. Returning true keeps the rest of the gesture
                // coming to this view.
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    private void setupImageListener() {
        // With the MATRIX scale type the view draws through the matrix set later, so the fit and
        // zoom math takes effect.
        dialogImage.setScaleType(ImageView.ScaleType.MATRIX);
        ViewTreeObserver observer = dialogImage.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // View sizes are known only after layout. The listener removes itself so fitting
                // and centring run once for this image.
                dialogImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                viewWidth = dialogImage.getWidth();
                viewHeight = dialogImage.getHeight();
                drawable = dialogImage.getDrawable();
                // Without a drawable, the sizes, limits and matrix are left unchanged.
                if (drawable != null) {
                    imageWidth = drawable.getIntrinsicWidth();
                    imageHeight = drawable.getIntrinsicHeight();
                    computeFitScale();
                    centerImage();
                }
            }
        });
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (dialogImage.getDrawable() != null) {
                float deltaScale = detector.getScaleFactor();
                final float currentScale = getCurrentScale();
                final float targetScale = currentScale * deltaScale;
                // If this step would pass maxScale while growing, the factor is cut to land
                // exactly on maxScale. For example, current 2.8, max 3.0 and factor 1.2 give a
                // target of 3.36, so the factor becomes 3.0 / 2.8, about 1.071.
                if (targetScale >= maxScale && deltaScale > 1.0F) {
                    deltaScale = maxScale / currentScale;
                }
                // The same clamp applies when shrinking, landing exactly on minScale.
                if (targetScale <= minScale && deltaScale < 1.0F) {
                    deltaScale = minScale / currentScale;
                }
                matrix.postScale(deltaScale, deltaScale, detector.getFocusX(), detector.getFocusY());
                RectF rect = getDisplayRect(matrix);
                float deltaX = 0;
                float deltaY = 0;
                // When the image is at least as tall as the view, any gap at an edge is closed: a
                // top edge inside the view moves up, and a bottom edge inside it moves down.
                if (rect.height() >= viewHeight) {
                    if (rect.top > 0) {
                        deltaY = -rect.top;
                    }
                    if (rect.bottom < viewHeight) {
                        deltaY = viewHeight - rect.bottom;
                    }
                } else {
                    deltaY = 0;
                }
                // The same edge rule applies horizontally when the image is at least as wide as
                // the view.
                if (rect.width() >= viewWidth) {
                    if (rect.left > 0) {
                        deltaX = -rect.left;
                    }
                    if (rect.right < viewWidth) {
                        deltaX = viewWidth - rect.right;
                    }
                }
                // A side smaller than the view is centred instead by moving the rect's centre to
                // the view's centre. For example, view width 1000 and a rect from 100 to 700
                // (width 600) give 500 - 700 + 300 = 100, so the image moves to 200..800.
                if (rect.width() < viewWidth) {
                    deltaX = viewWidth / 2 - rect.right + rect.width() / 2f;
                }
                if (rect.height() < viewHeight) {
                    deltaY = viewHeight / 2 - rect.bottom + rect.height() / 2f;
                }
                matrix.postTranslate(deltaX, deltaY);
                dialogImage.setImageMatrix(matrix);
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            float scale = getCurrentScale();
            // A pinch that ended below the fit scale springs back to fitScale around the view
            // centre. For example, scale 0.6 with fit 0.8 is multiplied by 0.8 / 0.6.
            if (scale < fitScale) {
                matrix.postScale(fitScale / scale, fitScale / scale, viewWidth / 2, viewHeight / 2);
                dialogImage.setImageMatrix(matrix);
            }
        }
    }

    private float getCurrentScale() {
        // Reads the x scale from the matrix. Every postScale here uses equal x and y factors, so
        // this value stands for both.
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF getDisplayRect(Matrix matrix) {
        RectF rect = new RectF();
        if (drawable == null) {
            return null;
        }
        // Maps the image's own bounds through the matrix to get where it is drawn in view
        // coordinates.
        rect.set(0, 0, imageWidth, imageHeight);
        matrix.mapRect(rect);
        return rect;
    }

    private void computeFitScale() {
        // If both image sides equal the view's, or one equals and the other is smaller, no branch
        // matches and the scale stays 1.
        float scale = 1.0f;
        if (drawable == null) {
            return;
        }

        // 横向铺满屏幕
        if (imageWidth > viewWidth && imageHeight <= viewHeight) {
            scale = 1.0f * viewWidth / imageWidth;
        } else if (imageHeight > viewHeight && imageWidth <= viewWidth) {
            // 纵向铺满屏幕
            scale = 1.0f * viewHeight / imageHeight;
        } else if (imageHeight > viewHeight && imageWidth > viewWidth) {
            // 长宽都超过了屏幕,取最小值
            scale = Math.min(1.0f * viewHeight / imageHeight, 1.0f * viewWidth / imageWidth);
        } else if (imageHeight < viewHeight && imageWidth < viewWidth) {
            // 长宽都小于屏幕,取最小值
            scale = Math.min(1.0f * viewHeight / imageHeight, 1.0f * viewWidth / imageWidth);
        }
        // Example: a 2000x1000 image in a 1000x1600 view is only too wide, so the scale is 1000 /
        // 2000 = 0.5, with max 1.5 and min 0.25.
        fitScale = scale;
        maxScale = 3 * fitScale;
        minScale = 0.5f * fitScale;
    }

    private void centerImage() {
        // The image is first translated so its centre sits on the view centre, then scaled by
        // fitScale about that same point, so it stays centred.
        float dx = viewWidth / 2 - imageWidth / 2;
        float dy = viewHeight / 2 - imageHeight / 2;
        // A new matrix on each layout drops any earlier zoom.
        matrix = new Matrix();
        matrix.postTranslate(dx, dy);
        matrix.postScale(fitScale, fitScale, viewWidth / 2, viewHeight / 2);
        dialogImage.setImageMatrix(matrix);
    }

    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A single tap closes the dialog if it is showing.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Dragging moves the view's scroll position by the scroll distance. The matrix, and so
            // the rect used by the scale clamps, is left unchanged.
            dialogImage.scrollBy((int) distanceX, (int) distanceY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

}
