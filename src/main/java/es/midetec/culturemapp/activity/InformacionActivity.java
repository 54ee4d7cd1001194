/*
 * Places InfoFragment in its container once at creation and registers the class for analytics.
 */
package es.midetec.culturemapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.diary.ui.InfoFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

/**
 * Screen hosting InfoFragment, with a guide button that closes it; pause and resume are
 * reported to App.
 */
public class InformacionActivity extends FragmentActivity {

    public InformacionActivity() {
        super();
        App.getLogger().logObject(InformacionActivity.class, "InformacionActivity creado");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_informacion);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.informacion_fragment, new InfoFragment());
        transaction.commit();

        App.getComponent(AnalyticsEventInfo.class).registerClass(InformacionActivity.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        App.getComponent(App.class).onPaused(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getComponent(App.class).onResumed(false);
        // The close listener is bound again on every resume; each call replaces the previous
        // listener.
        ImageButton buttonGuide = findViewById(R.id.services_button_guide);
        buttonGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
