/*
 * Drives the main menu of a freshly started phone with key presses and taps. After each step it
 * checks the menu's private fields, which it reads through Phone by name. Each test starts a new
 * MIDlet at the menu with an empty in-memory record store, so no selection or dialog carries over
 * between tests. Taps are aimed at row centres computed by row. Dialog checks wait for the field
 * values, because dialogs open and close over several frames rather than at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

public class MenuTest {

    private Phone phone;
    private MenuScreen menu;

    private Object field(String name) throws Exception {
        return phone.field(name);
    }

    @Before
    public void startAtMenu() throws Exception {
        phone = Phone.atMenu(new MemoryRecordStoreManager());
        menu = (MenuScreen) phone.screen();
    }

    /** The y of the middle of row i of a list drawn from top, as MenuScreen.render draws it. */
    private static int row(int top, int i) {
        // For example, with top 85 and a line height of 12, row 2 lies at 85 + 2 * 17 + 8 = 127.
        return top + i * (App.menuFont.lineHeight + 5) + 8;
    }

    /** Waits until the dialog has opened in full, so that render draws all of it. */
    private void waitForOpenDialog() throws Exception {
        phone.waitForField("animFrame", 5);
        assertEquals(1, field("dialogMode"));
    }

    @Test
    public void upAndDownSkipResumeWhileNoGameRunsAndTapsSelectThenOpen() throws Exception {
        // The row counts below assume the longer item list that includes the extra link entry.
        assertTrue(App.showMore);
        // With no game running, row 1 is skipped: DOWN from 0 lands on 2, UP from 2 goes back to
        // 0, and UP from 0 wraps to the last row.
        phone.press(Phone.DOWN);
        assertEquals(2, field("menuSelection"));
        phone.press(Phone.UP);
        assertEquals(0, field("menuSelection"));
        phone.press(Phone.UP);
        assertEquals(UiText.mainMenuItemsWithMore.length - 1, field("menuSelection"));
        // DOWN from the last row wraps to 0. Once the game flag is set, the next DOWN stops at row
        // 1 instead of skipping it.
        phone.press(Phone.DOWN);
        phone.midlet.game.running = true;
        phone.press(Phone.DOWN);
        assertEquals(1, field("menuSelection"));

        phone.midlet.game.running = false;
        // Taps follow the same rule. A tap on row 6 selects it, and a tap on row 1 is ignored
        // while no game runs. Only a second tap on an already selected row opens it, which moves
        // screenState from 0 to 1.
        phone.tap(120, row(85, 6));
        assertEquals(6, field("menuSelection"));
        phone.tap(120, row(85, 1));
        assertEquals(6, field("menuSelection"));
        phone.tap(120, row(85, 2));
        assertEquals(2, field("menuSelection"));
        assertEquals(0, field("screenState"));
        phone.tap(120, row(85, 2));
        assertEquals(1, field("screenState"));
    }

    @Test
    public void helpTopicsOpenByTapWithTheirTextAndScroll() throws Exception {
        // Two taps on row 4 select and open the help list, whose rows start at y 100 instead of
        // 85.
        phone.tap(120, row(85, 4));
        phone.tap(120, row(85, 4));
        assertEquals(2, field("screenState"));
        // Each topic's text is checked by its opening words, which must begin the first wrapped
        // line in helpLines.
        String[] starts = {"Place a bet", "Up and Down", "Sound:"};
        for (int topic = 0; topic < starts.length; topic++) {
            // the first tap selects a topic, a tap on the selected one opens it
            if (topic > 0) {
                phone.tap(120, row(100, topic));
                assertEquals(topic, field("helpSelection"));
            }
            phone.tap(120, row(100, topic));
            waitForOpenDialog();
            assertEquals(topic, field("helpSelection"));
            String[] lines = (String[]) field("helpLines");
            assertTrue(lines[0].startsWith(starts[topic]));
            assertNotNull(phone.render());
            phone.press(Phone.RIGHT_SOFT);
            phone.waitForField("dialogMode", 0);
        }

        // FIRE reopens the selected topic, here the last one. Its text must run past the visible
        // lines so that scrolling has room.
        phone.press(Phone.FIRE);
        waitForOpenDialog();
        assertTrue(((String[]) field("helpLines")).length > (Integer) field("visibleLineCount"));
        // Holding DOWN for 400 ms, rather than pressing it once, must advance scrollOffset. After
        // release the offset must stay put for 200 ms, and holding UP then brings it back down.
        menu.keyPressed(Phone.DOWN);
        Thread.sleep(400);
        menu.keyReleased(Phone.DOWN);
        int offset = (Integer) field("scrollOffset");
        assertTrue(offset > 0);
        Thread.sleep(200);
        assertEquals(offset, field("scrollOffset"));
        menu.keyPressed(Phone.UP);
        Thread.sleep(400);
        menu.keyReleased(Phone.UP);
        assertTrue((Integer) field("scrollOffset") < offset);
    }

    @Test
    public void aboutOpensAndCloses() throws Exception {
        // One tap selects row 5 and the left soft key opens it as dialogType 0. The right soft key
        // closes it and leaves screenState at 0.
        phone.tap(120, row(85, 5));
        phone.press(Phone.LEFT_SOFT);
        waitForOpenDialog();
        assertEquals(0, field("dialogType"));
        assertNotNull(phone.render());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForField("dialogMode", 0);
        assertEquals(0, field("screenState"));
    }

    @Test
    public void playMoreGamesRequestsTheUrlAndExitsOnlyWhenAskedAndAllowed() throws Exception {
        // The interceptor records the requested address and answers with whatever answer[0] holds,
        // throwing it when it is a RuntimeException. This lets each step below choose the
        // platform's reply.
        final String[] requested = new String[1];
        final Object[] answer = new Object[1];
        Phone.intercept("platformRequest", url -> {
            requested[0] = (String) url;
            if (answer[0] instanceof RuntimeException) {
                throw (RuntimeException) answer[0];
            }
            return answer[0];
        });
        phone.tap(120, row(85, 3));

        // A FALSE reply means no exit is asked for, so the menu stays current.
        answer[0] = Boolean.FALSE;
        phone.press(Phone.FIRE);
        assertEquals("http://localhost:8080/games", requested[0]);
        assertTrue(phone.current() instanceof MenuScreen);

        // A TRUE reply asks the MIDlet to exit, but with ignoreExitRequest set the menu stays and
        // no dialog is open.
        answer[0] = Boolean.TRUE;
        App.ignoreExitRequest = true;
        phone.press(Phone.FIRE);
        assertTrue(phone.current() instanceof MenuScreen);
        assertEquals(0, field("dialogMode"));

        // A failing request instead opens dialogType 4, which must render and close like the other
        // dialogs.
        answer[0] = new RuntimeException("no connection");
        phone.press(Phone.FIRE);
        assertEquals(4, field("dialogType"));
        waitForOpenDialog();
        assertNotNull(phone.render());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForField("dialogMode", 0);

        // Only a TRUE reply with the exit flag cleared leads to the logo screen, and the game is
        // then left not running.
        answer[0] = Boolean.TRUE;
        App.ignoreExitRequest = false;
        phone.press(Phone.FIRE);
        phone.waitFor(LogoScreen.class);
        assertFalse(phone.midlet.game.running);
    }
}
