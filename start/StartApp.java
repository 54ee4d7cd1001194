/*
 * The start command (README, "Start"): the stand-ins up and the settings pointed at them, then the
 * app opened under Robolectric as a user opens it from the launcher: through the splash (each
 * permission it asks for granted, as a user taps "allow") to the menu. Each screen's visible text is
 * printed and a PNG of it saved under target/. Not a test: `mvn test` leaves it out.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import es.midetec.culturemapp.activity.SplashActivityTest;
import standin.AnalyticsCollector;
import standin.ContentBackend;
import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class StartApp {

    int screens = 0;

    @Test
    public void start() throws Exception {
        ContentBackend backend = ContentBackend.start(0);
        MeridianApiServer api = MeridianApiServer.start(0);
        AnalyticsCollector collector = AnalyticsCollector.start(0);
        System.setProperty("backend.url", backend.url());
        System.setProperty("meridian.api.url", api.url());
        System.setProperty("meridian.analytics.url", collector.url());
        System.out.println("Stand-ins: contenido " + backend.url() + ", API " + api.url() + ", analítica " + collector.url());

        // The phone: BLE with Bluetooth on, the scan permission granted at install, no beacon near
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);

        // The launcher's tap on the app's icon; the splash a moment later, then until the next screen
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> splash = open(launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        show(splash.get());
        Intent next = SplashActivityTest.next(splash);
        System.out.println("Permisos pedidos y permitidos: " + SplashActivityTest.asked);
        if (next == null) {
            show(splash.get());
            System.out.println("La app se queda en " + splash.get().getClass().getSimpleName());
            System.exit(1);
        }
        ActivityController<? extends Activity> menu = open(next);
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        show(menu.get());

        System.clearProperty("backend.url");
        System.clearProperty("meridian.api.url");
        System.clearProperty("meridian.analytics.url");
        backend.stop();
        api.stop();
        collector.stop();
    }

    static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Prints the screen's visible text and saves its picture. */
    void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        System.out.println("== Pantalla " + ++screens + ": " + name);
        print(root);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/start-" + screens + "-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   PNG: " + file);
    }

    static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
