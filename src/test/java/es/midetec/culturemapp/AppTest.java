/*
 * Checks that the manifest starts App as the application, that App hands out itself as the Context
 * component, and that NetworkChecker follows the active network Robolectric reports, first a
 * connected Wi-Fi network and then none.
 */
package es.midetec.culturemapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.guide.util.NetworkChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void manifestStartsAppAndNetworkCheckFollowsConnectivity() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof App);
        // The Context component must be that same application instance.
        assertSame(context, App.getComponent(Context.class));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is the active one, so the check reports a network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkChecker.isNetworkAvailable());

        // With no active network info set, the check reports no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkChecker.isNetworkAvailable());
    }
}
