/*
 * Tests of three calls that need no screen: LocationServiceErrorMessages.getErrorString,
 * RouteModelArray.deserializeJSON and ServiceUtil.hasConnection. Each call gets its input
 * directly, from a code table, a JSON string or a network state set on Robolectric's shadow, and
 * its result is compared at once with no settle.
 */
package com.gw.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.gw.smart.model.RouteModel;
import com.gw.smart.model.RouteModelArray;
import com.gw.smart.utility.LocationServiceErrorMessages;
import com.gw.smart.utility.ServiceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** Jobs 30-32: the public calls with no screen. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest extends AppHarness {
    /**
     * Application context for resolving the expected strings and reaching the connectivity
     * service.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void errorStringNamesEachPlayServicesError() {
        // Pairs of a Play services code and the string resource expected for it; SUCCESS and 99, a
        // code outside the table, must both give the unknown message.
        int[][] messages = {
                {ConnectionResult.SERVICE_MISSING, R.string.connection_error_missing},
                {ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, R.string.connection_error_outdated},
                {ConnectionResult.SERVICE_DISABLED, R.string.connection_error_disabled},
                {ConnectionResult.SIGN_IN_REQUIRED, R.string.connection_error_sign_in_required},
                {ConnectionResult.INVALID_ACCOUNT, R.string.connection_error_invalid_account},
                {ConnectionResult.RESOLUTION_REQUIRED, R.string.connection_error_needs_resolution},
                {ConnectionResult.NETWORK_ERROR, R.string.connection_error_network},
                {ConnectionResult.INTERNAL_ERROR, R.string.connection_error_internal},
                {ConnectionResult.SERVICE_INVALID, R.string.connection_error_invalid},
                {ConnectionResult.DEVELOPER_ERROR, R.string.connection_error_misconfigured},
                {ConnectionResult.LICENSE_CHECK_FAILED, R.string.connection_error_license_check_failed},
                {ConnectionResult.SUCCESS, R.string.connection_error_unknown},
                {99, R.string.connection_error_unknown}};
        for (int[] message : messages) {
            // The code is put in the failure message, so a failing pair can be told apart.
            assertEquals("code " + message[0], context.getString(message[1]),
                    LocationServiceErrorMessages.getErrorString(context, message[0]));
        }
    }

    @Test
    public void routesAreReadFromABustimeResponse() {
        RouteModelArray routes = new RouteModelArray();
        // Two routes: the second has no rtclr, which must leave its colour null, not empty.
        routes.deserializeJSON("{\"bustime-response\":{\"route\":[{\"rt\":\"4\",\"rtnm\":\"Woodward Ave\","
                + "\"rtclr\":\"#cc3300\"},{\"rt\":\"10\",\"rtnm\":\"High St\"}]}}");
        List<RouteModel> list = routes.getRouteList();
        assertEquals(2, list.size());
        assertEquals("4", list.get(0).getRoute());
        assertEquals("Woodward Ave", list.get(0).getRouteName());
        assertEquals("#cc3300", list.get(0).getRouteColor());
        assertEquals("High St", list.get(1).getRouteName());
        assertNull(list.get(1).getRouteColor());

        // An error reply on the same object must make the list null, so a reused RouteModelArray
        // keeps no earlier routes.
        routes.deserializeJSON("{\"bustime-response\":{\"error\":[{\"msg\":\"No data found\"}]}}");
        assertNull(routes.getRouteList());
    }

    @Test
    public void hasConnectionWhileTheActiveNetworkIsConnectedOrConnecting() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Robolectric's default active network must count as a connection.
        assertTrue(ServiceUtil.hasConnection(context));

        // CONNECTING counts as having a connection, while DISCONNECTED, set next, does not.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(ServiceUtil.hasConnection(context));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(ServiceUtil.hasConnection(context));
        // With no active network at all the result must be false, not an exception.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(ServiceUtil.hasConnection(context));
    }
}
