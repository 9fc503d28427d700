/*
 * Single, lazily created instance that copies a logged-in user's id and token into AppCache and
 * persists the id. AppCache holds the session for this process only, while the stored uid survives
 * a restart.
 */
package com.quadanex.cleanrobot.bean;

import android.content.Context;

import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.PrefUtil;

/**
 * The logged-in user. Its User is read from the login reply's info, which is kept as
 * "user_info"/"user" for the next start.
 */
public class UserStore {

    private static UserStore instance;

    public static UserStore getInstance() {
        // The instance is created on the first call, and later calls return that same object.
        if (instance == null) {
            instance = new UserStore();
        }
        return instance;
    }

    /**
     * Makes the user the session's: AppCache.uid and AppCache.userToken.
     */
    public void changeUser(User user) {
        AppCache.uid = user.getUid();
        AppCache.userToken = user.getToken();
    }

    /**
     * Keeps the user id as "user_info"/"uid", so that the next login can tell a change of user.
     */
    public void saveUser(Context context, User user) {
        // Only the uid is written; the token stays in AppCache for the life of the process.
        PrefUtil.putInt(context, "user_info", "uid", user.getUid());
    }

    /**
     * The field names are the keys of the login reply's info.
     */
    public static class User {
        private int uid;
        private String token;

        public int getUid() {
            return uid;
        }

        public String getToken() {
            return token;
        }
    }
}
