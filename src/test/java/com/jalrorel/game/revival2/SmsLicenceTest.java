package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.telephony.SmsManager;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The credits text through SmsUtil, the trial counter's licence prompt (dialog 89) and
 * the failed licence check behind it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsLicenceTest {
    private static void toMissionOne() throws Exception {
        GameHarness.start();
        GameHarness.startMission();
    }

    // an item of the game menu (dialog 4)
    private static void gameMenu(int item) {
        GameHarness.key(KeyEvent.KEYCODE_MENU);
        assertEquals(4, OptionMenu.menuId);
        GameHarness.choose(item);
    }

    @Test
    public void creditsTextWithoutItsHiddenSettingsIsNotSentAndCostsNothing() throws Exception {
        toMissionOne();
        // The credits number and keyword are SMS settings of the hidden text 552, which no code
        // decodes: the send fails, no credits are taken and play goes on.
        int credits = BattleController.statCounters[13][BattleController.currentPlayer];
        gameMenu(354);
        assertEquals(82, OptionMenu.menuId);
        GameHarness.keys("5");
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(credits, BattleController.statCounters[13][BattleController.currentPlayer]);
        assertEquals(1, PuzzleScreen.screenState);
    }

    @Test
    public void trialCounterAtItsLimitRaisesTheLicencePromptThatDeletesTheSaves() throws Exception {
        toMissionOne();
        // a save through the game menu: 343 -> slot list 22
        gameMenu(343);
        assertEquals(22, OptionMenu.menuId);
        GameHarness.keys("5");
        GameHarness.frames(3);
        File files = AppCtrl.context.getFilesDir();
        File save = new File(files, "rms_save" + MenuHelper.slot);
        assertTrue(save.exists());
        MenuHelper.saveRecords();
        assertTrue(new File(files, "rms_records").exists());
        // Android pauses the app and ends its process; the next start goes on with the trial
        // counter where this run left it
        String counter = (String) GameData.settings.get(GameState.counterKeys[2]);
        int base = GameState.baseCount;
        GameHarness.activity.pause();
        GameData.settings.clear();
        GameState.baseCount = 0;
        GameHarness.start();
        assertEquals(counter, GameData.settings.get(GameState.counterKeys[2]));
        assertEquals(base, GameState.baseCount);
        GameHarness.startMission();
        // the stored trial counter one step above its limit, with a message queued for the same frame
        GameState.smsFailed = false;
        GameData.settings.put(GameState.counterKeys[2], "" + (GameState.baseCount + 41));
        BattleController.queueMessage((short) 490, 1, null, null, BattleController.currentPlayer, (byte) 16, (short) 182, 5);
        GameHarness.frames(1);
        assertEquals(89, OptionMenu.menuId);
        // The licence check failed at the start, and the SMS settings of text 552 stay hidden, so
        // the prompt is the licence error text with the check's error.
        assertTrue(GameState.slots[2] < 0);
        assertTrue(GameState.smsFailed);
        assertEquals(261, OptionMenu.titleId);
        assertEquals("licence library not present", LicenseCheck.lastError);
        assertEquals(128, OptionMenu.softKeys[0]);
        ShadowSmsManager.TextSmsParams before = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        GameHarness.keys("5");
        // smsFailed keeps the licence SMS back; the saves go all the same
        assertEquals(before, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertFalse(save.exists());
        assertFalse(new File(files, "rms_records").exists());
        assertFalse(new File(files, "rms_option").exists());
        assertEquals(50, OptionMenu.menuId);
    }
}
