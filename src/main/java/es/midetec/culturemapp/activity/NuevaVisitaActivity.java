/*
 * Lets the user create a personalised visit or edit a saved one by ticking works in a searchable
 * list, then saves it through MuseumCache. onCreate looks up the visit named by the "visita" extra
 * and keeps a clone of it, or starts an empty visit. onResume binds the views and listeners and,
 * after 450 ms, asks MuseumCache to load the works, passing this activity as both refresh
 * indicator and handler provider. Any message reaching the handler rebuilds the list through
 * refreshWorks, which filters by the search text and enables the save button. Leaving with pending
 * changes goes through confirmExit and a result coming back to onActivityResult.
 */
package es.midetec.culturemapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import app.config.RefreshIndicator;
import app.config.HandlerProvider;
import app.guide.util.ImageUtils;
import app.guide.util.ToastUtils;
import app.data.MuseumCache;
import app.ui.adapter.PlantaAdapter;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Visita;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.culturemapp.core.widget.SpinnerFragmentActivity;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Actividad colateral para crear o editar visitas guiadas personalizadas.
 */
public class NuevaVisitaActivity extends SpinnerFragmentActivity implements RefreshIndicator, HandlerProvider {
    /**
     * originalVisit is a clone taken in onCreate before any edit, used to undo work toggles when
     * the user leaves without saving.
     */
    public Visita visit, originalVisit;
    public ListView worksList;
    public EditText nameEdit, searchEdit;
    public ImageView searchImage;
    public ImageButton guideButton;
    /**
     * Set to true once any work is ticked or unticked, so it marks unsaved changes in the work
     * list, not a save in progress.
     */
    public boolean saving;
    public boolean isNew, destroyed;
    /**
     * Screenshot of the form taken by confirmExit; it is static, so it belongs to no single
     * instance, and onDestroy recycles it.
     */
    public static Bitmap sharedBitmap;
    public PlantaAdapter adapter;
    public Button saveButton;

