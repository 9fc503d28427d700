/*
 * Turns a numeric request code plus a list of string parameters into a NativeCaller call, while
 * tracking the latest outstanding request with a timeout and a loading dialog. sendRequest first
 * checks connectivity and drops a repeat of the code still waiting for a reply. startTimer then
 * sets the requesting flag, queues an 8-second timeout message and posts a progress dialog, before
 * the switch makes the native call. cancelTimeout, called directly or through a msgCancelTimeout
 * message, ends the wait. Otherwise the main-thread handler shows a network error, or for code
 * 3015 resends the command up to five times. All of this state lives in one lazily created shared
 * instance.
 */
package com.quadanex.cleanrobot.nativecaller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.ToastHelper;
import com.mivevo.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class NetRequestManager {

    private static final String TAG = NetRequestManager.class.getSimpleName();
    /**
     * msgWaitResponse is the delayed timeout message, carrying the request code in arg1.
     * msgCancelTimeout asks the handler to run cancelTimeout on the main thread.
     */
    private final int msgWaitResponse = 12;
    private final int msgCancelTimeout = 13;
    /**
     * Wait before the handler treats a request as unanswered: 8 * 1000 = 8000 ms.
     */
    private final int responseTimeoutMs = 8 * 1000;
    /**
     * Give-up threshold for 3015 resends. Because handleMessage post-increments, timeouts seen at
     * counts 0 through 4 resend (five resends), and the sixth timeout, at count 5, gives up.
     */
    private final int maxCtrlRetries = 5;
    /**
     * requesting and previousRsp drive the duplicate check in sendRequest. The initial -9999
     * matches no switch case, so the very first request is never treated as a repeat.
     */
    private boolean requesting = false;
    private int previousRsp = -9999;
    private int ctrlRetryCount = 0;
    /**
     * Shared list handed out by resetParams. Each reset clears this same instance, so a caller
     * still holding an earlier result sees it emptied.
     */
    private ArrayList<String> params = new ArrayList<String>();
    /**
     * Current loading dialog, or null. It is replaced by showProgressDialog and cleared by
     * dismissDialog.
     */
    private Dialog progressDialog;
    private static NetRequestManager instance;
    /**
     * Context of the latest accepted sendRequest. It is reused for the timeout toast and for
     * resends in retryCtrlCommand.
     */
    private Context context;

    /**
     * Bound to the main looper, so timeouts, toasts and dialog work run on the UI thread whichever
     * thread sent the message.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == msgWaitResponse) {
                int rsp = msg.arg1;
                Logger.debug(TAG, "handleMessage mrsp = " + rsp);
                // Any timed-out code except 3015 ends in the error toast. A timed-out 3015 is
                // resent instead of reported.
                if (rsp != 3015) {
                    showNetworkError(rsp);
                } else {
                    // The comparison uses the value before the increment. For example, the sixth
                    // timeout sees 5 >= 5, resets the counter and clears requesting without any
                    // toast. The five earlier timeouts each resend.
                    if (ctrlRetryCount++ >= maxCtrlRetries) {
                        Logger.debug(TAG, "showWarn mCurrentCtrlDeviceTimes = " + ctrlRetryCount);
                        ctrlRetryCount = 0;
                        requesting = false;
                    } else {
                        Logger.debug(TAG, "devCtrlTimeoutHandle mCurrentCtrlDeviceTimes = " + ctrlRetryCount);
                        retryCtrlCommand();
                    }
                }
            }
            if (msg.what == msgCancelTimeout) {
                cancelTimeout();
            }
        }
    };

    private NetRequestManager() {
    }

    /**
     * Lazy singleton: the first call creates the instance and later calls return it, so the flags,
     * context and dialog are shared by every caller.
     */
    public static NetRequestManager getInstance() {
        if (null == instance) {
            instance = new NetRequestManager();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The returned list is the shared field, not a copy. The caller fills it and passes it to
     * sendRequest.
     */
    public synchronized ArrayList<String> resetParams() {
        params.clear();
        return params;
    }

    public void sendRequest(Context context, final int rsp, List<String> params) {
        // The toast-and-skip path applies only to an Activity context. With any other context the
        // request proceeds even while NetConnctStatus reports false.
        if (!NativeCaller.NetConnctStatus() && context instanceof Activity) {
            ToastHelper.getInstance(context).show(context.getString(R.string.fault_check_net_available));
        } else if (requesting && rsp != 160 && previousRsp == rsp) {
            Logger.debug(TAG, "is started!!!!!!!还有请求正在等待回应 mPreviousRsp = " + previousRsp);
        } else {
            // The context is stored before the timer starts, so a timeout toast or resend uses
            // this request's context.
            this.context = context;
            // The timer is armed before the native call. If parsing in the switch throws, the
            // queued timeout still fires later and resets requesting.
            startTimer(context, rsp);
            if (params != null) {
                // Logged through describeParams, so codes whose lists carry passwords show only an
                // item count.
                Logger.info(TAG, "rsp = " + rsp + " invokeNative ----params = " + describeParams(rsp, params));
            } else {
                Logger.debug(TAG, "rsp = " + rsp + " invokeNative ----params =  mMinuts = ");
            }
            previousRsp = rsp;
            // Each case reads params by position. A short list throws IndexOutOfBoundsException
            // and non-numeric text throws NumberFormatException. Only cases that never touch
            // params accept a null list.
            switch (rsp) {
                case 1001:
                    // Uses cached account values instead of params.
                    NativeCaller.SetUserInfo(AppCache.uid, AppCache.userToken);
                    break;
                case 2001:
                    NativeCaller.UserLogin(params.get(0), params.get(1), Boolean.parseBoolean(params.get(2)), Integer.parseInt(params.get(3)));
                    break;

                case 2004:
                    NativeCaller.UserLogout();
                    break;
                case 2005:
                    NativeCaller.UserChangePassword(params.get(0), params.get(1));
                    break;
                case 2006:
                    NativeCaller.UserResetPassword(params.get(0), params.get(1), params.get(2), Integer.parseInt(params.get(3)));
                    break;
                case 2008:
                    NativeCaller.UserGetPropertyInfo();
                    break;
                case 2009:
                    NativeCaller.UserModifyPropertyInfo(Integer.parseInt(params.get(0)), params.get(1));
                    break;
                case 2011:
                    // The SSL flag is always passed as true here, whatever the caller's
                    // parameters.
                    NativeCaller.UserRegister(params.get(0), params.get(1), params.get(2), Integer.parseInt(params.get(3)), Integer.parseInt(params.get(4)), true);
                    break;
                case 2012:
                    NativeCaller.UserGetDeviceLists(Integer.parseInt(params.get(0)));
                    break;
                case 2013:
                    NativeCaller.UserDeviceSharingAskingConfirmReply(Integer.parseInt(params.get(0)), Boolean.parseBoolean(params.get(1)), Long.parseLong(params.get(2)));
                    break;
                case 2014:
                    NativeCaller.UserDeleteDevice(Integer.parseInt(params.get(0)));
                    break;
                case 2003:
                case 2007:
                case 2010:
                    NativeCaller.UserGetAuthcode(params.get(0), Integer.parseInt(params.get(1)), Integer.parseInt(params.get(2)), Integer.parseInt(params.get(3)));
                    break;
                case 2023:
                    NativeCaller.ModifyDeviceNickname(Integer.parseInt(params.get(0)), params.get(1));
                    break;
                case 2024:
                    NativeCaller.UserSetDefaultOptdevice(Integer.parseInt(params.get(0)));
                    break;
                case 2025:
                    NativeCaller.UserGetLanguageParams();
                    break;
                case 2026:
                    NativeCaller.UserSetLanguageParams(Integer.parseInt(params.get(0)));
                    break;
                case 2028:
                    NativeCaller.UserDeviceSharingAsking(Integer.parseInt(params.get(0)), params.get(1));
                    break;
                case 2030:
                    NativeCaller.UserDeviceSharingRemoving(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                    break;
                case 2034:
                    NativeCaller.UserDeviceSharingAdminGetUserLis(Integer.parseInt(params.get(0)));
                    break;
                case 3003:
                    NativeCaller.DeviceGetWlanInfo();
                    break;
                case 3005:
                    NativeCaller.GetdeviceCleanRecords();
                    break;
                case 3006:
                    // Example: ["0", "42"] calls DeleteCleanRecordByTaskid(42), while ["1", "7",
                    // "3"] calls DeleteCleanRecordByTime(7, 3).
                    if (Integer.parseInt(params.get(0)) == 0) {
                        NativeCaller.DeleteCleanRecordByTaskid(Integer.parseInt(params.get(1)));
                    } else {
                        NativeCaller.DeleteCleanRecordByTime(Integer.parseInt(params.get(1)), Integer.parseInt(params.get(2)));
                    }
                    break;
                case 3009:
                    NativeCaller.DeviceAreaClean(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                    break;
                case 3010:
                    NativeCaller.DeviceAutoClean(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                    break;
                case 3008:
                    NativeCaller.DeviceBackCharge(Integer.parseInt(params.get(0)), Boolean.parseBoolean(params.get(1)));
                    break;
                case 3014:
                    // The device id argument is the constant 1 rather than a parameter. Code 3034
                    // does the same.
                    NativeCaller.DeviceResetDefaultSetting(1);
                    break;
                case 3015:
                    // This is the one code the timeout handler resends, with AppCache.ctrlCommand
                    // as its only parameter.
                    NativeCaller.SelectedDeviceId(Integer.parseInt(params.get(0)));
                    break;
                case 3011:
                    // Example: ["5", "2", "0.3", "0.0"] gives DeviceNavigateMove(5, 1, 2, 0.3f,
                    // 0.0f, 0).
                    NativeCaller.DeviceNavigateMove(Integer.parseInt(params.get(0)), 1, Integer.parseInt(params.get(1)), Float.parseFloat(params.get(2)), Float.parseFloat(params.get(3)), 0);
                    break;
                case 3013:
                    NativeCaller.DevicePointClean(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                    break;
                case 3018:
                    NativeCaller.UserSetdeviceOrderRecord(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)), Boolean.parseBoolean(params.get(2)), Boolean.parseBoolean(params.get(3)), Integer.parseInt(params.get(4)), Integer.parseInt(params.get(5)));
                    break;
                case 3020:
                    NativeCaller.UserDeletedeviceOrderRecord(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                    break;
                case 3022:
                    NativeCaller.GetdeviceGlobalInfo(Integer.parseInt(params.get(0)));
                    break;
                case 3023:
                    NativeCaller.DeviceEnableUpGrade();
                    break;
                case 3030:
                    NativeCaller.UserGetDeviceTime();
                    break;
                case 3029:
                    NativeCaller.UserSetDeviceTime(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)), Boolean.parseBoolean(params.get(2)));
                    break;
                case 3027:
                    NativeCaller.DeviceParamsSetting(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                    break;
                case 3034:
                    NativeCaller.DeviceZeroCalibration(1);
                    break;
                case 3035:
                    NativeCaller.DeviceQuietHours(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)), Integer.parseInt(params.get(2)));
                    break;
                case 3040:
                    NativeCaller.DeviceSeekLocaltion(Integer.parseInt(params.get(0)));
                    break;
                case 3041:
                    NativeCaller.DeviceBorderClean(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                    break;
                case 3042:
                    NativeCaller.DeviceMopFloorClean(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                    break;
                case 3043:
                    NativeCaller.DeviceScrewCleanInfo(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                    break;
                case 3044:
                    NativeCaller.DeviceSetCleanPerferenceInfo(Integer.parseInt(params.get(0)), Integer.parseInt(params.get(1)));
                    break;
                // An unknown code makes no native call, but its timer and dialog are already
                // started. Unless cancelled, it ends in the network-error toast after 8000 ms.
                default:
                    break;
            }
        }
    }

    /**
     * Password-bearing codes 2001, 2005, 2006 and 2011 log only their size, e.g. "[4 items]".
     * Every other code logs the full list.
     */
    private static String describeParams(int rsp, List<String> params) {
        switch (rsp) {
            case 2001:
            case 2005:
            case 2006:
            case 2011:
                return "[" + params.size() + " items]";
            default:
                return params.toString();
        }
    }

    /**
     * removeMessages drops every pending timeout, not just one. Calling this with nothing pending
     * still resets the flags and dismisses the dialog.
     */
    public void cancelTimeout() {
        if (handler.hasMessages(msgWaitResponse)) {
            Logger.debug(TAG, "NOT_TIMEOUT");
            handler.removeMessages(msgWaitResponse);
        }
        // A reply ends the retries too, so the next 3015 gets all five again.
        ctrlRetryCount = 0;
        requesting = false;
        dismissDialog();
    }

    /**
     * The toast needs the stored context. When it is null, only the flag and the dialog are reset.
     */
    public void showNetworkError(int rsp) {
        Logger.debug(TAG, "Please check network");
        if (context != null) {
            Toast.makeText(context, context.getString(R.string.please_check_net), Toast.LENGTH_SHORT).show();
        }
        requesting = false;
        dismissDialog();
    }

    /**
     * requesting is cleared first so sendRequest's duplicate check does not drop this resend,
     * whose code 3015 equals previousRsp. The resend reuses the shared params list and the last
     * stored context.
     */
    public void retryCtrlCommand() {
        Logger.debug(TAG, "devCtrlTimeoutHandle");
        requesting = false;
        ArrayList<String> params = resetParams();
        params.add(AppCache.ctrlCommand + "");
        sendRequest(context, 3015, params);
    }

    /**
     * If dismiss throws, the exception is only logged, and the null assignment after it is
     * skipped.
     */
    private void dismissDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            Logger.debug(TAG, "removeDialog: " + e.getMessage());
        }
    }

    /**
     * requesting is set here, not in sendRequest, so every accepted request marks itself as
     * outstanding before its native call.
     */
    private void startTimer(final Context context, final int rsp) {
        Logger.debug(TAG, "startTimer rsp = " + rsp);
        requesting = true;
        Message msg = Message.obtain();
        msg.what = msgWaitResponse;
        msg.arg1 = rsp;
        // Code 160 queues no timeout, so it stays outstanding until cancelTimeout or
        // showNetworkError runs.
        if (rsp != 160) {
            handler.sendMessageDelayed(msg, responseTimeoutMs);
        }
        // Code 3015 gets no dialog, so resends happen without the loading overlay.
        if (rsp != 3015) {
            // The dialog is posted to the main-looper handler, so it is built on the UI thread
            // even when sendRequest runs elsewhere.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(context, rsp);
                }
            });
        }
    }

    private void showProgressDialog(Context context, int rsp) {
        Logger.debug(TAG, "processThread");
        // Any earlier dialog is closed first, so at most one loading dialog is held at a time.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception err) {
                Logger.error(TAG, "mProgressDialog dismiss Exception", err);
            }
            progressDialog = null;
        }
        if (null == context) {
            Logger.debug(TAG, "mContext is null");
        } else {
            Logger.debug(TAG, "show ProgressDialog");
            progressDialog = new Dialog(context, R.style.CustomProgressDialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.loading, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.loading_image);
            Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
            imageView.startAnimation(loadingAnimation);

            progressDialog.setContentView(v, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // The dialog is not cancelable, so the back key cannot close it. Only dismissDialog,
            // via cancelTimeout or showNetworkError, or a newer dialog replacing it, removes it.
            progressDialog.setCancelable(false);
            // The dialog is shown only for a live Activity. Otherwise it is built and held in
            // progressDialog without being shown, until dismissDialog clears it.
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    Logger.error(TAG, "show Dialog Exception", e);
                }
            }
        }
    }
}
