/*
 * The login screen. A ViewPager of LoginFragment pages is tied to a CommonTabLayout. There is a
 * password page (type 0) and, in debug builds only, a code page (type 1). In release builds there
 * is one page, and codeFragment points to it as well. Tab taps and page changes stay in step, and
 * the trimmed account is copied to the page being shown. Replies 2001 and 2002 come in through
 * handleNetJsonMessage. A nonzero result becomes a tip on a fragment. Success saves the user,
 * gives NativeCaller the uid and token, opens ActivityDeviceList and finishes.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.FragmentTabAdapter;
import com.quadanex.cleanrobot.bean.TabEntity;
import com.quadanex.cleanrobot.bean.UserStore;
import com.quadanex.cleanrobot.util.AppCache;
import com.quadanex.cleanrobot.util.FileCacheUtil;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ServerConfig;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceList;
import com.mivevo.log.Logger;

import java.util.ArrayList;

public class ActivityLogin extends BaseActivity {

    private ViewPager viewPager;
    private FragmentTabAdapter pagerAdapter;
    private CommonTabLayout tabLayout;
    /**
     * Pages in tab order. Index 0 is always the password page.
     */
    private ArrayList<Fragment> fragments;
    private ArrayList<CustomTabEntity> tabEntities;

    private LoginFragment passwordFragment;
    /**
     * Never null after initTabs. In release builds it is the same object as passwordFragment.
     */
    private LoginFragment codeFragment;

    /**
     * One title per page. Its length sets how many tab entities are built.
     */
    private String[] tabTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on tabLayout and viewPager having been looked up already. The tabs must exist
        // before the listeners in initTabListeners are attached.
        initTabs();
        initTabListeners();
    }

    @Override
    protected void initData() {
        setContentView(R.layout.activity_login);

        tabLayout = (CommonTabLayout) findViewById(R.id.login_tab_layout);
        viewPager = (ViewPager) findViewById(R.id.login_view_page);
    }

    /**
     * 初始化登录页面和标签
     */
    private void initTabs() {
        if (fragments == null) {
            fragments = new ArrayList<>();
        }

        passwordFragment = new LoginFragment();
        passwordFragment.setLoginType(0);
        fragments.add(passwordFragment);

        // In debug builds there are two pages and two titles. Otherwise there is one page and one
        // _en title. Either way fragments and tabTitles match in length, 2 and 2 or 1 and 1, so
        // page and tab positions line up.
        if (ServerConfig.isDebug) {
            codeFragment = new LoginFragment();
            codeFragment.setLoginType(1);
            fragments.add(codeFragment);
            tabTitles = new String[]{getString(R.string.login_title_password), getString(R.string.login_title_code)};
        } else {
            // One tab: the code-login tips (code, limit and parameter errors) show on it too.
            codeFragment = passwordFragment;
            tabTitles = new String[]{getString(R.string.login_title_password_en)};
        }

        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);

        tabEntities = new ArrayList<>();
        for (String title : tabTitles) {
            tabEntities.add(new TabEntity(title, 0, 0));
        }
        tabLayout.setTabData(tabEntities);
    }

    @Override
    public void handleNetJsonMessage(int cmdID, String jsonMsg) {
        // super runs first, and the switch below then reads this.response.
        super.handleNetJsonMessage(cmdID, jsonMsg);
        if (this.response != null) {
            switch (cmdID) {
                case 2001:
                case 2002:
                    // Password and code logins share this handling. The result code, not cmdID,
                    // decides which fragment shows the tip.
                    if (this.response.getResult() != 0) {
                        showLoginError();
                    } else {
                        //保存实例示例和用户信息
                        Logger.info("ActivityLogin", "Login success !");
                        // Order: the user is saved first. Then the SDK gets AppCache.uid and
                        // AppCache.userToken, and only then does the device list open.
                        saveUserInfo();
                        NativeCaller.SetUserInfo(AppCache.uid, AppCache.userToken);//初始化SDK相关的信息
                        startActivity(new Intent(context, ActivityDeviceList.class));
                        // finish removes the login screen, so going back from the device list does
                        // not return here.
                        finish();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    private void initTabListeners() {
        // Tab callback onTabSelect moves the pager to the same position. The pager's onPageSelected
        // calls switchTab, so the tab bar and the account text follow the page.
        tabLayout.setOnTabSelectListener(new com.flyco.tablayout.listener.OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switchTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
        // Page 0 is selected after both listeners are attached.
        viewPager.setCurrentItem(0);
    }

    private void switchTab(int position) {
        tabLayout.setCurrentTab(position);
        try {
            // Copies a non-empty trimmed account from the tab being left to the tab shown.
            // In release builds codeFragment is the password tab itself, and any exception here is
            // printed and swallowed so a page change never crashes.
            if (position == 0) {
                // Page 0 takes the account from codeFragment. With the release alias this copies
                // the password field onto itself.
                String account = codeFragment.getAccountEdit().getText().toString().trim();
                if (!TextUtils.isEmpty(account)) {
                    passwordFragment.getAccountEdit().setText(account);
                    passwordFragment.getAccountEdit().setSelection(account.length());
                }
            } else if (position == 1) {
                // Position 1 exists only in debug builds, where codeFragment is a separate page.
                String account = passwordFragment.getAccountEdit().getText().toString().trim();
                if (!TextUtils.isEmpty(account)) {
                    codeFragment.getAccountEdit().setText(account);
                    codeFragment.getAccountEdit().setSelection(account.length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据服务器返回的错误码显示登录错误提示
     */
    private void showLoginError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 10002 and 10003 share one tip. Password errors go to the password tab and code
                // errors to the code tab (the same tab in release builds). Unlisted codes show nothing.
                switch (response.getResult()) {
                    case 10002:
                    case 10003:
                        passwordFragment.showErrorTip(getString(R.string.login_password_error));
                        break;
                    case 10010:
                        passwordFragment.showErrorTip(getString(R.string.login_password_error_limit));
                        break;
                    case 10011:
                        codeFragment.showErrorTip(getString(R.string.login_error_code_input_again));
                        break;
                    case 10012:
                        codeFragment.showErrorTip(getString(R.string.login_error_code_not_exist));
                        break;
                    case 10017:
                        codeFragment.showErrorTip(getString(R.string.login_get_code_limit_in_minute));
                        break;
                    // Result 10020 is handled only on this screen, not on the recovery screens.
                    case 10020:
                        codeFragment.showErrorTip(getString(R.string.login_get_code_limit));
                        break;
                    case 10008:
                        passwordFragment.showErrorTip(getString(R.string.login_user_not_exists));
                        break;
                    case 13002:
                        codeFragment.showErrorTip(getString(R.string.login_invalid_request_parameter));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 保存用户信息到本地
     */
    private void saveUserInfo() {
        try {
            // The reply's info object is parsed by Gson into UserStore.User and also kept as raw
            // JSON text.
            JsonObject info = response.getInfo();
            Log.e("ActivityLogin", "saveUser : " + info.toString());
            UserStore.User user = new Gson().fromJson(info.toString(), UserStore.User.class);
            //记录下前一次的uid，如果不同的话，需要清空缓存的设备列表，如果相同，则不需要做处理
            int cachedUid = PrefUtil.getInt(context, "user_info", "uid", -1);
            // -1 means no uid is stored, so a first login keeps the cached devices. Example:
            // stored 12 and new 34 delete "deviceList" and clear BridgeService.sDevices. Stored 34
            // and new 34 clear nothing.
            if (cachedUid != -1) {
                if (cachedUid != user.getUid()) {
                    FileCacheUtil.deleteFile(context, "deviceList");
                    BridgeService.sDevices.clear();
                }
            }
            // The in-memory user is switched before it is persisted. After that the raw info JSON
            // is also written under "user_info"/"user".
            UserStore.getInstance().changeUser(user);
            UserStore.getInstance().saveUser(context, user);
            //保存到本地
            PrefUtil.putString(context, "user_info", "user", info.toString());
        } catch (Exception e) {
            // A failure, such as a null info or malformed JSON, is logged and swallowed.
            // handleNetJsonMessage still goes on to SetUserInfo and the device list.
            Log.e("ActivityLogin", "saveUser Exception", e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // super is not called. The launcher is started with ACTION_MAIN and CATEGORY_HOME, so
            // this activity stays in place behind it. A failure to start is only logged.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } catch (Exception e) {
            Logger.error("ActivityLogin", "startActivity CATEGORY_HOME", e);
        }
    }
}
