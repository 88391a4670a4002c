/*
 * Drives the account screens in Robolectric against the stub server: login, register, password
 * reset and change, nickname, avatar, logout, upgrade check, Q&A and gallery. Each test fills
 * fields and clicks through the Backend helpers type and click, then waits with Backend.waitFor on
 * a toast, on the activity finishing, or on a dialog, because the requests answer asynchronously.
 * next reads the intent an activity started, and the tests check the screen that opens and what
 * Preferences stored. Most tests register a fresh account first, because the stored user and the
 * session cookie come from the last registration or login.
 */
package com.ralnevio.lucky.ui;

import static com.ralnevio.lucky.Backend.click;
import static com.ralnevio.lucky.Backend.next;
import static com.ralnevio.lucky.Backend.text;
import static com.ralnevio.lucky.Backend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevio.lucky.Backend;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.BindResult;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.activity.AboutActivity;
import com.ralnevio.lucky.ui.activity.GalleryActivity;
import com.ralnevio.lucky.ui.activity.Home;
import com.ralnevio.lucky.ui.activity.LoginActivity;
import com.ralnevio.lucky.ui.activity.ModifyNickActivity;
import com.ralnevio.lucky.ui.activity.ModifyPassActivity;
import com.ralnevio.lucky.ui.activity.ProfileActivity;
import com.ralnevio.lucky.ui.activity.QAActivity;
import com.ralnevio.lucky.ui.activity.RegisterActivity;
import com.ralnevio.lucky.ui.activity.ResetPasswordActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

