/*
 * Screen that hosts one game fragment in the game_fragment container. The intent that launches it
 * chooses which fragment. The phases-mode intent, which carries the param_mode_phases extra, gets
 * a GamePlayerFragment in phases mode; any other intent gets the intro fragment. The guide button
 * only closes the screen.
 */
package es.midetec.riabilbao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.game.ui.GameIntroFragment;
import app.game.ui.GamePlayerFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.MenuActivity;
import es.midetec.riabilbao.R;

public class GameEmbeddedActivity extends FragmentActivity {

    public GameEmbeddedActivity() {
        App.getLogger().log(MenuActivity.class,"GameEmbeddedActivity creado");
    }

    /**
     * Devuelve un intent ya configurado para invocar la actividad en modo por defecto
     */
    public static Intent createIntent(Context context) {
        return new Intent(context,GameEmbeddedActivity.class);
    }

    /**
     * Devuelve un intent ya configurado para invocar la actividad en modo Phases
     */
    public static Intent createPhasesModeIntent(Context context) {
        Intent intent = new Intent(context, GameEmbeddedActivity.class);
        // Only the key's presence is checked in onCreate, so the boolean value here does not
        // matter.
        intent.putExtra("param_mode_phases", true);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_embedded);

        Bundle bundle = getIntent().getExtras();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // containsKey tests presence only, so an intent with the extra set to false still opens
        // phases mode.
        if(bundle != null && bundle.containsKey("param_mode_phases")){
            ft.replace(R.id.game_fragment, GamePlayerFragment.newPhasesModeInstance());
        }else
            ft.replace(R.id.game_fragment, GameIntroFragment.newInstance());
        // A recreated activity keeps the fragment that its manager restored.
        if (savedInstanceState == null)
            ft.commit();

        ImageButton button = (ImageButton) findViewById(R.id.game_button_guide);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing beyond closing this activity.
                finish();
            }
        });
    }
}
