/*
 * Robolectric tests for the PendingIntent built by NotificationActivity.buildCancelIntent. The
 * Intent it wraps is fed to a freshly created NotificationActivity, which must remove the
 * notification with the given id and finish. The second test builds cancel intents for two
 * notifications. It checks that building the newer one neither cancels the older PendingIntent nor
 * makes it dismiss the wrong notification.
 */
package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void cancelIntentDismissesTheNotification() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 7 is the one the cancel intent must name.
        manager.notify(7, new Notification());

        PendingIntent cancel = NotificationActivity.buildCancelIntent(7, context);
        // getSavedIntent gives the Intent wrapped inside the PendingIntent. create() alone is
        // enough because the cancellation and finish are checked right after onCreate.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, shadowOf(cancel).getSavedIntent()).create().get();

        // An empty manager shows that notification 7 was removed.
        assertEquals(0, shadowOf(manager).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOlderNotificationKeepsItsCancelIntentWhenANewerOneIsPosted() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(7, new Notification());
        manager.notify(8, new Notification());

        PendingIntent older = NotificationActivity.buildCancelIntent(7, context);
        // PendingIntents that differ only in their extras can be replaced or cancelled by a newer
        // one, depending on flags and request code, which is why the older one is checked right
        // after the newer one is built.
        NotificationActivity.buildCancelIntent(8, context);
        assertFalse(shadowOf(older).isCanceled());
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(older).getSavedIntent()).create();

        // Only notification 7 is gone; 8 is still posted, so the older intent kept its own id.
        assertEquals(1, shadowOf(manager).size());
        assertTrue(shadowOf(manager).getNotification(8) != null);
    }
}