    /**
     * Refreshes the list for any message it receives, unless onDestroy has already set destroyed.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!destroyed) refreshWorks();
        }
    };

    public NuevaVisitaActivity() {
        App.getLogger().log(NuevaVisitaActivity.class, "NuevaVisitaActivity creado");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 28936 is the request code used by confirmExit; result code 10 means leave without
        // saving, and any other result keeps the user on the form.
        if (requestCode == 28936) {
            if (resultCode == 10) {
                // Toggling works changes visit.plantas in place, so an edited visit gets the
                // clone's list back before closing; a new visit has nothing to restore.
                if (!this.isNew) this.visit.plantas = this.originalVisit.plantas;

                finish();
            }
        } else super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // A new visit (id null) closes directly only when nothing was toggled and the name is
        // blank; an existing one only when nothing was toggled and the name still equals its id.
        // Every other case asks first.
        if (!this.saving && (this.visit.id != null || this.nameEdit.getText().toString().trim().equals(""))
                && (this.visit.id == null || this.nameEdit.getText().toString().trim().equals(this.visit.id))) {
            super.onBackPressed();
        } else confirmExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevavisita);
        this.saving = false;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null && extras.containsKey("visita")) {
            // The extra is the key of the visit in the app's personalised-visit map; the clone is
            // taken right away, before any change.
            this.visit = App.getComponent(MuseumCache.class).getOrCreateVisitasPersonalizadas(App.getComponent(GuideHelper.class).getConfig().appId).get(extras.getString("visita"));
            this.originalVisit = this.visit.clone();
            this.isNew = false;
        } else {
            this.visit = new Visita();
            // A new visit starts with an empty, already-loaded work list, so toggles and trySave
            // can use it at once.
            this.visit.plantas = new ArrayList<Obra>();
            this.visit.plantasloaded = true;
            this.isNew = true;
        }

        App.getComponent(AnalyticsEventInfo.class).registerClass(NuevaVisitaActivity.class);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;

        if (sharedBitmap != null) sharedBitmap.recycle();

        super.onDestroy();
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
        ImageButton closeButton = (ImageButton) findViewById(R.id.nuevavisita_button_close);
        this.nameEdit = (EditText) findViewById(R.id.nuevavisita_fragment_textname);
        this.saveButton = (Button) findViewById(R.id.vavisita_button_footer_guardar);
        this.worksList = (ListView) findViewById(R.id.nuevavisita_fragment_lista_obras);
        this.searchEdit = (EditText) findViewById(R.id.nuevavisita_fragment_buscar_textsearch);
        this.searchImage = (ImageView) findViewById(R.id.nuevavisita_fragment_buscar_image);
        this.guideButton = (ImageButton) findViewById(R.id.services_button_guide);

        this.guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves as back does: with unsaved changes it asks first.
                NuevaVisitaActivity.this.onBackPressed();
            }
        });

        // Stays disabled until refreshWorks has filled the list at least once.
        this.saveButton.setEnabled(false);

        this.nameEdit.setText(this.visit.titulo);

        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NuevaVisitaActivity.this.trySave()) NuevaVisitaActivity.this.finish();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike back, this never tests for a blank name: for a new visit id is null,
                // equals returns false, and the dialog is always shown.
                if (!NuevaVisitaActivity.this.saving && NuevaVisitaActivity.this.nameEdit.getText().toString().trim().equals(NuevaVisitaActivity.this.visit.id)) {
                    NuevaVisitaActivity.this.finish();
                } else NuevaVisitaActivity.this.confirmExit();
            }
        });

        this.worksList.setFastScrollEnabled(true);
        this.worksList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        this.worksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean add = true;
                Obra item = (Obra) NuevaVisitaActivity.this.worksList.getItemAtPosition(position);
                int counter = 0;

                // Linear search by work id; counter ends as the index of the match. Example: with
                // works [A, B, C], tapping B stops at counter 1 and removes index 1.
                for (Obra valor : NuevaVisitaActivity.this.visit.plantas) {
                    if (valor.id.equals(item.id)) {
                        add = false;
                        break;
                    }

                    counter++;
                }

                // Only the tapped row's overlay is updated here; other rows keep theirs.
                View overlay = view.findViewById(R.id.plantas_adapter_overlaychecked);

                if (add) {
                    NuevaVisitaActivity.this.visit.plantas.add(item);
                    overlay.setVisibility(View.VISIBLE);
                } else {
                    NuevaVisitaActivity.this.visit.plantas.remove(counter);
                    overlay.setVisibility(View.INVISIBLE);
                }

                NuevaVisitaActivity.this.saving = true;
            }
        });

        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke starts a new load; the filtering itself happens in refreshWorks,
                // which reads the search text.
                App.getComponent(MuseumCache.class).loadObras(App.getComponent(GuideHelper.class).getConfig().appId, NuevaVisitaActivity.this, NuevaVisitaActivity.this, false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        final View root = findViewById(R.id.nuevavisita);

        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Converts the height taken from the window (mostly the soft keyboard) into dp.
                // Example: window 1920 px, root 1100 px, density 2.625 gives 820 / 2.625 ≈ 312 dp,
                // above 130, so the button is hidden.
                int heightDiff = root.getRootView().getHeight() - root.getHeight();
                float dp = heightDiff / (NuevaVisitaActivity.this.getApplicationContext().getResources().getDisplayMetrics().density);

                // Hide the save button while the soft keyboard is shown
                if (dp > 130 && NuevaVisitaActivity.this.saveButton.getVisibility() == View.VISIBLE) {
                    NuevaVisitaActivity.this.saveButton.setVisibility(View.GONE);
                } else if (dp <= 130 && NuevaVisitaActivity.this.saveButton.getVisibility() == View.GONE) {
                    NuevaVisitaActivity.this.saveButton.setVisibility(View.VISIBLE);
                }

                // The search icon is hidden while the field is focused or holds text, and shown
                // again once it is unfocused and blank; checking the current visibility avoids
                // repeated calls on every layout pass.
                if ((NuevaVisitaActivity.this.searchEdit.isFocused() || !NuevaVisitaActivity.this.searchEdit.getText().toString().trim().equals(""))
                        && NuevaVisitaActivity.this.searchImage.getVisibility() == View.VISIBLE) {
                    NuevaVisitaActivity.this.searchImage.setVisibility(View.INVISIBLE);
                } else if (!NuevaVisitaActivity.this.searchEdit.isFocused() && NuevaVisitaActivity.this.searchEdit.getText().toString().trim().equals("") && NuevaVisitaActivity.this.searchImage.getVisibility() == View.INVISIBLE) {
                    NuevaVisitaActivity.this.searchImage.setVisibility(View.VISIBLE);
                }
            }
        });

        this.adapter = new PlantaAdapter(this, 0, new ArrayList<Obra>(), this, this.visit);
        this.worksList.setAdapter(this.adapter);
        Handler h = new Handler();

        // The first load of works is delayed 450 ms after onResume and turns the refresh indicator
        // on; refreshWorks turns it off.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                App.getComponent(MuseumCache.class).loadObras(App.getComponent(GuideHelper.class).getConfig().appId, NuevaVisitaActivity.this, NuevaVisitaActivity.this, false);
                NuevaVisitaActivity.this.setRefreshing(true);
            }
        }, 450);
    }

    /**
     * Checks run in order: blank name, no works, then a name that is already a key in the saved
     * visits and is not this visit's own id, so saving an existing visit under its same name is
     * accepted. On success the visit is sorted, given a cover and saved; any failure shows the
     * matching message as a toast.
     */
    public final boolean trySave() {
        boolean result;
        int error;
        setRefreshing(true);

        if (this.nameEdit.getText().toString().trim().equals("")) {
            error = R.string.tu_visita_error_nombre;
            result = false;
        } else if (this.visit.plantas.size() == 0) {
            error = R.string.tu_visita_error_obras;
            result = false;
        } else if (App.getComponent(MuseumCache.class).getOrCreateVisitasPersonalizadas(App.getComponent(GuideHelper.class).getConfig().appId).containsKey(this.nameEdit.getText().toString().trim()) && !this.nameEdit.getText().toString().trim().equals(this.visit.id)) {
            error = R.string.tu_visita_error_duplicado;
            result = false;
        } else {
            // Sorts case-insensitively by orden_general. Works without it go last.
            Collections.sort(this.visit.plantas, new Comparator<Obra>() {
                @Override
                public int compare(Obra obra, Obra obra2) {
                    if (obra.orden_general != null && obra2.orden_general != null) {
                        return obra.orden_general.compareToIgnoreCase(obra2.orden_general);
                    } else {
                        // Reached when at least one value is null: false sorts before true, so a
                        // work with an order comes before one without, and two without compare as
                        // equal. Example: "B" against null gives compare(false, true) = -1.
                        return Boolean.compare(obra.orden_general == null, obra2.orden_general == null);
                    }
                }
            });

            // Pick a random work's first photo as the visit cover
            List<Obra> candidatas = new ArrayList<Obra>(this.visit.plantas);
            // The loop runs at least once, so an edited visit whose cover is already set gets it
            // replaced if the first drawn work has photos; otherwise the old cover remains. If no
            // work has photos, foto_1 is left as it was.
            do {
                // With a single work the index is always 0. The loop keeps drawing works, each one
                // once, until one yields a first photo or none is left.
                int i = candidatas.size() > 1
                        ? new Random().nextInt(candidatas.size()) : 0;
                List<String> fotos = candidatas.remove(i).getFotoUrls();

                if (fotos != null && !fotos.isEmpty()) {
                    this.visit.foto_1 = fotos.get(0);
                }
            } while ((this.visit.foto_1 == null || this.visit.foto_1 == "") && !candidatas.isEmpty());

            this.visit.titulo = this.nameEdit.getText().toString().trim();
            result = App.getComponent(MuseumCache.class).saveVisitaPersonalizada(App.getComponent(GuideHelper.class).getConfig().appId, this.visit);
            // The general error string is set here but only shown if saveVisitaPersonalizada
            // returned false.
            error = R.string.tu_visita_error_general;
        }

        setRefreshing(false);

        if (!result) ToastUtils.show(this, getString(error));

        return result;
    }

