/*
 * Drives MainActivity under Robolectric through its toolbar menu, the feedback screen and the
 * rate-the-app dialog, then checks what Backend recorded and which activities were started. setUp
 * resets Backend and clears FonApplication.mNeedRate before each test. launch builds MainActivity
 * and waits until the menu's update time is stored, so later taps find a filled menu. tapMenu,
 * openFeedback and ratePromptAfterResume all use the controller and activity fields that launch
 * sets, so launch must run first. The helpers at the end check scheduled alarms together with
 * their boot receivers' enabled state, and read EditText contents.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Backend;
import ru.pelvaFen.helpers.RateAppHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.ui.activities.FeedbackActivity;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.SettingsActivity;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.best.BestWallpaperAlarmReceiver;
import ru.pelvaFen.wallpapers.best.BestWallpaperBootReceiver;
import ru.pelvaFen.wallpapers.bestweek.BestWallpaperWeekAlarmReceiver;
import ru.pelvaFen.wallpapers.bestweek.BestWallpaperWeekBootReceiver;

/** Issue 11: feedback, the rate-the-app prompt and the app menu's remaining entries. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbackTest {

    /**
     * DAY is one day in seconds, not milliseconds, to match the System.currentTimeMillis() / 1000
     * values it is combined with; 4 * DAY is 345600. Where a preference holds milliseconds, the
     * value is multiplied by 1000 again.
     */
    private static final long DAY = 24 * 60 * 60;

    /**
     * Both fields are set only by launch; controller is kept so ratePromptAfterResume can pause
     * and resume the same activity instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Backend keeps its state statically, so recorded feedback, users and server settings from
        // an earlier test are cleared here.
        Backend.reset();
        // mNeedRate is static; it is reset so a value left by another test does not carry over
        // into this one.
        FonApplication.mNeedRate = false;
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the menu has its sections (and the server's settings) from the stand-in
        Screens.waitFor(() -> new PrefHelper(activity, Pref.MAIN).getLong("menu_last_updated", 0) > 0);
        // Once the menu request has been answered and stored, this gives pending UI work a further
        // interval before the tests touch the menu.
        Screens.run(200);
        return activity;
    }

    /** Taps an entry of the toolbar's app menu; false when the entry is hidden. */
    private boolean tapMenu(int id) {
        // Rebuilds the options menu so each entry's visibility reflects the current preferences,
        // for example a newer version announced by the server, before the check below.
        activity.invalidateOptionsMenu();
        Screens.run(50);
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        // A hidden entry returns false instead of failing here, so callers can assert visibility
        // with their own message.
        if (!toolbar.getMenu().findItem(id).isVisible()) return false;
        // performIdentifierAction returns true only when some handler consumed the entry.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        Screens.run(50);
        return true;
    }

    private FeedbackActivity openFeedback() {
        launch();
        assertTrue(tapMenu(R.id.action_feedback));
        // The cast requires that the screen the feedback entry started is a FeedbackActivity.
        return (FeedbackActivity) Screens.follow(activity);
    }

    // ------------------------------------------------------------------ feedback

    @Test
    public void feedbackIsPrefilledAndSentToTheStandIn() {
        // The user is registered on the server and also saved locally with the same token, so the
        // form can prefill name and email and the request can carry the token.
        String token = Backend.addUser("ann@example.org", "secret", "install");
        User.save(app(), "Ann", token, "ann@example.org");
        FeedbackActivity feedback = openFeedback();
        assertEquals("Ann", text(feedback, R.id.et_name));
        assertEquals("ann@example.org", text(feedback, R.id.et_email));

        ((EditText) feedback.findViewById(R.id.et_msg)).setText("Nice app");
        feedback.findViewById(R.id.btn_send).performClick();
        // Sending is asynchronous; the screen finishes only after the server has answered.
        assertTrue(Screens.waitFor(feedback::isFinishing));
        assertEquals(feedback.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());

        // setUp cleared Backend, so index 0 is the message sent by this test.
        Map<String, String> sent = Backend.feedback().get(0);
        assertEquals("Nice app", sent.get("text"));
        assertEquals("ann@example.org", sent.get("from"));
        assertEquals("Ann", sent.get("name"));
        assertEquals(token, sent.get("auch"));
        assertEquals(FonApplication.getInstance().getIdentificator(), sent.get("user"));
        // These device and build fields are only checked for presence, because their values depend
        // on the environment.
        for (String field : new String[]{"vers", "vr", "os", "md", "res", "app"}) {
            assertNotNull(field, sent.get(field));
        }
        // the log has the request's keys, not its values
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) assertFalse(line.msg, line.msg.contains(token));
    }

    @Test
    public void emptyMessageShowsItsErrorAndSendsNothing() {
        FeedbackActivity feedback = openFeedback();
        // No user was saved in this test, so the name field starts empty.
        assertEquals("", text(feedback, R.id.et_name));
        feedback.findViewById(R.id.btn_send).performClick();
        // The empty message is rejected before any request, so Backend stays empty and the screen
        // stays open.
        Screens.run(500);
        assertEquals(feedback.getString(R.string.error_input_message), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertTrue(Backend.feedback().isEmpty());
    }

    @Test
    public void withoutNetworkFeedbackShowsItsToast() {
        FeedbackActivity feedback = openFeedback();
        ((EditText) feedback.findViewById(R.id.et_msg)).setText("Hello");
        // With no active network the send is stopped by the connectivity check, before any request
        // is made.
        shadowOf((ConnectivityManager) feedback.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        feedback.findViewById(R.id.btn_send).performClick();
        Screens.run(500);
        assertEquals(feedback.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertTrue(Backend.feedback().isEmpty());
    }

    // ------------------------------------------------------------------ rate-the-app prompt

    /** An install in use for four days, started three times, and the server asking for a rating. */
    private void readyForRatePrompt() {
        Context context = app();
        // The start count is 3 and the first run is four days back, just past the limits that
        // ratePromptRules shows: 2 starts is too few and 1 day is too short.
        new PrefHelper(context, Pref.RATE_APP).saveInt("count_app_start", 3);
        long firstRun = System.currentTimeMillis() / 1000 - 4 * DAY;
        new PrefHelper(context, Pref.MAIN).saveLong("app_time_running", firstRun);
        // Both the stored preference and the static FonApplication value are set, so the first-run
        // time is the same whichever one is read.
        FonApplication.TIME_APP_RUNNING = firstRun;
        // The server's settings now ask for a rating, which the prompt also requires.
        Backend.setRateApp(1);
    }

    private Fragment ratePromptAfterResume() {
        // The rate check runs on resume, so pausing and resuming the launched activity gives it a
        // chance to show the dialog under the tag looked up below.
        controller.pause().resume();
        Screens.run(200);
        return activity.getSupportFragmentManager().findFragmentByTag("like_dislike_dialog");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ratePromptLikeOpensTheStorePageAndIsNotShownAgain() {
        readyForRatePrompt();
        launch();
        Fragment prompt = ratePromptAfterResume();
        assertNotNull(prompt);
        // the card under the question is drawn, and not in the question's colour
        TextView question = (TextView) ((ViewGroup) prompt.getView()).getChildAt(0);
        // at receives the question's top-left corner in window coordinates; the pixel 4 px up and
        // to the left lies just outside the text, over whatever is drawn behind it.
        int[] at = new int[2];
        question.getLocationInWindow(at);
        Bitmap window = Screens.draw(((DialogFragment) prompt).requireDialog().getWindow().getDecorView());
        // OR-ing with Color.BLACK forces the alpha to 0xFF, so an opaque pixel in the question's
        // own colour compares equal and fails the check.
        assertNotEquals(question.getCurrentTextColor() | Color.BLACK, window.getPixel(at[0] - 4, at[1] - 4));
        prompt.getView().findViewById(R.id.btn_like).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        Screens.run(200);
        // mNeedRate is set by hand so the next resume would show the prompt if the rate state
        // still allowed it; a null result therefore shows the like answer was stored.
        FonApplication.mNeedRate = true;
        assertNull(ratePromptAfterResume());
    }

    @Test
    public void ratePromptDislikeOpensFeedback() {
        readyForRatePrompt();
        launch();
        Fragment prompt = ratePromptAfterResume();
        prompt.getView().findViewById(R.id.btn_dislike).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Disliking also counts as an answer, so the prompt is not asked for again.
        assertFalse(RateAppHelper.isNeedShowRate());
    }

    @Test
    public void ratePromptRules() {
        PrefHelper rate = new PrefHelper(app(), Pref.RATE_APP);
        FonApplication.TIME_APP_RUNNING = System.currentTimeMillis() / 1000 - 4 * DAY;
        // With four days in use and only 2 starts, the rule fails; one logged APP_START raises the
        // count to 3 and the prompt is due.
        rate.saveInt("count_app_start", 2);
        assertFalse("too few starts", RateAppHelper.isNeedShowRate());
        RateAppHelper.logEvent(RateAppHelper.EVENT_APP_START);
        assertTrue(RateAppHelper.isNeedShowRate());

        FonApplication.TIME_APP_RUNNING = System.currentTimeMillis() / 1000 - DAY;
        assertFalse("in use for too short a time", RateAppHelper.isNeedShowRate());
        FonApplication.TIME_APP_RUNNING = System.currentTimeMillis() / 1000 - 4 * DAY;

        // setWasError stores the current time as the last error; moving it four days back, in
        // milliseconds, lets the prompt show again.
        RateAppHelper.setWasError();
        assertFalse("a crash just now", RateAppHelper.isNeedShowRate());
        rate.saveLong("last_error_time", System.currentTimeMillis() - 4 * DAY * 1000);
        assertTrue(RateAppHelper.isNeedShowRate());

        // setWasRate stops the prompt; setWasntRate makes it due again while every other condition
        // still holds.
        RateAppHelper.setWasRate();
        assertFalse("answered", RateAppHelper.isNeedShowRate());
        RateAppHelper.setWasntRate();
        assertTrue("the server asks again", RateAppHelper.isNeedShowRate());
    }

    // ------------------------------------------------------------------ menu entries

    private Intent started() {
        // getNextStartedActivity consumes the intent, so each call returns the next activity
        // started after the previous check.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuEntriesOpenTheBrowserAndTheStorePages() {
        // The version must be set before launch, so the settings fetched at launch carry it and
        // the update entry becomes visible.
        Backend.setVersion(1000);
        launch();
        assertTrue(tapMenu(R.id.action_website));
        Intent site = started();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The site address is the API base with its "/app/" segment dropped, so an API base ending
        // in /app/ opens the site's root.
        assertEquals(HttpHelper.BASE_URL.replace("/app/", "/"), site.getDataString());

        assertTrue(tapMenu(R.id.action_developer_link));
        assertEquals(SettingsPref.getDeveloperLink(activity), started().getDataString());
        // The developer link comes from the server's settings, built on Backend's base URL.
        assertEquals(Backend.baseUrl() + "developer", SettingsPref.getDeveloperLink(activity));

        assertTrue(tapMenu(R.id.action_rate_app));
        assertEquals("market://details?id=" + activity.getPackageName(), started().getDataString());
        // Rating from the menu also counts as answered, so the automatic prompt is no longer due.
        assertFalse(RateAppHelper.isNeedShowRate());

        assertTrue("the stand-in announces a newer version", tapMenu(R.id.action_update));
        assertEquals("market://details?id=" + activity.getPackageName(), started().getDataString());

        assertTrue(tapMenu(R.id.new_app_link));
        // The package of the promoted app is read from Pref.NEW_APP, which the server's settings
        // filled in at launch.
        assertEquals("market://details?id=" + new PrefHelper(activity, Pref.MAIN).getString(Pref.NEW_APP, null), started().getDataString());

        assertTrue(tapMenu(R.id.action_pro));
        assertEquals("market://details?id=ru.pelvaFen.pro", started().getDataString());
    }

    @Test
    public void removeAdsGoesToTheSettingsPurchaseAndExitCloses() {
        launch();
        assertTrue(tapMenu(R.id.action_remove_ads));
        // Remove-ads starts Settings for a result, so the intent is read from the for-result
        // queue, not from getNextStartedActivity.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // there the purchase runs through the billing stand-in, which answers unpaid
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        CompoundButton removeAds = screen.findViewById(R.id.switchRemoveAds);
        removeAds.performClick();
        Screens.run(200);
        // The purchase is answered as unpaid, so the switch turns back off, the screen stays open
        // and the subscription status stays 0.
        assertFalse(removeAds.isChecked());
        assertFalse(screen.isFinishing());
        assertEquals(0, FonApplication.SUBSCRIBED_STATUS);

        assertTrue(tapMenu(R.id.action_exit));
        // Exit finishes the main activity itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bestPictureSwitchesTurnTheirAlarmsOffAndOn() {
        launch();
        // Alarms set at launch are found on the Application's AlarmManager; after a menu tap they
        // are set again through the activity, so later checks pass the activity.
        assertTrue(alarmOn(BestWallpaperAlarmReceiver.class, BestWallpaperBootReceiver.class, app()));
        // Each tap toggles the switch, so the first tap turns the daily alarm off and the second
        // turns it back on; the weekly entry works the same way.
        assertTrue(tapMenu(R.id.item_best_image_day));
        assertFalse(alarmOn(BestWallpaperAlarmReceiver.class, BestWallpaperBootReceiver.class, activity));
        assertTrue(tapMenu(R.id.item_best_image_day));
        assertTrue(alarmOn(BestWallpaperAlarmReceiver.class, BestWallpaperBootReceiver.class, activity));

        assertTrue(alarmOn(BestWallpaperWeekAlarmReceiver.class, BestWallpaperWeekBootReceiver.class, app()));
        assertTrue(tapMenu(R.id.item_best_image_week));
        assertFalse(alarmOn(BestWallpaperWeekAlarmReceiver.class, BestWallpaperWeekBootReceiver.class, activity));
        assertTrue(tapMenu(R.id.item_best_image_week));
        assertTrue(alarmOn(BestWallpaperWeekAlarmReceiver.class, BestWallpaperWeekBootReceiver.class, activity));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The alarm is scheduled (Robolectric keeps alarms per context's AlarmManager, so on the one
     * that set it) and its boot receiver, which sets it again after a reboot, is enabled.
     */
    private static boolean alarmOn(Class<?> receiver, Class<?> bootReceiver, Context scheduledOn) {
        // The boot receiver's state is read through the Application's PackageManager, whichever
        // context scheduled the alarm.
        int boot = app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), bootReceiver));
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) scheduledOn.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped; for the rest, the saved intent's
            // component names the receiver that the alarm targets.
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                // A matching alarm counts as on only when its boot receiver is enabled as well.
                return boot == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            }
        }
        // When no alarm matches, the boot receiver must be disabled too; a half-off state fails
        // here instead of returning false.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, boot);
        return false;
    }

    private static Context app() {
        // Returns the Robolectric Application of the current test.
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static String text(Activity activity, int id) {
        // Reads the field's current text; the cast fails if the id does not point to an EditText.
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
