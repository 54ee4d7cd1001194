/*
 * Shows one sala's detail screen: its title, HTML description, photo, a list of its obras and a
 * player for the sala's audio track, with share and route buttons. onResume binds the views and
 * listeners and, 450 ms later, either asks MuseumCache to load the obras or fills the list from
 * the cache at once; a message to refreshHandler, which getHandler returns, runs refreshSala to
 * refill the list. Audio flows from startPlayback to AudioLoadTask, which prepares a MediaPlayer
 * off the main thread, then to setPlayer, which stores and starts it while progressUpdater ticks
 * the played time. The destroyed flag, set in onDestroy, is checked by the task, the handler and
 * the delayed runnable, so none of them touch views or the activity after teardown.
 */
package app.diary.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.GeneralComoLlegarActivity;
import es.midetec.culturemapp.activity.PlantasDetailActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.BaseConfig;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Sala;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;
import app.config.RefreshIndicator;
import app.config.HandlerProvider;
import e.a.a.c.crash.CrashReporter;
import app.guide.util.TimeFormatter;
import app.guide.util.ToastUtils;
import app.ui.spinner.SpinnerFragment;
import app.data.MuseumCache;
import app.ui.adapter.ObraAdapter;

import java.io.IOException;
import java.util.ArrayList;

public class ZonaDetailFragment extends SpinnerFragment implements RefreshIndicator, HandlerProvider {

    /**
     * Replaced by the cached copy in refreshSala; nearly every listener and the audio task read
     * it, so it must be non-null by onResume.
     */
    public Sala sala;
    public ListView plantasList;
    public ObraAdapter plantasAdapter;
    public BaseConfig config;
    /**
     * Set only by setPlayer once a prepared player arrives; while it is non-null, startPlayback
     * reuses it instead of loading again.
     */
    public MediaPlayer mediaPlayer;
    /**
     * The load in flight, cleared by setPlayer; whether it was cancelled decides if a null result
     * shows an error toast and if a new player starts.
     */
    public AudioLoadTask audioTask;
    public boolean destroyed;
    public View playerView, shareView;
    public TextView durationView, playedView;
    public ImageView playerActionButton;
    /**
     * Created with the fragment on the main thread, so progressUpdater runs there and may update
     * playedView.
     */
    public Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms. togglePlayback posts it when playback starts and removes it on
     * pause, so the played label only ticks while audio plays; at position 65000 ms it shows that
     * value formatted by TimeFormatter.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            playedView.setText(TimeFormatter.formatDuration(mediaPlayer.getCurrentPosition(), false, true, true));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * doInBackground builds a player for sala.audio and calls the blocking prepare, which is why
     * it runs off the main thread. Each failure is logged and reported, the half-built player is
     * released and null is returned, which setPlayer turns into a toast.
     */
    public class AudioLoadTask extends AsyncTask<Void, Integer, MediaPlayer> {

        @Override
        public MediaPlayer doInBackground(Void... progress ) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Uri mediaPath = Uri.parse(sala.audio);

            // Any of the four setDataSource failures ends up here and is handled the same way
            // below, so a failed player never reaches prepare.
            boolean init_error = false;
            try {
                mediaPlayer.setDataSource(getActivity(), mediaPath);
            } catch (IllegalArgumentException e) {
                App.getLogger().logObject(ZonaDetailFragment.class, "Error inicializando media player en obra: " + e.getMessage());
                CrashReporter.report(e);
                init_error = true;
            } catch (SecurityException e) {
                App.getLogger().logObject(ZonaDetailFragment.class, "Error inicializando media player en obra 2: " + e.getMessage());
                CrashReporter.report(e);
                init_error = true;
            } catch (IllegalStateException e) {
                App.getLogger().logObject(ZonaDetailFragment.class, "Error inicializando media player en obra 3: " + e.getMessage());
                CrashReporter.report(e);
                init_error = true;
            } catch (IOException e) {
                App.getLogger().logObject(ZonaDetailFragment.class, "Error inicializando media player en obra 4: " + e.getMessage());
                CrashReporter.report(e);
                init_error = true;
            }

            if (init_error) {
                mediaPlayer.release();
                return null;
            }

            try {
                // Synchronous prepare; when it returns, the player is ready for getDuration and
                // start in setPlayer.
                mediaPlayer.prepare();
            } catch (IOException e) {
                App.getLogger().logObject(ZonaDetailFragment.class, "Error en el prepare media player en obra: " + e.getMessage());
                CrashReporter.report(e);
                mediaPlayer.release();
                return null;
            }

