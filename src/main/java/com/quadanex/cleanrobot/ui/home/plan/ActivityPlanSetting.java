/*
 * Edits one cleaning plan, a time of day plus a set of weekdays, and sends it to the server as
 * command 3018. When started with a PlanTimeInfo extra, it loads that plan's time, repeat flag and
 * weekdays and reuses its orderId. Otherwise it starts from the current clock time and makes an
 * orderId from the current time in seconds. The two wheels store the chosen hour and minute in
 * fields, and the seven checkboxes form a weekday bitmask. A successful reply sets RESULT_OK and
 * closes the screen, which makes the list screen refetch.
 */
package com.quadanex.cleanrobot.ui.home.plan;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.mivevo.log.Logger;
import com.weidongjian.meitu.wheelviewdemo.view.LoopView;
import com.weidongjian.meitu.wheelviewdemo.view.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * @description：设置定时清扫计划
 */

public class ActivityPlanSetting extends BaseActivity{
    private TextView saveText;

    private LoopView hourLoop;

    private LoopView minuteLoop;

    private Switch repeatSwitch;

    /**
     * The plan being edited, or null for a new one. It decides which orderId is sent.
     */
    private PlanTimeInfo planInfo;

    /**
     * Wheel index for hours (0–23) and minutes (0–59). They start from the plan or the clock and
     * are then updated by the wheel listeners.
     */
    private int hour;

    private int minute;

