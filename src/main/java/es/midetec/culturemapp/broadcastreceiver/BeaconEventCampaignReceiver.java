package es.midetec.culturemapp.broadcastreceiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.valrorio.meridian.campaigns.CampaignBroadcastReceiver;
import com.valrorio.meridian.editor.EditorKey;
import com.google.gson.Gson;

import app.config.HandlerProvider;
import e.a.a.c.crash.CrashReporter;
import app.data.MuseumCache;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.BeaconMessageActivity;
import es.midetec.culturemapp.activity.NotificationActivity;
import es.midetec.culturemapp.activity.SplashActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Web;
import es.midetec.riabilbao.R;

/**
 * A BroadcastReceiver that when it is notified that a meridian campaigns event
 * has occurred it can take some action.
 */
public class BeaconEventCampaignReceiver extends CampaignBroadcastReceiver implements HandlerProvider {

	/**
	 * Shared across broadcasts: if a later broadcast has no user data or it fails to parse, this
	 * keeps the earlier path, id and type.
	 */
	public CampaignData campaignData = null;

	public class CampaignData {
		public String title;
		public String message;
		public Context context;
		public String path;
		public String id;
		public int type;

		/**
		 * Seteamos type y link en funcion del valor de path
		 */
		public void parsePath() {
			// Leaves type at 0 when path is null or matches neither prefix. Example: "pages/42"
			// gives id "42" and type 1. The prefix is removed wherever it occurs, not only at the
			// start.
			if (path != null) {
				if (path.indexOf("pages/") != -1) {
					id = path.replace("pages/", "");
					// página
					type = 1;
				} else if (path.indexOf("placemarks/") != -1) {
					id = path.replace("placemarks/", "");
					// ficha
					type = 2;
				}
			}
		}
	}

	public BeaconEventCampaignReceiver() {
		App.getLogger().logObject(BeaconEventCampaignReceiver.class, "Creado campaign broadcast receiver");
		// Replaces the process-wide default handler each time a receiver is created.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(BeaconEventCampaignReceiver.class));
	}

	/**
	 * Raises a local notification
	 */
	public void showNotification(Context context, final String title, final String message, String id, int type) {

		// Obtenemos un id de notificación
		int notificationId = "example.vendor.app.".hashCode();

		// Definimos los parametros con los que levantaremos la activity
		Bundle params = new Bundle();
		params.putString("titleBeaconParam", title);
		params.putString("messageBeaconParam", message);
		params.putInt("notificationId", notificationId);

		// Parseamos el tipo e indicamos el link donde entrar
		if (type == 1) {
			// enlace a página
			type = 3;
			params.putString("idBeaconParam", id);
		} else if (type == 2) {
			// enlace a ficha
			type = 2;
			params.putString("idBeaconParam", id);
		} else {
			// alerta sencilla
			type = 1;
		}
		params.putInt("typeBeaconParam", type);

		// Levantamos la notificación
		if (App.getComponent(App.class).isInactive()) {
			// Pendingintent para descartar la notificación
			PendingIntent pendingCloseIntent = NotificationActivity.buildCancelIntent(notificationId, context);
			
			// En caso de no estar corriendo generamos una notificación estándard
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context)
			        .setContentTitle(title)
			        .setContentText(message)
			        .setSmallIcon(R.drawable.btn_stat_notify_ic_launcher)
			        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
			        .setDefaults(Notification.DEFAULT_ALL)
			        .setAutoCancel(true);

			// The same notification id is used on every call, so a new notification replaces the
			// one still showing.
			if (type == 2) {

				// alerta con enlace a 'ficha'
				Intent resultIntent = new Intent(context, SplashActivity.class);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				resultIntent.putExtras(params);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching earlier PendingIntent
				// and overwrites its extras.
				PendingIntent pendingResultIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pendingResultIntent);
				mBuilder.addAction(0, context.getResources().getString(R.string.ver_ficha), pendingResultIntent);
				mBuilder.addAction(0, context.getResources().getString(R.string.descartar), pendingCloseIntent);

			} else if (type == 3) {

				// alerta con enlace a 'página'
				Uri webpage = Uri.parse(id);

				// Here id must be a URL. The Handler passes type 1, which becomes 3 above.
				Intent resultIntent = new Intent(Intent.ACTION_VIEW, webpage);
				Intent atrasIntent = new Intent(context, SplashActivity.class);
				atrasIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				atrasIntent.putExtras(params);
				PendingIntent pendingResultIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pendingResultIntent);
				mBuilder.addAction(0, context.getResources().getString(R.string.descartar), pendingCloseIntent);

			} else {

				// alerta sencilla
				mBuilder.setContentIntent(pendingCloseIntent);

			}

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(notificationId, mBuilder.build());

		} else {

			// En caso de estar corriendo lanzamos la activity correspondiente
			try {
				Intent msgIntent = new Intent(context, BeaconMessageActivity.class);
				// NEW_TASK is needed because the context here is not an Activity. A failed launch
				// is only reported, and no notification is shown instead.
				msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				msgIntent.putExtras(params);
				context.startActivity(msgIntent);
			} catch (Exception e) {
				CrashReporter.report(e);
			}
		}

	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Falls back to the raw campaign id when the cache has no Web entry for it.
			String link = campaignData.id;
			Web webpage = App.getComponent(MuseumCache.class).getWeb(campaignData.id, App.getComponent(GuideHelper.class).getConfig().appId);
			if (webpage != null) {
				link = webpage.url;
			}
			showNotification(campaignData.context, campaignData.title, campaignData.message, link, 1);
		}
	};
	@Override
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent, String title, String message) {
		App.getLogger().logObject(BeaconEventCampaignReceiver.class, "Received broadcast. Title: " + title + ". Message: " + message);

		// Consultamos el userdata
		try {
			String userData = getUserData(intent);
			EditorKey key = getAppKey(intent);
			// getAppKey may give null, which is logged as a null key id.
			String keyId = (key != null) ? key.getId() : null;
			App.getLogger().logObject(BeaconEventCampaignReceiver.class, "Extracted campaign data. Data: " + userData + ". Key: " + keyId);

			// Extraemos el id del item all cual queremos acudir
			if (userData != null) {
				campaignData = (new Gson()).fromJson(userData, CampaignData.class);
				campaignData.parsePath();
			}
		} catch (Exception e) {
			App.getLogger().logObject(BeaconEventCampaignReceiver.class, "Error querying userdata campaign broadcast. Error: " + e.getMessage());
		}

		// Creamos el item de campaña si no existe
		if (campaignData == null) {
			campaignData = new CampaignData();
		}

		// Establecemos info
		campaignData.title = title;
		campaignData.message = message;
		campaignData.context = context;

		// Comprobamos el tipo de link
		if (campaignData.type == 1) {
			// Cargamos la url de la web
			App.getComponent(MuseumCache.class).loadWeb(App.getComponent(GuideHelper.class).getConfig().appId, campaignData.id, context, this, false);
		} else {
			// Colocamos la notificacion
			showNotification(context, title, message, campaignData.id, campaignData.type);
		}
	}
}
