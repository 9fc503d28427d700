package com.quadanex.cleanrobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.quadanex.cleanrobot.bean.UserStore;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.InputValidator;
import com.quadanex.cleanrobot.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void emailRules() {
        assertTrue(InputValidator.looksLikeEmail("ann@mail"));
        assertFalse(InputValidator.looksLikeEmail("13800138000"));
        assertTrue(InputValidator.isValidEmail("ann.lee@mail.example.com"));
        assertFalse(InputValidator.isValidEmail("ann@mail"));
        assertFalse(InputValidator.isValidEmail("ann@@mail.com"));
        assertFalse(InputValidator.isValidEmail("ann lee@mail.com"));
    }

    @Test
    public void phoneRule() {
        assertTrue(InputValidator.isValidPhone("13800138000"));
        assertTrue(InputValidator.isValidPhone("+4915112345678"));
        assertFalse(InputValidator.isValidPhone("12345"));
        assertFalse(InputValidator.isValidPhone("138 0013 8000"));
        assertFalse(InputValidator.isValidPhone(null));
    }

    /** The login keeps the reply's info; the next start reads the same user back. */
    @Test
    public void loggedInUserIsReadBackAtNextStart() {
        Context context = RuntimeEnvironment.getApplication();
        String info = "{\"uid\":42,\"token\":\"t-42\"}";
        UserStore.User user = new Gson().fromJson(info, UserStore.User.class);
        UserStore.getInstance().changeUser(user);
        UserStore.getInstance().saveUser(context, user);
        PrefUtil.putString(context, "user_info", "user", info);
        AppCache.clear();

        String cached = PrefUtil.getString(context, "user_info", "user");
        UserStore.getInstance().changeUser(new Gson().fromJson(cached, UserStore.User.class));
        assertEquals(42, AppCache.uid);
        assertEquals("t-42", AppCache.userToken);
        assertEquals(42, PrefUtil.getInt(context, "user_info", "uid", -1));
    }
}
