/*
 * Lists the user's custom visits for the configured appId. Each onResume binds the list and create
 * button again, replaces the adapter with an empty one, starts a non-forced load of the custom
 * visits with this fragment and shows the spinner. A message on refreshHandler then refills the
 * adapter from MuseumCache, unless the fragment is destroyed. Deleting goes through a confirmation
 * screen: requestDelete stores the visit and a screen snapshot and starts that screen for a
 * result, and a result code of 10 removes the visit and reloads the list.
 */
package app.diary.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import app.config.RefreshIndicator;
import app.config.HandlerProvider;
import app.ui.spinner.SpinnerFragment;
import app.guide.util.ImageUtils;
import app.guide.util.ToastUtils;
import app.data.MuseumCache;
import app.ui.adapter.VisitaAdapter;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.AvisoGeneralActivity;
import es.midetec.culturemapp.activity.NuevaVisitaActivity;
import es.midetec.culturemapp.activity.TusVisitasGuiadasDetailActivity;
import es.midetec.culturemapp.activity.VisitasGuiadasActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Visita;
import es.midetec.riabilbao.R;

import java.util.ArrayList;

public class VisitsTabFragment extends SpinnerFragment implements HandlerProvider, RefreshIndicator {

    /**
     * Set in onDestroy; once it is true, refreshHandler skips refreshAdapter.
     */
    public boolean destroyed;
    public ListView listView;
    public Button createButton;
    /**
     * Replaced with a new, empty adapter on every onResume; refreshAdapter fills whichever one is
     * current.
     */
    public VisitaAdapter adapter;

    /**
     * Static, so all instances share it and it outlives this fragment; each requestDelete
     * overwrites it before the confirmation opens.
     */
    public static Bitmap snapshot;

    /**
     * The visit awaiting confirmation. deleteCustomVisit reads it once the result comes back. It is
     * kept in the saved state, so the screen recreated while the confirmation is open still has it.
     */
    public Visita selectedVisit;

    public VisitsTabFragment() {
        App.getLogger().log(VisitsTabFragment.class, "MisVisitasTabFragment creado");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Seteamos el layout en nuestro layout inflado
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_visitas_tabvisitas, container, false);
        return super.onCreateView(inflater, layout, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved state is present only after a recreation. Then selectedVisit gets back the visit
        // stored by onSaveInstanceState, or null if none was set.
        if (savedInstanceState != null)
            selectedVisit = (Visita) savedInstanceState.getSerializable("selectedVisit");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedVisit", selectedVisit);
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();

        listView = (ListView) view.findViewById(R.id.visitasguiadas_fragment_listcustom);
        createButton = (Button) view.findViewById(R.id.boton_crear_visita);
        // Toque sobre el botón de crear visita
        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The permission is checked on every tap. When it is missing, the hosting activity
                // is cast to VisitasGuiadasActivity to ask for it, so this fragment has to be
                // hosted there. The new-visit screen opens only once the permission is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ((VisitasGuiadasActivity) getActivity()).requestStoragePermission();
                } else {
                    // Permiso concedido. Empezamos
                    Log.i("TAG", "permission has already been granted. Displaying camera preview.");
                    Intent intent = new Intent(getActivity(), NuevaVisitaActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                }
            }
        });
        // Toque sobre un elemento
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The adapter field is read at tap time, so the item comes from the adapter of the
                // latest resume. It becomes GuideHelper's current visit of type PERSONALIZADA
                // before the detail screen opens.
                Visita visit = adapter.getItem(position);
                App.getComponent(GuideHelper.class).setVisit(visit, GuideHelper.TipoVisita.PERSONALIZADA);
                Intent intent = new Intent(getActivity(), TusVisitasGuiadasDetailActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
        });

        // This fragment is passed as both of the adapter's last two arguments. Starting empty
        // means the old entries disappear until the load's message arrives.
        adapter = new VisitaAdapter(getActivity(), 0, new ArrayList<Visita>(), this, this);
        listView.setAdapter(adapter);

        // Refrescamos las visitas
        App.getComponent(MuseumCache.class).loadVisitasPersonalizadas(
                App.getComponent(GuideHelper.class).getConfig().appId,
                getActivity(),
                this,
                false);
        // The spinner stays on until refreshAdapter runs from refreshHandler.
        setRefreshing(true);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    public final void refreshAdapter() {
        App.getLogger().log(VisitsTabFragment.class, "Refresco de salas para museo completado");
        adapter.clear();
        // A null map from the cache leaves the list empty; the spinner is hidden in both cases.
        if (App.getComponent(MuseumCache.class).getOrCreateVisitasPersonalizadas(
                App.getComponent(GuideHelper.class).getConfig().appId) != null) {
            adapter.addAll(App.getComponent(MuseumCache.class).getOrCreateVisitasPersonalizadas(
                    App.getComponent(GuideHelper.class).getConfig().appId).values());
        }
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    @SuppressLint("HandlerLeak")
    public Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (!destroyed) {
                refreshAdapter();
            }
        }
    };

    @Override
    public Handler getHandler() {
        return refreshHandler;
    }

    /**
     * The snapshot is taken from the view with id visitasguiadas, found from the root view rather
     * than this fragment's view. The confirmation screen then opens with the askdelete action and
     * request code 28936.
     */
    public void requestDelete(Visita visit) {

        selectedVisit = visit;
        View view = getView();
        View rootView = view.getRootView();
        View snapshotView = rootView.findViewById(R.id.visitasguiadas);
        snapshot = ImageUtils.captureView(snapshotView);

        Intent intent = new Intent(getActivity(), AvisoGeneralActivity.class);
        intent.setAction("askdelete");
        startActivityForResult(intent, 28936);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the result code is compared: 10 runs deleteCustomVisit, and every other result goes
        // to the superclass.
        if (resultCode == 10) {
            deleteCustomVisit();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Removes selectedVisit from the cache for the configured appId. A false return hides the
     * spinner and shows a general error toast. On success the list is reloaded, and the spinner
     * stays on until refreshAdapter hides it.
     */
    public void deleteCustomVisit() {

        App.getLogger().log(VisitsTabFragment.class, "Eliminando visita guiada personalizada");

        setRefreshing(true);

        if (!App.getComponent(MuseumCache.class).removeVisitaPersonalizada(
                App.getComponent(GuideHelper.class).getConfig().appId,
                selectedVisit)) {
            setRefreshing(false);
            ToastUtils.show(getActivity(), getString(R.string.tu_visita_error_general));
            return;
        } else {
            App.getComponent(MuseumCache.class).loadVisitasPersonalizadas(
                    App.getComponent(GuideHelper.class).getConfig().appId,
                    getActivity(),
                    this,
                    false);
        }
    }

}
