/*
 * Resolves the app language from the saved "language" preference, falling back to the device
 * locale.
 */
package com.quadanex.cleanrobot.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public class LanguageUtils {
    public static String getLanguage(Context context) {
        String language = PrefUtil.getString(context, "appConfigue", "language");
        // Only zh and en are kept from the locale, and any other locale language becomes en, e.g.
        // fr → en.
        if (language.equals("")) {
            language = Locale.getDefault().getLanguage();
            if (!language.equals("zh") && !language.equals("en"))
                language = "en";
        }
        return language;
    }
    /**
     * Maps the language to an index: zh → 1, while en and anything else → 2.
     */
    public static int getLanguageIndex(Context context) {
        String language = PrefUtil.getString(context, "appConfigue", "language");
        if (TextUtils.isEmpty(language))
            language = Locale.getDefault().getLanguage();
        int index;
        switch (language) {
            case "en":
                index = 2;
                break;
            case "zh":
                index = 1;
                break;
            default:
                index = 2;
                break;
        }
        return index;
    }
}
