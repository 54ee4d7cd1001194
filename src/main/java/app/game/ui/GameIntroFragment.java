/*
 * Shows how far the player has got in the game and offers a route to the next island or the phases
 * game. onResume reads the level from AppSettings, sets the text and buttons and, while islands
 * remain, asks MuseumCache to load the game placemarks, passing this fragment as HandlerProvider.
 * A message on handler then runs loadNextIsland, which maps level + 1 to an island id and requests
 * its placemark. The response fills nextIsland, which the route button reads, and onPause cancels
 * a request still running.
 */
package app.game.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.requests.PlacemarkRequest;

import app.config.AppSettings;
import app.config.HandlerProvider;
import app.data.MuseumCache;
import app.guide.util.ToastUtils;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.GeneralComoLlegarActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.riabilbao.R;
import es.midetec.riabilbao.activity.GameEmbeddedActivity;
import es.midetec.riabilbao.core.domain.GamePlacemarks;

/**
 * Introduccion del juego: muestra hasta que isla ha llegado el jugador y lleva a la siguiente
 * (la ruta de GeneralComoLlegarActivity en modo GAME). Con una isla alcanzada, "Jugar" abre la
 * fase de esa isla.
 */
public class GameIntroFragment extends Fragment implements HandlerProvider {

    /**
     * A level equal to or above this counts as finished: the completed text shows, the route
     * button is hidden and no placemarks are loaded.
     */
    public static final int ISLAS = 6;

    public TextView introText;
    public Button routeButton;
    public Button playButton;
    /**
     * Set again on every onResume. loadNextIsland reads it to pick the island at level + 1.
     */
    public int level;
    /* placemark de la isla siguiente, con su mapa, cuando el SDK lo devuelve */
    public Placemark nextIsland;
    /**
     * Kept only so onPause can cancel the latest request.
     */
    public PlacemarkRequest request;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // islas del juego cargadas: se busca el placemark de la siguiente
            if (isResumed()) {
                // Messages that arrive while not resumed are dropped, so no new placemark request
                // starts after onPause has cancelled the current one.
                loadNextIsland();
            }
        }
    };

    public GameIntroFragment() {
        App.getLogger().logObject(GameIntroFragment.class, "GameIntroFragment creado");
    }

    public static Fragment newInstance() {
        return new GameIntroFragment();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_game_intro, container, false);

        introText = (TextView) layout.findViewById(R.id.game_intro_text);
        routeButton = (Button) layout.findViewById(R.id.game_intro_route);
        playButton = (Button) layout.findViewById(R.id.game_intro_play);

        routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GeneralComoLlegarActivity.class);
                // The destination is the island placemark's id and the map is its parent key's id.
                // Both come from nextIsland, which only a successful placemark response sets.
                intent.putExtra("paramto", nextIsland.getKey().getId());
                intent.putExtra("paramtomap", nextIsland.getKey().getParent().getId());
                intent.putExtra("paramtipo", "GAME");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(GameEmbeddedActivity.createPhasesModeIntent(getActivity()));
                getActivity().overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // el nivel es la ultima isla alcanzada (0 para un jugador nuevo)
        level = App.getComponent(AppSettings.class).getGameLevel();
        // Example with ISLAS 6: level 0 shows the intro, level 3 shows game_nivel with 3 and 6,
        // and level 6 or more shows the completed text.
        if (level == 0) {
            introText.setText(R.string.game_intro);
        } else if (level < ISLAS) {
            introText.setText(getString(R.string.game_nivel, level, ISLAS));
        } else {
            introText.setText(getString(R.string.game_completado, ISLAS));
        }
        // Play needs at least one island reached, and the route shows only while islands remain,
        // so at level 0 only the route shows and at level 6 only play.
        playButton.setVisibility(level > 0 ? View.VISIBLE : View.GONE);
        routeButton.setVisibility(level < ISLAS ? View.VISIBLE : View.GONE);

        // The reload is not forced. Its completion comes back through getHandler to handler.
        if (level < ISLAS) {
            App.getComponent(MuseumCache.class).loadGamePlacemarks(
                    App.getComponent(GuideHelper.class).getConfig().appId, getActivity(), this, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (request != null) {
            request.cancel();
        }
    }

    /**
     * Pide al SDK el placemark de la isla del nivel siguiente, que da el mapa de la ruta.
     */
    public final void loadNextIsland() {
        String appId = App.getComponent(GuideHelper.class).getConfig().appId;
        GamePlacemarks islands = App.getComponent(MuseumCache.class).getGamePlacemarks(appId);
        // Example: at level 2 this looks up island_3. A missing cache entry or a null id shows the
        // error toast and sends no request.
        String islandId = islands == null ? null : islandId(islands, level + 1);

        if (islandId == null) {
            ToastUtils.show(getActivity(), getString(R.string.game_error_isla));
            return;
        }

        // The app key comes from the same config appId used for the cache lookup.
        request = new PlacemarkRequest.Builder()
                .setAppKey(EditorKey.forApp(appId))
                .setPlacemarkID(islandId)
                .setListener(new MeridianRequest.Listener<Placemark>() {
                    @Override
                    public void onResponse(Placemark placemark) {
                        // Stores the placemark for the route button, then puts the island name in
                        // the button text and enables it.
                        nextIsland = placemark;
                        routeButton.setText(getString(R.string.game_ir_isla, placemark.getName()));
                        routeButton.setEnabled(true);
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        ToastUtils.show(getActivity(), getString(R.string.game_error_isla));
                    }
                })
                .build();
        request.sendRequest();
    }

    /**
     * Levels 1 to 6 map to the fields island_1 to island_6. Any other level, such as 0 or 7,
     * returns null.
     */
    public static String islandId(GamePlacemarks islands, int level) {
        switch (level) {
            case 1: return islands.island_1;
            case 2: return islands.island_2;
            case 3: return islands.island_3;
            case 4: return islands.island_4;
            case 5: return islands.island_5;
            case 6: return islands.island_6;
            default: return null;
        }
    }
}
