package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** The clips through LoopingMediaPlayer, the sound, music and vibration settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {
    // when each player started its clip: every play passes the clip's 1 ms mark. Robolectric's
    // player may run that mark twice for one start, so plays are told apart by their time.
    private static final Map<MediaPlayer, Set<Long>> plays = new HashMap<>();

    @Before
    public void shortClips() {
        plays.clear();
        // every clip plays 100 ms under Robolectric's media player
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(100, 0);
            info.scheduleEventAtOffset(1, (player, shadow) ->
                    plays.computeIfAbsent(player, p -> new HashSet<>()).add(SystemClock.uptimeMillis()));
            return info;
        });
        // the players of an earlier test's app are not this app's
        Arrays.fill(GameState.clips, null);
        GameState.soundPlayer = null;
    }

    private static int plays(int clip) {
        Set<Long> starts = plays.get(GameState.clips[clip]);
        return starts == null ? 0 : starts.size();
    }

    /** Lets the media players run for ms milliseconds. */
    private static void play(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void settings(boolean sound, boolean music, boolean vibration) {
        GameState.settings[GameState.soundIdx] = sound;
        GameState.settings[GameState.musicIdx] = music;
        GameState.settings[GameState.vibrateIdx] = vibration;
        GameState.musicOn = music;
        GameState.vibrationOn = vibration;
    }

    /** '*' picks the player's city, '5' opens its town. */
    private static void enterTown() {
        GameHarness.keys("*");
        GameHarness.frames(10);
        GameHarness.keys("5");
        GameHarness.frames(5);
        assertEquals(2, PuzzleScreen.screenState);
    }

    private static void leaveTown() {
        GameHarness.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        GameHarness.frames(5);
        assertEquals(1, PuzzleScreen.screenState);
    }

    @Test
    public void aBattlePlaysItsClipOnceAndMusicLoopsUntilStopped() throws Exception {
        GameHarness.start();
        settings(true, true, false);
        // the mission's music loops (-1)
        GameHarness.startMission();
        int music = BattleController.getVisibleSlots();
        play(1000);
        assertTrue(plays(music) >= 9);

        // a battle beside the player's city plays its clip once (a loop count of 1), then stops
        battle();
        assertEquals(1, plays(0));
        assertFalse(GameState.clips[0].isPlaying());

        // the music goes on until the app pauses
        assertTrue(GameState.clips[music].isPlaying());
        new Instrumentation().callActivityOnPause(AppCtrl.appcontrol);
        int played = plays(music);
        play(1000);
        assertFalse(GameState.clips[music].isPlaying());
        assertEquals(played, plays(music));
    }

    /** A battle beside the player's city, then a second for its clip to play. */
    private static void battle() {
        Unit mine = new Unit((byte) 0, (short) 11, (short) 9, (byte) 3, (byte) 1, (short) 0);
        BattleController.placeUnitAt(mine, -1, true);
        BattleController.placeUnitAt(new Unit((byte) 1, (short) 12, (short) 8, (byte) 3, (byte) 1, (short) 0), -1, true);
        for (int i = 0; i < 6 && BattleController.selectedId != mine.id; i++) {
            GameHarness.keys(PuzzleScreen.screenState == 3 ? "5" : "#");
        }
        GameHarness.keys("6");
        GameHarness.keys(PuzzleScreen.screenState == 3 ? "5" : "");
        for (int i = 0; i < 100 && (BattleController.duelAnimating || BattleController.attackAnimating); i++) {
            GameHarness.frames(1);
        }
        play(1000);
    }

    @Test
    public void afterExitAndANewStartABattleWithMusicOffPlaysItsClip() throws Exception {
        GameHarness.start();
        settings(true, false, false);
        GameHarness.exitAndCreateAgain();
        GameState.running = false;
        Thread.sleep(120);
        GameHarness.startMission();
        battle();
        assertEquals(1, plays(0));
    }

    @Test
    public void withSoundAndMusicOffNothingIsPlayed() throws Exception {
        GameHarness.start();
        settings(false, false, false);
        GameHarness.startMission();
        enterTown();
        GameState.loadSound(0, 1);
        leaveTown();
        play(1000);
        assertTrue(plays.isEmpty());

        // the same steps with music on play the town's music, and leaving it the map's again
        settings(true, true, false);
        enterTown();
        play(500);
        assertTrue(GameState.clips[7].isPlaying());
        leaveTown();
        play(500);
        assertFalse(GameState.clips[7].isPlaying());
        assertTrue(GameState.clips[BattleController.getVisibleSlots()].isPlaying());
    }

    @Test
    public void musicSwitchedOffInTheGameMenusOptionsStopsOnTheMap() throws Exception {
        GameHarness.start();
        settings(true, true, false);
        GameHarness.startMission();
        int music = BattleController.getVisibleSlots();
        play(500);
        assertTrue(GameState.clips[music].isPlaying());
        GameHarness.key(KeyEvent.KEYCODE_MENU);
        assertEquals(4, OptionMenu.menuId);
        GameHarness.choose(563);
        assertEquals(20, OptionMenu.menuId);
        // '5' on Music clears its check, the left soft key takes the list
        GameHarness.choose(581);
        GameHarness.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals(1, PuzzleScreen.screenState);
        play(500);
        assertFalse(GameState.clips[music].isPlaying());
        assertFalse(GameState.settings[GameState.musicIdx]);
        // the settings a new player starts with, for the tests after
        settings(true, true, true);
    }

    @Test
    public void vibrationFollowsItsSetting() throws Exception {
        GameHarness.start();
        Vibrator vibrator = (Vibrator) AppCtrl.context.getSystemService(Context.VIBRATOR_SERVICE);
        settings(false, false, false);
        GameHarness.startMission();
        enterTown();
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        leaveTown();

        settings(false, false, true);
        enterTown();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(80, shadowOf(vibrator).getMilliseconds());
    }
}
