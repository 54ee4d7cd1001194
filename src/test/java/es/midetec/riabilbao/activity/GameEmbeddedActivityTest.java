/*
 * Robolectric tests of the game flow: the menu's game button opens the intro, a turned screen
 * keeps its fragment, the intro's route button leads to the next island, a tap on that island on
 * the map sets the level and reopens the game, and the intro's text and buttons follow the saved
 * level. Each test builds activities from the intents that the previous screen recorded, since
 * Robolectric records started activities without launching them. The helpers intro, introRoute and
 * island carry one test's steps into the next.
 */
package es.midetec.riabilbao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valrorio.meridian.campaigns.CampaignsServiceTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.config.AppSettings;
import app.game.ui.GameIntroFragment;
import app.game.ui.GamePlayerFragment;
import com.valrorio.meridian.maprender.GLTextureMapView;
import com.valrorio.meridian.maps.MapFragmentTest;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.directions.DirectionsControl;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.GeneralComoLlegarActivity;
import es.midetec.culturemapp.activity.MenuActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.riabilbao.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ContentBackend;
import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class GameEmbeddedActivityTest {

    /**
     * Made new for each test in setUp and stopped in tearDown, so no test sees another's requests.
     */
    ContentBackend backend;
    MeridianApiServer api;

    @Before
    public void setUp() throws Exception {
        // Both servers are started before their URLs are set as system properties, and all of this
        // happens before any activity is built.
        backend = ContentBackend.start(0);
        api = MeridianApiServer.start(0);
        System.setProperty("backend.url", backend.url());
        System.setProperty("meridian.api.url", api.url());
        // Como SplashActivity
        App.getComponent(GuideHelper.class).setAppId("5025334886137856");
    }

    @After
    public void tearDown() {
        // The properties are cleared before the servers stop, so that nothing that runs later is
        // left pointing at a stopped server.
        System.clearProperty("backend.url");
        System.clearProperty("meridian.api.url");
        backend.stop();
        api.stop();
    }

    @Test
    public void theMenusGameButtonOpensTheIntro() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.btngame).performClick();

        // The click only records the intent; the test checks its target and then builds the
        // activity from that intent itself.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameEmbeddedActivity.class.getName(), intent.getComponent().getClassName());
        GameEmbeddedActivity game = Robolectric.buildActivity(GameEmbeddedActivity.class, intent).setup().get();
        assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.game_fragment) instanceof GameIntroFragment);
    }

    @Test
    public void turningTheScreenKeepsTheGameItShows() {
        ActivityController<GameEmbeddedActivity> game = Robolectric.buildActivity(GameEmbeddedActivity.class,
                GameEmbeddedActivity.createPhasesModeIntent(RuntimeEnvironment.getApplication())).setup();
        // A marker put into the current fragment's arguments: after recreate it is still there
        // only if the fragment manager restored the fragment's saved state rather than building a
        // new fragment.
        Bundle mark = new Bundle();
        mark.putBoolean("restaurado", true);
        game.get().getSupportFragmentManager().findFragmentById(R.id.game_fragment).setArguments(mark);

        game.recreate();
        Bundle restored = game.get().getSupportFragmentManager().findFragmentById(R.id.game_fragment).getArguments();
        assertTrue(restored != null && restored.getBoolean("restaurado"));
    }

    /**
     * The plain intent, without the phases mode, opens the intro screen.
     */
    static GameEmbeddedActivity intro() {
        return Robolectric.buildActivity(GameEmbeddedActivity.class,
                GameEmbeddedActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    /** La ruta a la isla siguiente que pide el intro, cuando ha encontrado la isla. */
    static Intent introRoute(GameEmbeddedActivity game, String island) throws InterruptedException {
        // The button is enabled only once the intro has found the next island, so the test waits
        // for that before it reads its label or clicks it.
        Button route = game.findViewById(R.id.game_intro_route);
        await("sin isla", route::isEnabled);
        assertEquals("Ir a " + island, route.getText().toString());
        route.performClick();
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void theIntroLeadsANewPlayerToTheFirstIsland() throws Exception {
        GameEmbeddedActivity game = intro();
        assertEquals(game.getString(R.string.game_intro), ((TextView) game.findViewById(R.id.game_intro_text)).getText().toString());
        assertEquals(View.GONE, game.findViewById(R.id.game_intro_play).getVisibility());

        // For a new player the next island is the first one: paramto is that island's id, the same
        // one that island() looks up as a marker, and paramtomap is its map.
        Intent intent = introRoute(game, "Isla 1");
        assertEquals(GeneralComoLlegarActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("5760000000000001", intent.getStringExtra("paramto"));
        assertEquals("5629499534213120", intent.getStringExtra("paramtomap"));
        assertEquals("GAME", intent.getStringExtra("paramtipo"));
    }

    @Test
    public void aTapOnTheIslandSetsTheLevelAndOpensTheGame() throws Exception {
        GeneralComoLlegarActivity route = Robolectric.buildActivity(GeneralComoLlegarActivity.class, introRoute(intro(), "Isla 1")).setup().get();
        // The map fragment and its route both arrive after setup, so the test waits for both
        // before it touches the directions.
        await("sin ruta", () -> route.mapFragment != null && route.mapFragment.getMapView().getRoute() != null);

        // la ruta parte del acceso de la primera planta: se avanza hasta su ultimo paso, en la isla
        MapView mapView = route.mapFragment.getMapView();
        // With n route steps and the route shown at its first step, n - 1 clicks on next reach the
        // last step; for example, 3 steps take 2 clicks.
        View next = DirectionsControl.getNextButton(MapView.getMapControls(mapView).mDirectionsControl);
        for (int step = 1; step < mapView.getRoute().getSteps().size(); step++) {
            next.performClick();
        }
        await("sin isla en el mapa", () -> island(mapView) != null);

        // el jugador pulsa la burbuja de la isla, sobre su placemark
        GLTextureMapView renderer = MapView.getRenderView(mapView);
        // Matrix.mapPoints writes its result into the array it is given, so the position is cloned
        // to keep the marker's own array unchanged.
        float[] point = island(mapView).getPosition().clone();
        renderer.getTransform().mapPoints(point);
        long time = SystemClock.uptimeMillis();
        // Screen y grows downward, so 20 pixels less lands on the bubble drawn above the
        // placemark; a down and an up at the same point 50 ms apart make a tap.
        renderer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point[0], point[1] - 20, 0));
        renderer.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point[0], point[1] - 20, 0));
        // Runs the work that the tap posted to the main thread, so that the level and the started
        // activity can be checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Tapping island 1 saves level 1.
        assertEquals(1, App.getComponent(AppSettings.class).getGameLevel());
        Intent intent = shadowOf(route).getNextStartedActivity();
        assertEquals(GameEmbeddedActivity.class.getName(), intent.getComponent().getClassName());
        // Unlike the intent from createPhasesModeIntent, this one carries no phases-mode extra.
        assertFalse(intent.hasExtra("param_mode_phases"));
        assertTrue(route.isFinishing());
    }

    @Test
    public void onAnIslandThePlayerPlaysItsLevelOrGoesOnToTheNextUntilTheLast() throws Exception {
        // The level is saved before intro() builds the screen; at level 3 the next island is 4.
        App.getComponent(AppSettings.class).setGameLevel(3);
        GameEmbeddedActivity game = intro();
        assertEquals("Has llegado a la isla 3 de 6.", ((TextView) game.findViewById(R.id.game_intro_text)).getText().toString());
        // la isla 4 esta en la primera planta
        assertEquals("5639445604728832", introRoute(game, "Isla 4").getStringExtra("paramtomap"));

        // At level 3 the play button is shown (it is GONE for a new player). It opens the game
        // activity with the player fragment, whose view is a TextView with the same arrival text.
        game.findViewById(R.id.game_intro_play).performClick();
        Intent intent = shadowOf(game).getNextStartedActivity();
        GameEmbeddedActivity player = Robolectric.buildActivity(GameEmbeddedActivity.class, intent).setup().get();
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.game_fragment) instanceof GamePlayerFragment);
        assertEquals("Has llegado a la isla 3 de 6.", ((TextView) player.getSupportFragmentManager().findFragmentById(R.id.game_fragment).getView()).getText().toString());

        // Level 6 is the last of the 6 islands: the text changes and the route button is hidden,
        // since no island follows.
        App.getComponent(AppSettings.class).setGameLevel(6);
        game = intro();
        assertEquals("¡Has llegado a las 6 islas!", ((TextView) game.findViewById(R.id.game_intro_text)).getText().toString());
        assertEquals(View.GONE, game.findViewById(R.id.game_intro_route).getVisibility());
    }

    /**
     * The marker whose id is island 1's, the paramto of the first route; null until the map shows
     * it.
     */
    static Marker island(MapView mapView) {
        return MapFragmentTest.markerOf(mapView, "5760000000000001");
    }
}
