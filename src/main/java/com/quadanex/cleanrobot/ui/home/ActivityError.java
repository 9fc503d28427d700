/*
 * Displays one device fault, given as the integer extra "faultCode" in the launching intent.
 * initData binds the image, the two text views and the OK button. It then closes the screen when
 * no usable code arrives, or hands the code to showFault, which picks a drawable, a title and a
 * detail string for it. The OK button, wired in initView, only closes the screen, so the bound
 * views are the only state kept.
 */
package com.quadanex.cleanrobot.ui.home;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;

public class ActivityError extends BaseActivity {

    /**
     * Set once in initData. showFault and initView both assume these views are already bound, so
     * they must run after the findViewById calls.
     */
    private ImageView imageView;
    private TextView titleText, detailText;
    private Button okButton;

    @Override
    protected void initData() {
        setContentView(R.layout.activity_error);
        setTitleById(R.string.fault_title);

        imageView = (ImageView) findViewById(R.id.error_image);
        titleText = (TextView) findViewById(R.id.error_title_text);
        detailText = (TextView) findViewById(R.id.error_detailed_text);
        okButton = (Button) findViewById(R.id.error_ok_button);

        Intent intent = getIntent();
        // A missing intent or a missing extra ends the screen before showFault runs, so the views
        // never show a partial fault.
        if (intent == null){
            finish();
        }else {
            // -1 is the default returned when "faultCode" is absent, so -1 can't serve as a real
            // code. For example, an intent with no extras yields -1 and the screen finishes.
            int faultCode = intent.getIntExtra("faultCode", -1);
            if (faultCode == -1 ) {
                finish();
            }else {
                showFault(faultCode);
            }
        }
    }

    @Override
    protected void initView() {
        // okButton is assigned in initData, so this listener setup depends on that having run
        // first.
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.error_ok_button:
                finish();
                break;
        }
    }

    /**
     * Maps a fault code to an image resource plus title and detail text, then writes all three to
     * the views. Several codes share entries: 502 and 518 use the same image and strings, as do
     * 513 and 514. 505, 506, 515, 521, 522 and 523 each use the generic device icon with their own
     * strings.
     */
    private void showFault(int code) {
        // Every matched case overwrites these defaults, so they only matter as the values the 516
        // case sets explicitly anyway.
        int res = 0;
        String title = "";
        String detailed = "";
        switch (code) {
            case 500:
                res = R.drawable.error_500;
                title = getString(R.string.fault_title_500);
                detailed = getString(R.string.fault_detailed_500);
                break;
            case 501:
                res = R.drawable.error_501;
                title = getString(R.string.fault_title_501);
                detailed = getString(R.string.fault_detailed_501);
                break;
            case 502:
                res = R.drawable.error_502;
                title = getString(R.string.fault_title_502_518);
                detailed = getString(R.string.fault_detailed_502_518);
                break;
            case 518:
                res = R.drawable.error_502;
                title = getString(R.string.fault_title_502_518);
                detailed = getString(R.string.fault_detailed_502_518);
                break;
            case 519:
                res = R.drawable.error_519;
                title = getString(R.string.fault_title_519);
                detailed = getString(R.string.fault_detailed_519);
                break;
            case 520:
                res = R.drawable.error_520;
                title = getString(R.string.fault_title_520);
                detailed = getString(R.string.fault_detailed_520);
                break;
            case 503:
                res = R.drawable.error_503;
                title = getString(R.string.fault_title_503);
                detailed = getString(R.string.fault_detailed_503);
                break;
            case 504:
                res = R.drawable.error_504;
                title = getString(R.string.fault_title_504);
                detailed = getString(R.string.fault_detailed_504);
                break;
            case 505:
                res = R.drawable.icon_device;
                title = getString(R.string.fault_title_505);
                detailed = getString(R.string.fault_detailed_505);
                break;
            case 506:
                res = R.drawable.icon_device;
                title = getString(R.string.fault_title_506);
                detailed = getString(R.string.fault_detailed_506);
                break;
            case 510:
                res = R.drawable.error_510;
                title = getString(R.string.fault_title_510);
                detailed = getString(R.string.fault_detailed_510);
                break;
            case 508:
                res = R.drawable.error_508;
                title = getString(R.string.fault_title_508);
                detailed = getString(R.string.fault_detailed_508);
                break;
            case 509:
                res = R.drawable.error_509;
                title = getString(R.string.fault_title_509);
                detailed = getString(R.string.fault_detailed_509);
                break;
            case 525:
                res = R.drawable.error_525;
                title = getString(R.string.fault_title_525);
                detailed = getString(R.string.fault_detailed_525);
                break;
            case 526:
                res = R.drawable.error_526;
                title = getString(R.string.fault_title_526);
                detailed = getString(R.string.fault_detailed_526);
                break;
            case 523:
                res = R.drawable.icon_device;
                title = getString(R.string.fault_title_523);
                detailed = getString(R.string.fault_detailed_523);
                break;
            case 513:
                res = R.drawable.error_513;
                title = getString(R.string.fault_title_513_514);
                detailed = getString(R.string.fault_detailed_513_514);
                break;
            case 514:
                res = R.drawable.error_513;
                title = getString(R.string.fault_title_513_514);
                detailed = getString(R.string.fault_detailed_513_514);
                break;
            case 515:
                res = R.drawable.icon_device;
                title = getString(R.string.fault_title_515);
                detailed = getString(R.string.fault_detailed_515);
                break;
            case 522:
                res = R.drawable.icon_device;
                title = getString(R.string.fault_title_522);
                detailed = getString(R.string.fault_detailed_522);
                break;
            case 521:
                res = R.drawable.icon_device;
                title = getString(R.string.fault_title_521);
                detailed = getString(R.string.fault_detailed_521);
                break;
            // 516 is recognised but blanks the screen: resource id 0 leaves the image empty and
            // both texts become empty strings.
            case 516:
                res = 0;
                title = "";
                detailed = "";
                break;
            // An unlisted code returns without touching the views, so they keep whatever the
            // layout defined.
            default:
                return;
        }

        // Reached only for listed codes, and the three setters run together, so the image and both
        // texts always come from the same case.
        imageView.setImageResource(res);
        titleText.setText(title);
        detailText.setText(detailed);
    }

}
