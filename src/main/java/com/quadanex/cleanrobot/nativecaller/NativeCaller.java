/*
 * Declares the Java side of a JNI bridge to the NetworkJni native library. Every method is a
 * static native entry point that hands account, sharing, cleaning, record and map requests to
 * native code, and none has a Java body. The library is loaded once, in the static initializer,
 * when the class is first used. A load failure is only logged, so the class still initializes and
 * the failure surfaces as UnsatisfiedLinkError on the first native call. NetRequestManager maps
 * numeric request codes onto a subset of these methods.
 */
package com.quadanex.cleanrobot.nativecaller;

import android.content.Context;

import com.mivevo.log.Logger;

public class NativeCaller {

	private static final String TAG = "NativeCaller";

    static {
        // UnsatisfiedLinkError is an Error, not an Exception, so it has to be named here. Without
        // it, a missing or incompatible library would abort class initialization, and any later
        // use of the class would fail with NoClassDefFoundError instead of a per-call link error.
        try {
            Logger.debug(TAG, "System.loadLibrary");
            System.loadLibrary("NetworkJni");
        }catch(Exception | UnsatisfiedLinkError e) {
            Logger.error(TAG, "loadLibrary Exception" , e);
        }
    }

    /**
     * This is the only entry point that receives the server address, port, SSL flag and key file
     * path. NetRequestManager never calls it or NetworkUnInit, so none of its request codes cover
     * setup or teardown.
     */
    public static native void NetworkInit(String serviceadr, int port, String subchannel, int buildType, boolean ssl, String serverKeyFilePath, String upgradeServer, String version);

    public static native void NetworkUnInit();

    public static native void SetNetStatus(int net, String ssid, String mac);


    public static native void SetCallbackContext(Context context);

    public static native void SetClientInfo(int ak,String ct);

    /**
     * Request code 1001 reaches this with the cached AppCache.uid and AppCache.userToken, not with
     * values from a parameter list.
     */
    public static native void SetUserInfo(int accountID,String loginName);

    public static native void SetServerHost(String serverHost, String upgradeHost);
    /**
     * These two status queries hand a value back to Java. Every other method here is void and
     * returns nothing to its caller. NetRequestManager.sendRequest checks NetConnctStatus before
     * each dispatch.
     */
    public static native boolean NetConnctStatus();
    public static native boolean NetOnlinetStatus();


    /**
     * Code 2001 fills these from four strings in order: remember goes through Boolean.parseBoolean
     * and rlen through Integer.parseInt.
     */
    public static native void UserLogin(String loginName, String password, boolean remember, int rlen);
    public static native void UserRegister(String loginName, String password, String checkCode, int regCountry,int regLanguage, boolean SSLEnable);
    public static native void UserLogout();
    public static native void UserChangePassword(String oldPassword, String newPassword);
    public static native void UserResetPassword(String loginName, String newPassword, String checkCode, int type);
    public static native void UserNormalRegister(String loginName, String password, int regCountry, int regLanguage);

    /**
     * Codes 2003, 2007 and 2010 all dispatch to this same call with the same four arguments.
     */
    public static native void UserGetAuthcode(String mUserName, int rstype, int rscc, int rslg); // 发送验证码
    public static native void UserGetPropertyInfo();

    public static native void UserSetLanguageParams(int regLanguageCode);
    public static native void UserGetLanguageParams();

    public static native void UserModifyPropertyInfo(int type, String name);
    /**
     * Avatar data crosses as a raw byte array, with no size check on the Java side.
     */
    public static native void UserUploadAvatarDate(byte[] buf);
    public static native void UserDownloadAvatarDate();

    public static native void UserGetDeviceLists(int errorcode); // 获取设备列表
    public static native void UserSetDefaultOptdevice(int deviceid);

    /**
     * The long senceid travels alongside int device and error values. Code 2013 parses it with
     * Long.parseLong, so it may exceed the int range.
     */
    public static native void UserDeviceSharingAskingConfirmReply(int errorcode, boolean allow, long senceid);
    public static native void UserDeviceSharingAsking(int devid, String peer);
    public static native void UserDeviceSharingAdminGetUserLis(int devid);
    public static native void UserDeviceSharingRemoving(int devid, int target);
    public static native void UserDeviceSharingRemovingConfirmReply(int target, long senceid);
    public static native void UserDeviceSharingAdminTransferConfirmReply(int devid, boolean allow, int target);
    public static native void UserDeviceSharingAdminTransfer(int devid, int target);
    public static native void UserDeviceSharingAdminTransferConfirm(int devid, int target, long senceid);

    public static native void UserAddDevice(String addr); // 添加清洁机器人
    public static native void UserGetDeviceIDBySN(String addr);

    public static native void DeviceGetGlobalParams(int devid);

    /**
     * Code 3006 picks one of these two deletions by its first parameter.
     */
    public static native void DeleteCleanRecordByTime(int devid, int times);
    public static native void DeleteCleanRecordByTaskid(int deviceid);
    public static native void GetdeviceCleanRecords(); //清扫记录
    public static native void GetdeviceCleanRecordImage(int deviceid);//清扫图

    public static native void DeviceSeekLocaltion(int devid);
    /**
     * The cleaning-mode calls share the shape (devid, int). Codes 3042, 3041, 3013, 3010 and 3009
     * dispatch to mop, border, point, auto and area respectively.
     */
    public static native void DeviceMopFloorClean(int devid,int clean);
    public static native void DeviceBorderClean(int devid,int clean);
    public static native void DevicePointClean(int devid,int clean);
    public static native void DeviceAutoClean(int devid,int clean);
    public static native void DeviceAreaClean(int devid,int clean);
    public static native void DeviceExploreClean(int devid,int clean);
    /**
     * Unlike its neighbours, the second argument here is a boolean. Code 3008 parses it from text
     * with Boolean.parseBoolean.
     */
    public static native void DeviceBackCharge(int devid,boolean charge);

