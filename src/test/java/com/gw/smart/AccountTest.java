/*
 * Robolectric tests of the account features, which drive PreferencesActivity and RoutesActivity
 * with clicks and check the outcome through PreferencesUtil, the stored shared preferences, the
 * latest alert and the intents the screens start. Screens are opened through the start helpers,
 * which go through AppHarness.open, so each screen is closed after its test. Background requests
 * wait in the paused executor until settle runs them, so every click that reaches the server is
 * followed by settle before anything is asserted. Where an assertion comes straight after a click
 * with no settle, the step must finish without background work.
 */
package com.gw.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.gw.smart.activity.PreferencesActivity;
import com.gw.smart.activity.RoutesActivity;
import com.gw.smart.utility.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Jobs 5-9: log in, log out, preference switches, web links, device registration; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHarness {
    /**
     * Application context for every PreferencesUtil call, so the test reads and writes the same
     * stored values the screens use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logInNeedsBothFieldsRejectsAWrongPasswordAndStoresTheAccessCode() {
        // The cookie handler is asked for every request address: the password must be in none.
        List<URI> addresses = new ArrayList<>();
        // Installed as the process-wide default before the first request, so it can record every
        // address asked for from here on.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                // The full URI is kept, query included, so the checks below would see a password
                // sent inside the address.
                addresses.add(uri);
                // An empty map adds no Cookie header, so recording leaves the requests themselves
                // unchanged.
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        PreferencesActivity preferences = start(PreferencesActivity.class);
        preferences.findViewById(R.id.sign_in_out_button).performClick();
        // Runs whatever the click queued, so the login views are in place before they are looked
        // up.
        settle();
        EditText name = preferences.findViewById(R.id.edit_text_username);
        EditText password = preferences.findViewById(R.id.edit_test_password);

        // Only the username is filled: the empty password must stop the attempt with the
        // fields-required alert.
        name.setText("commuter");
        preferences.findViewById(R.id.login_button).performClick();
        settle();
        assertLatestAlert("Log In", "Please enter your username and password.");

        // Both fields are now filled but the password is wrong: a different alert, and no login is
        // stored.
        password.setText("wrongfare");
        preferences.findViewById(R.id.login_button).performClick();
        settle();
        assertLatestAlert("Log In", "Invalid username or password.");
        assertFalse(PreferencesUtil.getLoginStatus(context));

        // With the accepted password both the login status and the access code are stored.
        password.setText("busfare");
        preferences.findViewById(R.id.login_button).performClick();
        settle();
        assertTrue(PreferencesUtil.getLoginStatus(context));
        assertEquals("Z9Y8X7", PreferencesUtil.getAccessCode(context));
        // Removed before asserting, so nothing later, in this test or the next, is added to the
        // list.
        CookieHandler.setDefault(null);
        assertTrue(addresses.toString().contains("validuser.ashx"));
        // Both passwords tried, wrongfare and busfare, contain "fare", so this one check covers
        // every attempt.
        assertFalse(addresses.toString().contains("fare"));
        // Robolectric records a started activity without launching it, so the intent is taken here
        // and started by hand.
        Intent next = shadowOf(preferences).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), next.getComponent().getClassName());
        start(RoutesActivity.class, next);
        // The confirmation alert is checked only once RoutesActivity has started with that intent.
        assertLatestAlert("Log In", "You are now logged in.");
    }

    @Test
    public void logOutRemovesTheAccountAndTheButtonReadsLogIn() {
        // Logs in through PreferencesUtil without a request, so the button starts as Log Out.
        PreferencesUtil.logUserValues(context, "commuter", "Z9Y8X7");
        PreferencesActivity preferences = start(PreferencesActivity.class);
        Button button = preferences.findViewById(R.id.sign_in_out_button);
        assertEquals("Log Out", button.getText().toString());

        // No settle follows: logging out must change the button and the stored values at once,
        // with no background work.
        button.performClick();
        assertEquals("Log In", button.getText().toString());
        assertFalse(PreferencesUtil.getLoginStatus(context));
        assertEquals("", PreferencesUtil.getAccessCode(context));
        // Every stored value is searched, not just known keys, so the username may remain under no
        // key at all.
        assertFalse(context.getSharedPreferences("com.gw.smart.SHARED_PREFERENCES", Context.MODE_PRIVATE)
                .getAll().containsValue("commuter"));
    }

    @Test
    public void switchesAreStoredAndShownAgainOnReturn() {
        PreferencesActivity loggedOut = start(PreferencesActivity.class);
        assertFalse(loggedOut.findViewById(R.id.push_notification_switch).isEnabled());

        PreferencesUtil.logUserValues(context, "rider", "A1B2C3");
        PreferencesUtil.setShowIntroPreference(context, false);
        // open instead of start keeps the controller for pausing and stopping later, and the null
        // intent starts the screen as the launcher does.
        ActivityController<PreferencesActivity> controller = open(PreferencesActivity.class, null);
        PreferencesActivity preferences = controller.get();
        Switch location = preferences.findViewById(R.id.show_location_switch);
        Switch push = preferences.findViewById(R.id.push_notification_switch);
        Switch intro = preferences.findViewById(R.id.intro_screen_switch);
        assertTrue(push.isEnabled());
        // Starting state: location on though never set here, push off, intro off as set above.
        assertTrue(location.isChecked());
        assertFalse(push.isChecked());
        assertFalse(intro.isChecked());

        location.performClick();
        push.performClick();
        intro.performClick();
        settle();
        assertNotNull(preferences.getSupportFragmentManager().findFragmentByTag("Intro"));
        // The switch values are asserted only after the screen is paused and stopped, the point by
        // which they must be stored.
        controller.pause().stop();
        assertFalse(PreferencesUtil.getShowLocationPreference(context));
        assertTrue(PreferencesUtil.getPushNotificationPreference(context));
        assertTrue(PreferencesUtil.getShowIntroPreference(context));

        // A new screen must read the stored values back into its switches.
        PreferencesActivity back = start(PreferencesActivity.class);
        assertFalse(((Switch) back.findViewById(R.id.show_location_switch)).isChecked());
        assertTrue(((Switch) back.findViewById(R.id.push_notification_switch)).isChecked());
        assertTrue(((Switch) back.findViewById(R.id.intro_screen_switch)).isChecked());
    }

    @Test
    public void webLinksOpenTheBrowser() {
        PreferencesActivity preferences = start(PreferencesActivity.class);
        preferences.findViewById(R.id.purchase_pass_button).performClick();
        // Each web button must start an ACTION_VIEW intent with exactly the expected address, its
        // returnurl percent-encoded in lowercase hex.
        assertBrowserOpened(preferences, "https://www.transit.example/Fares/Buy-Passeslink");

        // The account links sit in the login form, which the sign-in button opens first.
        preferences.findViewById(R.id.sign_in_out_button).performClick();
        settle();
        preferences.findViewById(R.id.create_account_button).performClick();
        assertBrowserOpened(preferences, "https://www.transit.example/Registration?returnurl="
                + "https%3a%2f%2fwww.transit.example%2fMyAccount");
        preferences.findViewById(R.id.reset_password_button).performClick();
        assertBrowserOpened(preferences, "https://www.transit.example/MyAccount/ctl/SendPassword?returnurl="
                + "https%3a%2f%2fwww.transit.example%2fMyAccount");
    }

    @Test
    public void deviceRegistersUnregistersAndAStaleRegistrationIsDroppedAtStart() {
        PreferencesUtil.logUserValues(context, "rider", "A1B2C3");
        RoutesActivity routes = start(RoutesActivity.class);
        // Called directly rather than through the push service; settle runs the request that sets
        // the registered flag.
        routes.sendRegistrationToBackend("device-one");
        settle();
        assertTrue(PreferencesUtil.isRegisteredInBackend(context));
        // Stored by hand, so an empty id after unregistering shows that unregisterToBackend
        // cleared it.
        PreferencesUtil.storeGcmRegistrationId(context, "device-one");
        routes.unregisterToBackend();
        settle();
        assertFalse(PreferencesUtil.isRegisteredInBackend(context));
        assertEquals("", PreferencesUtil.getRegistrationId(context));

        routes.sendRegistrationToBackend("device-two");
        settle();
        PreferencesUtil.storeGcmRegistrationId(context, "device-two");
        // Raising the version code makes the stored registration stale, so the next RoutesActivity
        // start must drop it with no explicit call.
        updateAppVersion();
        start(RoutesActivity.class);
        assertFalse(PreferencesUtil.isRegisteredInBackend(context));
        assertEquals("", PreferencesUtil.getRegistrationId(context));
    }

    /**
     * A registration stays while its id was stored under this app version, while nobody is logged
     * in, and when the backend does not confirm the removal.
     */
    @Test
    public void registrationIsKeptUnlessStaleLoggedInAndConfirmed() {
        PreferencesUtil.logUserValues(context, "rider", "A1B2C3");
        RoutesActivity routes = start(RoutesActivity.class);
        routes.sendRegistrationToBackend("device-three");
        settle();
        PreferencesUtil.storeGcmRegistrationId(context, "device-three");
        start(RoutesActivity.class);
        assertTrue(PreferencesUtil.isRegisteredInBackend(context));
        assertEquals("device-three", PreferencesUtil.getGcmRegistrationId(context));

        updateAppVersion();
        // The id stored under the old version code now reads as empty, before any screen starts.
        assertEquals("", PreferencesUtil.getGcmRegistrationId(context));
        // Logged out, the stale registration must survive the start that follows.
        PreferencesUtil.removeLoggedUserValues(context);
        start(RoutesActivity.class);
        assertTrue(PreferencesUtil.isRegisteredInBackend(context));

        PreferencesUtil.logUserValues(context, "rider", "A1B2C3");
        // With this id the removal is not confirmed, so both the flag and getRegistrationId's
        // value must stay.
        PreferencesUtil.storeGcmRegistrationId(context, "device-never-added");
        updateAppVersion();
        start(RoutesActivity.class);
        assertTrue(PreferencesUtil.isRegisteredInBackend(context));
        assertEquals("device-never-added", PreferencesUtil.getRegistrationId(context));
    }

    /** Closing the intro opened from Preferences hands its "don't show again" back to the switch. */
    @Test
    public void dontShowAgainInTheIntroTurnsTheIntroSwitchOff() {
        // Intro off first, so the click below turns it on and opens the dialog.
        PreferencesUtil.setShowIntroPreference(context, false);
        ActivityController<PreferencesActivity> controller = open(PreferencesActivity.class, null);
        PreferencesActivity preferences = controller.get();
        Switch intro = preferences.findViewById(R.id.intro_screen_switch);
        intro.performClick();
        settle();

        View dialog = preferences.getSupportFragmentManager().findFragmentByTag("Intro").getView();
        dialog.findViewById(R.id.dont_show_layout).performClick();
        dialog.findViewById(R.id.close_layout).performClick();
        settle();
        assertFalse(intro.isChecked());
        // Only paused, not stopped: the preference must be stored by the time the screen pauses.
        controller.pause();
        assertFalse(PreferencesUtil.getShowIntroPreference(context));
    }

    private <T extends Activity> T start(Class<T> type) {
        // Adds INTRO_SHOWN set to true, unlike open with a null intent, which starts the screen as
        // the launcher does.
        return start(type, new Intent(context, type).putExtra("INTRO_SHOWN", true));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // Goes through AppHarness.open, so the screen is paused, stopped and destroyed after the
        // test.
        return open(type, intent).get();
    }

    /** As after an update: the installed app's version code goes up by one. */
    private void updateAppVersion() {
        // Changes the package info Robolectric reports, so the app reads the new code the next
        // time it asks the package manager.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode++;
    }

    private static void assertLatestAlert(String title, String message) {
        // Only the newest dialog is checked, so an earlier alert does not affect the result.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(alert).getTitle().toString());
        assertEquals(message, shadowOf(alert).getMessage().toString());
    }

    private static void assertBrowserOpened(Activity activity, String url) {
        // Takes the next recorded start, so the links must be checked in the order they were
        // clicked.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
