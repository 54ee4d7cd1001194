/*
 * Shows one work in detail: title, author, HTML description, an auto-scrolling photo pager, and an
 * audio player, with share and directions buttons. In visitas mode, two extra buttons end the
 * activity with result 3 or 2. The work and the mode travel in the fragment arguments, so onCreate
 * restores them after the system recreates the fragment. Audio is prepared off the main thread by
 * AudioPrepareTask, and onPlayerReady adopts the player and starts it. togglePlayback starts or
 * pauses playback and drives a once-per-second progress update. onPause pauses playing audio and
 * sets autoPlay so the next onResume plays again. onDestroy releases the player and cancels a
 * running preparation, and the destroyed flag makes a late result release its player instead.
 */
package app.diary.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import app.config.RefreshIndicator;
import e.a.a.c.crash.CrashReporter;
import app.guide.util.HtmlUtils;
import app.guide.util.TimeFormatter;
import app.guide.util.ToastUtils;
import app.ui.adapter.ImagePagerAdapter;
import app.ui.spinner.SpinnerFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.GeneralComoLlegarActivity;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.culturemapp.core.widget.CirclePageIndicator;
import es.midetec.riabilbao.R;

import java.io.IOException;

public class PlantDetailSwipeFragment extends SpinnerFragment implements RefreshIndicator {

    public AutoScrollViewPager viewPager;
    /**
     * False until the first onResume; every later resume replays the slide transition before
     * rebuilding the views.
     */
    public boolean resumed;
    public CirclePageIndicator pageIndicator;
    public View shareView;

    /**
     * Set by prepareAutoPlay when the fragment pauses during playback, and consumed once by the
     * next onResume.
     */
    boolean autoPlay = false;


    /**
     * The system recreates the fragment with this constructor; onCreate takes the obra and the
     * mode back from the arguments.
     */
    public PlantDetailSwipeFragment() {
        this(null, false);
    }

