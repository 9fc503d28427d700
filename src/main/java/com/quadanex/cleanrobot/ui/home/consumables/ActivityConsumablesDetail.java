/*
 * Shows one consumable, passed in as the "ConsumablesInfo" extra, and lets the user reset its
 * usage. initData reads the item and closes the screen if it is absent. Otherwise it fills the
 * image, texts and title, then showUsage writes the hours used and the percentage left. The reset
 * button opens a confirm dialog that sends a reset for the item's type; a successful 3517 reply
 * zeroes the usage locally and redraws it. The buy button only shows a toast.
 */
package com.quadanex.cleanrobot.ui.home.consumables;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.ConsumablesInfo;
import com.quadanex.cleanrobot.dialog.MessageDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.views.ImageToast;

public class ActivityConsumablesDetail extends BaseActivity {

    private ImageView image;
    private TextView workedText, remainingText, descriptionText, noteText;
    private Button buyButton;
    private Button resetButton;

    /**
     * Filled from the intent in initData. showUsage, the dialog and the 3517 handler all read it,
     * so it must be non-null before any of them runs.
     */
    private ConsumablesInfo consumableInfo;
    private String consumableName;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_consumables_detail);
        setTitleById(R.string.setting_consumables);

        image = (ImageView) findViewById(R.id.consumables_detail_image);
        workedText = (TextView) findViewById(R.id.consumables_worked_text);
        remainingText = (TextView) findViewById(R.id.consumables_remaining_text);
        descriptionText = (TextView) findViewById(R.id.consumables_description_text);
        noteText = (TextView) findViewById(R.id.consumables_note_text);
        buyButton = (Button) findViewById(R.id.consumables_buy_now_button);
        resetButton = (Button) findViewById(R.id.consumables_reset_button);

        Intent intent = getIntent();
        if (intent==null){
            finish();
        }else {
            consumableInfo = (ConsumablesInfo) intent.getSerializableExtra("ConsumablesInfo");
            if (consumableInfo == null){
                finish();
            }else {
                consumableName = consumableInfo.getName();
                // Replaces the generic title set above with the item name, which is also reused in
                // the reset button label and the dialog texts.
                setTitleText(consumableName);

                resetButton.setText(consumableName + getString(R.string.consumables_reset));
                image.setImageResource(consumableInfo.getResId());
                descriptionText.setText(consumableInfo.getDescription());
                String note = consumableInfo.getNote();
                // The list screen gives a note only to the filter, so for the other parts the note
                // view is hidden.
                if (TextUtils.isEmpty(note)){
                    noteText.setVisibility(View.GONE);
                }else {
                    noteText.setVisibility(View.VISIBLE);
                    noteText.setText(note);
                }

                showUsage();
            }
        }
    }

    /**
     * Appends units to the raw values; for example, usage 12 shows "12h" and percentage 75 shows
     * "75%".
     */
    private void showUsage() {
        workedText.setText(consumableInfo.getUsageTime()+"h");
        remainingText.setText(consumableInfo.getPercentage()+"%");
    }

    @Override
    protected void initView() {
        buyButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.consumables_buy_now_button:
                Toast.makeText(context, getString(R.string.consumables_coming_soon), Toast.LENGTH_SHORT).show();
                break;
            case R.id.consumables_reset_button:
                showResetDialog();
                break;
        }
    }

    @Override
    public void handleNetJsonMessage(int cmdID, final String jsonMsg) {
        super.handleNetJsonMessage(cmdID, jsonMsg);

        switch (cmdID) {
            case 3517:
                dismissLoadingDialog();
                // On success the item is set to 0 hours and 100% locally instead of being re-read
                // from the device. A non-zero result leaves the display as it was.
                if (response.getResult() == 0) {
                    consumableInfo.setUsageTime(0);
                    consumableInfo.setPercentage(100);
                    // The toast and text updates are posted to the UI thread because views may
                    // only be changed there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new ImageToast(context).show();
                            showUsage();
                        }
                    });
                }
                break;
        }
    }

    /**
     * The device call runs only from the OK button, behind a loading dialog that the 3517 handler
     * dismisses. Cancel passes a null listener.
     */
    private void showResetDialog() {
        MessageDialog dialog = new MessageDialog(this)
                .build()
                .setTitle(getString(R.string.consumables_reset_title,consumableName))
                .setMessage(getString(R.string.consumables_reset_summery, consumableName))
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoadingWithTimeout();
                        // Sends the item's type, which the list screen sets to 1 through 4, rather
                        // than its name or list position.
                        NativeCaller.DeviceResetConsumables(consumableInfo.getType());
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);
        dialog.show();
    }

}
