/*
 * Lists the four consumable parts with their usage and opens a detail screen for the one tapped.
 * initConsumables builds the list once from parallel arrays. Every onResume asks the device for
 * current usage, and the 3516 reply writes the four usage times into the list by index before the
 * adapter is refreshed. Tapping an item passes its ConsumablesInfo to ActivityConsumablesDetail;
 * coming back triggers onResume and a fresh request.
 */
package com.quadanex.cleanrobot.ui.home.consumables;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.ConsumablesAdapter;
import com.quadanex.cleanrobot.bean.ConsumablesInfo;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.util.AppCache;
import com.mivevo.log.Logger;

import java.util.ArrayList;

public class ActivityConsumables extends BaseActivity {

    private ListView listView;
    /**
     * The adapter and the click listener share this list, so entries are updated in place. Index i
     * matches the i-th element of every array in initConsumables.
     */
    private ArrayList<ConsumablesInfo> consumables;
    private ConsumablesAdapter adapter;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_consumables);
        setTitleById(R.string.setting_consumables);

        listView = (ListView) findViewById(R.id.consumables_list_view);

        initConsumables();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, so usage is re-read after a reset in the detail
        // screen as well as on first display.
        requestConsumables();
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }

    @Override
    public void handleNetJsonMessage(int cmdID, String jsonMsg) {
        super.handleNetJsonMessage(cmdID, jsonMsg);

        switch (cmdID) {
            case 3516:
                dismissLoadingDialog();
                // A non-zero result leaves the list unchanged and skips the adapter refresh.
                if (response.getResult() == 0) {
                    try {
                        JsonObject info = response.getInfo();
                        // Index order must match the list built in initConsumables: main brush,
                        // side brush, filter, mop.
                        int[] time = new int[4];
                        // All four values are read before the loop. A missing or non-numeric key
                        // therefore throws into the catch with no entry updated, although the
                        // adapter is still refreshed afterwards.
                        time[0] = info.get("main_brush_time").getAsInt();
                        time[1] = info.get("side_brush_time").getAsInt();
                        time[2] = info.get("filter_time").getAsInt();
                        time[3] = info.get("dishcloth_time").getAsInt();
                        // Bounded by both lengths, so a list shorter than four can't cause an
                        // out-of-range index.
                        for (int i = 0; i < time.length && i < consumables.size(); i++) {
                            Logger.d("ActivityConsumables", "setUsageTime " + i + " time : " + time[i]);
                            consumables.get(i).setUsageTime(time[i]);
                        }
                    } catch (Exception e) {
                        Logger.e("ActivityConsumables", "syncDeviceList Exception :", e);
                    }
                    // The adapter refresh is posted to the UI thread because list views must be
                    // changed there, whichever thread delivered the reply.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
        }
    }

    /**
     * The arrays are parallel and read by the same index, so adding a consumable means adding an
     * entry to each one. The loop length comes from names, so any array shorter than names would
     * throw.
     */
    private void initConsumables() {
        consumables = new ArrayList<>();
        int[] resIds = new int[]{
                R.drawable.consumables_main_brush,
                R.drawable.consumables_side_brush,
                R.drawable.consumables_filter,
                R.drawable.consumables_mop
        };
        int[] types = new int[]{
                1,
                2,
                3,
                4
        };
        // Full life stored with each item; for example, the main brush gets 300 and the mop 100.
        int[] totalTimes = new int[]{
                300,
                200,
                150,
                100
        };
        String[] names = new String[]{
                getString(R.string.consumables_main_brush),
                getString(R.string.consumables_side_brush),
                getString(R.string.consumables_filter),
                getString(R.string.consumables_mop),
        };
        String[] descriptions = new String[]{
                getString(R.string.consumables_main_brush_description),
                getString(R.string.consumables_side_brush_description),
                getString(R.string.consumables_filter_description),
                getString(R.string.consumables_mop_description),
        };
        // Only the filter has a note. The others get an empty string, which the detail screen
        // treats as no note.
        String[] notes = new String[]{
                "",
                "",
                getString(R.string.consumables_filter_note),
                "",
        };
        for (int i = 0; i < names.length; i++) {
            ConsumablesInfo info = new ConsumablesInfo();
            info.setType(types[i]);
            info.setName(names[i]);
            info.setResId(resIds[i]);
            info.setTotalTime(totalTimes[i]);
            info.setDescription(descriptions[i]);
            info.setNote(notes[i]);
            consumables.add(info);
        }
        adapter = new ConsumablesAdapter(this, consumables);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConsumablesInfo info = consumables.get(position);
                Intent intent = new Intent(context, ActivityConsumablesDetail.class);
                // The key must match the one ActivityConsumablesDetail reads with
                // getSerializableExtra.
                intent.putExtra("ConsumablesInfo", info);
                startActivity(intent);
            }
        });
    }

    private void requestConsumables() {
        showLoadingWithTimeout();
        NativeCaller.DeviceGetConsumablesParams(AppCache.deviceId);
    }

}
