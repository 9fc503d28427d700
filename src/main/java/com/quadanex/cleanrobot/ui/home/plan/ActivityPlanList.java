/*
 * Shows the device's scheduled cleaning plans. It first displays the copy cached in
 * "planTimeFile", then asks the server for the current list with command 3022, keyed by
 * AppCache.deviceId. Replies arrive in handleNetJsonMessage. A 3022 reply is parsed, sorted,
 * cached and copied into planList. A successful 3018 save triggers a refetch, and a successful
 * 3020 delete removes the entry at selectedPosition. Adding or editing opens ActivityPlanSetting
 * with request code 1, and a RESULT_OK return refetches the list. planList is the list PlanAdapter
 * was built on, so it is only changed in place, and showPlanList switches between the empty layout
 * and the list.
 */
package com.quadanex.cleanrobot.ui.home.plan;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.PlanAdapter;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;
import com.quadanex.cleanrobot.dialog.MessageDialog;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.FileCacheUtil;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.mivevo.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @description：显示定时计划列表
 */

public class ActivityPlanList extends BaseActivity implements PlanAdapter.PlanItemListener{

    private ImageView addImage;

    private RelativeLayout planNoneLayout;

    private ListView planListView;

    private ArrayList<PlanTimeInfo> planList;

    private PlanAdapter planAdapter;

