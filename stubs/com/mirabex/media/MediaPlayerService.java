package com.mirabex.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Stand-in for the maker's media service. It plays one source at a time through
 * android.media.MediaPlayer, holds audio focus while it plays, and reports every event to its
 * listener with the audio context that the play was started for. A live stream reports the
 * "Clib" events, a file the "Native" ones.
 */
public class MediaPlayerService implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    public static final String BUFFER_PERCENT = "BUFFER_PERCENT";

    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_PAUSED = 3;

    public static final int STOP_USER = 0;
    public static final int STOP_END = 1;
    public static final int STOP_INTERRUPT = 2;
    public static final int STOP_ERROR = 3;

    /** The prefix of a URL that names one of the app's assets. */
    public static final String ASSET_PREFIX = "file:///android_asset/";

    /** Receives each event with the audio context of the play that caused it. */
    public interface Listener {
        void onBufferingClib(int audioContext);

        void onStartClib(int audioContext);

        void onStopClib(int audioContext, int stoppingContext);

        void onStreamBuffering(int audioContext, int bufferPercent);

        void onBufferingNative(int audioContext);

        void onStartNative(int audioContext);

        void onStopNative(int audioContext, int stoppingContext, int position);

        void onPauseNative(int audioContext, int position);

        void onResumeNative(int audioContext);

        void onBufferingPercentNative(int audioContext, int bufferPercent);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final Listener listener;

    private MediaPlayer player;
    private boolean stream;
    private int audioContext;
    private int state = STATE_STOPPED;
    private String url;
    private int startPosition;
    private boolean pausedByFocusLoss;

    public MediaPlayerService(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Sets the data source, reading "file:///android_asset/..." URLs from the app's assets. */
    public static void setDataSource(Context context, MediaPlayer player, String url) throws Exception {
        if (url.startsWith(ASSET_PREFIX)) {
            AssetFileDescriptor descriptor = context.getAssets().openFd(url.substring(ASSET_PREFIX.length()));
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
        } else {
            player.setDataSource(url);
        }
    }

    public void playStream(String url, int audioContext) {
        play(url, audioContext, true, 0);
    }

    public void playFile(String url, int audioContext, int position) {
        play(url, audioContext, false, position);
    }

    private void play(String newUrl, int newAudioContext, boolean isStream, int position) {
        stop(STOP_INTERRUPT);
        url = newUrl;
        audioContext = newAudioContext;
        stream = isStream;
        startPosition = position;
        pausedByFocusLoss = false;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        state = STATE_BUFFERING;
        if (stream) {
            listener.onBufferingClib(audioContext);
        } else {
            listener.onBufferingNative(audioContext);
        }
        try {
            setDataSource(context, player, url);
            player.prepareAsync();
        } catch (Exception ex) {
            stop(STOP_ERROR);
        }
    }

    /** Stops what plays, as the user's stop. */
    public void stop() {
        stop(STOP_USER);
    }

    private void stop(int stoppingContext) {
        if (player == null) {
            return;
        }
        // A player in its error state has no position.
        int position = stoppingContext == STOP_ERROR ? 0 : getPosition();
        releasePlayer();
        if (stream) {
            listener.onStopClib(audioContext, stoppingContext);
        } else {
            listener.onStopNative(audioContext, stoppingContext, position);
        }
    }

    /** Releases the player without reporting a stop. */
    public void release() {
        if (player != null) {
            releasePlayer();
        }
    }

    private void releasePlayer() {
        player.release();
        player = null;
        state = STATE_STOPPED;
        audioManager.abandonAudioFocus(this);
    }

    /** Pauses a playing file; a stream can only stop. */
    public void pause() {
        if (!stream && state == STATE_PLAYING) {
            player.pause();
            state = STATE_PAUSED;
            listener.onPauseNative(audioContext, getPosition());
        }
    }

    public void resume() {
        if (state == STATE_PAUSED) {
            player.start();
            state = STATE_PLAYING;
            listener.onResumeNative(audioContext);
        }
    }

    public void seekTo(int position) {
        if (state == STATE_PLAYING || state == STATE_PAUSED) {
            player.seekTo(position);
        }
    }

    public int getPosition() {
        return (state == STATE_PLAYING || state == STATE_PAUSED) ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return (state == STATE_PLAYING || state == STATE_PAUSED) ? player.getDuration() : 0;
    }

    public int getState() {
        return state;
    }

    public int getAudioContext() {
        return audioContext;
    }

    /** The URL of the last play, kept after it stops. */
    public String getUrl() {
        return url;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        state = STATE_PLAYING;
        if (stream) {
            listener.onStartClib(audioContext);
        } else {
            listener.onStartNative(audioContext);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stop(STOP_END);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop(STOP_ERROR);
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (stream) {
            listener.onStreamBuffering(audioContext, percent);
        } else {
            listener.onBufferingPercentNative(audioContext, percent);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedByFocusLoss) {
                pausedByFocusLoss = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || stream) {
            stop(STOP_INTERRUPT);
        } else if (state == STATE_PLAYING) {
            pausedByFocusLoss = true;
            pause();
        }
    }
}