    /**
     * Order matters: index i is bit i of the weekday mask, from Sunday at bit 0 to Saturday at bit
     * 6.
     */
    private List<CheckBox> weekCheckBoxes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before initTimeWheels, because it sets hour and minute, which become the
        // wheels' initial positions. It also needs repeatSwitch and weekCheckBoxes to be bound
        // already.
        readPlanInfo();
        initTimeWheels();
    }

    @Override
    protected void initData() {
        setContentView(R.layout.activity_plan_setting);
        setTitleById(R.string.plan_title);
        saveText = (TextView) findViewById(R.id.plan_setting_save_text);
        repeatSwitch = (Switch) findViewById(R.id.plan_setting_repeat_switch);
        hourLoop = (LoopView) findViewById(R.id.plan_setting_left_loop_view);
        minuteLoop = (LoopView) findViewById(R.id.plan_setting_right_loop_view);
        CheckBox sundayCB =(CheckBox) findViewById(R.id.plan_setting_sun_checkbox);
        CheckBox mondayCB =(CheckBox) findViewById(R.id.plan_setting_mon_checkbox);
        CheckBox tuesdayCB =(CheckBox) findViewById(R.id.plan_setting_tue_checkbox);
        CheckBox wednesdayCB =(CheckBox) findViewById(R.id.plan_setting_wed_checkbox);
        CheckBox thursdayCB =(CheckBox) findViewById(R.id.plan_setting_thu_checkbox);
        CheckBox fridayCB =(CheckBox) findViewById(R.id.plan_setting_fri_checkbox);
        CheckBox saturdayCB =(CheckBox) findViewById(R.id.plan_setting_sat_checkbox);

        weekCheckBoxes = new ArrayList<>();
        weekCheckBoxes.add(sundayCB);
        weekCheckBoxes.add(mondayCB);
        weekCheckBoxes.add(tuesdayCB);
        weekCheckBoxes.add(wednesdayCB);
        weekCheckBoxes.add(thursdayCB);
        weekCheckBoxes.add(fridayCB);
        weekCheckBoxes.add(saturdayCB);
    }

    @Override
    protected void initView() {
        saveText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.plan_setting_save_text:
                savePlanTime();
                break;
        }
    }

    /**
     * 保存计划
     */
    private void savePlanTime(){
        Log.e("ActivityPlanSetting","savePlanTime");
        int weekDays = getWeekDays();
        // A mask of 0 means no day is checked, so the save is refused with a toast.
        if (weekDays < 1){
            ToastHelper.getInstance(context).show(getResources().getString(R.string.plan_check_one_tip));
        }else{
            // A new plan's id is the current Unix time in seconds, cast to int. An edited plan
            // keeps its id, so the server updates it.
            int orderId = planInfo == null ? (int)(System.currentTimeMillis()/1000) : planInfo.getOrderId();
            // Minutes after midnight; for example, 7:30 gives 7 * 60 + 30 = 450.
            int dayTime = hour * 60 + minute;
            boolean isRepeat = repeatSwitch.isChecked();
            List<String> params = NetRequestManager.getInstance().resetParams();
            params.add(AppCache.deviceId+"");
            params.add(orderId + "");
            // Enable is always sent as "true", so saving also switches on a plan that was turned
            // off.
            params.add("true");
            params.add(isRepeat + "");
            params.add(dayTime + "");
            params.add(weekDays + "");

            NetRequestManager.getInstance().sendRequest(this,3018,params);
        }
    }

    /**
     * 处理消息
     * @param cmdID
     * @param jsonMsg
     */
    @Override
    public void handleNetJsonMessage(int cmdID, String jsonMsg) {
        super.handleNetJsonMessage(cmdID, jsonMsg);
        if (response==null){
            return;
        }
        switch (cmdID){
            case 3018:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a success result closes the screen. Otherwise the screen stays open
                        // with the inputs unchanged.
                        if (response.getResult()==0){
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
                break;
        }
    }

    /**
     * 显示开始时间
     */
    private void initTimeWheels() {
        ArrayList<String> hourValues = new ArrayList<>();
        // Each wheel item's index equals its value, so the index from the listener is stored
        // directly as the hour.
        for (int i=0;i<24;i++){
            hourValues.add(i + "");
        }
        hourLoop.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                hour = index;
            }
        });
        hourLoop.setItems(hourValues);
        // 设置初始位置
        hourLoop.setInitPosition(hour);
        // 设置字体大小
        hourLoop.setTextSize(20F);
        hourLoop.setViewPadding(10,0,0,10);

        ArrayList<String> minuteValues = new ArrayList<>();
        // The minute wheel works the same way: index 0–59 equals the minute.
        for (int i=0;i<60;i++){
            minuteValues.add(i + "");
        }
        minuteLoop.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                minute = index;
            }
        });
        minuteLoop.setItems(minuteValues);
        // 设置初始位置
        minuteLoop.setInitPosition(minute);
        // 设置字体大小
        minuteLoop.setTextSize(20F);
        minuteLoop.setViewPadding(10,0,0,10);
    }

    /**
     * 读取传入的计划并初始化时间、重复和星期
     */
    private void readPlanInfo() {
        Intent intent = getIntent();
        // With no intent, hour and minute stay 0, so the wheels start at 0:00.
        if (intent ==null){
            return;
        }
        planInfo = (PlanTimeInfo) intent.getSerializableExtra("PlanTimeInfo");
        if (planInfo == null){
            useCurrentTime();
        }else{
            int dayTime = planInfo.getDayTime();
            // Splits minutes after midnight; for example, 1290 gives hour 21 and minute 30.
            hour = dayTime/60;
            minute = dayTime%60;
            // A repeat value of 1 means on; any other value leaves the switch off.
            repeatSwitch.setChecked(planInfo.getRepeat() == 1);
            setWeekDays(planInfo.getWeekday());
        }
    }

    /**
     * 显示默认选择时间
     */
    private void useCurrentTime() {
        Calendar cal = Calendar.getInstance();
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
    }

    /**
     * 获取重复星期
     * @return
     */
    private int getWeekDays(){
        int days = 0;
        for (int i=0;i<weekCheckBoxes.size();i++){
            CheckBox checkBox = weekCheckBoxes.get(i);
            if (checkBox.isChecked()){
                // Sets the bit of each checked day. For example, Monday and Friday checked give (1
                // << 1) | (1 << 5) = 2 | 32 = 34.
                days = days | (1 << i);
            }
        }
        Logger.debug("ActivityPlanSetting","weekDays : " + days);
        return days;
    }

    /**
     * 设置重复星期
     * @param days
     */
    private void setWeekDays(int days){
        for (int i=0;i<weekCheckBoxes.size();i++){
            CheckBox checkBox = weekCheckBoxes.get(i);
            // The reverse of getWeekDays: a mask of 34 checks Monday and Friday. Bits above 6 have
            // no box and are ignored.
            checkBox.setChecked( ((1 << i) & days) > 0);
        }
    }
}
