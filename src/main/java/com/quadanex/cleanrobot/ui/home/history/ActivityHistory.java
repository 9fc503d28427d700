/*
 * Shows a device's cleaning history as a list grouped under month headers and day rows, with
 * totals for area and the summed clean-rate value. On start it fills the list from a file cache,
 * then asks for fresh data with command 3005. Each reply is parsed, grouped and copied into the
 * list the adapter already holds, and the raw JSON is cached for the next start. Command 3006
 * deletes records by time range chosen in a dialog, and a successful delete triggers a new 3005
 * request. Tapping a day row opens the detail screen with that day's records, and a RESULT_OK from
 * it triggers another refresh.
 */
package com.quadanex.cleanrobot.ui.home.history;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.HistoryAdapter;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.util.FileCacheUtil;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.mivevo.log.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivityHistory extends BaseActivity {

    private RelativeLayout historyLayout;
    private RelativeLayout noneHistoryLayout;
    private ImageView deleteImage;
    private TextView areaText;
    private TextView timeText;
    private ListView listView;
    private Dialog deleteDialog;
    /**
     * Filled once, when the delete dialog is first built, in the order three days, thirty days,
     * all, so list index 0 to 2 selects the cutoff in the confirm handler.
     */
    private ArrayList<RadioButton> deleteRadioButtons;
    private HistoryAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so it must be cleared and refilled in
     * place, never reassigned, for notifyDataSetChanged to show new rows.
     */
    private List<HistoryInfo> historyList;
    /**
     * Sum of getCleanRate over every parsed record, reset at the start of each parse and shown
     * unformatted in timeText.
     */
    private int cleanRateTotal;
    /**
     * Sum of raw getTotalArea values, shown divided by 100.
     */
    private int totalArea;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_history);
        setTitleById(R.string.history_title);
        historyLayout = (RelativeLayout) findViewById(R.id.history_layout);
        noneHistoryLayout = (RelativeLayout) findViewById(R.id.history_none_layout);
        deleteImage = (ImageView) findViewById(R.id.history_delete_image);
        areaText = (TextView) findViewById(R.id.history_area_text);
        timeText = (TextView) findViewById(R.id.history_time_text);
        listView = (ListView) findViewById(R.id.history_list_view);
        historyList = new ArrayList<>();
        deleteRadioButtons = new ArrayList<>();

        adapter = new HistoryAdapter(context, historyList);
        listView.setAdapter(adapter);

        // The cache is read first so the last known records show at once; the 3005 reply then
        // replaces them.
        initDataFromCache();
        requestHistory();
    }

    @Override
    protected void initView() {
        deleteImage.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The guard keeps a tap on a position past the list's end from reaching get.
                if (position < historyList.size()) {
                    HistoryInfo info = historyList.get(position);
                    // Month header rows hold no records, so only day rows open the detail screen;
                    // a day row's infoList holds every record grouped into that day.
                    if(info.getFlag() != HistoryInfo.FLAG_TITLE) {
                        Intent intent = new Intent(context, ActivityHistoryDetail.class);
                        intent.putParcelableArrayListExtra("InfoList", info.getInfoList());
                        // Request code 1 is matched in onActivityResult to refresh after the
                        // detail screen deletes something.
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history_delete_image:
                showDeleteDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessageReceived(int cmdID,int rspID ,String jsonMsg, byte[]binaryMsg,int msgLen) {
        super.onMessageReceived(cmdID, rspID, jsonMsg, binaryMsg, msgLen);
        switch (cmdID) {
            case 3005: // 查询清扫记录
                // A non-zero result leaves the current list and the cache untouched.
                if (response.getResult() == 0) {
                    try {
                        JsonObject info = response.getInfo();
                        parseHistoryInfo(info);
                        // The raw info JSON is cached only after parsing returns, and
                        // initDataFromCache reads it back under the same "historyMap" key.
                        FileCacheUtil.writeObject(info.toString(), context, "historyMap");
                    } catch (Exception e) {
                        Logger.error("ActivityHistory", "clean info Exception : ", e);
                    }
                }
                break;
            case 3006: // 删除清扫记录
                if (response.getResult() == 0) {
                    // After a successful delete the list is fetched again rather than edited
                    // locally, so rows and totals always come from a fresh 3005 reply.
                    requestHistory();
                    // Toasts are posted to the UI thread, in the same way showHistoryList posts
                    // its view updates.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.getInstance(context).show(getString(R.string.delete_successfully));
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

    /**
     * 请求历史清扫记录
     */
    private void requestHistory() {
        // The query takes no params; its reply arrives in onMessageReceived under cmdID 3005.
        NetRequestManager.getInstance().sendRequest(this, 3005, null);
    }

    /**
     * 从缓存加载历史清扫记录
     */
    private void initDataFromCache() {
        Logger.info("ActivityHistory", "initDataFromCache");
        try {
            // Any failure here, such as no cache yet or unparsable text, is only logged and leaves
            // the list empty until the network reply.
            String result = (String) FileCacheUtil.readObject(context, "historyMap");
            JsonParser parser = new JsonParser();
            JsonObject info = parser.parse(result).getAsJsonObject();
            parseHistoryInfo(info);
        } catch (Exception e) {
            Logger.error("ActivityHistory", "initDataFromCache Exception : ", e);
        }
    }

    private void parseHistoryInfo(JsonObject info) {
        if (info == null) {
            Logger.warn("ActivityHistory", "parseInfo info is null !");
        } else {
            // This local list shadows the field; records are collected here and only copied into
            // the adapter's list on the UI thread.
            List<HistoryInfo> historyList = new ArrayList<>();
            // Totals restart from zero so that repeated parses (cache, then each refresh) don't
            // add up.
            cleanRateTotal = 0;
            totalArea = 0;

            try {

                // If "cleantask" is missing or an element fails to parse, the catch below keeps
                // the records added before the failure, and grouping still runs on them.
                JsonArray cleanInfoList = info.getAsJsonArray("cleantask");
                HistoryInfo historyInfo;
                JsonObject child;
                String dataTime;
                String titleTime;
                // SimpleDateFormat uses the device's default time zone, so month and day grouping
                // follows local time.
                SimpleDateFormat titleFormat = new SimpleDateFormat("yyyy-MM");
                SimpleDateFormat dataFormat = new SimpleDateFormat("MM-dd");
                Date date = new Date();

                for (JsonElement value : cleanInfoList) {
                    child = value.getAsJsonObject();
                    historyInfo = new Gson().fromJson(child, HistoryInfo.class);
                    // beginTime is in seconds; multiplying by 1000L gives milliseconds in long
                    // arithmetic.
                    date.setTime(historyInfo.getBeginTime() * 1000L);
                    titleTime = titleFormat.format(date);
                    dataTime = dataFormat.format(date);
                    historyInfo.setTitleTime(titleTime);
                    historyInfo.setDataTime(dataTime);
                    historyList.add(historyInfo);
                    totalArea += historyInfo.getTotalArea();
                    cleanRateTotal += historyInfo.getCleanRate();
                }

            } catch (Exception e) {
                Logger.error("ActivityHistory", "query device clean info Exception : ", e);
            }

            // Grouping walks records in reply order and compares each only with the one before it,
            // so a header or day row starts wherever the month or day string changes. Example:
            // records on day A, day A and day B of one month give a header, a day row holding two
            // records with areas and rates summed, then a day row holding one.
            List<HistoryInfo> showList = new ArrayList<>();

            String dataTime = "";
            String titleTime = "";
            for (HistoryInfo historyInfo : historyList) {
                Logger.info("ActivityHistory", "parseInfo -> historyInfo : " + historyInfo);
                if (!TextUtils.equals(titleTime, historyInfo.getTitleTime())) {
                    titleTime = historyInfo.getTitleTime();
                    // Clearing dataTime after a new header forces a fresh day row under it, so the
                    // else branch below always appends to a day row, never to a header.
                    dataTime = "";
                    HistoryInfo newTitleInfo = new HistoryInfo();
                    newTitleInfo.setTitleTime(titleTime);
                    newTitleInfo.setFlag(HistoryInfo.FLAG_TITLE);
                    showList.add(newTitleInfo);
                }
                if(!TextUtils.equals(dataTime, historyInfo.getDataTime())) {
                    dataTime = historyInfo.getDataTime();
                    HistoryInfo newDatainfo = new HistoryInfo();
                    ArrayList<HistoryInfo> infoList = new ArrayList<>();
                    infoList.add(historyInfo);
                    newDatainfo.setInfoList(infoList);
                    // Day totals start from the new object's own values plus the first record;
                    // later records of the same day are added in the else branch.
                    newDatainfo.setTotalArea(newDatainfo.getTotalArea() + historyInfo.getTotalArea());
                    newDatainfo.setCleanRate(newDatainfo.getCleanRate() + historyInfo.getCleanRate());
                    newDatainfo.setDataTime(dataTime);
                    newDatainfo.setFlag(HistoryInfo.FLAG_INFO);
                    showList.add(newDatainfo);
                } else {
                    // The last element is the current day row, because a header is always followed
                    // at once by a day row.
                    HistoryInfo addInfo = showList.get(showList.size() - 1);
                    addInfo.getInfoList().add(historyInfo);
                    addInfo.setTotalArea(addInfo.getTotalArea() + historyInfo.getTotalArea());
                    addInfo.setCleanRate(addInfo.getCleanRate() + historyInfo.getCleanRate());
                }
            }

            showHistoryList(showList);
        }
    }

    /**
     * 显示列表
     */
    private void showHistoryList(final List<HistoryInfo> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clear and addAll keep the adapter's list instance; an empty result switches to
                // the empty-state layout.
                historyList.clear();
                historyList.addAll(list);
                if (historyList != null && historyList.size() > 0) {
                    showHistory();
                } else {
                    showNoneHistory();
                }

            }
        });
    }

    /**
     * 有历史清扫记录
     */
    private void showHistory() {
        Logger.info("ActivityHistory", "setHasHistory");

        historyLayout.setVisibility(View.VISIBLE);
        noneHistoryLayout.setVisibility(View.GONE);
        deleteImage.setVisibility(View.VISIBLE);
        timeText.setText(String.valueOf(cleanRateTotal));

        DecimalFormat form = new DecimalFormat("#0.0");
        // Area is divided by 100 and shown with one decimal, e.g. a total of 1234 shows as "12.3".
        areaText.setText(form.format(totalArea / 100f));

        adapter.notifyDataSetChanged();
    }

    /**
     * 无历史清扫记录
     */
    private void showNoneHistory() {
        Logger.info("ActivityHistory", "setNoneHistory");
        historyLayout.setVisibility(View.GONE);
        noneHistoryLayout.setVisibility(View.VISIBLE);
        deleteImage.setVisibility(View.GONE);
    }


    /**
     * Times arrive in milliseconds and are sent as whole seconds cast to int; here the leading
     * param is "1" with two times, while the detail screen sends "0" with a task id.
     */
    public void deleteHistoryBetween(long start, long end) {
        ArrayList<String> params = NetRequestManager.getInstance().resetParams();
        params.add("1");
        params.add(((int) (start / 1000)) + "");    //开始时间
        params.add(((int) (end / 1000)) + "");      //结束时间
        NetRequestManager.getInstance().sendRequest(this, 3006, params);
    }

    /**
     * 删除列表item
     */
    private void showDeleteDialog() {

        // The dialog is built once and reused, so the radio buttons are added to the list only on
        // the first call.
        if (deleteDialog == null) {
            deleteDialog = new Dialog(this);
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deleteDialog.setContentView(R.layout.dialog_history_delete);
            deleteDialog.setCanceledOnTouchOutside(false);
            Button positiveButton = (Button) deleteDialog.findViewById(R.id.dialog_positive_button);
            Button negativeButton = (Button) deleteDialog.findViewById(R.id.dialog_negative_button);
            RadioButton deleteThree = (RadioButton) deleteDialog.findViewById(R.id.dialog_checkbox_del_days);
            RadioButton deleteMonth = (RadioButton) deleteDialog.findViewById(R.id.dialog_checkbox_del_month);
            RadioButton deleteAll = (RadioButton) deleteDialog.findViewById(R.id.dialog_checkbox_del_all);

            deleteRadioButtons.add(deleteThree);
            deleteRadioButtons.add(deleteMonth);
            deleteRadioButtons.add(deleteAll);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first checked option picks the cutoff and its break leaves the loop;
                    // with none checked no request is sent, but the dialog still closes.
                    for (int i = 0; i < 3; i++) {
                        if (deleteRadioButtons.get(i).isChecked()) {
                            if (i == 0) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(new Date());
                                // The cutoff is three days before now; the start of 0 is the
                                // epoch, so the range covers everything before the cutoff.
                                calendar.add(Calendar.DAY_OF_MONTH, -3);
                                long endTime = calendar.getTime().getTime();
                                deleteHistoryBetween(0, endTime);
                                break;
                            } else if (i == 1) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(new Date());
                                // Same as the first option, with the cutoff thirty days before
                                // now.
                                calendar.add(Calendar.DAY_OF_MONTH, -30);
                                long endTime = calendar.getTime().getTime();
                                deleteHistoryBetween(0, endTime);
                                break;
                            } else if (i == 2) {
                                // The cutoff is the current time, so the range covers all records
                                // up to now.
                                long endTime = System.currentTimeMillis();
                                deleteHistoryBetween(0, endTime);
                                break;
                            }
                        }
                    }

                    if (deleteDialog != null) {
                        deleteDialog.dismiss();
                    }
                }
            });

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (deleteDialog != null) {
                        deleteDialog.dismiss();
                    }
                }
            });

        }

        deleteDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The detail screen sets RESULT_OK when it sends a delete request, so the list is fetched
        // again.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            /*详情页删除记录后重新请求*/
            requestHistory();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away so its window isn't left attached,
        // and the reference is dropped.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        super.onDestroy();
    }
}