    /**
     * Index of the plan chosen by long press. deleteSelectedPlan reads it to build the 3020
     * request, and removeSelectedPlan reads it again when the reply arrives, so it has to point at
     * the same entry at both moments.
     */
    private int selectedPosition = 0;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_plan_list);
        setTitleById(R.string.plan_title);
        planNoneLayout = (RelativeLayout) findViewById(R.id.plan_none_layout);
        addImage = (ImageView) findViewById(R.id.plan_add_image);
        planListView = (ListView) findViewById(R.id.plan_list_view);

        // The cached list is shown until the server answers. A null result (nothing cached yet) is
        // replaced with an empty list, so the adapter never gets null.
        planList = FileCacheUtil.readList(context, "planTimeFile");
        if (planList == null){
            planList = new ArrayList<PlanTimeInfo>();
        }
        Logger.debug("ActivityPlanList","mPlanList : " + planList.size());
        planAdapter = new PlanAdapter(this, planList);
        planAdapter.setListener(this);
        planListView.setAdapter(planAdapter);

        // The cache is shown first, and the fetched list replaces it later through the 3022 reply.
        showPlanList();
        requestPlanList();
    }

    /**
     * 请求定时清扫计划列表
     */
    private void requestPlanList() {
        // Parameters are appended in order to the list returned by resetParams. For 3022 the
        // device id is the only one.
        List<String> params = NetRequestManager.getInstance().resetParams();
        params.add(AppCache.deviceId+"");
        NetRequestManager.getInstance().sendRequest(context,3022,params);
    }

    @Override
    protected void initView() {
        addImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.plan_add_image:
                // The cap of 16 plans is counted from the adapter's items. At 16 a toast is shown
                // and the editor is not opened.
                if (planAdapter.getCount()>=16){
                    ToastHelper.getInstance(context).show(getResources().getString(R.string.plan_limit));

                }else{
                    // No PlanTimeInfo extra is passed, so ActivityPlanSetting treats this as a new
                    // plan and gives it a fresh orderId.
                    startActivityForResult(new Intent(this,ActivityPlanSetting.class) , 1 );
                }
                break;
        }
    }

    /**
     * 设置前面开关单击回调
     * @param item
     */
    @Override
    public void onSwitchToggled(PlanTimeInfo item) {
        // The whole plan is resent with command 3018. The list is not updated locally; the success
        // reply triggers a full refetch.
        savePlan(item);
    }

    /**
     * 设置点击item回调
     * @param position
     */
    @Override
    public void onItemClick(int position) {
        PlanTimeInfo planInfo = planList.get(position);
        Intent intent = new Intent(context,ActivityPlanSetting.class);
        // The plan travels as a Serializable extra. The editor keeps its orderId, so saving
        // updates this plan rather than adding one.
        intent.putExtra("PlanTimeInfo",planInfo);
        startActivityForResult(intent,1);
    }

    /**
     * 设置item长按回调
     * @param position
     */
    @Override
    public void onItemLongClick(int position) {
        Logger.debug("ActivityPlanList","onItemLongClick position : " + position);
        selectedPosition = position;
        showDeleteDialog();
    }

    /**
     * 处理网络消息
     * @param cmdID
     * @param jsonMsg
     */
    @Override
    public void handleNetJsonMessage(int cmdID, String jsonMsg) {
        super.handleNetJsonMessage(cmdID, jsonMsg);
        // response is filled by the super call. When it is null, every command is ignored.
        if (response == null){
            return;
        }

        switch (cmdID){
            case 3022:
                // A result of 0 means success. Any other result leaves the list and cache as they
                // are.
                if (response.getResult()==0){
                    parsePlanList();
                }
                break;
            case 3018:
                if (response.getResult()==0){
                    requestPlanList();
                }
                break;
            case 3020:
                if (response.getResult()==0){
                    removeSelectedPlan();
                }
                break;
        }
    }

    /**
     * 设置定制时钟的开关
     */
    private void savePlan(PlanTimeInfo planInfo){
        Logger.debug("ActivityPlanList","savePlan PlanTimeInfo : " + planInfo);
        if (planInfo != null){
            List<String> params = NetRequestManager.getInstance().resetParams();
            params.add(AppCache.deviceId+"");
            params.add(planInfo.getOrderId() + "");
            // The 1/0 ints for enable and repeat are sent as "true"/"false" strings; for example,
            // enable 1 becomes "true". dayTime (minutes after midnight) and weekday (day bitmask)
            // are passed through unchanged.
            params.add((planInfo.getEnable() == 1) + "");
            params.add((planInfo.getRepeat() == 1) + "");
            params.add(planInfo.getDayTime() + "");
            params.add(planInfo.getWeekday() + "");
            NetRequestManager.getInstance().sendRequest(this,3018,params);
        }
    }

    /**
     * 刷新定时清扫计划列表
     */
    private void showPlanList() {
        // The visibility switch and notifyDataSetChanged run through runOnUiThread, so views are
        // only touched on the UI thread whichever caller reaches here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (planList.isEmpty()){
                    planNoneLayout.setVisibility(View.VISIBLE);
                    planListView.setVisibility(View.GONE);
                }else{
                    planNoneLayout.setVisibility(View.GONE);
                    planListView.setVisibility(View.VISIBLE);
                    planAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * 解析定时清扫列表数据
     */
    private void parsePlanList() {
        ArrayList<PlanTimeInfo> planTimes = new ArrayList<>();
        PlanTimeInfo planTime;
        try {
            // Both early returns skip the cache write and the refill. A missing info object or an
            // empty devinfo array therefore leaves the previous list on screen.
            if (response.getInfo()==null){
                return;
            }
            // Expected shape: info.devinfo is an array of device objects, each holding a taskList
            // array. Every task object is mapped by Gson onto a PlanTimeInfo.
            JsonArray devInfos = response.getInfo().get("devinfo").getAsJsonArray();

            if (devInfos.size()<=0){
                return;
            }
            JsonObject globalInfo;
            JsonArray tasks;
            JsonObject taskJson;
            for (JsonElement dev : devInfos) {
                globalInfo = dev.getAsJsonObject();
                tasks = globalInfo.get("taskList").getAsJsonArray();
                Logger.debug("ActivityPlanList","get device global info : " + devInfos.toString());
                for (JsonElement task : tasks) {
                    taskJson = task.getAsJsonObject();
                    planTime = new Gson().fromJson(taskJson,PlanTimeInfo.class);
                    planTimes.add(planTime);
                }
            }
            Logger.debug("ActivityPlanList","mPlanTimes : " + planList);
        }catch (Exception e){
            // A failure partway through keeps the tasks parsed before it. Those are still sorted,
            // cached and shown below, replacing the old list.
            Logger.error("ActivityPlanList","parseData Exception",e);
        }

        // Sorts ascending by dayTime, so the earliest time of day comes first.
        Collections.sort(planTimes,new PlanTimeComparator());

        // Overwrites the cache that initData reads on the next launch.
        FileCacheUtil.writeObject(planTimes, context, "planTimeFile");
        // planList is the list the adapter was built on, so it is refilled in place rather than
        // replaced, on the UI thread that the list view reads it from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                planList.clear();
                planList.addAll(planTimes);
            }
        });
        // Both runnables are either queued in this order or run at once in this order. Either way
        // the refill happens before the refresh reads planList.
        showPlanList();
    }
    public class PlanTimeComparator implements Comparator<PlanTimeInfo>{

        @Override
        public int compare(PlanTimeInfo o1, PlanTimeInfo o2) {
            return compareDayTime(o1,o2);
        }

        public int compareDayTime(PlanTimeInfo lp,PlanTimeInfo rp){
            // Negative when lp is earlier. For example, 480 (08:00) against 1290 (21:30) gives
            // -810, so 08:00 sorts first.
            return lp.getDayTime()-rp.getDayTime();
        }
    }

    /**
     * 删除定时清扫计划回调
     */
    private void removeSelectedPlan() {
        Logger.debug("ActivityPlanList","onItemDelete position = " + selectedPosition);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes by the index saved at long press and rewrites the cache from the edited
                // list; no refetch is sent.
                planList.remove(selectedPosition);
                FileCacheUtil.writeObject(planList, context, "planTimeFile");
            }
        });
        showPlanList();
    }

    /**
     * 显示删除计划对话框
     */
    private void showDeleteDialog(){
        // The dialog cannot be dismissed by back or outside touch. Only OK sends the delete;
        // Cancel has no listener, so no request is sent.
        new MessageDialog(this)
                .build()
                .setTitle(getResources().getString(R.string.note))
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.plan_sure_delete_plan))
                .setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        deleteSelectedPlan();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
    }

    /**
     * 发送删除所选计划的请求
     */
    public void deleteSelectedPlan() {
        // The server identifies the plan by orderId. The local entry is removed only after the
        // 3020 reply reports success.
        PlanTimeInfo planInfo = planList.get(selectedPosition);
        List<String> params = NetRequestManager.getInstance().resetParams();
        params.add(AppCache.deviceId+"");
        params.add(planInfo.getOrderId() + "");
        NetRequestManager.getInstance().sendRequest(this,3020,params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a save that the editor confirmed with RESULT_OK triggers a refetch. Leaving the
        // editor any other way changes nothing here.
        if (requestCode == 1 && resultCode == RESULT_OK){
            requestPlanList();
        }
    }
}
