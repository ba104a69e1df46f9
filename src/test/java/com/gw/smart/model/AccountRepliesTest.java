package com.gw.smart.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.gw.smart.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The alert and log-in replies the header, the alerts list and the log-in screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRepliesTest extends AppHarness {
    private final Context context = RuntimeEnvironment.getApplication();

    /** An alert lacking a key keeps null; each reply replaces the alerts; a reply without an object of alerts leaves none. */
    @Test
    public void alertReplyWithMissingKeysOrNoAlertObject() {
        AlertModelArray alerts = new AlertModelArray(context);
        alerts.deserializeJSON("{\"bustime-response\":{\"sb\":[{\"nm\":\"All routes\"}]}}");
        assertEquals(1, alerts.getAlertList().size());
        assertEquals("All routes", alerts.getAlertList().get(0).getName());
        assertNull(alerts.getAlertList().get(0).getSubject());
        alerts.deserializeJSON("{\"bustime-response\":{\"sb\":[{\"nm\":\"All routes\"}]}}");
        assertEquals(1, alerts.getAlertList().size());

        alerts.deserializeJSON("{\"bustime-response\":[{\"sb\":[{\"nm\":\"Route 4\"}]}]}");
        assertEquals(0, alerts.getAlertList().size());

        alerts.deserializeJSON("{\"bustime-response\":{\"sb\":[{\"nm\":\"Route 4\"}]}}");
        alerts.deserializeJSON("<html><body>Service Unavailable</body></html>");
        assertEquals(0, alerts.getAlertList().size());
    }

    /** Only "SUCCESS-<code>" logs in; any other text, such as a server error page, is a failure that clears it. */
    @Test
    public void loginReplyOfNeitherFormIsReportedAsNoResult() {
        List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context received, Intent intent) {
                messages.add(intent.getStringExtra("SOURCE") + " " + intent.getStringExtra("MESSAGE"));
            }
        }, new IntentFilter("TASK_RESULT"));
        LoginModel login = new LoginModel(context);

        login.new GetTask().resultsReturned("SUCCESS-Z9Y8X7");
        login.new GetTask().resultsReturned("<html><body>Service Unavailable</body></html>");
        settle();
        assertEquals("[LOGIN_RESULT RESULTS, LOGIN_RESULT NO_RESULTS]", messages.toString());
        assertFalse(login.isLoggedIn());
        assertNull(login.getAccessCode());
    }
}
