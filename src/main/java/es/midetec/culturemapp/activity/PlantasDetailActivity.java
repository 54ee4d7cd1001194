package es.midetec.culturemapp.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.diary.ui.PlantDetailSwipeFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Muestra el detalle de cada obra y permite hacer el swipe entre obras
 */
public class PlantasDetailActivity extends FragmentActivity {

    public ViewPager viewPager;

    public GuideHelper.TipoPlanta tipoPlanta;

    public boolean fromVisita;

    public PlantasDetailActivity() {
        App .getLogger().logObject(PlantasDetailActivity.class, "ObraDetailActivity creado");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_plantasdetail);

        // Requires extras that carry "tipoPlanta". PlanoActivity passes TipoPlanta.AZ. fromVisita
        // stays false when the key is absent.
        this.tipoPlanta = (GuideHelper.TipoPlanta) getIntent().getExtras().get("tipoPlanta");

        if (getIntent().getExtras().containsKey("fromVisita")) {
            this.fromVisita = getIntent().getExtras().getBoolean("fromVisita", false);
        }

        //Registramos la clase para análisis por eventos de uso
        AnalyticsEventInfo analyticsInfo = App.getComponent(AnalyticsEventInfo.class);
        analyticsInfo.registerClass(PlantasDetailActivity.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getComponent(App.class).onResumed(false);

        // The adapter and its page listener are set on the first resume only, so the adapter's
        // fragments stay those that the pager shows.
        boolean first = this.viewPager == null;
        this.viewPager = (ViewPager)findViewById(R.id.obrasdetail_viewpager);
        if (first) this.viewPager.setAdapter(new PlantasPagerAdapter(getSupportFragmentManager()));

        //obtenemos el indice para poder usarlo luego si fuese necesario
        int indexPlanta = 0;
        // With fromVisita the pager has a single page, so the index stays 0.
        if (!this.fromVisita) {
            indexPlanta = App.getComponent(GuideHelper.class).getPlantIndex(this.tipoPlanta);
        }

        if (first) this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Read before selectPlant below, so it still names the page being left. Reversing
                // the order would release the new page's player instead of the old one.
                int prevIndex = App.getComponent(GuideHelper.class).getPlantIndex(tipoPlanta);
                PlantDetailSwipeFragment oldFragment = (PlantDetailSwipeFragment) ((PlantasPagerAdapter)viewPager.getAdapter()).getItem(prevIndex);

                if (oldFragment != null) {
                    oldFragment.releasePlayer(false);
                }

                App.getComponent(GuideHelper.class).selectPlant(position, PlantasDetailActivity.this.tipoPlanta, false);
                PlantDetailSwipeFragment fragment = (PlantDetailSwipeFragment) ((PlantasPagerAdapter) viewPager.getAdapter()).getItem(position);
                // A page already visible starts audio at once. Otherwise it is prepared to play
                // when shown.
                if (fragment.isVisible()) {
                    fragment.releasePlayer(false);
                    fragment.playAudio(true);
                } else {
                    fragment.prepareAutoPlay();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Opens on the stored index. On opening, that page's fragment is prepared for autoplay as
        // well; on a later resume the fragment resumes its audio only if its own pause stopped it.
        viewPager.setCurrentItem(indexPlanta);
        PlantDetailSwipeFragment fragment = (PlantDetailSwipeFragment) ((PlantasPagerAdapter)viewPager.getAdapter()).getItem(indexPlanta);
        if (first) fragment.prepareAutoPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        App.getComponent(App.class).onPaused(false);
    }



    /**
     * pageCount is fixed when the adapter is built. Fragments are created on first request and
     * kept per position, so a later lookup of the same index returns the same instance. With
     * fromVisita there is one page showing GuideHelper's current plant.
     */
    public class PlantasPagerAdapter extends FragmentPagerAdapter {
        public List<PlantDetailSwipeFragment> fragments;
        public int pageCount;

        public PlantasPagerAdapter(FragmentManager fm) {
            super(fm);

            if (fromVisita) {
                this.pageCount = 1;
            } else {
                this.pageCount = App
                        .getComponent(GuideHelper.class).getPlantCount(PlantasDetailActivity.this.tipoPlanta);
            }

            this.fragments = new ArrayList<>(this.pageCount);
            for(int i = 0; i < this.pageCount; i++) {
                this.fragments.add(null);
            }
        }

        @Override
        public Fragment getItem(int position) {
            if (this.fragments.get(position) == null) {
                if (fromVisita) {
                    this.fragments.set(position, new PlantDetailSwipeFragment(App
                            .getComponent(GuideHelper.class).getCurrentPlant(),
                            fromVisita));
                } else {
                    this.fragments.set(position, new PlantDetailSwipeFragment(App
                            .getComponent(GuideHelper.class).getPlant(position, PlantasDetailActivity.this.tipoPlanta),
                            fromVisita));
                }
            }
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }
}
