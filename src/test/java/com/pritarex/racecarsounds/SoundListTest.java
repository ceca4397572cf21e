/*
 * Drives the sound list screen and the bound AudioService through taps, menu choices and the
 * passing of time, starting each case as the device would through StartApp.launch. Every action is
 * followed by StartApp.deliver, so queued service intents and main-looper posts run before the
 * checks. The fake decoder gives every sound 3 seconds, which fixes the times, seek-bar range and
 * track ends asserted here. The last cases call Playlist and TimeFormatter directly to pin down
 * advancing, shuffling and time text.
 */
package com.pritarex.racecarsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritarex.racecarsounds.Playlist.RepeatMode;
import com.pritarex.racecarsounds.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The sound list screen and its player, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundListTest {
    /**
     * Replaced by each start(), so after a second start() it is the new screen.
     */
    private Audio164795 screen;

    private void start() throws Exception {
        screen = StartApp.<Audio164795>launch().get();
    }

    private AudioService service() {
        // The instance launch() created and bound, so the screen and these checks share one
        // player.
        return (AudioService) StartApp.services.get(AudioService.class);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int index) {
        // A child index, which equals the list position here because all four rows fit on screen
        // at once.
        return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
    }

    private void tap(View v) throws Exception {
        v.performClick();
        StartApp.deliver();
    }

    private void chooseOption(int id) throws Exception {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        StartApp.deliver();
    }

    private void passMillis(long millis) throws Exception {
        // Moves the paused main looper's clock forward, running delayed posts such as progress
        // ticks and the fake 3-second track end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        StartApp.deliver();
    }

    private String playing() {
        return service().getTitle();
    }

    @Test
    public void opensWithTitleControlsAndOneRowPerSound() throws Exception {
        start();
        assertEquals("Race Car Sounds", ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.seekbar).getVisibility());
        String[] titles = screen.getResources().getStringArray(R.array.Audio164795_track_titles);
        assertEquals(titles.length, ((RecyclerView) view(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        start();
        tap(row(1));
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals("Engine Rev", text(R.id.track_title));
        // The seek bar's range is the fake decoder's 3000 ms, shown as "0:03".
        assertEquals(StartApp.DURATION_MILLIS, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("0:03", text(R.id.time_total));
        passMillis(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(row(1).isSelected());
    }

    @Test
    public void pauseBlinksThenPlayResumesAndStopStops() throws Exception {
        start();
        tap(row(0));
        passMillis(1000);
        tap(view(R.id.pause));
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused, the current time blinks: it toggles after 500 ms and is back after another
        // 500 ms.
        int before = view(R.id.time_current).getVisibility();
        passMillis(500);
        assertNotEquals(before, view(R.id.time_current).getVisibility());
        passMillis(500);
        assertEquals(before, view(R.id.time_current).getVisibility());

        tap(view(R.id.play));
        assertTrue(service().isPlaying());
        assertEquals("Engine Start", playing());
        int position = service().getPosition();
        // Paused at about 1000 ms; the 500 ms upper slack allows for a progress tick.
        assertTrue("resumes where it paused", position >= 1000 && position < 1500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        chooseOption(R.id.stop);
        assertTrue(service().isIdle());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThePlayerOrOnlyTheRow() throws Exception {
        start();
        tap(row(0));
        // From row 0, next plays row 1. Two prevs then go to row 0 and wrap to row 3, "Pit Stop".
        tap(view(R.id.next));
        assertEquals("Engine Rev", playing());
        tap(view(R.id.prev));
        tap(view(R.id.prev));
        assertEquals("Pit Stop", playing());

        // With another list in the player, the buttons move only this list's current row.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(screen);
        other.key = "other";
        service().setPlaylist(other.build());
        // From row 3, next wraps only the screen's selection to row 0, while the player keeps its
        // own list and track.
        tap(view(R.id.next));
        assertTrue(row(0).isSelected());
        assertEquals("Pit Stop", playing());
        tap(view(R.id.prev));
        assertTrue(row(3).isSelected());
    }

    @Test
    public void aFinishedTrackLeadsOnByRepeatAndShuffle() throws Exception {
        start();
        tap(row(3));
        passMillis(StartApp.DURATION_MILLIS + 100);
        // With repeat off, the last row ends the playback instead of wrapping.
        assertTrue("repeat off stops after the last track", service().isIdle());

        chooseOption(R.id.repeat_mode_all);
        tap(row(3));
        passMillis(StartApp.DURATION_MILLIS + 100);
        // Repeat all wraps from the last row to the first.
        assertEquals("Engine Start", playing());

        chooseOption(R.id.repeat_mode_single);
        // Repeat one plays the same track again.
        passMillis(StartApp.DURATION_MILLIS + 100);
        assertEquals("Engine Start", playing());

        chooseOption(R.id.repeat_mode_all);
        chooseOption(R.id.shuffle_mode_on);
        Playlist list = service().getPlaylist();
        // Shuffling puts the current index first in the order, so the one after it is the next to
        // play and is always in range.
        int next = list.shuffledItems.get(list.shuffledItems.indexOf(list.getCurrentIndex()) + 1);
        passMillis(StartApp.DURATION_MILLIS + 100);
        assertEquals(list.getItem(next).title, playing());
    }

    @Test
    public void modesChangeShowToastsAndAreRemembered() throws Exception {
        start();
        // The shuffle indicator turns shuffle on; the repeat indicator cycles one track, all
        // tracks, off, each with its toast.
        tap(view(R.id.indicator_shuffle));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, service().getShuffleMode());
        tap(view(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tap(view(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
        tap(view(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        chooseOption(R.id.repeat_mode_single);
        chooseOption(R.id.shuffle_mode_off);
        chooseOption(R.id.shuffle_mode_on);

        // A fresh launch restores the last modes chosen from the menu: ONE_TRACK and SHUFFLE.
        start();
        assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        start();
        tap(row(2));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // fromUser is true, so the screen seeks the player to 2000 ms and the time shows "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        StartApp.deliver();
        assertEquals(2000, service().getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shareSendsTheCurrentTrackAndGoToCurrentTrackTellsOfIt() throws Exception {
        start();
        tap(row(2));
        chooseOption(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text is the listening_to string filled with the playing title.
        assertEquals(screen.getString(R.string.listening_to, "Fly By"), share.getStringExtra(Intent.EXTRA_TEXT));
        chooseOption(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistAdvancesByModeAndOrder() throws Exception {
        start();
        Playlist list = service().getPlaylist();
        list.setCurrentIndex(3);
        list.repeatMode = RepeatMode.OFF;
        // With repeat off, a track ending at the last index is refused and the index stays 3.
        assertFalse(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, list.getCurrentIndex());
        assertTrue("a manual next wraps", list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ONE_TRACK;
        // A manual next ignores single-track repeat and moves from 0 to 1.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        // Two steps back from 1 reach 0, then wrap to 3.
        list.previous();
        list.previous();
        assertEquals(3, list.getCurrentIndex());

        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.shuffle();
        // The current index, 3, leads the shuffled order, and all four indexes appear once.
        assertEquals(Integer.valueOf(3), list.shuffledItems.get(0));
        assertEquals(4, new java.util.HashSet<>(list.shuffledItems).size());
        // remove(int) drops the entry at position 3, leaving a three-entry order that no longer
        // matches the four items.
        list.shuffledItems.remove(3);
        list.repeatMode = RepeatMode.ALL_TRACKS;
        for (int i = 0; i < 4; i++) {
            list.advance(Playlist.AdvanceReason.TRACK_ENDED);
        }
        assertEquals("a stale order is made anew", 4, list.shuffledItems.size());
    }

    @Test
    public void timeFormat() {
        assertEquals("1:05", TimeFormatter.format(65000));
        // Negative times show as zero, and an hour or more adds an hours field: 3661000 ms is 1 h
        // 1 min 1 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