    /**
     * visitas must be non-null, because it is unboxed both for the field and for putBoolean; obra
     * may be null, as in the no-argument constructor.
     */
    public PlantDetailSwipeFragment(Obra obra, Boolean visitas) {
        super();

        this.obra = obra;
        this.visitasMode = visitas;
        Bundle args = new Bundle();
        args.putSerializable("obradata_param", obra);
        args.putBoolean("visitas_param", visitas);
        setArguments(args);
        App.getLogger().logObject(PlantDetailSwipeFragment.class, "PlantasDetailSwipeFragment creado");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both constructors set arguments, so getArguments is non-null here; the values read here
        // replace whatever the constructor stored.
        obra = (Obra) getArguments().getSerializable("obradata_param");
        visitasMode = getArguments().getBoolean("visitas_param");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's own layout is inflated here and passed to SpinnerFragment.onCreateView in
        // place of the real container; the returned view is whatever that method builds.
        return super.onCreateView(inflater, (ViewGroup)inflater.inflate(R.layout.fragment_plantasdetail, container, false), savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept from view creation because onResume binds the indicator to each new pager adapter.
        this.pageIndicator = (CirclePageIndicator)view.findViewById(R.id.museodetail_cicle_indicator);
    }

    private ImagePagerAdapter pagerAdapter;
    private boolean destroyed;
    private View playerView;
    private ImageView playButton;
    private TextView durationText, playedText;

    /**
     * Every resume looks up all views again, replaces every listener and builds a new
     * ImagePagerAdapter. obra must be non-null here.
     */
    @Override public void onResume() {
        super.onResume();

        if (resumed) {
            getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        }

        resumed = true;

        View root = getView();

        playerView = root.findViewById(R.id.player);
        shareView = root.findViewById(R.id.compartir);

        ImageButton btnClose = (ImageButton) root.findViewById(R.id.speakers_button_guide);
        TextView txtTitle = (TextView) root.findViewById(R.id.planta_titulo);
        TextView txtAuthor = (TextView) root.findViewById(R.id.planta_subtitulo);
        TextView txtDescription = (TextView) root.findViewById(R.id.planta_description);
        TextView txtTittle = (TextView) root.findViewById(R.id.planta_titulito);
        durationText = (TextView)root.findViewById(R.id.duration);
        playedText = (TextView)root.findViewById(R.id.played);
        shareButton = (ImageView) root.findViewById(R.id.share);
        audioButton = (ImageView) root.findViewById(R.id.audio);
        llegarButton = (ImageView) root.findViewById(R.id.llegar);
        Button btnFinishG = (Button) root.findViewById(R.id.finishguide);
        Button btnNextG = (Button) root.findViewById(R.id.nexstep);
        LinearLayout boxfinish = (LinearLayout) root.findViewById(R.id.box_visitas);

        txtTitle.setText(obra.titulo);
        txtTittle.setText(obra.titulo);

        txtAuthor.setText(obra.autor);

        //Añadir descripción en HTML
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            if (obra.descripcion != null) {
                HtmlUtils html = App.getComponent(HtmlUtils.class);
                txtDescription.setText(Html.fromHtml(html.toDisplayHtml(obra.descripcion), Html.FROM_HTML_MODE_COMPACT));
            }
        } else {
            if (obra.descripcion != null) {
                HtmlUtils html = App.getComponent(HtmlUtils.class);
                txtDescription.setText(Html.fromHtml(html.toDisplayHtml(obra.descripcion)));
            }
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                share();
            }
        });

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                playAudio(false);
            }
        });

        // Only a null audio disables the button; an empty string leaves it enabled, and playAudio
        // then does nothing.
        if (obra.audio == null){
            audioButton.setEnabled(false);
            audioButton.setAlpha(70);
        }

        playButton = (ImageView)root.findViewById(R.id.playeraction);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                togglePlayback(false);
            }
        });

        ImageView stopButton = (ImageView)root.findViewById(R.id.playerclose);

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Pausing and rewinding to zero keeps the prepared player for reuse; the player
                // bar is then hidden and the action buttons shown again.
                resetPlayback(true);
                updatePlayerViews(false);
            }
        });

        llegarButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                String title = obra.titulo;

                Intent intent = new Intent(getActivity(), GeneralComoLlegarActivity.class);
                intent.putExtra("paramto", obra.placemark_id);
                intent.putExtra("paramtomap", obra.map_id);
                // When the title is null or empty, the window title falls back to the string
                // resource.
                intent.putExtra("wndtitle", title == null || title.isEmpty() ? getString(R.string.como_llegar_upper) : title);
                startActivity(intent);
                App.getComponent(AnalyticsEventInfo.class).trackRouting(AnalyticsEventInfo.TipoRouting.Planta, obra.id);
            }
        });

        btnFinishG.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent returnIntent = new Intent();
                // The calling activity receives result 3 from this button and result 2 from the
                // other one, each with an empty intent.
                getActivity().setResult(3, returnIntent);
                getActivity().finish();
            }
        });

        btnNextG.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent returnIntent = new Intent();
                getActivity().setResult(2, returnIntent);
                getActivity().finish();
            }
        });

        // In visitas mode, directions are hidden and the box holding the two result buttons is
        // shown; updatePlayerViews keeps directions hidden in this mode too.
        llegarButton.setVisibility(visitasMode ? View.GONE : View.VISIBLE);
        boxfinish.setVisibility(visitasMode ? View.VISIBLE : View.GONE);

        viewPager = (AutoScrollViewPager)root.findViewById(R.id.view_pager);

        pagerAdapter = new ImagePagerAdapter(getActivity(), obra.getFotoUrls(), this);

        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);

        // Pages advance every 5000 ms while auto-scroll runs; onPause stops it.
        viewPager.setInterval(5000);
        viewPager.setScrollDurationFactor(5);
        viewPager.setBorderAnimation(false);
        viewPager.startAutoScroll();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Cleared before the call so the resumed playback happens only once. playAudio then reuses
        // the existing player, and onPlayerReady starts it because audioTask is null.
        if (autoPlay) {
            autoPlay = false;
            playAudio(false);
        }
    }

    @Override public void onPause() {
        super.onPause();

        // Only audio that is actually playing is paused and marked for resumption; a stopped or
        // paused player stays as it is.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            togglePlayback(false);
            prepareAutoPlay();
        }

        viewPager.stopAutoScroll();
    }

    /**
     * Marks autoPlay only when the work has non-empty audio; a null obra does nothing, and a work
     * without audio is just logged.
     */
    public void prepareAutoPlay() {
        if (obra != null && (obra.audio == null || obra.audio.isEmpty())) {
            App.getLogger().logObject(PlantDetailSwipeFragment.class, "Error iniciando reproducción automática de audio en planta : " + obra.id + " no hay audio");
        }
        else if (obra != null) {
            autoPlay = true;
        }
    }

    @Override public void onDestroy() {
        // Releases before raising destroyed, so an audio preparation still running is cancelled
        // and its result goes to onCancelled.
        releasePlayer(true);
        destroyed = true;

        super.onDestroy();
    }

    // Stops playback (optionally releasing the player) and cancels a pending audio preparation
    public void releasePlayer(boolean release) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                togglePlayback(false);
            }
            // With release=true the player is released; only release=false resets the player
            // views.
            if (release) {
                mediaPlayer.release();
            }
        }

        // Only a task in the RUNNING state is cancelled; a pending or finished task is left alone.
        if (audioTask != null && audioTask.getStatus() == AsyncTask.Status.RUNNING) {
            audioTask.cancel(true);
        }

        if (!release) {
            updatePlayerViews(false);
        }
    }

    private ImageView shareButton;
    private ImageView audioButton;
    private ImageView llegarButton;

    private boolean visitasMode = false;
    private Handler handler = new Handler();

    /**
     * Swaps the player bar against the audio, share and directions controls. The null check covers
     * calls made before the first onResume has found the views.
     */
    private void updatePlayerViews(boolean playing) {
        if (playerView == null) {
            return;
        }

        playerView.setVisibility(playing ? View.VISIBLE : View.GONE);
        audioButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
        llegarButton.setVisibility(!playing && !visitasMode ? View.VISIBLE : View.GONE);
        shareView.setVisibility(!playing ? View.VISIBLE : View.GONE);
    }

    /**
     * release=true always takes the pause branch, even when nothing is playing. With
     * release=false, a stopped player starts and a playing one pauses. Starting posts the progress
     * runnable at once, and pausing removes it.
     */
    private void togglePlayback(boolean release) {
        if (mediaPlayer == null) {
            return;
        }

        if (!mediaPlayer.isPlaying() && !release) {
            mediaPlayer.start();
            playButton.setImageResource(R.drawable.icon_pause);
            handler.post(progressRunnable);
        }
        else {
            mediaPlayer.pause();
            playButton.setImageResource(R.drawable.icon_play);
            handler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * pause=true forces the pause branch through togglePlayback. The player is then rewound, and
     * the played time is refreshed to show the new position.
     */
    private void resetPlayback(boolean pause) {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying() || pause) {
            togglePlayback(pause);
        }

        mediaPlayer.seekTo(0);
        playedText.setText(TimeFormatter.formatDuration(mediaPlayer.getCurrentPosition(), false, true, true));
    }

    /**
     * Reposts itself every 1000 ms until the pause branch of togglePlayback removes it, reading
     * the current mediaPlayer field each time.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            playedText.setText(TimeFormatter.formatDuration(mediaPlayer.getCurrentPosition(), false, true, true));
            handler.postDelayed(this, 1000);
        }
    };

    private void share() {
        // The generic type lets the chooser offer targets for both the text and an optional image
        // stream.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("*/*");

        String sharedText = obra.titulo + " - " + getString(R.string.app_name);
        // Only the first photo is shared. It is read from the disk cache (no download) and inserted
        // into MediaStore, adding a gallery entry on every share.
        if (!(obra.getFotoUrls().isEmpty())) {
            String imagePath;
            try {
                Bitmap bitmap = HttpRequest.loadBitmap(obra.getFotoUrls().get(0), HttpRequest.CacheSizes.ORIGINAL);
                imagePath = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, obra.titulo, null);
                // Without the photo in the cache there is no image to insert: imagePath is null and Uri.parse throws here
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
            }
            catch (NullPointerException e) {
                ToastUtils.showErrorToast(getActivity(), getString(R.string.error_imagen_compartir));
                return;
            }
        }

        intent.putExtra(Intent.EXTRA_TEXT, sharedText);

        // Lets the receiving app read the content URI returned by MediaStore.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(intent, getString(R.string.compartir_usando)));

        App.getComponent(AnalyticsEventInfo.class).trackShare(AnalyticsEventInfo.TipoCompartir.Planta, obra.id);
    }

    private Obra obra;
    private MediaPlayer mediaPlayer;

    /**
     * A player already held is reused: pause=true rewinds it first, and onPlayerReady starts it
     * again. Otherwise a preparation task runs, and only that first preparation is counted in
     * analytics. The spinner stays on until onPlayerReady.
     */
    public void playAudio(boolean pause) {
        if(obra.audio != null && !obra.audio.isEmpty()) {
            setRefreshing(true);
            updatePlayerViews(true);

            if (mediaPlayer != null) {
                if (pause) {
                    resetPlayback(true);
                }
                onPlayerReady(mediaPlayer);
            } else {
                audioTask = new AudioPrepareTask();
                audioTask.execute();

                App.getComponent(AnalyticsEventInfo.class).trackAudio(AnalyticsEventInfo.TipoAudio.Planta, obra.id);
            }
        }
    }
    private AudioPrepareTask audioTask;
    /**
     * Prepares on a background thread because prepare blocks until the source is ready. Every
     * failure path releases the new player and returns null. When the task is cancelled, AsyncTask
     * delivers the result to onCancelled instead of onPostExecute.
     */
    private class AudioPrepareTask extends AsyncTask<Void, Integer, MediaPlayer> {
        @Override protected MediaPlayer doInBackground(Void... args) {

            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if(obra.audio == null || obra.audio.isEmpty()) {
                mediaPlayer.release();
                return null;
            }

            Uri uri = Uri.parse(obra.audio);
            boolean error = false;

            try {
                // Uses the activity as the context, so the fragment must still be attached when
                // the task runs.
                mediaPlayer.setDataSource(getActivity(), uri);
            }
            catch (IllegalArgumentException e ) {
                error = true;
                App.getLogger().logObject(PlantDetailSwipeFragment.class, "Error inicializando media player en planta: " + e.getMessage());
                CrashReporter.report(e);
            }
            catch (SecurityException se) {
                error = true;
                App.getLogger().logObject(PlantDetailSwipeFragment.class, "Error inicializando media player en planta 2: " + se.getMessage());
                CrashReporter.report(se);
            }
            catch (IllegalStateException ise) {
                error = true;
                App.getLogger().logObject(PlantDetailSwipeFragment.class, "Error inicializando media player en planta 3: " + ise.getMessage());
                CrashReporter.report(ise);
            }
            catch (IOException ioe) {
                error = true;
                App.getLogger().logObject(PlantDetailSwipeFragment.class, "Error inicializando media player en planta 4: " + ioe.getMessage());
                CrashReporter.report(ioe);
            }

            if (error) {
                mediaPlayer.release();
                return null;
            }

            try {
                mediaPlayer.prepare();
                return mediaPlayer;
            }
            catch (IOException e ) {
                App.getLogger().logObject(PlantDetailSwipeFragment.class, "Error en el prepare media player en planta: " + e.getMessage());
                CrashReporter.report(e);
                mediaPlayer.release();
                return null;
            }
        }

        @Override
        protected void onCancelled(MediaPlayer mediaPlayer) {
            super.onCancelled(mediaPlayer);

            // A player prepared before the cancel is released, since nothing will play it.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            // audioTask is cancelled here, so onPlayerReady shows no error toast; it only clears
            // the task and the spinner.
            onPlayerReady(null);
        }

        @Override protected void onPostExecute(MediaPlayer mediaPlayer) {
            super.onPostExecute(mediaPlayer);
            // Once onDestroy has run, the result is released instead of being bound to views.
            if (!destroyed) {
                onPlayerReady(mediaPlayer);
            } else if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }
    }

    /**
     * A null player from a task that was not cancelled shows an error toast. A non-null player is
     * adopted, its duration shown, a completion listener added that pauses and rewinds it, and it
     * is started unless its task was cancelled. Every path clears audioTask and the spinner.
     */
    private void onPlayerReady(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null && audioTask != null && !audioTask.isCancelled()) {
            ToastUtils.showToast(getActivity(), getString(R.string.error_sonido_obra));
        }
        else if (mediaPlayer != null) {
            this.mediaPlayer = mediaPlayer;
            durationText.setText(TimeFormatter.formatDuration(mediaPlayer.getDuration(), false, true, true));
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    resetPlayback(true);
                }
            });

            if (audioTask == null || !audioTask.isCancelled()) {
                togglePlayback(false);
            }
        }

        // Clearing the task lets the next playAudio reuse the held player, and lets later calls
        // start it unconditionally.
        audioTask = null;
        setRefreshing(false);
    }
}