import stubserver.LuckyServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * A new backend for this class, before any screen sends requests.
     */
    @BeforeClass
    public static void freshBackend() throws Exception {
        Backend.fresh();
    }

    /**
     * Random names keep accounts from clashing across tests and runs. The value below 10^11 is
     * written in base 36, so the suffix has at most 8 characters; 35 gives "p_z".
     */
    private static String unique(String prefix) {
        return prefix + Long.toString(Math.abs(new Random().nextLong()) % 100000000000L, 36);
    }

    /**
     * Gets the server before the activity is set up; setup runs the activity up to resumed.
     */
    private static <T extends Activity> T start(Class<T> c, Intent i) throws Exception {
        Backend.server();
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Polls until the latest toast shows exactly this text, since toasts from network replies
     * arrive later.
     */
    private static void toast(String text) throws Exception {
        Backend.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Registers through the register screen; the user is then stored and the session is the new account's. */
    private static RegisterActivity register(String name, String pass) throws Exception {
        // Both password fields get the same text, so the mismatch check cannot fail here.
        final RegisterActivity a = start(RegisterActivity.class, null);
        type(a, R.id.register_username, name);
        type(a, R.id.register_pass1, pass);
        type(a, R.id.register_pass2, pass);
        click(a, R.id.register_btn);
        return a;
    }

    /**
     * Waits for registration to finish, takes the intent it started so later next calls on other
     * screens are not confused with it, then opens a profile. The controller is returned so a test
     * can pause and resume the screen.
     */
    private static ActivityController<ProfileActivity> profile(String name) throws Exception {
        final RegisterActivity r = register(name, "secret1");
        Backend.waitFor(() -> r.isFinishing());
        next(r);
        return Robolectric.buildActivity(ProfileActivity.class).setup();
    }

    private static ProfileActivity loggedInProfile() throws Exception {
        return profile(unique("p_")).get();
    }

    @Test
    public void loginTellsAnEmptyFieldOrARefusalAndStoresTheUserThenLandsOnHome() throws Exception {
        // Registers to get a real account, keeps its name, then clears the stored user so the
        // login below starts with nobody stored.
        final RegisterActivity r = register(unique("l_"), "pass01");
        Backend.waitFor(() -> r.isFinishing());
        next(r);
        String name = Preferences.getUserInfo().username;
        Preferences.clearUserInfo();

        LoginActivity a = start(LoginActivity.class, null);
        click(a, R.id.login_register);
        assertEquals(RegisterActivity.class.getName(), next(a).getComponent().getClassName());
        click(a, R.id.login_forget);
        assertEquals(ResetPasswordActivity.class.getName(), next(a).getComponent().getClassName());

        // With only a password, the empty-username toast appears at once, before any request, so
        // no wait is needed.
        type(a, R.id.login_password, "pass01");
        click(a, R.id.login_btn);
        assertEquals(a.getString(R.string.empty_uname), ShadowToast.getTextOfLatestToast());
        // A refused login must show the server's message, store no user and open no screen.
        type(a, R.id.login_username, name);
        type(a, R.id.login_password, "wrong1");
        click(a, R.id.login_btn);
        toast("用户名或密码错误");
        assertNull(Preferences.getUserInfo());
        assertNull(shadowOf(a).getNextStartedActivity());

        type(a, R.id.login_password, "pass01");
        click(a, R.id.login_btn);
        Backend.waitFor(() -> a.isFinishing());
        Intent home = next(a);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // Home is opened in refresh mode so it reloads for the new user.
        assertEquals(Home.DISPLAY_MODE_REFRESH, home.getIntExtra(Home.DISPLAY_MODE, -1));
        UserData user = Preferences.getUserInfo();
        assertEquals(name, user.username);
        assertEquals("pass01", user.password);
        // A name-and-password login must give a non-anonymous user with an sid session.
        assertTrue(!user.isAnonymous && Preferences.getCookie().startsWith("sid="));
    }

    @Test
    public void registerStoresTheAccountAndOpensHomeAndRefusesATakenName() throws Exception {
        String name = unique("r_");
        final RegisterActivity a = register(name, "pass01");
        Backend.waitFor(() -> a.isFinishing());
        assertEquals(Home.class.getName(), next(a).getComponent().getClassName());
        UserData user = Preferences.getUserInfo();
        assertEquals(name, user.username);
        assertEquals("pass01", user.password);

        // Registering the same name again is refused with the taken-name toast.
        register(name, "other1");
        toast("此用户名已被注册");
    }

    @Test
    public void resetPasswordWithTheTextedCodeThenLogInWithIt() throws Exception {
        final LuckyServer server = Backend.server();
        // A random 139 number with 8 more digits, so each run binds a fresh phone.
        final String phone = String.format("139%08d", new Random().nextInt(100000000));
        // The account is made through the API, using the code the stub last sent to that phone.
        Backend.<BindResult>call(l -> new UserApi().getRegisterByPhoneCode(phone, l));
        Backend.<UserData>call(l -> new UserApi().registerByPhone(phone, server.lastSmsCode(phone), "old_pass", l));

        final ResetPasswordActivity a = start(ResetPasswordActivity.class, null);
        type(a, R.id.phone_number, phone);
        click(a, R.id.get_sms_code);
        toast(a.getString(R.string.already_send_sms_code));
        // Picks a code that is surely wrong: 111111 if the real code is 000000, otherwise 000000.
        type(a, R.id.sms_code, "000000".equals(server.lastSmsCode(phone)) ? "111111" : "000000");
        type(a, R.id.reset_password, "new_pass");
        click(a, R.id.modify_btn);
        toast("验证码错误");
        type(a, R.id.sms_code, server.lastSmsCode(phone));
        click(a, R.id.modify_btn);
        toast("密码重设成功");
        // The reset screen closes when the success toast appears.
        assertTrue(a.isFinishing());

        // The phone number works as the login name with the new password.
        final LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.login_username, phone);
        type(login, R.id.login_password, "new_pass");
        click(login, R.id.login_btn);
        Backend.waitFor(() -> login.isFinishing());
        assertEquals(phone, Preferences.getUserInfo().phone);
    }

    @Test
    public void nicknameChangedFromTheProfileShowsThereOnReturn() throws Exception {
        String name = unique("n_");
        ActivityController<ProfileActivity> c = profile(name);
        ProfileActivity p = c.get();
        TextView nick = (TextView) p.findViewById(R.id.profile_nick_value);
        // A new account's nickname is its username.
        assertEquals(name, nick.getText().toString());
        click(p, R.id.profile_nick_layout);
        Intent i = next(p);
        assertEquals(ModifyNickActivity.class.getName(), i.getComponent().getClassName());
        final ModifyNickActivity n = start(ModifyNickActivity.class, i);
        type(n, R.id.nick_edit, "新昵称");
        click(n, R.id.nick_btn);
        Backend.waitFor(() -> n.isFinishing());
        assertEquals("修改昵称成功", ShadowToast.getTextOfLatestToast());
        assertEquals("新昵称", Preferences.getUserNickName());
        // Pausing and resuming the profile makes it show the saved nickname again.
        c.pause().resume();
        assertEquals("新昵称", nick.getText().toString());
    }

    @Test
    public void changePasswordRefusesAWrongOldOneThenSavesTheNewOneAndLogsInAgain() throws Exception {
        ProfileActivity p = loggedInProfile();
        click(p, R.id.profile_pass_layout);
        Intent i = next(p);
        final ModifyPassActivity m = start(ModifyPassActivity.class, i);
        // The change-password screen reuses the register field ids; register_username holds the
        // old password.
        type(m, R.id.register_username, "wrong_old");
        type(m, R.id.register_pass1, "secret2");
        type(m, R.id.register_pass2, "secret2");
        click(m, R.id.register_btn);
        toast("原始密码错误");
        // Cookie before the successful change, which must differ afterward because the app logs in
        // again with the new password.
        String cookie = Preferences.getCookie();
        type(m, R.id.register_username, "secret1");
        click(m, R.id.register_btn);
        Backend.waitFor(() -> m.isFinishing());
        assertEquals("secret2", Preferences.getUserInfo().password);
        assertNotEquals(cookie, Preferences.getCookie());
    }

    @Test
    public void avatarPickedInTheProfileIsUploadedAndKept() throws Exception {
        ProfileActivity p = loggedInProfile();
        click(p, R.id.profile_avatar_layout);
        // The avatar dialog's gallery choice starts a pick for a result, which is answered with a
        // local PNG.
        ShadowDialog.getLatestDialog().findViewById(R.id.from_gallery).performClick();
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        File png = File.createTempFile("avatar", ".png");
        try (InputStream in = LuckyServer.class.getResourceAsStream("/stubserver/p_card.png")) {
            Files.copy(in, png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        toast("上传头像成功");
        // The picked image is kept locally as user_avatar.jpg, and the server profile then points
        // at an uploaded file.
        assertTrue(Preferences.getLocalAvatar().endsWith("/user_avatar.jpg"));
        String avatar = Backend.<UserData>call(l -> new UserApi().profile(l)).headImgUrl;
        // String.valueOf turns a missing URL into "null", so the check fails instead of throwing.
        assertTrue(String.valueOf(avatar).startsWith("http://files.lucky.example/file/"));
    }

    @Test
    public void logoutReturnsOkAndClearsTheUser() throws Exception {
        final ProfileActivity p = loggedInProfile();
        click(p, R.id.center_exit_button);
        Backend.waitFor(() -> p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertNull(Preferences.getUserInfo());
        assertEquals("", Preferences.getCookie());
    }

    @Test
    public void upgradeCheckSaysUpToDateOrOffersTheNewerVersion() throws Exception {
        AboutActivity a = start(AboutActivity.class, null);
        click(a, R.id.check_upgrade);
        toast("您当前是最新版本");

        // Setting the installed versionCode to 0 makes the server's version newer, so the second
        // check offers it in a dialog.
        PackageInfo installed = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        installed.versionCode = 0;
        shadowOf(a.getPackageManager()).installPackage(installed);
        click(a, R.id.check_upgrade);
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("首个版本", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click, so the download intent has been started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = next(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://files.lucky.example/apk/lucky-1.0.apk", view.getDataString());
    }

    @Test
    public void qaRowExpandsToItsAnswer() throws Exception {
        QAActivity a = start(QAActivity.class, null);
        ListView list = (ListView) a.findViewById(R.id.task_list);
        String[] titles = a.getResources().getStringArray(R.array.qa_title);
        assertEquals(titles.length, list.getAdapter().getCount());
        // Builds row 2 directly; its answer part starts hidden and a click on the row makes it
        // visible with the matching summary.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(titles[2], text(row, R.id.qa_item_title));
        assertEquals(View.GONE, row.findViewById(R.id.expandable).getVisibility());
        list.performItemClick(row, 2, 2);
        assertEquals(View.VISIBLE, row.findViewById(R.id.expandable).getVisibility());
        assertEquals(a.getResources().getStringArray(R.array.qa_summary)[2],
                text(row, R.id.qa_item_content));
    }

    @Test
    public void galleryShowsThePictureAndSavesItToExternalStorage() throws Exception {
        // External storage must read as mounted, or saving the picture has no place to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final GalleryActivity a = start(GalleryActivity.class,
                new Intent().putExtra("url", "http://files.lucky.example/img/p_card.png"));
        final ImageView img = (ImageView) a.findViewById(R.id.img);
        // The picture loads asynchronously, so saving waits until the view has a drawable.
        Backend.waitFor(() -> img.getDrawable() != null);
        click(a, R.id.save_img);
        // Saved under lucky/ on external storage with the file name from the URL; the toast shows
        // that full path.
        File saved = new File(Environment.getExternalStorageDirectory(), "lucky/p_card.png");
        toast("图片存储成功 " + saved.getAbsolutePath());
        assertTrue(saved.length() > 0);
    }
}
