/*
 * Places PlantasTabsFragment once in onCreate, registers the class for usage analytics, and pairs
 * App.onResumed(false) in onResume with App.onPaused(false) in onPause.
 */
package es.midetec.culturemapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.diary.ui.PlantasTabsFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

/**
 * Hosts PlantasTabsFragment in obras_fragment. The guide button only closes the screen.
 */
public class PlantasActivity extends FragmentActivity {
    /**
     * The constructor only logs creation; all setup waits for onCreate.
     */
    public PlantasActivity() {
        App .getLogger().logObject(PlantasActivity.class, "PlantasActivity creado");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_plantas);

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction trans = fm.beginTransaction();
        PlantasTabsFragment mainFragment = new PlantasTabsFragment();

        // replace leaves obras_fragment holding only this new fragment.
        trans.replace(R.id.obras_fragment, mainFragment);
        trans.commit();

        //Registramos la clase para análisis por eventos de uso
        AnalyticsEventInfo analyticsInfo = App.getComponent(AnalyticsEventInfo.class);
        analyticsInfo.registerClass(PlantasActivity.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getComponent(App.class).onResumed(false);

        // The button is looked up by the id services_button_guide in this layout, and its listener
        // is set again on every resume.
        ImageButton guideButton = (ImageButton) findViewById(R.id.services_button_guide);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        App.getComponent(App.class).onPaused(false);
    }
}
