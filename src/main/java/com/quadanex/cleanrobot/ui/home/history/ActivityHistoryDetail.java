/*
 * Shows one day's cleaning records as a swipeable pager of map images with per-record details, and
 * lets the user delete the record on screen. The records come from the "InfoList" intent extra.
 * The first record's date becomes the title, the pager is built over that list and a shared bitmap
 * map, and one native image request per record is sent behind a loading dialog with a ten-second
 * timeout. Each binary reply is decoded into the map by task id, and the pager is rebound once
 * enough images arrive. A successful 3006 delete removes the record from both the list and the
 * map, reselects a page, and finishes the screen when none remain.
 */
package com.quadanex.cleanrobot.ui.home.history;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.HistoryMapPagerAdapter;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.dialog.MessageDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.quadanex.cleanrobot.views.DepthPageTransformer;
import com.mivevo.log.Logger;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ActivityHistoryDetail extends BaseActivity {

    private ImageView deleteImage;
    private ViewPager viewPager;
    private HistoryMapPagerAdapter pagerAdapter;
    /**
     * Received from the intent and shared by reference with the pager adapter, so removing an
     * element here changes the pages once setAdapter is called again.
     */
    private ArrayList<HistoryInfo> historyInfoList;
    private HistoryInfo currentInfo;
    /**
     * Index of the page last selected or chosen for deletion; deleteCurrentInfo uses it to pick
     * the page to show next.
     */
    private int currentIndex;
    /**
     * Maps a task id to its decoded map image; the same map is given to the pager adapter, filled
     * by onStringData and recycled in onDestroy.
     */
    private HashMap<Long, Bitmap> bitmapCache;
    private TextView timeText;
    private TextView areaText;
    private TextView cleanModeText;
    private TextView powerText;
    private TextView cleanPowerText;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_history_detial);
        // readInfoList also fills historyInfoList, which both calls below read, so it must run
        // first.
        setTitleText(readInfoList());
        deleteImage = (ImageView) findViewById(R.id.history_detail_delete_image);
        viewPager = (ViewPager) findViewById(R.id.history_detail_view_pager);
        timeText = (TextView) findViewById(R.id.history_detail_time_text);
        areaText = (TextView) findViewById(R.id.history_detail_area_text);
        cleanModeText = (TextView) findViewById(R.id.history_detail_clean_mode_text);
        powerText = (TextView) findViewById(R.id.history_detail_power_text);
        cleanPowerText = (TextView) findViewById(R.id.history_clean_power_text);

        initViewPager();
        requestMapImages();
    }

    /**
     * Returns "" for the title when there is no intent or no extra, which leaves historyInfoList
     * null; otherwise the first record's beginTime, in seconds, is formatted as "MM-dd".
     */
    private String readInfoList() {
        Intent intent = getIntent();
        if (intent == null) {
            return "";
        } else {
            historyInfoList = intent.getParcelableArrayListExtra("InfoList");
            if (historyInfoList == null) {
                return "";
            }
            Logger.debug("ActivityHistoryDetail", "mInfoList.length = " + historyInfoList.size());
            long timeSecond = (historyInfoList.get(0)).getBeginTime();
            Date date = new Date(timeSecond * 1000);
            DateFormat format = new SimpleDateFormat("MM-dd");
            return format.format(date);
        }
    }

    /**
     * 初始化地图ViewPager
     */
    private void initViewPager() {
        bitmapCache = new HashMap<>();
        pagerAdapter = new HistoryMapPagerAdapter(this, historyInfoList, bitmapCache);
        viewPager.setAdapter(pagerAdapter);
        // Keeps three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);

        /*设置parent view width，child view 适应*/
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The pager is narrowed to 3.3/5 of the screen width, e.g. 712 px on a 1080 px wide
        // screen.
        int width = (int) (displayMetrics.widthPixels * 3.3f / 5);
        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams.width = width;
        }

        viewPager.setLayoutParams(layoutParams);
        // The negative margin makes pages overlap by an amount scaled from 5 px on a 1080 px
        // screen, e.g. 10 px on a 2160 px screen.
        viewPager.setPageMargin(-Math.round(displayMetrics.widthPixels * 5.0f / 1080));
        viewPager.setPageTransformer(true, new DepthPageTransformer());

        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (historyInfoList != null) {
                    // Pages and this list come from the same historyInfoList, so a page position
                    // indexes the matching record.
                    currentInfo = historyInfoList.get(position);
                    currentIndex = position;
                    if (currentInfo != null) {
                        showInfo(currentInfo);
                    }
                }
            }
        };

        viewPager.addOnPageChangeListener(listener);
        // Called directly so the first record's details show before any swipe.
        listener.onPageSelected(0);
    }

    private void requestMapImages() {
        showLoadingDialog();
        // After 10000 ms, if the loading dialog is still up, it is closed and a check-network
        // toast is shown; if image replies already closed it, nothing happens.
        NetRequestManager.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    dismissLoadingDialog();
                    ToastHelper.getInstance(context).show(getResources().getString(R.string.please_check_net));
                }
            }
        }, 10000);
        // With no records the timeout above still runs, so the loading dialog closes only after
        // ten seconds.
        if (historyInfoList == null || historyInfoList.isEmpty()) {
            return;
        } else {
            int taskId;
            for (HistoryInfo info : historyInfoList) {
                // Task ids are sent as int; each reply comes back through onStringData with a
                // "taskid" field.
                taskId = (int) info.getTaskId();
                Logger.debug("ActivityHistoryDetail", "get History Map -> taskId : " + taskId);
                NativeCaller.GetdeviceCleanRecordImage(taskId);
            }
        }
    }

    @Override
    protected void initView() {
        deleteImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history_detail_delete_image:
                showDeleteConfirm();
                break;
            default:
                break;
        }
    }

    @Override
    public void handleNetJsonMessage(int cmdID, String jsonMsg) {
        super.handleNetJsonMessage(cmdID, jsonMsg);
        if (response != null) {
            switch (cmdID) {
                case 3006: // 删除清扫记录
                    // The UI thread is used because deleteCurrentInfo rebinds the pager and
                    // updates text views.
                    if (response.getResult() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.getInstance(context).show(getString(R.string.delete_successfully));
                                deleteCurrentInfo();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.getInstance(context).show(getString(R.string.delete_failed));
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStringData(int cmdID, String jsonMsg, byte[] binaryMsg, int msgLen) {
        super.onStringData(cmdID, jsonMsg, binaryMsg, msgLen);
        try {
            Response response = new Gson().fromJson(jsonMsg, Response.class);
            // A bitmap that fails to decode is stored as null; onDestroy skips nulls when
            // recycling.
            Bitmap bitmap = BitmapFactory.decodeByteArray(binaryMsg, 0, msgLen);
            long taskId = response.getInfo().get("taskid").getAsLong();
            Logger.info("ActivityHistoryDetail", "NetJsonBinaryMessage -> taskId : " + taskId + ", length : " + msgLen);
            bitmapCache.put(taskId, bitmap);

            // Rebinding starts once the map holds at least one fewer image than there are records,
            // e.g. after 2 replies for 3 records; later replies are still stored in the map.
            if (bitmapCache.size() >= historyInfoList.size() - 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        if (bitmapCache != null && historyInfoList != null && pagerAdapter != null) {
                            // Setting the same adapter again rebuilds the pages so they read the
                            // images now in the map.
                            viewPager.setAdapter(pagerAdapter);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.error("ActivityHistoryDetail", "get Map Exception", e);
        }
    }

    private void deleteCurrentInfo() {
        try {
            // The image is dropped from the map and the record from the shared list before the
            // pager is rebound.
            bitmapCache.remove(currentInfo.getTaskId());
            historyInfoList.remove(currentInfo);
            if (historyInfoList.isEmpty()) {
                finish();
                return;
            }
            // If the last page was deleted, the index steps back one: with 3 records, deleting
            // index 2 leaves 2 and shows index 1; otherwise the same index now shows the following
            // record.
            if (currentIndex == historyInfoList.size()) {
                currentIndex--;
            }
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentIndex);
            showInfo(historyInfoList.get(currentIndex));
        } catch (Exception e) {
            Logger.error("ActivityHistoryDetail", "deleteBitmap Exception", e);
        }
    }

    private void showInfo(HistoryInfo info) {
        // Raw area times 0.01 is shown with two decimals, e.g. 1234 shows as "12.34", while the
        // list screen uses one decimal.
        double area = info.getTotalArea() * 0.01;
        DecimalFormat form = new DecimalFormat("#0.00");
        String areaStr = form.format(area);
        timeText.setText(String.valueOf(info.getCleanRate()));
        areaText.setText(areaStr);
        cleanModeText.setText(getCleanModeText(info));
        powerText.setText(getPowerText(info));
    }

    private String getCleanModeText(HistoryInfo info) {
        // Types 3 and 5 both show spot mode, type 1 puts a plan label before auto, and every
        // unlisted value, such as 0 or 2, falls back to auto.
        if (1 == info.getCleanType()) {
            return getString(R.string.history_clean_mode_plan) + "," + getString(R.string.home_mode_auto);
        } else if (3 == info.getCleanType()) {
            return getString(R.string.home_mode_spot);
        } else if (4 == info.getCleanType()) {
            return getString(R.string.history_reservation_failure_low_power);
        } else if (5 == info.getCleanType()) {
            return getString(R.string.home_mode_spot);
        } else if (6 == info.getCleanType()) {
            return getString(R.string.home_mode_spiral);
        } else if (7 == info.getCleanType()) {
            return getString(R.string.home_mode_edge);
        } else if (8 == info.getCleanType()) {
            return getString(R.string.home_mode_scrubbing);
        } else if (9 == info.getCleanType()) {
            return getString(R.string.home_mode_area);
        } else {
            return getString(R.string.home_mode_auto);
        }
    }

    /**
     * Also sets the label in cleanPowerText: values below 10 are suction levels (0 turbo, 2 eco,
     * anything else normal), and from 10 up they are water levels, where only 11, 12 and 13 have
     * text and others give an empty string.
     */
    private String getPowerText(HistoryInfo info) {
        String cleanPowerStr = "";
        int ecoMode = info.getEcoMode();
        if (ecoMode < 10) {
            cleanPowerText.setText(getString(R.string.history_clean_power));
            if (ecoMode == 0) {
                cleanPowerStr = getString(R.string.home_mode_turbo);
            } else if (2 == ecoMode) {
                cleanPowerStr = getString(R.string.home_mode_eco);
            } else {
                cleanPowerStr = getString(R.string.home_mode_normal);
            }
        } else {
            cleanPowerText.setText(getString(R.string.history_water_power));
            if (11 == ecoMode) {
                cleanPowerStr = getString(R.string.home_mode_water_low);
            } else if (12 == ecoMode) {
                cleanPowerStr = getString(R.string.home_mode_water_medium);
            } else if (13 == ecoMode) {
                cleanPowerStr = getString(R.string.home_mode_water_high);
            }
        }
        // A repeat-clean value of 1 appends the twice suffix to the level text.
        if (1 == info.getRepeatClean()) {
            cleanPowerStr += getString(R.string.history_clean_twice);
        }
        return cleanPowerStr;
    }

    /**
     * 弹出是否删除当前清扫记录的确认对话框
     */
    private void showDeleteConfirm() {
        new MessageDialog(this).build()
                .setTitle(getResources().getString(R.string.note))
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.history_sure_delete))
                .setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The record is taken from the pager's current page at confirm time, not
                        // from the last onPageSelected call.
                        currentIndex = viewPager.getCurrentItem();
                        currentInfo = historyInfoList.get(currentIndex);
                        Logger.debug("ActivityHistoryDetail", "delete taskId : " + currentInfo.getTaskId());
                        ArrayList<String> params = NetRequestManager.getInstance().resetParams();
                        // This request sends "0" and one task id, where the list screen sends "1"
                        // and a time range.
                        params.add("0");
                        params.add(((int) currentInfo.getTaskId()) + "");
                        NetRequestManager.getInstance().sendRequest(ActivityHistoryDetail.this, 3006, params);
                        // RESULT_OK is set when the request is sent, not when it succeeds, so the
                        // list screen refreshes on return either way.
                        setResult(Activity.RESULT_OK);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .show();
    }

    @Override
    protected void onDestroy() {

        dismissLoadingDialog();

        // Recycles every decoded image, including those the adapter may still reference;
        // bitmapCache is non-null here because initViewPager creates it during initData.
        for (Bitmap bitmap : bitmapCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        super.onDestroy();
    }
}
