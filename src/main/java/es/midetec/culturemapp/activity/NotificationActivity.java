package es.midetec.culturemapp.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Actividad colateral de notificaciones, que se encarga de quitar la notificación del panel al ser tapeada.
 */
public class NotificationActivity extends Activity {
	public static PendingIntent buildCancelIntent(int notificationId, Context context) {
        Intent notChan = new Intent(context, NotificationActivity.class);
        notChan.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notChan.putExtra("notificationID", notificationId);

        // The notification id is the request code, so each notification keeps its own pending
        // intent; FLAG_CANCEL_CURRENT only replaces an earlier one built for the same id.
        return PendingIntent.getActivity(context, notificationId, notChan, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing extra falls back to id -1.
        mNM.cancel(getIntent().getIntExtra("notificationID", -1));
        // Finishes at once without showing a layout.
        finish();
    }
}