    public static native void DeviceGetWlanInfo();
    public static native void QueryDeviceUpgPackageInfo();
    public static native void DeviceEnableUpGrade();
    public static native void GetDeviceWorkStatus();
    public static native void SetDeviceWorkStatus(int status);

    public static native void ApModeConnect(String ssid, String pwd, int bssidSize, String bssid);
    public static native void ApModeExit();

    public static native void DeviceResetDefaultSetting(int devid);
    public static native void DeviceCtrlVersion(int target);
    /**
     * Code 3011 reaches this with fixed values for target and distance. Only devid, direct,
     * forward and turn come from its parameters.
     */
    public static native void DeviceNavigateMove(int devid, int target, int direct,float forward,float turn,float distance);
    public static native void DeviceParamsSetting(int controlid,int target);
    public static native void QueryAppNewestVersion(int badgeid,String language);
    public static native void DeviceManualCtrl(int devid,int ctrl);
    public static native void DeviceZeroCalibration(int devid);
    public static native void GetdeviceOnlineStatus(int deviceid);
    /**
     * The array and its size go across as separate arguments. The Java side does not derive size
     * from the array length.
     */
    public static native void DeviceListOnlineStatus(int[] devicelist,int size);

    public static native void UserGetDeviceTime();
    public static native void UserSetDeviceTime(int year, int timeZone, boolean daylightTime);
    public static native void DeviceQuietHours(int devid, int state, int starttime);
    public static native void UserGetDeviceReadmeInfo(int devType, String sn, String wifiMac, int language, int readmeType);
    public static native void UserGetAPPReadmeInfo(int language, String devType, String softVersion, int readmeType);

    public static native void UserBindEmail(String email, String verificationCode);
    public static native void UserUnBindEmail();
    public static native void ModifyDeviceNickname(int deviceid, String nickname);
    public static native void UserForceCheckupgrade(int deviceid, int waitingTime);
    public static native void DeviceGetConsumablesParams(int deviceid);
    public static native void DeviceResetConsumables(int deviceid);
    public static native void GetdeviceGlobalInfo(int deviceid);

    public static native void UserSelectMapPlan(int devid, int mapid, int routeid);
    /**
     * The plan name crosses as a byte array rather than a String, so the caller picks its
     * character encoding. The thumbnail length likewise travels beside its array instead of being
     * taken from it.
     */
    public static native void UserSetPlanParams(int devid, int mapid, String mapCreationTime, String mapModificationTime, int type, byte[] thumbnailData, int thumbnailLength, byte[] planName);

    public static native void UserGetHistoryMapData(int deviceid);
    public static native void SelectedDeviceId(int deviceID);
    public static native void DeviceSetHistoryMap(int deviceid,int taskid);
    public static native void LockAtDevice(boolean lock);

    public static native void PullCleanRealMapData(int devid);
    public static native void DeviceMapIDGetGlobalMapData(int devid);
    public static native void DeviceMapIDNavigateMove(int devid, int mapid, float targetx, float targety, float targeth);
    public static native void DeviceMapIDGetOrderCleanTask();
    /**
     * The task name is a byte array for the same reason as the plan name: the encoding is chosen
     * by the caller.
     */
    public static native void DeviceMapIDAddOrderCleanTask(byte[] taskname);
    public static native void DeviceMapIDDeleteOrderCleanTask(int taskid);
    public static native void DeviceMapIDClearHisttoryMap();

    public static native void DeviceGetAutoInstallParams();
    public static native void DeviceSetAutoInstallParams(int chooseMapId);

    public static native void DeviceGetAreaCleanInfo();

    /**
     * The three arrays and areaNum are independent arguments. Nothing in Java checks the array
     * lengths against the count.
     */
    public static native void DeviceSetAreaCleanInfo(int[] mapids, int[] areaids, float[] cleantimes,int areaNum);

    public static native void DeviceGetVirwallData();

    public static native void DeviceSetVirwallData(int mapid, int peri, int off, float[] pointData);
    /**
     * This is a multi-entry form of DeviceSetVirwallData. The per-entry mapids, peris and offs
     * arrays share one flat pointData array, with dataSize passed separately.
     */
    public static native void DeviceSetVirwallDataExt(int[] mapids, int[] peris, int[] offs, float[] pointData, int dataSize);

    public static native void UserSetdeviceOrderRecord(int devid, int taskid, boolean enable, boolean periodic,int hour, int min);
    public static native void UserDeletedeviceOrderRecord(int devid, int taskid);

    /**
     * As with the other array setters, arraySize is supplied by the caller rather than read from
     * the arrays.
     */
    public static native void DeviceSetMapIDAreaCleanInfo(int devid, int mapid, int[] areaids, int[] cleantimes, int[] blocks, float[] candidatePt, int arraySize);
    public static native void DeviceSetMapIDVirwallListInfo(int devid, int mapid, int[] peris, int[] offs, int[] dataSize, float[] pointData, int arraySize);

    public static native void DeviceSetCleanPerferenceInfo(int devid, int preference);
    public static native void DeviceSetWindWaterferenceInfo(int devid, int preference);

    public static native void UserDeleteDevice(int deviceID);
    public static native void UserChangeNameParams(int accountid, int mapid, String name);
    public static native void DeviceScrewCleanInfo(int indexid, int count);

    /**
     * Takes no arguments, so whatever it clears is chosen entirely by native state.
     */
    public static native void ClearupDeviceInfo();
}
