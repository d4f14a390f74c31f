/*
 * Checks the Settings screen reached from the main menu: how keys change option values, how back
 * and save differ, what gets stored in the settings record, and whether the sound setting lets the
 * event sound play. Each test starts a new phone at the menu with an empty in-memory store.
 * savedSettings reads the stored record as five ints in option order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

public class SettingsTest {

    private Phone phone;
    private MenuScreen menu;

    @Before
    public void startAtMenu() throws Exception {
        phone = Phone.atMenu(new MemoryRecordStoreManager());
        menu = (MenuScreen) phone.screen();
    }

    private void openSettings() throws Exception {
        // Setting row 2 directly and pressing FIRE opens Settings, which screenState 1 confirms.
        Phone.set(menu, "menuSelection", 2);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.field("screenState"));
    }

    private static int[] savedSettings() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStoreHelper.loadRecord("hilosettings")));
        int[] values = new int[5];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    @Test
    public void keysChangeValuesBackUndoesSaveAppliesAndStoresAndAGameSettingAsksFirst() throws Exception {
        openSettings();
        // LEFT and RIGHT step the first option between 1 and 0.
        phone.press(Phone.LEFT);
        assertEquals(1, menu.optionValues[0]);
        phone.press(Phone.RIGHT);
        assertEquals(0, menu.optionValues[0]);
        phone.press(Phone.DOWN);
        // FIRE also raises the second option, from 2 to 3. The left soft key then leaves without
        // saving, which restores 2 and keeps the starting cash at 10000.
        phone.press(Phone.FIRE);
        assertEquals(3, menu.optionValues[1]);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(MenuScreen.class);
        assertEquals(2, menu.optionValues[1]);
        assertEquals(10000, App.startingCash);

        openSettings();
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        // The right soft key saves: the same raise now sets the starting cash to 25000 and stores
        // [0, 3, 0, 0, 0].
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.field("screenState"));
        assertEquals(25000, App.startingCash);
        assertEquals("[0, 3, 0, 0, 0]", Arrays.toString(savedSettings()));

        // while a game runs, Sound is saved at once and a game setting asks first
        phone.midlet.game.running = true;
        openSettings();
        // With a game running, changing only the first option saves at once, opens no dialog and
        // turns sound off.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.field("dialogMode"));
        assertFalse(App.soundEnabled);
        openSettings();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        // Changing the third option instead opens dialogType 6. The ace setting changes only once
        // the left soft key confirms, and the stored record then holds [1, 3, 1, 0, 0].
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, phone.field("dialogType"));
        assertTrue(App.acesHigh);
        phone.press(Phone.LEFT_SOFT);
        assertFalse(App.acesHigh);
        assertEquals("[1, 3, 1, 0, 0]", Arrays.toString(savedSettings()));
        // keys wait until the dialog has closed, then the menu answers them again
        phone.press(Phone.DOWN);
        assertEquals(2, phone.field("menuSelection"));
        phone.waitForField("dialogMode", 0);
        phone.press(Phone.DOWN);
        assertEquals(3, phone.field("menuSelection"));
    }

    @Test
    public void soundOnPlaysTheEventsFileAndSoundOffPlaysNothing() throws Exception {
        // System.out is swapped for a buffer to catch what the emulator prints when it plays a
        // sound. It is restored in finally so that later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // With sound on, opening row 5 prints the play line for the slide sound with its MIME
            // type.
            Phone.set(menu, "menuSelection", 5);
            phone.press(Phone.FIRE);
            assertTrue(printed.toString().contains("Playing /sounds/slide.mp3 (audio/mpeg)"));
            phone.press(Phone.RIGHT_SOFT);
            phone.waitForField("dialogMode", 0);

            openSettings();
            // After sound is turned off and saved, the same dialog still opens but nothing about
            // sound is printed.
            phone.press(Phone.RIGHT);
            phone.press(Phone.RIGHT_SOFT);
            printed.reset();
            Phone.set(menu, "menuSelection", 5);
            phone.press(Phone.FIRE);
            assertEquals(1, phone.field("dialogMode"));
            assertFalse(printed.toString().contains("Playing"));
            assertFalse(printed.toString().contains("mime-type"));
        } finally {
            System.setOut(out);
        }
    }
}
