/*
 * Robolectric tests of the account screens and the favourites sync. They drive MainActivity by
 * clicks and typed text, then check both the app's state and Backend, which setUp resets and which
 * the tests query for users, passwords, tokens, captchas, mails, favourites and received requests.
 * Answers arrive asynchronously, so steps are separated by Screens.run and outcomes are awaited
 * with Screens.waitFor, whose result is asserted. Background work is run by hand: runFavoriteJob
 * executes the scheduled FavoriteJob requests and runImageLoaderService starts the services the
 * app asked for. setUp also cancels every pending job, so a job scheduled in one test is never run
 * in the next.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import backend.Backend;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.sync.ImageLoaderService;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.adapters.SectionAdapter;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.Validator;
import ru.pelvaFen.wallpapers.evernote.favorite.FavoriteJob;

/** Issue 7: log in, register, restore the password, log out and the favourites sync. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest {

    /**
     * PASS has seven characters, which is inside the 4 to 32 bounds the register form enforces
     * (see validatorKeepsItsBounds).
     */
    private static final String EMAIL = "me@mail.example";
    private static final String PASS = "secret1";

    /**
     * Runs before each test: Backend loses earlier users and requests, and JobManager loses
     * earlier jobs, so later assertions about getAllJobRequestsForTag only see jobs scheduled by
     * the current test.
     */
    @Before
    public void setUp() {
        Backend.reset();
        JobManager.instance().cancelAll();
    }

    @Test
    public void registerKeepsTheUserAtTheStandInAndReturnsToLogin() {
        MainActivity main = openLogin();
        main.findViewById(R.id.btn_open_register).performClick();
        Screens.run(200);
        type(main, R.id.et_email, "new@mail.example");
        type(main, R.id.et_pass, PASS);
        type(main, R.id.et_pass_repeat, PASS);
        main.findViewById(R.id.btn_register).performClick();

        // Success is detected when the register button has left the view tree. After that, the
        // login button must be present again, and Backend must hold the new account with the typed
        // password.
        assertTrue(Screens.waitFor(() -> main.findViewById(R.id.btn_register) == null));
        assertTrue(Backend.users().contains("new@mail.example"));
        assertEquals(PASS, Backend.passwordOf("new@mail.example"));
        assertNotNull(main.findViewById(R.id.btn_login));
    }

    @Test
    public void registerShowsFieldErrorsAndSendsNothing() {
        MainActivity main = openLogin();
        main.findViewById(R.id.btn_open_register).performClick();
        Screens.run(200);
        View register = main.findViewById(R.id.btn_register);

        // The form is submitted four times, each time with only the next rule broken: an empty
        // email, an email with no dotted domain, a three-character password, and repeated
        // passwords that differ. The expected error appears on that field's layout each time.
        register.performClick();
        assertEquals(main.getString(R.string.error_empty_email), error(main, R.id.et_email_input_layout));
        type(main, R.id.et_email, "me@mail");
        register.performClick();
        assertEquals(main.getString(R.string.error_invalid_email), error(main, R.id.et_email_input_layout));
        type(main, R.id.et_email, EMAIL);
        type(main, R.id.et_pass, "abc");
        register.performClick();
        assertEquals(main.getString(R.string.error_pass_length_between), error(main, R.id.et_pass_input_layout));
        type(main, R.id.et_pass, "abcd");
        type(main, R.id.et_pass_repeat, "abce");
        register.performClick();
        assertEquals(main.getString(R.string.error_pass_dont_match), error(main, R.id.et_pass_repeat_input_layout));

        Screens.run(300);
        // Requests are matched through their string form. No " reg" after 300 ms shows that
        // validation stopped every submit before anything was sent.
        assertFalse(Backend.requests().toString().contains(" reg"));
    }

    @Test
    public void loginKeepsTheUserPassesLikesStartsTheSyncAndShowsLogout() {
        Backend.addUser(EMAIL, PASS, "other-device");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A like saved before login. After login its row must carry the account's email, so
        // existing local likes are attached to the user who logs in.
        ImgObj liked = new ImgObj();
        liked.setId(Backend.imageIds().get(0));
        liked.setIs_liked(true);
        liked.setUser();
        liked.save();

        login(main, EMAIL, PASS);

        // Login is asynchronous, so the test waits for the stored auth token before reading the
        // user back.
        assertTrue(Screens.waitFor(() -> !User.getAuth(main).isEmpty()));
        User user = User.init(main);
        assertEquals(EMAIL, user.getEmail());
        assertEquals(Backend.tokenOf(EMAIL), user.getAuch());
        assertEquals(EMAIL, FonApplication.getInstance().getCurrentUser().getEmail());
        ImgObj row = new Select().from(ImgObj.class).where("sid = ?", liked.getSid()).executeSingle();
        assertEquals(EMAIL, row.getUser());
        // A successful login schedules the favourites sync under FavoriteJob.JOB_TAG.
        assertFalse(JobManager.instance().getAllJobRequestsForTag(FavoriteJob.JOB_TAG).isEmpty());
        assertTrue(Screens.waitFor(() -> main.findViewById(R.id.box_logout).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.findViewById(R.id.box_login).getVisibility());
        assertNull(main.findViewById(R.id.btn_login));
        // the password stays out of the system log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, String.valueOf(item.msg).contains(PASS));
    }

    @Test
    public void loginWithAWrongPasswordShowsTheStandInsMessage() {
        Backend.addUser(EMAIL, PASS, "other-device");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        login(main, EMAIL, "wrong-pass");

        // The toast shows Backend's error text as it came. The auth token stays empty and the
        // login form stays open.
        assertTrue(Screens.waitFor(() -> "Wrong e-mail or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals("", User.getAuth(main));
        assertNotNull(main.findViewById(R.id.btn_login));
    }

    @Test
    public void restorePasswordLoadsTheCaptchaReloadsItWhenWrongAndSendsTheRightOne() {
        Backend.addUser(EMAIL, PASS, "other-device");
        MainActivity main = openLogin();
        main.findViewById(R.id.btn_open_forgot_password).performClick();
        Screens.run(200);
        ImageView captcha = main.findViewById(R.id.im_captcha);
        assertTrue(Screens.waitFor(() -> captcha.getDrawable() != null && Backend.captchas().size() == 1));
        int first = Backend.captchas().get(0);

        type(main, R.id.et_email, EMAIL);
        // One more than the answer Backend issued is always wrong. The drawable is kept so the
        // test can check that a new picture replaced it.
        type(main, R.id.et_captcha, String.valueOf(first + 1));
        Object firstPicture = captcha.getDrawable();
        main.findViewById(R.id.btn_forgot_password).performClick();
        assertEquals(main.getString(R.string.error_wrong_captcha), error(main, R.id.et_captcha_input_layout));
        // A wrong captcha makes the app fetch a second one, so Backend now lists two answers.
        assertTrue(Screens.waitFor(() -> Backend.captchas().size() == 2 && captcha.getDrawable() != firstPicture));

        type(main, R.id.et_captcha, String.valueOf(Backend.captchas().get(1)));
        main.findViewById(R.id.btn_forgot_password).performClick();

        assertTrue(Screens.waitFor(() -> main.findViewById(R.id.btn_forgot_password) == null));
        assertEquals(EMAIL, Backend.mails().get(0)[0]);
        // The right answer ends the flow: a mail is sent to the account and its password on
        // Backend no longer equals PASS.
        assertFalse(PASS.equals(Backend.passwordOf(EMAIL)));
        assertTrue(Screens.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.forgot_password_success)));
    }

    @Test
    public void leavingTheLoginRegisterOrPasswordScreenBeforeAFailedAnswerKeepsTheAppRunning() {
        MainActivity main = openLogin();
        type(main, R.id.et_email, EMAIL);
        type(main, R.id.et_pass, PASS);
        leaveBeforeTheAnswer(main, R.id.btn_login);

        // Going back left the login screen, so it is opened again to reach the register link.
        openLogin(main);
        main.findViewById(R.id.btn_open_register).performClick();
        Screens.run(200);
        type(main, R.id.et_email, EMAIL);
        type(main, R.id.et_pass, PASS);
        type(main, R.id.et_pass_repeat, PASS);
        leaveBeforeTheAnswer(main, R.id.btn_register);

        // After leaving the register screen the login screen is showing again, and the
        // forgot-password link is taken from it.
        main.findViewById(R.id.btn_open_forgot_password).performClick();
        assertTrue(Screens.waitFor(() -> Backend.captchas().size() == 1 && main.findViewById(R.id.et_captcha) != null));
        type(main, R.id.et_email, EMAIL);
        type(main, R.id.et_captcha, String.valueOf(Backend.captchas().get(0)));
        leaveBeforeTheAnswer(main, R.id.btn_forgot_password);
        assertNotNull(main.findViewById(R.id.btn_login));
    }

    @Test
    public void logoutFromTheMenuPanelClearsTheUserAndBringsBackTheLoginPanel() {
        Application app = FonApplication.getInstance();
        // A saved token makes the activity start logged in, so the logout box is visible without
        // going through the login form.
        User.save(app, "", Backend.addUser(EMAIL, PASS, "other-device"), EMAIL);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.run(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.box_logout).getVisibility());

        main.findViewById(R.id.box_logout).performClick();
        Screens.run(300);

        assertEquals("", User.getAuth(main));
        assertNull(User.init(main));
        assertNull(FonApplication.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, main.findViewById(R.id.box_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.box_logout).getVisibility());
    }

    @Test
    public void favouritesSyncAfterLoginBothWaysWithPreviewsAndAnUnlikeReachesTheStandIn() throws Exception {
        Backend.addUser(EMAIL, PASS, "other-device");
        List<String> sids = Backend.imageIds();
        String fromServer = sids.get(0);
        String fromDevice = sids.get(1);
        Backend.addFavourite(EMAIL, fromServer);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsHelper.saveSyncFavMode(main, 1);
        // Liked while the phone is offline: the like stays on this device only
        ConnectivityManager network = (ConnectivityManager) main.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        ImgObj offline = new ImgObj();
        offline.setId(fromDevice);
        LikeHelper.like(main, offline);
        assertTrue(Screens.waitFor(() -> row(fromDevice) != null));
        Screens.run(300);
        // The saved network info is restored so that the login and the sync that follow can reach
        // Backend.
        shadowOf(network).setActiveNetworkInfo(online);
        assertEquals(2, row(fromDevice).getLike_sync_status());

        login(main, EMAIL, PASS);
        assertTrue(Screens.waitFor(() -> !User.getAuth(main).isEmpty()));
        // The job runs first because it is the job that asks for the preview downloads, which
        // runImageLoaderService then performs.
        runFavoriteJob();
        runImageLoaderService();

        assertTrue(Backend.favourites(EMAIL).contains(fromDevice));
        ImgObj added = new Select().from(ImgObj.class).where("sid = ?", fromServer).executeSingle();
        assertTrue(added.is_liked());
        assertEquals(EMAIL, added.getUser());
        // Both favourites, the one from the server and the one from the device, need a non-empty
        // small preview file and a non-empty big one.
        for (String sid : sids.subList(0, 2)) {
            assertTrue(Screens.waitFor(() -> new File(PathHelper.getImagePreviewSmallFavoriteDir(main), sid + ".jpg").length() > 0
                    && new File(PathHelper.getImagePreviewBigFavoriteDir(main), sid + ".jpg").length() > 0));
        }

        // Unlike in the favourites list
        clickMenuRow(main, 1);
        assertTrue(Screens.waitFor(() -> main.findViewById(R.id.tgl_favorite) != null));
        main.findViewById(R.id.tgl_favorite).performClick();
        // Unliking one of the two favourites must reach Backend, which leaves a single favourite
        // there.
        assertTrue(Screens.waitFor(() -> Backend.favourites(EMAIL).size() == 1));
    }

    @Test
    public void syncAddsDeletesUpdatesAndSendsTheLocalChanges() throws Exception {
        String token = Backend.addUser(EMAIL, PASS, "other-device");
        List<String> sids = Backend.imageIds();
        // Before the sync, Backend holds add, update and unliked. The local rows cover every case:
        // delete is liked and synced but missing from the server; update is synced but unliked
        // locally; unliked and liked are pending local changes; others belongs to another account.
        String add = sids.get(0), delete = sids.get(1), update = sids.get(2), unliked = sids.get(3), liked = sids.get(4), others = sids.get(5);
        Backend.addFavourite(EMAIL, add);
        Backend.addFavourite(EMAIL, update);
        Backend.addFavourite(EMAIL, unliked);
        User.save(FonApplication.getInstance(), "", token, EMAIL);
        Robolectric.buildActivity(MainActivity.class).setup();
        row(delete, true, 1);
        row(update, false, 1);
        row(unliked, false, 2);
        row(liked, true, 2);
        row(others, true, 1); // another account's synced favourite on this device
        // row() stamps the current user, so the user column is overwritten afterwards to put this
        // row under another account.
        new Update(ImgObj.class).set("user = ?", "other@mail.example").where("sid = ?", others).execute();

        // Schedules the job; runFavoriteJob then executes it.
        FavoriteJob.start();
        runFavoriteJob();

        assertTrue(row(add).is_liked());
        assertEquals(1, row(add).getLike_sync_status());
        // A synced row that the server no longer lists is deleted locally, while a server
        // favourite, such as update, is liked again here.
        assertNull(row(delete));
        assertTrue(row(update).is_liked());
        // A pending unlike removes the row on the device and the favourite on Backend.
        assertNull(row(unliked));
        assertEquals(1, row(liked).getLike_sync_status());
        // Backend ends with add and update kept and liked sent, in this order.
        assertEquals(List.of(add, update, liked), Backend.favourites(EMAIL));
        // Rows of another account are left untouched.
        assertEquals(1, row(others).getLike_sync_status());
    }

    @Test
    public void validatorKeepsItsBounds() {
        // Both length bounds are inclusive: 4 and 32 pass, while 3 and 33 fail. null fails instead
        // of throwing.
        assertFalse(Validator.length("abc", 4, 32));
        assertTrue(Validator.length("abcd", 4, 32));
        assertTrue(Validator.length("a".repeat(32), 4, 32));
        assertFalse(Validator.length("a".repeat(33), 4, 32));
        assertFalse(Validator.length(null, 4, 32));
        // An email needs a dotted domain and no spaces, and an empty string fails.
        assertTrue(Validator.isEmailValid("me.you@mail.example"));
        assertFalse(Validator.isEmailValid("me@mail"));
        assertFalse(Validator.isEmailValid("me you@mail.example"));
        assertFalse(Validator.isEmailValid(""));
    }

    // ---------------------------------------------------------------- helpers

    private static MainActivity openLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.box_login).performClick();
        Screens.run(200);
        return main;
    }

    private static void openLogin(MainActivity main) {
        main.findViewById(R.id.box_login).performClick();
        Screens.run(200);
    }

    /** Taps the button and goes back at once; the server's error comes after. */
    private static void leaveBeforeTheAnswer(MainActivity main, int button) {
        // Backend is made to fail for this one request. The request count is taken first so the
        // wait proves the tapped request was really sent.
        Backend.setFailing(true);
        int asked = Backend.requests().size();
        main.findViewById(button).performClick();
        main.onBackPressed();
        assertTrue(Screens.waitFor(() -> Backend.requests().size() > asked));
        // Leaves time for the failed answer to reach the screen that was already closed. Failing
        // is then switched off so the next steps get normal answers.
        Screens.run(1000);
        Backend.setFailing(false);
    }

    private static void login(MainActivity main, String email, String pass) {
        main.findViewById(R.id.box_login).performClick();
        Screens.run(200);
        type(main, R.id.et_email, email);
        type(main, R.id.et_pass, pass);
        main.findViewById(R.id.btn_login).performClick();
    }

    private static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private static String error(MainActivity main, int layoutId) {
        CharSequence error = ((TextInputLayout) main.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    /** Taps the side menu's row of the section type (1 = favourites). */
    private static void clickMenuRow(MainActivity main, int type) {
        // The row must already be laid out, since its view holder is looked up by adapter
        // position. Positions whose item is null are skipped.
        RecyclerView list = main.findViewById(R.id.menu_container).findViewById(R.id.recycler_view);
        SectionAdapter adapter = (SectionAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemByPosition(i) != null && adapter.getItemByPosition(i).getType() == type) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no menu row of type " + type);
    }

    /**
     * setUser() stamps the row with the current user, the same way the sync test relies on.
     */
    private static void row(String sid, boolean liked, int syncStatus) {
        ImgObj row = new ImgObj();
        row.setId(sid);
        row.setIs_liked(liked);
        row.setLike_sync_status(syncStatus);
        row.setUser();
        row.save();
    }

    /**
     * Returns null when no row has this sid, which is how the tests assert a deletion.
     */
    private static ImgObj row(String sid) {
        return new Select().from(ImgObj.class).where("sid = ?", sid).executeSingle();
    }

    /** Runs the scheduled favourite jobs as the platform job service does. */
    private static void runFavoriteJob() {
        // Runs each FavoriteJob request through JobProxy.Common, the same path the platform job
        // service uses. A short run afterwards lets the job's callbacks finish.
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(FavoriteJob.JOB_TAG)) {
            JobProxy.Common common = new JobProxy.Common(FonApplication.getInstance(), new JobCat("test"), request.getJobId());
            common.executeJobRequest(common.getPendingRequest(true, true), null);
        }
        Screens.run(300);
    }

    /** Starts the ImageLoaderService downloads the app asked for, as the system does. */
    private static void runImageLoaderService() {
        Intent intent;
        // Empties the queue of started services. Only ImageLoaderService intents are run, each
        // with a start id that goes up from 1, and any other intent is taken off the queue without
        // being run.
        for (int id = 1; (intent = shadowOf(FonApplication.getInstance()).getNextStartedService()) != null; id++) {
            if (ImageLoaderService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(ImageLoaderService.class, intent).create().startCommand(0, id);
            }
        }
    }
}
