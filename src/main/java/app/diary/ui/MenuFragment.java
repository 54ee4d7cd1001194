/*
 * Builds the visit menu. The menu layout is inflated and handed to SpinnerFragment.onCreateView as
 * the container, and each tile in the returned view logs an analytics event and opens its own
 * activity with the same middle transition. On the first onResume only, slideInRunnable is posted
 * 800 ms later; it slides the game panel up into view and starts loading the game placemarks.
 * Later resumes only apply the transition again.
 */
package app.diary.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.config.RefreshIndicator;
import app.ui.spinner.SpinnerFragment;
import app.data.MuseumCache;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.InformacionActivity;
import es.midetec.culturemapp.activity.PlanoActivity;
import es.midetec.culturemapp.activity.PlantasActivity;
import es.midetec.culturemapp.activity.ServicesActivity;
import es.midetec.culturemapp.activity.VisitasGuiadasActivity;
import es.midetec.culturemapp.activity.ZonasDeInteresActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;
import es.midetec.riabilbao.activity.GameEmbeddedActivity;

public class MenuFragment extends SpinnerFragment implements RefreshIndicator {

    /**
     * Created on the constructing thread's looper; onResume posts slideInRunnable on it.
     */
    public Handler handler = new Handler();
    public View gameLayout;
    /**
     * False until the end of the first onResume; it keeps the slide-in from running again on later
     * resumes of the same instance.
     */
    public boolean resumed;

    public MenuFragment() {
        App.getLogger().log(MenuFragment.class, "MenuFragment creado");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The ids below are looked up in the view that super returns, so that view has to contain
        // the inflated menu layout.
        final View layout = super.onCreateView(inflater,
                (ViewGroup) inflater.inflate(R.layout.fragment_menuvisita, container, false), savedInstanceState);

        // Kept as a field because slideInRunnable animates it after onCreateView has returned.
        gameLayout = layout.findViewById(R.id.btngame_layout);
        ImageView btngame = (ImageView) layout.findViewById(R.id.btngame);
        FrameLayout visitasGuiadas = (FrameLayout) layout.findViewById(R.id.menu_visitasguiadas);
        FrameLayout plano = (FrameLayout) layout.findViewById(R.id.menu_plano);
        FrameLayout salas = (FrameLayout) layout.findViewById(R.id.menu_zonasdeinteres);
        FrameLayout obras = (FrameLayout) layout.findViewById(R.id.menu_plantas);
        FrameLayout servicios = (FrameLayout) layout.findViewById(R.id.menu_servicios);
        FrameLayout informacion = (FrameLayout) layout.findViewById(R.id.menu_informacion);

        // Every tile follows the same steps: track an analytics event, start the activity, then
        // override the transition on the hosting activity.
        visitasGuiadas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getComponent(AnalyticsEventInfo.class).trackEvent("Visitas guiadas");
                Intent intent = new Intent(getActivity(), VisitasGuiadasActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
            }
        });

        plano.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getComponent(AnalyticsEventInfo.class).trackEvent("Plano");
                Intent intent = new Intent(getActivity(), PlanoActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
            }
        });

        salas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getComponent(AnalyticsEventInfo.class).trackEvent("Salas");
                Intent intent = new Intent(getActivity(), ZonasDeInteresActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
            }
        });

        obras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getComponent(AnalyticsEventInfo.class).trackEvent("Obras");
                Intent intent = new Intent(getActivity(), PlantasActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
            }
        });

        informacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The information tile is tracked under the label Items, as the rooms tile is
                // under Salas and the plants tile under Obras.
                App.getComponent(AnalyticsEventInfo.class).trackEvent("Items");
                Intent intent = new Intent(getActivity(), InformacionActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
            }
        });

        servicios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getComponent(AnalyticsEventInfo.class).trackEvent("Servicios");
                Intent intent = new Intent(getActivity(), ServicesActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.from_middle, R.anim.to_middle);

            }
        });

        // The game button tracks no event and gets its intent from
        // GameEmbeddedActivity.createIntent.
        btngame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = GameEmbeddedActivity.createIntent(getActivity());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!resumed) {
            handler.postDelayed(slideInRunnable, 800L);
        }

        // On every resume after the first, the middle transition is applied to the hosting
        // activity again.
        if (resumed) {
            getActivity().overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
        }

        // Set after both checks, so the first resume schedules the slide-in but skips the
        // transition.
        resumed = true;

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Runs 800 ms after the first resume. A zero-length animation that fills after moves the panel
     * down by its own height before it is made visible, then a 500 ms animation brings it back.
     * With a height of 120 px, the panel starts 120 px below its place and ends at 0. If the panel
     * has not been laid out, getHeight is 0 and neither animation moves it.
     */
    public Runnable slideInRunnable = new Runnable() {
        @Override
        public void run() {

            TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, gameLayout.getHeight());
            animation.setDuration(0);
            animation.setFillAfter(true);
            gameLayout.startAnimation(animation);
            gameLayout.setVisibility(View.VISIBLE);

            animation = new TranslateAnimation(0.0f, 0.0f, gameLayout.getHeight(), 0.0f);
            animation.setDuration(500);
            animation.setFillAfter(true);
            gameLayout.startAnimation(animation);

            // The placemark load is not forced and receives null as its third argument, where
            // InfoFragment and VisitsTabFragment pass themselves to their loads.
            App.getComponent(MuseumCache.class).loadGamePlacemarks(
                    App.getComponent(GuideHelper.class).getConfig().appId,
                    getActivity(),
                    null,
                    false);
        }
    };
}
