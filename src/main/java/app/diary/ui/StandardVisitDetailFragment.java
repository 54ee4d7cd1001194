/*
 * Shows one standard visit and drives the guided walk through it, loading its plants on demand.
 * onResume builds a fresh, empty adapter and binds the views. After a short delay it either starts
 * a plant load through MuseumCache or calls refreshVisit, which re-reads the visit from the cache
 * and copies its plants into the list. The handler runs refreshVisit on any message until
 * onDestroy sets the flag. Taps and the start/next button go through openDirections, and
 * onActivityResult routes request codes 0 and 1 to the next step, the end of the visit or the end
 * of the step.
 */
package app.diary.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.config.RefreshIndicator;
import app.config.HandlerProvider;
import app.ui.spinner.SpinnerFragment;
import app.data.MuseumCache;
import app.ui.adapter.PlantaSimpleAdapter;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.GeneralComoLlegarActivity;
import es.midetec.culturemapp.activity.PlantasDetailActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.BaseConfig;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Visita;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;

import java.util.ArrayList;

public class StandardVisitDetailFragment
    extends SpinnerFragment
    implements HandlerProvider, RefreshIndicator {

  public Visita visit;

  public PlantaSimpleAdapter adapter;

  /**
   * Taken from GuideHelper in the constructor; the no-argument constructor delegates there, so
   * every instance has it. Its appId keys both the cache lookup and the plant load.
   */
  public BaseConfig config;

  /**
   * onDestroy sets this before the superclass teardown. After that, the handler and the pending
   * delayed run do nothing, since the load needs the activity.
   */
  public boolean destroyed;

  // Reloads the visit and its plant list on any incoming message
  @SuppressLint("HandlerLeak")
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (!destroyed) refreshVisit();
    }
  };

  @Override
  public Handler getHandler() {
    return handler;
  }

  /**
   * Replaces the visit with the cache's copy for the same id and app, so plants loaded since the
   * fragment was built become visible. The cache must return a visit because its plantasloaded
   * flag is read next. The refresh indicator stops in every case.
   */
  public final void refreshVisit() {
    App.getLogger().log(VisitsTabFragment.class,
        "Refresco de salas para museo completado");

    visit = App.getComponent(MuseumCache.class).getVisita(visit.id,
        config.appId);

    if (visit.plantasloaded) {
      adapter.clear();
      adapter.addAll(visit.plantas);
      adapter.notifyDataSetChanged();
    }
    setRefreshing(false);
  }

  public ListView listView;

  /**
   * The system recreates the fragment with this constructor; onCreate takes the visit back from
   * the arguments.
   */
  public StandardVisitDetailFragment() {
    this(null);
  }

  /**
   * The visit is kept in the arguments under "visitdata_param" so that onCreate can restore it.
   */
  public StandardVisitDetailFragment(Visita v) {
    visit = v;
    config = App.getComponent(GuideHelper.class).getConfig();
    Bundle args = new Bundle();
    args.putSerializable("visitdata_param", v);
    setArguments(args);
    App.getLogger().log(StandardVisitDetailFragment.class,
        "VisitasGuiadasDetailSwipeFragment creado");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    visit = (Visita) getArguments().getSerializable("visitdata_param");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Check which request we're responding to
    if (requestCode == 0) {
      // Request 0 is the directions screen. Result 1 opens the plant detail under request 1, and
      // anything else finishes the step.
      if (resultCode == 1) {
        // Launch object activity
        Intent i = new Intent(getActivity(), PlantasDetailActivity.class);
        i.putExtra("tipoPlanta",
            GuideHelper.TipoPlanta.VISITA_ESTANDAR);
        i.putExtra("fromVisita", true);
        startActivityForResult(i, 1);
        getActivity().overridePendingTransition(R.anim.slide_in_up,
            R.anim.slide_out_down);
      } else {
        App.getComponent(GuideHelper.class).finishStep();
      }
    } else if (requestCode == 1) {
      // Request 1 is the plant detail. 3 ends the visit; 2 ends it when complete, or else opens
      // directions for the next step; any other result finishes the step.
      switch (resultCode) {
        case 3:
          App.getComponent(GuideHelper.class).endVisit();
          break;

        case 2:
          // Check if visit is completed
          if (App.getComponent(GuideHelper.class).isVisitComplete()) {
            App.getComponent(GuideHelper.class).endVisit();
          } else {
            openDirections(-1);
          }
          break;

        default:
          App.getComponent(GuideHelper.class).finishStep();
          break;
      }
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView =
        inflater.inflate(
            R.layout.fragment_visitasguiadasdetail,
            container,
            false);
    return super.onCreateView(inflater, (ViewGroup) rootView,
        savedInstanceState);
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    View f = getView();
    listView = (ListView) f.findViewById(R.id.visitasguiadasdetail_plantas);

    // Get an adapter with an empty list
    adapter =
        new PlantaSimpleAdapter(
            getActivity(),
            0,
            new ArrayList<Obra>(),
            this,
            null);
    // Every resume makes a new empty adapter, so the list stays blank until the delayed run
    // attaches it and a refresh fills it. A tapped row's position becomes the start step.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(
          AdapterView<?> parent,
          View view,
          int pos,
          long id) {
        openDirections(pos);
      }
    });

    ImageButton ibbt =
        (ImageButton) f.findViewById(R.id.salasdetail_button_close);
    Button bt = (Button) f.findViewById(R.id.boton_comenzar_visita);
    TextView tituloTxt =
        (TextView) f.findViewById(R.id.visita_adapter_titulo);
    TextView subtituloTxt =
        (TextView) f.findViewById(R.id.visita_adapter_subtitulo);
    ImageView foto = (ImageView) f.findViewById(R.id.image_visita);
    if (visit.foto_1 != null && !visit.foto_1.isEmpty()) {
      HttpRequest.setImageFromUrl(foto, visit.foto_1,
          HttpRequest.CacheSizes.ORIGINAL);
    }
    // Falls back to the id when the title is missing, for example id 12 shows "Visita guiada
    // num.12".
    if (visit.titulo == null || visit.titulo.isEmpty())
      tituloTxt.setText("Visita guiada num." + visit.id);
    else
      tituloTxt.setText(visit.titulo);
    subtituloTxt.setText(visit.subtitulo);
    ibbt.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The visit is ended in GuideHelper before the host activity closes.
        App.getComponent(GuideHelper.class).endVisit();
        getActivity().finish();
      }
    });
    // The label reflects the state at resume time, while the click rechecks it: a running visit
    // advances one step, otherwise the visit starts at step 0.
    if (App.getComponent(GuideHelper.class).isVisiting())
      bt.setText(R.string.siguiente_upper);
    else
      bt.setText(R.string.comenzar_visita_upper);

    bt.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (App.getComponent(GuideHelper.class).isVisiting()) {
          openDirections(-1);
        } else {
          openDirections(0);
        }
      }
    });

    int delayMillis = 450;

    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {

      @Override
      public void run() {
        // Nothing runs once the fragment is destroyed: the load needs its activity.
        if (destroyed) return;
        // Plants not yet loaded trigger a load with the spinner shown. Plants already loaded are
        // copied in directly by refreshVisit. The adapter is attached in both cases.
        if (!visit.plantasloaded) {
          setRefreshing(true);
          refreshWorks(false);
        } else {
          refreshVisit();
        }
        // Add adapter to listview
        listView.setAdapter(adapter);
      }

    }, delayMillis);

  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
  }

  /**
   * -1 advances the running visit, and any other value starts the standard visit at that step. Any
   * exception, for example from a missing current plant, is logged as a warning and swallowed. The
   * user then stays on this screen and no directions result arrives.
   */
  public final void openDirections(int salaId) {
    try {
      // Set correct step into GuideHelper (-1 advances to the next step)
      if (salaId == -1) {
        App.getComponent(GuideHelper.class).nextStep();
      } else {
        App.getComponent(GuideHelper.class).startVisit(salaId,
            GuideHelper.TipoVisita.ESTANDAR);
      }
      // Obtain next plant in visit
      Obra obra = App.getComponent(GuideHelper.class).getCurrentPlant();
      // Start a new activity
      Intent ni =
          new Intent(getActivity(), GeneralComoLlegarActivity.class);
      ni.putExtra("paramto", obra.placemark_id);
      ni.putExtra("paramtomap", obra.map_id);
      ni.putExtra("paramtipo", "VISITA");
      ni.putExtra("wndtitle", getString(R.string.como_llegar_upper));
      startActivityForResult(ni, 0);
      getActivity().overridePendingTransition(R.anim.slide_in_up,
          R.anim.slide_out_down);
    } catch (Exception ex) {
      Log.w(getTag(), String.format(
          "Exception attempting to get obra with id: {0}", salaId), ex);
    }
  }

  /**
   * Asks MuseumCache to load this visit's plants for the configured app, passing the activity and
   * this fragment, which implements HandlerProvider and RefreshIndicator.
   */
  public final void refreshWorks(boolean reload) {
    App.getLogger().log(InfoFragment.class,
        "Iniciando refresco de obras populares");
    App.getComponent(MuseumCache.class).loadObrasEnVisita(config.appId,
        visit.id, getActivity(), this, false);
  }

}
