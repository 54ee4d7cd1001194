/*
 * Robolectric tests for the room list and room sheet screens, run on the VenueScreenTest setup,
 * which starts both local servers and waits until the cache holds the maps, works and rooms. The
 * first test follows a tap on the list into the sheet's pager, then checks the room's works, its
 * route and share intents, and the toast shown when the photo is not cached. It also checks that a
 * page swipe selects the room in the shared GuideHelper, and that pausing both screens marks the
 * app inactive. The second test plays a room's audio, recreates the sheet twice, and checks that
 * the old player is released and the room still loads. Lists fill 450 ms after onResume, so waits
 * go through awaitLoad, which advances the main looper clock.
 */
package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.diary.ui.ZonaDetailFragment;
import app.diary.ui.ZonaListFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ZonasDeInteresActivityTest extends VenueScreenTest {

    @Test
    public void theRoomListShowsTheRoomsAndATapOpensThatRoomsSheetWithItsWorksAndItsRoute() throws Exception {
        // The controller is kept so that the list screen can be paused at the end, when the app's
        // inactive state is checked.
        ActivityController<ZonasDeInteresActivity> listScreen = Robolectric.buildActivity(ZonasDeInteresActivity.class).setup();
        ZonasDeInteresActivity activity = listScreen.get();
        ZonaListFragment list = (ZonaListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.zonas_fragment);
        // Each poll advances the main looper by 50 ms, so the 450 ms delayed load runs after
        // roughly nine polls.
        awaitLoad("las salas", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3);

        ListView rooms = list.getListView();
        // Tapping row 1 selects the second room in GuideHelper before any sheet exists, which is
        // why sala_id is already "2" on the next lines.
        rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
        // Robolectric only records the start, so the sheet is built by hand from this intent on
        // the following lines.
        Intent sheet = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZonasDeInteresDetailActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals("2", guide.getRoom().sala_id);

        ActivityController<ZonasDeInteresDetailActivity> sheetScreen = Robolectric.buildActivity(ZonasDeInteresDetailActivity.class, sheet).setup();
        ZonasDeInteresDetailActivity detail = sheetScreen.get();
        // Idling lets the pager's posted layout finish before its current item is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The pager opens on the same position as the tapped row, here 1.
        assertEquals(1, detail.viewPager.getCurrentItem());
        ZonaDetailFragment page = (ZonaDetailFragment) ((ZonasDeInteresDetailActivity.ZonasPagerAdapter) detail.viewPager.getAdapter()).getItem(1);
        awaitLoad("las obras de la sala", () -> page.plantasList.getAdapter() != null && page.plantasList.getAdapter().getCount() == 2);
        ListAdapter works = page.plantasList.getAdapter();
        assertEquals("13", ((Obra) works.getItem(0)).id);
        assertEquals("14", ((Obra) works.getItem(1)).id);
        assertEquals(page.sala.getTitulo(), ((TextView) page.getView().findViewById(R.id.zona_titulo)).getText().toString());

        // The route intent carries "ZONA" as its type, where the guided visit sheet sends
        // "VISITA".
        page.getView().findViewById(R.id.llegar).performClick();
        Intent route = shadowOf(detail).getNextStartedActivity();
        assertEquals(GeneralComoLlegarActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("5644406560391169", route.getStringExtra("paramto"));
        assertEquals("5629499534213120", route.getStringExtra("paramtomap"));
        assertEquals("ZONA", route.getStringExtra("paramtipo"));
        page.getView().findViewById(R.id.share).performClick();
        // Share starts a chooser, and the real share intent is wrapped inside it under
        // EXTRA_INTENT, so the test unwraps it.
        Intent shared = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title twice and then the app name, joined with " - ".
        assertEquals(page.sala.titulo + " - " + page.sala.titulo + " - " + detail.getString(R.string.app_name), shared.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(shared.getParcelableExtra(Intent.EXTRA_STREAM));
        // Una foto que no está en la cache no se puede compartir: aviso en vez de fallo
        page.sala.foto_1 = backend.url() + "media/sin_cache.png";
        // The page's photo now points at a URL that was never cached, so sharing has no file to
        // attach and shows a toast instead of starting an activity.
        page.getView().findViewById(R.id.share).performClick();
        assertEquals(detail.getString(R.string.error_imagen_compartir), ShadowToast.getTextOfLatestToast());

        // Pasar a la sala siguiente la selecciona
        detail.viewPager.setCurrentItem(2);
        // Changing the page writes the new selection into the shared GuideHelper, so position 2
        // gives room "3".
        assertEquals("3", guide.getRoom().sala_id);
        // De vuelta a la ficha, dejar la sala que suena para su audio
        ZonaDetailFragment third = (ZonaDetailFragment) ((ZonasDeInteresDetailActivity.ZonasPagerAdapter) detail.viewPager.getAdapter()).getItem(2);
        third.getView().findViewById(R.id.audio).performClick();
        assertEquals(View.VISIBLE, third.playerView.getVisibility());
        // The pause and resume happen while page 2 is still current, so the later switch to page 1
        // is what hides page 2's player.
        sheetScreen.pause().resume();
        detail.viewPager.setCurrentItem(1);
        assertEquals(View.GONE, third.playerView.getVisibility());

        // Las dos pantallas en pausa: la app deja de estar en primer plano
        sheetScreen.pause();
        listScreen.pause();
        // The app counts as inactive only after both the list screen and the sheet have been
        // paused.
        assertTrue(App.getComponent(App.class).isInactive());
    }

    @Test
    public void aRoomSheetRecreatedWhileItsAudioPlaysReleasesThePlayerAndShowsTheRoomAgain() throws Exception {
        // El reproductor de Robolectric no decodifica: se le da la duración del audio del servidor
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getComponent(Context.class), Uri.parse(backend.url() + "media/audio.wav")), new ShadowMediaPlayer.MediaInfo(65000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The listener collects every MediaPlayer created, so the test can inspect the one the
        // page makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Position 1 is selected before the sheet is built without an intent, so the sheet opens
        // on that room.
        guide.selectRoom(1, true);
        ActivityController<ZonasDeInteresDetailActivity> sheet = Robolectric.buildActivity(ZonasDeInteresDetailActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ZonaDetailFragment page = (ZonaDetailFragment) ((ZonasDeInteresDetailActivity.ZonasPagerAdapter) sheet.get().viewPager.getAdapter()).getItem(1);
        page.getView().findViewById(R.id.audio).performClick();
        await("el audio", () -> !players.isEmpty() && players.get(0).isPlaying());

        // Al girar la pantalla la ficha se rehace: la de antes suelta su reproductor
        String tag = page.getTag();
        sheet.recreate();
        // END is the state Robolectric's player reaches once it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // Girada otra vez antes de que la nueva pida las obras de la sala (450 ms después): solo
        // la que queda las pide, y muestra la sala y sus obras
        guide.getRoom().plantasloaded = false;
        sheet.recreate();
        // The lookup uses the new activity's fragment manager, because the old page belongs to the
        // destroyed activity.
        ZonaDetailFragment again = (ZonaDetailFragment) sheet.get().getSupportFragmentManager().findFragmentByTag(tag);
        assertEquals(page.sala.getTitulo(), ((TextView) again.getView().findViewById(R.id.zona_titulo)).getText().toString());
        awaitLoad("las obras de la sala", () -> again.plantasList.getAdapter() != null && again.plantasList.getAdapter().getCount() == 2);
    }
}