    /**
     * Rebuilds the whole list from MuseumCache. When getObras returns null the list stays empty,
     * yet the save button is still enabled and the indicator turned off.
     */
    public final void refreshWorks() {
        App.getLogger().log(NuevaVisitaActivity.class, "Refresco de obras para visita guiada personalizada completado");
        this.adapter.clear();
        List<Obra> filterList;

        if (App.getComponent(MuseumCache.class).getObras(App.getComponent(GuideHelper.class).getConfig().appId, true) != null) {
            Locale locale = App.getLocale();
            filterList = new ArrayList<Obra>();
            // Lower-cased with the app locale and not trimmed; an empty filter keeps every work
            // that has a title, and works without a title are always skipped.
            String filter = this.searchEdit.getText().toString().toLowerCase(locale);

            for (Obra valor : App.getComponent(MuseumCache.class).getObras(App.getComponent(GuideHelper.class).getConfig().appId, true).values()) {
                if (valor != null && valor.titulo != null && (filter.equals("") || valor.titulo.toLowerCase(locale).contains(filter))) {
                    filterList.add(valor);
                }
            }

            this.adapter.addAll(filterList);
        }

        this.adapter.notifyDataSetChanged();
        this.saveButton.setEnabled(true);
        setRefreshing(false);
    }

    @Override
    public Handler getHandler() {
        // This handler is what MuseumCache receives as handler provider through loadObras.
        return this.handler;
    }

    public final void confirmExit() {
        // The screenshot is captured before the dialog activity starts, while this form is still
        // on screen.
        NuevaVisitaActivity.sharedBitmap = ImageUtils.captureView(findViewById(R.id.nuevavisita));
        Intent intent = new Intent(this, AvisoGeneralActivity.class);
        intent.setAction("asksave");
        startActivityForResult(intent, 28936);
    }
}
