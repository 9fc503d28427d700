/*
 * Reads the installed app's version name and compares dotted numeric version strings.
 */
package com.quadanex.cleanrobot.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtil {

    private static final VersionUtil instance = new VersionUtil();

    public static String getAppVersionName(Context context) {
        String version;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            version = "1.0.0";

        }
        return version;
    }

    /**
     * Returns 1, -1 or 0 when version1 is newer, older or equal. Only version1 has characters
     * other than digits and dots stripped, e.g. "v1.2" becomes "1.2". Any exception, such as a
     * non-numeric part in version2, returns 0.
     */
    public static int compareVersion(String version1, String version2) {
        try {
            String pattern = "[^0-9.]";
            // 正则表达式生成器
            Pattern r = Pattern.compile(pattern);
            Matcher m1 = r.matcher(version1);
            version1 = m1.replaceAll("").trim();
            // A version1 with no digits or dots left compares as older.
            if (version1.equals("")) {
                return -1;
            }
            if (version1.equals("") || version2.equals("")) {
                return 0;
            }
            if (version1.equals(version2)) {
                return 0;
            }
            String[] version1Array = version1.split("\\.");
            String[] version2Array = version2.split("\\.");
            int minLen = Math.min(version1Array.length, version2Array.length);
            int diff = 0;
            int idx = 0;
            // Compares parts pairwise up to the shorter length and stops at the first difference:
            // 1.10 vs 1.9 gives 10 - 9 = 1, so 1.
            for (idx = 0; idx < minLen; idx++) {
                diff = Integer.parseInt(version1Array[idx]) - Integer.parseInt(version2Array[idx]);
                if (diff != 0) {
                    break;
                }
            }
            // With an equal common prefix, any nonzero extra part decides: 1.0.1 vs 1.0 gives 1,
            // but 1.0.0 vs 1.0 gives 0.
            if (diff == 0) {
                for (int i = idx; i < version1Array.length; i++) {
                    if (Integer.parseInt(version1Array[i]) > 0) {
                        return 1;
                    }
                }
                for (int i = idx; i < version2Array.length; i++) {
                    if (Integer.parseInt(version2Array[i]) > 0) {
                        return -1;
                    }
                }
                return 0;
            } else {
                Log.e("VersionManageUtil", "compareVersion: " + diff);
                return diff > 0 ? 1 : -1;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
