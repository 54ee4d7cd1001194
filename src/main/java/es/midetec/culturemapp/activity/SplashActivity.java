package es.midetec.culturemapp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import app.config.HandlerProvider;
import app.guide.util.NetworkChecker;
import app.guide.util.ToastUtils;
import lib.guide.core.common.widget.SpinnerView;
import app.data.AggregatedDataService;
import app.data.MuseumCache;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.Configuration;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

/**
 * Activity de splash. 
 */

public class SplashActivity extends AppCompatActivity implements HandlerProvider {
	
	public SpinnerView progressBar;
	/** La cuenta actual del progressbar */
	public int progress = 0;
	/** Si ya ha cargado del servidor */
	public boolean dataLoaded;
	/** Si ya ha empezado la carga secuencial */
	public boolean loadStarted;
	public Integer permissionMessageRes;
	/** Tiempo que vamos a esperar para volver a llamar (en caso de ser necesario) */
	public long retryDelay = 100;

	public SplashActivity() {
		App.getLogger().log(SplashActivity.class, "SplashActivity creado");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
    	
        App.get(AnalyticsEventInfo.class).registerClass(SplashActivity.class);
	}
	
	@Override
	public void onDestroy() {
		// The flag stops both the ticker and messageHandler from acting after destruction, and
		// removing the callback drops any tick already queued.
		destroyed = true;
		if (handler != null) {
			handler.removeCallbacks(progressTicker);
		}
		super.onDestroy();
	}
	public boolean destroyed = false;
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		App.get(App.class).onPaused(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		App.get(App.class).onResumed(true);

		progressBar = (SpinnerView)findViewById(R.id.splash_progress);
		// A tick still queued is dropped first, so only one ticker chain runs.
		handler.removeCallbacks(progressTicker);
		handler.post(progressTicker);
		if (!dataLoaded && !loadStarted)
		{
			// The load chain starts only once. Later resumes just restart the spinner, and the
			// loads already in flight finish the sequence.
			loadStarted = true;
			advanceLoad("FIRST");
		}
		App.get(AnalyticsEventInfo.class).registerClass(SplashActivity.class);
	}
	
	/**
	 * Only SIN_CONEXION, ERROR_CARGA_PLANTAS and ERROR_CARGA_ZONAS get their own message. Every
	 * other value falls through to the unknown-error toast.
	 */
	public enum ErroresLanzamiento {
		NONE,
		UNKNOWN,
		SIN_CONEXION,
		ERROR_CARGA_PLANTAS,
		ERROR_CARGA_ZONAS,
		SETUP_BILLING,
		PLIST_BILLING
	}
	public ErroresLanzamiento launchError = ErroresLanzamiento.NONE;
	
