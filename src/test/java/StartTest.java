/*
 * Runs the MIDlet twice over one in-memory record store to check start-up and shutdown. The first
 * run leaves settings and a saved game behind. The second start records each screen it passes
 * through and checks that the settings and the game are read back. The exit test plays into a
 * game, leaves through the confirm dialog, then checks the saved cash and that the MIDlet has
 * ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

public class StartTest {

    @Test
    public void startShowsLoadingSplashThenMenuAndReadsBackSettingsAndGame() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        Phone first = Phone.atMenu(store);
        // settings as the Settings screen leaves them; the MIDlet saves them when it is destroyed
        System.arraycopy(new int[] {1, 4, 1, 2, 2}, 0, ((MenuScreen) Phone.get(first.midlet, "settings")).optionValues, 0, 5);
        HiLoCanvas saved = first.midlet.game;
        saved.startGame(12300, 6);
        // The game is saved by hand under gamedata so that the second start finds it.
        RecordStoreHelper.saveRecord(saved.saveState(), "gamedata");

        Phone phone = Phone.start(store, "HiLo.jad");
        Vector screens = new Vector();
        long start = System.currentTimeMillis();
        // The loop polls every millisecond for up to 10 s and adds a screen class only when it
        // differs from the last one added, so the list holds each change once.
        while (!(phone.current() instanceof MenuScreen) && System.currentTimeMillis() - start < 10000) {
            Class shown = phone.current() == null ? null : phone.current().getClass();
            if (shown != null && (screens.isEmpty() || screens.lastElement() != shown)) {
                screens.addElement(shown);
            }
            Thread.sleep(1);
        }
        screens.addElement(phone.current().getClass());
        // the splash stays 4 s; each screen change shows the loading screen first
        assertTrue(System.currentTimeMillis() - start >= 4000);
        assertEquals("[class LoadingScreen, class SplashScreen, class LoadingScreen, class MenuScreen]", screens.toString());

        // The stored values 1, 4, 1, 2 and 2 come back as sound off, 50000 starting cash, aces
        // low, 12 cards per round and 6 decks.
        assertFalse(App.soundEnabled);
        assertEquals(50000, App.startingCash);
        assertFalse(App.acesHigh);
        assertEquals(12, App.cardsPerRound);
        assertEquals(6, App.deckCount);
        HiLoCanvas game = phone.midlet.game;
        // The saved game is restored as running, with its cash and its six-deck shoe.
        assertTrue(game.running);
        assertEquals(12300, Phone.get(game, "cash"));
        assertEquals(6, ((Config) Phone.get(game, "deck")).deckCount);
    }

    @Test
    public void exitAsksWhileAGameRunsSavesItShowsTheLogoAndEndsTheMidlet() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        Phone phone = Phone.atMenu(store);
        phone.press(Phone.FIRE);
        phone.waitFor(HiLoCanvas.class);
        Phone.set(phone.midlet.game, "cash", 4321);
        // FIRE on the menu starts a game, and the right soft key returns to the menu with the game
        // still running.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(MenuScreen.class);

        phone.press(Phone.RIGHT_SOFT);
        // While a game runs, the right soft key on the menu opens dialogType 3 instead of exiting.
        assertEquals(3, Phone.get(phone.screen(), "dialogType"));
        assertTrue(phone.current() instanceof MenuScreen);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(LogoScreen.class);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStoreHelper.loadRecord("gamedata")));
        // After the left soft key confirms, the saved record starts with an int that is skipped
        // here, followed by the cash.
        saved.readInt();
        assertEquals(4321, saved.readInt());
        assertTrue(phone.render() != null);
        // FIRE on the logo ends the run: the render thread is stopped, the MIDlet is no longer
        // current and the settings store exists.
        phone.press(Phone.FIRE);
        assertTrue(((RenderThread) Phone.get(phone.midlet, "renderThread")).stopped);
        assertTrue(MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertTrue(RecordStoreHelper.hasRecordStore("hilosettings"));
    }
}