            return mediaPlayer;
        }

        /**
         * The task is already cancelled, so setPlayer shows no toast here. It only clears
         * audioTask and stops the spinner. A player prepared before the cancel is released.
         */
        @Override
        public void onCancelled(MediaPlayer result) {
            super.onCancelled(result);

            if (result != null)
                result.release();
            setPlayer(null);
        }

        @Override
        public void onPostExecute(MediaPlayer result) {
            super.onPostExecute(result);

            // Skipped after onDestroy, because by then the views may be gone and stopPlayback has
            // already run; the player is released instead.
            if (!destroyed)
                setPlayer(result);
            else if (result != null)
                result.release();
        }
    }

    /**
     * Any message, whatever its content, refreshes the sala from the cache, unless the fragment is
     * already destroyed.
     */
    @SuppressLint("HandlerLeak")
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (destroyed)
                return;

            refreshSala();
        }
    };

    @Override
    public android.os.Handler getHandler() {
        return refreshHandler;
    }

    /**
     * The system recreates the fragment with this constructor; onCreate takes the sala back from
     * the arguments.
     */
    public ZonaDetailFragment() {
        this(null);
    }

    /**
     * Reads the config once from GuideHelper. The sala is stored in the arguments under
     * "saladata_param" so onCreate can restore it after the system recreates the fragment.
     */
    public ZonaDetailFragment(Sala sala) {
        this.sala = sala;
        BaseConfig config = App.getComponent(GuideHelper.class).getConfig();
        this.config = config;
        Bundle args = new Bundle();
        args.putSerializable("saladata_param", sala);
        setArguments(args);
        App.getLogger().logObject(ZonaDetailFragment.class, "ZonasDetailSwipeFragment creado");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation this is the only source of the sala, since the no-argument constructor
        // passed null.
        sala = (Sala) getArguments().getSerializable("saladata_param");
    }

    /**
     * Asks MuseumCache to load this sala's obras for the configured app and hands over this
     * fragment, which is both the refresh indicator and the handler provider.
     */
    public final void loadWorks(boolean force)
    {
        App.getLogger().logObject(InfoFragment.class, "Iniciando refresco de obras populares");
        App.getComponent(MuseumCache.class).loadObrasEnSala(config.appId, sala.getSalaId(), getActivity(), this, false);
    }

    /**
     * Re-reads the sala from the cache by its id and the app id. The list is replaced only when
     * the fetched sala's plantas are marked loaded; otherwise the old items stay. The spinner
     * stops in both cases. plantasAdapter must already exist, so this may only run after onResume.
     */
    public final void refreshSala() {
        App.getLogger().logObject(VisitsTabFragment.class, "Refresco de salas para museo completado");

        sala = App.getComponent(MuseumCache.class).getSala(sala.getSalaId(), config.appId);

        if (sala.plantasloaded) {
            plantasAdapter.clear();
            plantasAdapter.addAll(sala.plantas);
            plantasAdapter.notifyDataSetChanged();
        }

        setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup base_view = (ViewGroup) inflater.inflate(R.layout.fragment_zonasdetail, container, false);
        // The inflated layout is passed to SpinnerFragment as the container, and the view it
        // returns becomes the fragment's view.
        return super.onCreateView(inflater, base_view, savedInstanceState); // SpinnerFragment custom view
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Set before anything else so that a late onPostExecute, refreshHandler message or delayed
        // runnable bails out instead of using torn-down views.
        destroyed = true;

        // The close path pauses and releases the player and cancels a running load, leaving the
        // controls as they are.
        stopPlayback(true);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume rebinds every view and listener and creates a new empty adapter; the adapter
        // is attached to the list only inside the delayed runnable below.
        View detailLayout = getView();

        plantasList = (ListView) detailLayout.findViewById(R.id.detail_plantas);
        ArrayList<Obra> obras = new ArrayList<Obra>();
        plantasAdapter = new ObraAdapter(getActivity(), 0, obras, this);
        // Tapping an obra stops the audio and hides the player, stores the obra in GuideHelper as
        // a ZONA plant and opens its detail with the same tipoPlanta extra.
        plantasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                stopPlayback(false);
                Obra obra = plantasAdapter.getItem(position);
                App.getComponent(GuideHelper.class).setPlant(obra, GuideHelper.TipoPlanta.ZONA, false);
                Intent intent = new Intent(getActivity(), PlantasDetailActivity.class);
                intent.putExtra("tipoPlanta", GuideHelper.TipoPlanta.ZONA);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
        });

        playerView = detailLayout.findViewById(R.id.player);
        shareView = detailLayout.findViewById(R.id.compartir);

        ImageButton botonSpeaker = (ImageButton) detailLayout.findViewById(R.id.speakers_button_guide);

        ImageView foto1 = (ImageView) detailLayout.findViewById(R.id.foto_1);
        TextView zonatitulo = (TextView) detailLayout.findViewById(R.id.zona_titulo);
        TextView zonaSubtitulo = (TextView) detailLayout.findViewById(R.id.zona_subtitulo);
        ImageView compartir = (ImageView) detailLayout.findViewById(R.id.share);
        ImageView audio = (ImageView) detailLayout.findViewById(R.id.audio);
        playerActionButton = (ImageView) detailLayout.findViewById(R.id.playeraction);
        ImageView playerCloseButton = (ImageView) detailLayout.findViewById(R.id.playerclose);
        TextView zonaDescription = (TextView) detailLayout.findViewById(R.id.zona_description);
        TextView zonaTitulito = (TextView) detailLayout.findViewById(R.id.zona_titulito);
        durationView = (TextView) detailLayout.findViewById(R.id.duration);
        playedView = (TextView) detailLayout.findViewById(R.id.played);
        ImageView comolegarButton = (ImageView) detailLayout.findViewById(R.id.llegar);

        compartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareZona();
            }
        });

        audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });

        if (sala.audio == null) {
            audio.setEnabled(false);
            audio.setAlpha(70);
        }

        playerActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback(false);
            }
        });

        // Rewinds and pauses the player but keeps it, so the next tap on the audio button reuses
        // it without loading again.
        playerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPlayer(true);
                setControlsVisible(false);
            }
        });

        comolegarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback(false);

                String wndtitle = sala.getTitulo();

                Intent intent = new Intent(getActivity(), GeneralComoLlegarActivity.class);
                intent.putExtra("paramto", sala.placemark_id);
                intent.putExtra("paramtomap", sala.map_id);
                intent.putExtra("paramtipo", "ZONA");
                // A null or empty title falls back to the como_llegar_upper string for the window
                // title.
                intent.putExtra("wndtitle", (wndtitle == null || wndtitle.isEmpty() ? getString(R.string.como_llegar_upper) : wndtitle));

                startActivity(intent);

                App.getComponent(AnalyticsEventInfo.class).trackRouting(AnalyticsEventInfo.TipoRouting.Zona, sala.getSalaId());
            }
        });

        zonatitulo.setText(sala.getTitulo());
        zonaTitulito.setText(sala.getTitulo());

        // API 24+ needs the flags overload. A null description
        // leaves the layout's text unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (sala.descripcion != null) {
                zonaDescription.setText(Html.fromHtml(sala.descripcion, Html.FROM_HTML_MODE_COMPACT));
            }
        } else {
            if (sala.descripcion != null) {
                zonaDescription.setText(Html.fromHtml(sala.descripcion));
            }
        }

        HttpRequest.setImageFromUrl(this, foto1, sala.foto_1, HttpRequest.CacheSizes.ORIGINAL);

        // Runs 450 ms later on the main thread. If plantas are not loaded, it shows the spinner
        // and starts a load that ends in refreshSala; otherwise it refreshes from the cache right
        // away. Nothing runs once the fragment is destroyed: the load needs its activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                if (!sala.plantasloaded) {
                    setRefreshing(true);
                    loadWorks(true);
                } else {
                    refreshSala();
                }

                plantasList.setAdapter(plantasAdapter);
            }
        }, 450);
        // The speaker button closes the hosting activity.
        botonSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * The share text joins GuideHelper's current room title, the sala title and the app name, e.g.
     * "R - S - A". When the sala has a photo, its bitmap is loaded at original size, inserted into
     * MediaStore and attached as a stream; a null anywhere on that path shows an alert and nothing
     * is shared. The share is tracked only after the chooser starts.
     */
    public final void shareZona() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("*/*");

        String compartirZonaTexto = String.format("%s - %s - %s", App.getComponent(GuideHelper.class).getRoom().titulo, sala.titulo, getString(R.string.app_name));
        String nombreFoto = sala.foto_1;
        Bitmap bimap_share = null;

        if (nombreFoto != null && !nombreFoto.isEmpty()) {
            String imagen1 = null;

            try {
                bimap_share = HttpRequest.loadBitmap(sala.foto_1, HttpRequest.CacheSizes.ORIGINAL);
                imagen1 = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bimap_share, sala.titulo, null);
                // Without the photo in the cache there is no image to insert: imagen1 is null and Uri.parse throws here
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagen1));
            } catch (NullPointerException e) {
                ToastUtils.showAlert(getActivity(), getString(R.string.error_imagen_compartir));
                return;
            }
        }

        sharingIntent.putExtra(Intent.EXTRA_TEXT, compartirZonaTexto);
        // Lets the receiving app read the attached MediaStore Uri.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.compartir_usando)));

        App.getComponent(AnalyticsEventInfo.class).trackShare(AnalyticsEventInfo.TipoCompartir.Zona, sala.getSalaId());
    }

    /**
     * Shows the player bar and the spinner. With a player already prepared it goes straight to
     * setPlayer; otherwise a new load starts, and only that case is tracked as an audio play.
     */
    public final void startPlayback() {
        setRefreshing(true);
        setControlsVisible(true);

        if (mediaPlayer != null) {
            setPlayer(mediaPlayer);
        } else {
            audioTask = new AudioLoadTask();
            audioTask.execute();

            App.getComponent(AnalyticsEventInfo.class).trackAudio(AnalyticsEventInfo.TipoAudio.Zona, sala.sala_id);
        }
    }

    /**
     * With close true (the teardown path) it pauses and releases the player and keeps the
     * controls; with close false it pauses, cancels a running load and hides the player bar.
     */
    public void stopPlayback(boolean close) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                togglePlayback(false);
            }

            if (close) {
                mediaPlayer.release();
            }
        }

        if (audioTask != null && audioTask.getStatus() == AsyncTask.Status.RUNNING) {
            // A cancelled task gets onCancelled instead of onPostExecute, which releases any
            // player it prepared.
            audioTask.cancel(true);
        }

        if (!close)
            setControlsVisible(false);
    }

    /**
     * Starts playback only when the player is stopped and pause is false; every other case pauses,
     * sets the play icon and stops the ticks. For example, a playing player with pause false is
     * paused, while a stopped one with pause true is paused too.
     */
    public final void togglePlayback(boolean pause) {
        // The field, not getView(): onDestroy comes here after the view is gone.
        ImageView button = playerActionButton;

        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying() && !pause) {
                mediaPlayer.start();
                button.setImageResource(R.drawable.icon_pause);
                handler.post(progressUpdater);
            } else {
                mediaPlayer.pause();
                button.setImageResource(R.drawable.icon_play);
                handler.removeCallbacks(progressUpdater);
            }
        }
    }

    /**
     * Used by the close button and the completion listener. With pause true it always goes through
     * togglePlayback, then rewinds to 0 and shows the zero position in the played label.
     */
    public final void resetPlayer(boolean pause) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying() || pause) {
                togglePlayback(pause);
            }

            mediaPlayer.seekTo(0);
            playedView.setText(TimeFormatter.formatDuration(mediaPlayer.getCurrentPosition(), false, true, true));
        }
    }

    public final void setControlsVisible(boolean visible) {
        // The views are found in onResume; before that there is nothing to show or hide.
        if (playerView == null)
            return;

        // The two bars swap: the player bar is visible exactly when the share bar is gone.
        playerView.setVisibility(visible ? View.VISIBLE: View.GONE);
        shareView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Three outcomes: null from a load that was not cancelled shows the error toast; null after a
     * cancel is silent; a player is stored, its duration shown, completion rewinds it, and it
     * starts unless its task was cancelled. Every path clears audioTask and stops the spinner.
     */
    public final void setPlayer(MediaPlayer player) {
        if (player == null && audioTask != null && !audioTask.isCancelled()) {
            ToastUtils.showToast(getActivity(), getString(R.string.error_sonido_obra));
        } else if (player != null) {
            mediaPlayer = player;

            durationView.setText(TimeFormatter.formatDuration(mediaPlayer.getDuration(), false, true, true));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    resetPlayer(true);
                }
            });

            if (audioTask == null || !audioTask.isCancelled()) {
                togglePlayback(false);
            }
        }

        audioTask = null;

        setRefreshing(false);
    }
}