	public Handler handler = new Handler();
	/**
	 * Each tick adds 2 up to 360, so reaching 360 takes at least 180 ticks. Launch needs progress
	 * == 360 exactly, so the step must divide 360 or the launch check never passes. Once it
	 * launches, shows an error or asks for a permission, the ticker stops reposting itself.
	 */
	public final Runnable progressTicker = new Runnable() {
		public void run() {
			if (destroyed) {
				return;
			}
			if (progress < 360) {
				progress += 2;
				SplashActivity.this.progressBar.setProgress(progress);
			}
			// Even when the sequential loads are done, the launch waits for AggregatedDataService
			// to empty its pending tasks.
			boolean stillLoading = App.get(AggregatedDataService.class).hasPendingTasks();
			if (dataLoaded && progress == 360 && !stillLoading) {
				// Ya ha cargado todo. Lanzamos la siguiente activity.
				if (launchError != ErroresLanzamiento.NONE) {
					switch (launchError) {
					case SIN_CONEXION:
						ToastUtils.show(SplashActivity.this, getString(R.string.load_error_conexion));
						break;
					case ERROR_CARGA_PLANTAS:
					case ERROR_CARGA_ZONAS:
						ToastUtils.show(SplashActivity.this, getString(R.string.load_error_cargamuseos));
						break;
					default:
						ToastUtils.show(SplashActivity.this, getString(R.string.load_error_unknown));
						break;
					}
				} else {
					// Antes de continuar, pedimos los permisos de almacenamiento y de localización.
					if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						// Storage is asked first. Location is asked only if it has not been asked
						// before, so a refused location permission still lets the app continue.
						requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
					} else if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& !locationPermissionAsked) {
						requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 2);
					} else {
						// Any extras the splash was started with are passed on to MenuActivity.
						Bundle extras = getIntent().getExtras();
						Intent intent = new Intent(SplashActivity.this, MenuActivity.class);
						if (extras != null)
							intent.putExtras(extras);
						startActivity(intent);
						finish();
					}
				}
			} else {
				// Aún no ha cargado. Seguimos animando hasta dentro de un rato.
				handler.postDelayed(this, retryDelay);
			}
		}
	};

	/** Handler que recibe los mensajes de vuelta de los servicios */
	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (destroyed) {
				return; 
			}
			// A message without obj becomes "UNKNOWN". advanceLoad logs it as an unknown step and
			// leaves the state unchanged.
			String tipo = "UNKNOWN";
			if (msg != null && msg.obj != null){
				tipo = msg.obj.toString();
			}
			advanceLoad(tipo);
		}
	};
	
	@Override
	public Handler getHandler() {
		return messageHandler;
	}

	/** Solicita el permiso indicado */
	public void requestPermission(String permission, int requestCode) {
		Log.i("TAG", "permission has NOT been granted. Requesting permission.");
		final View layout = findViewById(R.id.splash);
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			Log.i("TAG", "Displaying permission rationale to provide additional context.");
			switch (permission) {
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					permissionMessageRes = R.string.aviso_permisos;
					break;
				case Manifest.permission.ACCESS_FINE_LOCATION:
					permissionMessageRes = R.string.aviso_permisos_location;
					break;
				default:
					permissionMessageRes = R.string.aviso_permisos_generico;
					break;
			}
			final Snackbar snackbar = Snackbar.make(layout, permissionMessageRes, Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction("OK", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					snackbar.dismiss();
					if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE || permission == Manifest.permission.ACCESS_FINE_LOCATION && !locationPermissionAsked) {
						ActivityCompat.requestPermissions(SplashActivity.this, new String[]{permission}, requestCode);
						locationPermissionAsked = permission == Manifest.permission.ACCESS_FINE_LOCATION;
					} else {
						handler.postDelayed(progressTicker, retryDelay);
					}
				}
			});
			snackbar.show();
		} else {
			// A direct request is made only the first time for storage, or while location has not
			// been asked. Any other case shows the generic notice instead.
			if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE && storagePermissionPending || permission == Manifest.permission.ACCESS_FINE_LOCATION && !locationPermissionAsked) {
				storagePermissionPending = false;
				// Recording the location request makes the ticker skip the location check from
				// then on.
				locationPermissionAsked = permission == Manifest.permission.ACCESS_FINE_LOCATION;
				// El permiso aún no se ha concedido. Lo pedimos directamente.
				ActivityCompat.requestPermissions(this, new String[]{permission},
						requestCode);
			} else {
				Snackbar.make(layout, R.string.aviso_permisos_generico,
						Snackbar.LENGTH_INDEFINITE).show();
			}
		}
	}

	/** Indica si ya ha sido pedido el permiso de localización */
	public boolean locationPermissionAsked = false;

	/** Indica si aun no ha sido lanzado el permiso de almacenamiento */
	public boolean storagePermissionPending = true;

	/**
	 * Avanza la carga secuencial de datos según la última carga finalizada.
	 * @param tipo tipo de la carga que ha terminado, o "FIRST" para empezar
	 */
	public final void advanceLoad(String tipo) {
		// Cargas secuenciales
		if (!NetworkChecker.isNetworkAvailable()) {
			launchError = ErroresLanzamiento.SIN_CONEXION;
			dataLoaded = true;
			// A 15 ms delay lets the spinner finish quickly. For example, from progress 100 the
			// remaining 130 ticks take about 2 s.
			retryDelay = 15;
			return;
		}
		// Sequence: FIRST starts the obras load, then "getObras" starts salas, then "getSalas"
		// goes to the checks. "getSpeakers_%1$s" starts the agenda load, and "getAgenda_%1$s" goes
		// to the checks.
		if (tipo.equals("FIRST")) {
			// Primera carga. Precargamos las plantas
			App.getLogger().log(SplashActivity.class, "Lanzando precarga de plantas");
			App.get(MuseumCache.class).loadObras(App.get(GuideHelper.class).getConfig().appId, this, this, false);
			return;
		}
		else if (tipo.equals("getObras")) {
			// Precargamos las zonas
			App.getLogger().log(SplashActivity.class, "Precarga de plantas finalizada. Lanzando precarga de zonas");
			App.get(MuseumCache.class).loadSalas(App.get(GuideHelper.class).getConfig().appId, this, this, false);
			return;
		}
		else if (tipo.equals("getSalas")) {
			// Zonas cargadas. Pasamos a comprobar las cargas.
		}
		else if (tipo.equals("getSpeakers_%1$s")) {
			// Precargamos las agendas de hoy
			App.getLogger().log(SplashActivity.class, "Precarga de speakers finalizada. Lanzando precarga de agenda");
			App.get(MuseumCache.class).loadAgenda(App.get(GuideHelper.class).getConfig().appId, this, this, 1, Configuration.AgendaType.Custom, false);
			return;
		}
		else if (tipo.equals("getAgenda_%1$s")) {
			// Agendas cargadas. Pasamos a comprobar las cargas.
		}
		else {
			// Caso no conocido
			App.getLogger().log(SplashActivity.class, "Próximo paso no conocido.");
			// Unknown types return without setting dataLoaded, so the splash keeps waiting for a
			// known step.
			return;
		}
		App.getLogger().log(SplashActivity.class, "Precarga de agenda finalizada. Lanzando app");
		// Comprobamos las cargas de las cosas esenciales
		if (App.get(MuseumCache.class).getObras(App.get(GuideHelper.class).getConfig().appId, false) == null
				|| App.get(MuseumCache.class).getObras(App.get(GuideHelper.class).getConfig().appId, false).size() == 0) {
			launchError = ErroresLanzamiento.ERROR_CARGA_PLANTAS;				
		}
		else if (App.get(MuseumCache.class).getSalas(App.get(GuideHelper.class).getConfig().appId) == null
				|| App.get(MuseumCache.class).getSalas(App.get(GuideHelper.class).getConfig().appId).size() == 0){
			launchError = ErroresLanzamiento.ERROR_CARGA_ZONAS;
		}
		// After loading, the remaining ticks run every 15 ms instead of every 100 ms.
		dataLoaded = true;
		retryDelay = 15;
	}
}
