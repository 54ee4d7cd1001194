package app.game.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.AppSettings;
import es.midetec.culturemapp.App;
import es.midetec.riabilbao.R;

/**
 * Stand-in del juego embebido (el motor de juego que la app incrusta en modo fases, que no se
 * puede tener aqui): solo muestra el nivel alcanzado, la ultima isla a la que ha llegado el jugador.
 */
public class GamePlayerFragment extends Fragment {

    public GamePlayerFragment() {
        App.getLogger().logObject(GamePlayerFragment.class, "GamePlayerFragment creado");
    }

    public static Fragment newPhasesModeInstance() {
        return new GamePlayerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView layout = (TextView) inflater.inflate(R.layout.fragment_game_player, container, false);
        layout.setText(getString(R.string.game_nivel,
                App.getComponent(AppSettings.class).getGameLevel(), GameIntroFragment.ISLAS));
        return layout;
    }
}
