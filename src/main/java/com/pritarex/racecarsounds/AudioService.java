/*
 * Plays one Playlist at a time with a single MediaPlayer, which each track change releases and
 * rebuilds. Commands arrive as start intents (play, pause, stop, previous, next), which
 * onStartCommand turns into play, playIndex and stop, or as direct calls through the binder.
 * playIndex picks the data source and prepares the player asynchronously, and onPrepared starts
 * playback. onCompletion asks the playlist to advance, and errors route through fail. Every state
 * change goes through setState, which mirrors it into the playlist and broadcasts it with the
 * current item and player type.
 */
package com.pritarex.racecarsounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import com.pritarex.racecarsounds.Playlist.RepeatMode;
import com.pritarex.racecarsounds.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: an asset item from the app's assets (the playlist's folder,
 * then the item's uri), a local file, or a remote uri, which streams unless the audio cache
 * holds a download of it. Clients bind it for direct calls and start it with the play, pause,
 * stop, previous and next actions; it tells of every change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.pritarex.racecarsounds.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.pritarex.racecarsounds.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.pritarex.racecarsounds.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.pritarex.racecarsounds.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.pritarex.racecarsounds.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.pritarex.racecarsounds.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pritarex.racecarsounds.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.pritarex.racecarsounds.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.pritarex.racecarsounds.extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.pritarex.racecarsounds.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.pritarex.racecarsounds.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.pritarex.racecarsounds.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.pritarex.racecarsounds.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pritarex.racecarsounds.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.pritarex.racecarsounds.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.pritarex.racecarsounds.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.pritarex.racecarsounds.broadcast.ERROR";

    /**
     * The index that setAutoStart(true) plays from.
     */
    int startIndex;
    /**
     * Set by a client before playback; most commands return early or do nothing while it is null.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Kept across commands: a play intent without the extra reuses the last value, and every state
     * broadcast carries it.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // A missing index arrives as -1, which play treats as resume or as the current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // Whatever index previous leaves current is played with a new player, from the
                // start of the track.
                playlist.previous();
                playIndex(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // Only when advance reports a next track is it played; otherwise the current playback
            // goes on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playIndex(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String previousAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    /**
     * Resumes the paused track when asked for it (or for no track in particular); otherwise plays
     * the track at index, or the current or first one when index names none.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: paused on track 2, a play intent with no index (-1), or one naming the same
        // item, resumes the existing player instead of restarting the track.
        if (state == PlaybackState.Paused
                && (index == -1 || AudioItem.isSameItem(currentItem, playlist.getItem(index)))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // An out-of-range index falls back to the current index, or to 0 when that is invalid too.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        // The old player is released before the index moves, so at most one MediaPlayer exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // When the playlist yields no item, the service stops with no player.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(currentItem);
            // The state and track broadcasts go out only after the data source is accepted; a
            // failure skips them and reports through fail.
            setState(PlaybackState.Preparing);
            sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem.title));
            // Preparation runs off the main thread; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(getString(R.string.error_could_not_read_file, currentItem.uri));
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Reset for each track so that isStreaming reflects only the item now loading.
        streaming = false;
        if (item.isAsset()) {
            String path = item.uri;
            // Asset uris are relative to the playlist's folder when it has one: folder "sounds"
            // and uri "a.mp3" open "sounds/a.mp3".
            if (playlist.folder != null && playlist.folder.length() > 0) {
                path = playlist.folder + "/" + path;
            }
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // MediaPlayer's contract lets the caller close the descriptor as soon as
                // setDataSource returns.
                fd.close();
            }
        } else if (item.isRemote()) {
            // The download's location is derived from the uri alone, the same path createFilePath
            // gives for any map, so a fresh map suffices to find it.
            File download = new File(new AudioCacheMap().createFilePath(item.uri));
            if (download.exists()) {
                player.setDataSource(download.getPath());
            } else {
                streaming = true;
                player.setDataSource(this, Uri.parse(item.uri));
            }
        } else {
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track leads on as the playlist's repeat and shuffle modes say, or stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playIndex(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_could_not_read_file, currentItem != null ? currentItem.uri : ""));
        // Returning true marks the error as handled, so MediaPlayer does not then call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The single place where state changes; the playlist's copy and the broadcast stay in step
     * with it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    private Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            // The broadcast carries the requested position, not one read back from the player.
            player.seekTo(millis);
            sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With true, an idle service starts playing its playlist at startIndex.
     */
    public void setAutoStart(boolean autoStart) {
        // Only an idle service starts, so an auto-start never interrupts a track that is playing,
        // preparing or paused.
        if (autoStart && isIdle() && playlist != null && playlist.size() > 0) {
            playIndex(startIndex);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // streaming stays set after a stop, so the idle check keeps an idle service from reporting
        // streaming.
        return streaming && !isIdle();
    }

    /**
     * Whether a track is ready, playing or paused, with a position and a duration.
     */
    public boolean hasTrack() {
        // Preparing is excluded because the player has no duration or position yet; the getters
        // below then return -1.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
        // does nothing.
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }
}
