/*
 * Runs the account screens end to end under Robolectric. Each test starts the app, clicks and
 * types on real views, and follows every started intent by building the next screen itself with
 * next. Replies from NativeCaller arrive through the main looper, so idle is called after each
 * action. A tip is read from the first child of its tip layout, and returnTo passes results
 * between screens. Two plain tests cover the InputValidator rules.
 */
package com.quadanex.cleanrobot.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.StartSteps;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NetRequestManager;
import com.quadanex.cleanrobot.nativecaller.ShadowNativeCaller;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceList;
import com.quadanex.cleanrobot.ui.login.ActivityFindPasswordCode;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.login.ActivityProtocol;
import com.quadanex.cleanrobot.util.InputValidator;
import com.quadanex.cleanrobot.util.PrefUtil;
import com.quadanex.cleanrobot.util.ServerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs as a new user runs them, through the NetworkJni stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String ANN = "ann@mail.example.com";
    /** The screens opened by next, to follow one that is recreated. */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @Before
    public void noRequestWaiting() {
        // A request still waiting from an earlier test would cause this test's first
        // repeat-looking request to be dropped.
        NetRequestManager.getInstance().cancelTimeout();
        controllers.clear();
    }

    // Job 2: register, then log in with the new account.
    @Test
    public void registerThenLogIn() throws Exception {
        Activity login = StartSteps.start();
        login.findViewById(R.id.login_register_text).performClick();
        Activity register = next(login);
        // The protocol link only starts ActivityProtocol; the test reads the intent without
        // opening that screen.
        register.findViewById(R.id.register_protocol_text).performClick();
        assertEquals(ActivityProtocol.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // After the protocol image is clicked the passwords match, but the account is still empty
        // and the register button stays disabled.
        register.findViewById(R.id.register_protocol_image).performClick();
        type(register, R.id.register_password_edit, "secret1");
        type(register, R.id.register_password_again_edit, "secret1");
        assertFalse(register.findViewById(R.id.register_button).isEnabled());

        // "ann@mail" has no dotted domain and gets the email tip; ANN with a mismatched repeat
        // then gets the password tip.
        fillAndSubmit(register, "ann@mail", "secret1");
        assertEquals(register.getString(R.string.login_input_correct_email), tip(register, R.id.register_error_tip_layout));
        fillAndSubmit(register, ANN, "secret2");
        assertEquals(register.getString(R.string.login_new_password_error), tip(register, R.id.register_error_tip_layout));
        // Neither rejected form reached the native side, since nothing is logged under NetworkJni
        // yet.
        assertTrue(ShadowLog.getLogsForTag("NetworkJni").isEmpty());

        // With a valid form, the register reply shows the success toast and finishes the screen.
        fillAndSubmit(register, ANN, "secret1");
        assertEquals(register.getString(R.string.login_register_success), ShadowToast.getTextOfLatestToast());
        assertTrue(register.isFinishing());
        // Robolectric does not resume the screen below when one finishes, so backTo does it before
        // the login screen is clicked again.
        backTo(login);
        login.findViewById(R.id.login_register_text).performClick();
        Activity again = next(login);
        // Registering the same account again brings a reply saying it exists, and that tip is
        // shown.
        fillAndSubmit(again, ANN, "secret1");
        assertEquals(again.getString(R.string.login_user_already_exists), tip(again, R.id.register_error_tip_layout));

        backTo(login);
        StartSteps.logInOnScreen(login, ANN, "secret1");
        // The freshly registered account logs in, and the login screen starts the robot list.
        assertEquals(ActivityDeviceList.class, next(login).getClass());
    }

    // Job 3: log in; wrong password and unknown account tips; the eye.
    @Test
    public void logInShowsTipsThenRobotList() throws Exception {
        Activity login = StartSteps.start();
        // Registered straight through NativeCaller, without the register screen, so that only the
        // login screen is exercised.
        StartSteps.register(ANN, "secret1");
        EditText password = login.findViewById(R.id.login_password_edit);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Each click on the eye switches the password field between hidden and plain text.
        login.findViewById(R.id.login_eye_image).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.login_eye_image).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // An unknown account first, then a wrong password; each shows its own tip and starts no
        // screen.
        StartSteps.logInOnScreen(login, "bob@mail.example.com", "secret1");
        assertEquals(login.getString(R.string.login_user_not_exists), tip(login, R.id.login_error_code_layout));
        StartSteps.logInOnScreen(login, ANN, "wrong12");
        assertEquals(login.getString(R.string.login_password_error), tip(login, R.id.login_error_code_layout));
        assertNull(shadowOf(login).getNextStartedActivity());

        StartSteps.logInOnScreen(login, ANN, "secret1");
        assertEquals(ActivityDeviceList.class, next(login).getClass());
    }

    // Job 4: the next start logs in with the stored user; the robot list is not sent back to login.
    @Test
    public void startAgainAfterLogInShowsRobotList() throws Exception {
        loggedIn();
        // The first start already took the earlier started-service intent, so the service must be
        // started again for StartSteps.start to find one.
        RuntimeEnvironment.getApplication().onCreate(); // a new start of the app: it starts its service again
        // The stored login makes the launcher hand over to the robot list instead of the login
        // screen.
        Activity list = StartSteps.start();
        assertEquals(ActivityDeviceList.class, list.getClass());
        // Runs whatever the list posted on opening. The list must start no screen and must not
        // finish, either of which would send the user back to login.
        idle();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(list.isFinishing());
    }

    // Job 5: forgotten password, with a wrong code first.
    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() throws Exception {
        Activity login = StartSteps.start();
        StartSteps.register(ANN, "secret1");
        // The typed account is carried to the find-password screen, as the next assertion checks.
        type(login, R.id.login_account_edit, ANN);
        login.findViewById(R.id.login_forget_text).performClick();
        Activity find = next(login);
        assertEquals(ANN, ((EditText) find.findViewById(R.id.find_password_account_edit)).getText().toString());
        // The code is sent by mail, and it appears only in the NetworkJni log, where mailedCode
        // reads it.
        find.findViewById(R.id.find_password_button).performClick();
        idle();
        Activity codeScreen = next(find);
        assertEquals(ActivityFindPasswordCode.class, codeScreen.getClass());
        String code = mailedCode();

        // Picks a six-digit code that differs from the mailed one, so the first reset is sure to
        // fail.
        Activity reset = resetWith(codeScreen, code.equals("000000") ? "111111" : "000000", "secret9");
        assertEquals(reset.getString(R.string.login_error_code_input_again), tip(reset, R.id.reset_error_tip_layout));
        // The same code screen is used again, and resetWith opens a fresh reset screen from it.
        reset = resetWith(codeScreen, code, "secret9");
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        // Confirming the done dialog hands over to the login screen.
        done.findViewById(R.id.dialog_btn_confirm).performClick();
        Activity loginAgain = next(reset);
        assertEquals(ActivityLogin.class, loginAgain.getClass());

        // The old password now fails, and only the new one logs in.
        StartSteps.logInOnScreen(loginAgain, ANN, "secret1");
        assertEquals(loginAgain.getString(R.string.login_password_error), tip(loginAgain, R.id.login_error_code_layout));
        StartSteps.logInOnScreen(loginAgain, ANN, "secret9");
        assertEquals(ActivityDeviceList.class, next(loginAgain).getClass());
    }

    // Job 6: change password from the menu.
    @Test
    public void menuChangesPassword() throws Exception {
        Activity menu = menu(loggedIn());
        menu.findViewById(R.id.menu_modify_password_layout).performClick();
        Activity change = next(menu);
        // A wrong original password shows the screen's own error text rather than a tip layout.
        changePassword(change, "wrong12", "secret9");
        TextView error = change.findViewById(R.id.change_psw_error);
        assertEquals(change.getString(R.string.login_original_password_error), error.getText().toString());

        // With the right original password the success toast shows, then the screen starts login,
        // where the new password works.
        changePassword(change, "secret1", "secret9");
        assertEquals(change.getString(R.string.login_update_password_success), ShadowToast.getTextOfLatestToast());
        Activity login = next(change);
        assertEquals(ActivityLogin.class, login.getClass());
        StartSteps.logInOnScreen(login, ANN, "secret9");
        assertEquals(ActivityDeviceList.class, next(login).getClass());
    }

    // Job 6: log out from the menu.
    @Test
    public void menuLogsOut() throws Exception {
        Activity list = loggedIn();
        Activity menu = menu(list);
        menu.findViewById(R.id.menu_logout_layout).performClick();
        // Confirms the logout dialog; the idle then delivers what the logout posted.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        idle();
        // The menu was started for a result, so its result is handed back to the list, and the
        // list then starts the login screen.
        returnTo(list, menu);
        assertEquals(ActivityLogin.class, next(list).getClass());
        // The stored user is emptied. launch alone, without creating the service again, now goes
        // to login rather than the robot list.
        assertEquals("", PrefUtil.getString(list, "user_info", "user"));
        assertEquals(ActivityLogin.class, StartSteps.launch().getClass());
    }

    // Job 7: language.
    @Test
    public void chosenLanguageIsStoredAndShown() throws Exception {
        Activity list = loggedIn();
        Activity menu = menu(list);
        menu.findViewById(R.id.menu_change_language_layout).performClick();
        Activity language = next(menu);
        // Choosing Chinese stores "zh" under appConfigue/language. The language screen then starts
        // a screen whose title is already in Chinese.
        language.findViewById(R.id.language_zh_layout).performClick();
        assertEquals("zh", PrefUtil.getString(language, "appConfigue", "language"));
        assertEquals("语言", title(next(language)));
        // After the result comes back, the menu starts a fresh menu screen titled in Chinese.
        returnTo(menu, language);
        Activity menuAgain = next(menu);
        assertEquals("设置", title(menuAgain));
        returnTo(list, menu);
        // Read through the controller rather than the list variable, so the text comes from
        // whatever instance the controller now holds.
        assertEquals("添加机器人", ((TextView) controllers.get(list).get().findViewById(R.id.device_list_name)).getText().toString());

        menuAgain.findViewById(R.id.menu_change_language_layout).performClick();
        Activity languageAgain = next(menuAgain);
        // Switching back to English stores "en" in the same way.
        languageAgain.findViewById(R.id.language_en_layout).performClick();
        assertEquals("en", PrefUtil.getString(language, "appConfigue", "language"));
        assertEquals("Language", title(next(languageAgain)));
    }

    // Job 8: about.
    @Test
    public void aboutShowsVersionPagesAndSwitchesServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity menu = menu(loggedIn());
        menu.findViewById(R.id.menu_about_layout).performClick();
        Activity about = next(menu);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version_text)).getText().toString());
        about.findViewById(R.id.about_user_protocol_layout).performClick();
        assertEquals(ActivityProtocol.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        // The update and website rows start ACTION_VIEW intents; only their data strings are
        // checked, and nothing is opened.
        about.findViewById(R.id.about_app_update_layout).performClick();
        Intent update = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=" + app.getPackageName(), update.getDataString());
        about.findViewById(R.id.about_website_layout).performClick();
        Intent website = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(about.getString(R.string.about_website), website.getDataString());

        about.findViewById(R.id.about_select_server_layout).performClick();
        // The server choice is an AlertDialog list with four rows; row 2 maps to
        // ServerConfig.hosts[2].
        ListView servers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, servers.getAdapter().getCount());
        // The cached deviceList file exists before the switch, so its absence afterwards shows a
        // real removal.
        assertTrue(new File(app.getCacheDir(), "deviceList").exists());
        // Choosing row 2 stores that host as serverUrl, clears the stored user, deletes the cached
        // device list, empties BridgeService.sDevices and starts login.
        servers.performItemClick(null, 2, 2);
        assertEquals(ServerConfig.hosts[2], PrefUtil.getString(app, "appConfigue", "serverUrl"));
        assertEquals("", PrefUtil.getString(app, "user_info", "user"));
        assertFalse(new File(app.getCacheDir(), "deviceList").exists());
        assertTrue(BridgeService.sDevices.isEmpty());
        Activity login = next(about);
        assertEquals(ActivityLogin.class, login.getClass());
        // An account registered before the switch is not known after it, so the same login gets
        // the user-not-exists tip.
        StartSteps.logInOnScreen(login, ANN, "secret1");
        assertEquals(login.getString(R.string.login_user_not_exists), tip(login, R.id.login_error_code_layout));
    }

    // Job 9: help topics and their questions and answers.
    @Test
    public void helpShowsTopicsQuestionsAndAnswers() throws Exception {
        Activity menu = menu(loggedIn());
        menu.findViewById(R.id.menu_help_layout).performClick();
        Activity help = next(menu);
        ListView topics = help.findViewById(R.id.help_list_view);
        assertEquals(4, topics.getAdapter().getCount());
        int[] titles = {R.string.help_problem_title_1, R.string.help_problem_title_2,
                R.string.help_problem_title_3, R.string.help_problem_title_4};
        int[] contents = {R.array.help_problem_content_1, R.array.help_problem_content_2,
                R.array.help_problem_content_3, R.array.help_problem_content_4};
        for (int i = 0; i < 4; i++) {
            // getView with a null convertView builds a fresh row for topic i straight from the
            // adapter.
            View topic = topics.getAdapter().getView(i, null, topics);
            assertEquals(help.getString(titles[i]), ((TextView) topic.findViewById(R.id.item_help)).getText().toString());
            // Clicking position i starts the detail screen for topic i, which next then builds.
            topics.performItemClick(null, i, i);
            Activity detail = next(help);
            ListView rows = detail.findViewById(R.id.help_detail_list_view);
            // The content array alternates question and answer, and the detail list has one extra
            // row at position 0. For example, 6 entries give 1 + 6 / 2 = 4 rows.
            String[] content = help.getResources().getStringArray(contents[i]);
            assertEquals(1 + content.length / 2, rows.getAdapter().getCount());
            for (int q = 0; q < content.length; q += 2) {
                // Pair q / 2 sits at row 1 + q / 2, so entries 0 and 1 go to row 1 and entries 2
                // and 3 to row 2.
                ViewGroup row = (ViewGroup) rows.getAdapter().getView(1 + q / 2, null, rows);
                assertEquals(content[q], ((TextView) row.findViewById(R.id.item_help_question)).getText().toString());
                assertEquals(content[q + 1], ((TextView) row.findViewById(R.id.item_help_answer)).getText().toString());
            }
        }
    }

    // Job 10: the server kicks the user out when the account signs in on another phone.
    @Test
    public void kickOutPushLeadsToLogin() throws Exception {
        Activity list = loggedIn();
        // The idle after this call delivers what it posted, after which the kick-out dialog is
        // expected.
        ShadowNativeCaller.signInElsewhere(ANN);
        idle();
        Dialog kick = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.login_kick_out), ((TextView) kick.findViewById(R.id.dialog_text_message)).getText().toString());
        // Confirming the dialog starts login and empties the stored user.
        kick.findViewById(R.id.dialog_positive_button).performClick();
        assertEquals(ActivityLogin.class, next(list).getClass());
        assertEquals("", PrefUtil.getString(list, "user_info", "user"));
    }

    // Job 10: a reply telling that the session token expired.
    @Test
    public void expiredTokenLeadsToLogin() throws Exception {
        Activity list = loggedIn();
        ShadowNativeCaller.expireSession(ANN);
        // The refresh click sends a request; once its reply has been delivered, the test expects
        // the expired toast and the login screen.
        list.findViewById(R.id.device_list_refresh_text).performClick();
        idle();
        assertEquals(list.getString(R.string.login_user_expired), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityLogin.class, next(list).getClass());
    }

    @Test
    public void emailRules() {
        // looksLikeEmail only looks for '@', so "ann@mail" counts as an email here even though
        // isValidEmail rejects it below.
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
        // Five digits is one short of the minimum of six, and spaces are not digits.
        assertFalse(InputValidator.isValidPhone("12345"));
        assertFalse(InputValidator.isValidPhone("138 0013 8000"));
    }

    /** Starts the app, registers ANN at the stand-in and logs in: returns the robot list. */
    private static Activity loggedIn() throws Exception {
        Activity login = StartSteps.start();
        StartSteps.register(ANN, "secret1");
        StartSteps.logInOnScreen(login, ANN, "secret1");
        return next(login);
    }

    /**
     * The first password is always "secret1" and only the repeat varies, so any mismatch comes
     * from passwordAgain.
     */
    private static void fillAndSubmit(Activity register, String account, String passwordAgain) {
        type(register, R.id.register_account_edit, account);
        type(register, R.id.register_password_edit, "secret1");
        type(register, R.id.register_password_again_edit, passwordAgain);
        register.findViewById(R.id.register_button).performClick();
        idle();
    }

    private static Activity resetWith(Activity codeScreen, String code, String password) throws Exception {
        type(codeScreen, R.id.find_password_code_edit, code);
        codeScreen.findViewById(R.id.find_password_button).performClick();
        // Each call opens a new reset screen from the same code screen, so a failed code can be
        // retried.
        Activity reset = next(codeScreen);
        type(reset, R.id.reset_password_edit, password);
        type(reset, R.id.reset_password_again_edit, password);
        reset.findViewById(R.id.reset_button).performClick();
        idle();
        return reset;
    }

    private static void changePassword(Activity change, String original, String password) {
        type(change, R.id.reset_original_password_edit, original);
        type(change, R.id.reset_new_password_edit, password);
        type(change, R.id.reset_confirm_password_edit, password);
        // The change screen's submit button has the id wifi_config_button.
        change.findViewById(R.id.wifi_config_button).performClick();
        idle();
    }

    /** The code the stand-in mailed last, read from its log. */
    private static String mailedCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NetworkJni");
        String code = null;
        for (ShadowLog.LogItem item : logs) {
            // The last matching log line wins, and its final six characters are taken as the code,
            // so a test that mails twice reads the newer code.
            if (item.msg.contains("verification code is ")) {
                code = item.msg.substring(item.msg.length() - 6);
            }
        }
        assertNotNull(code);
        return code;
    }

    private static Activity menu(Activity list) throws Exception {
        list.findViewById(R.id.device_list_user).performClick();
        return next(list);
    }

    /** Hands the result of a finished screen back to the screen that started it for a result. */
    private static void returnTo(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        ShadowActivity.IntentForResult started;
        // Skips intents not started for a result (requestCode below zero) and those for another
        // screen, until it reaches the one for finished. If none matches, started becomes null and
        // the loop throws.
        do {
            started = shadowOf(caller).getNextStartedActivityForResult();
        } while (started.requestCode < 0 || !started.intent.getComponent().equals(finished.getComponentName()));
        // Passes the finished screen's result code and intent to the caller's onActivityResult, as
        // Android would on return.
        shadowOf(caller).callOnActivityResult(started.requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Opens the screen that the given one started last, created and resumed. */
    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no screen", intent);
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup creates, starts and resumes the screen; keeping its controller in controllers lets
        // a test reach the screen through it later.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The screen below comes back, as Android resumes it when the one above closes. */
    private static void backTo(Activity screen) {
        // Calls the screen's onResume through the instrumentation and runs no other lifecycle
        // step.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The error tip shown in the given tip layout, or null. */
    private static String tip(Activity activity, int layoutId) {
        ViewGroup layout = activity.findViewById(layoutId);
        // Only the first child is read, and it is taken to be a TextView.
        return layout.getChildCount() == 0 ? null : ((TextView) layout.getChildAt(0)).getText().toString();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title_name)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks on the main looper that are due now, which is how replies and posted UI
        // work reach the screens before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
