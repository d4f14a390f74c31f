/*
 * Checks lower-level pieces that need the emulated phone: font measuring and wrapping, the
 * single-record store helper, saving and restoring a game, reading app properties, and the key and
 * touch routing of GameCanvas. One phone is started for the whole class. Its record store manager
 * fails on the store named broken, so the error path of loading can be tested. All tests share
 * that phone and App's static state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** The parts the jobs rest on that need the phone runtime. */
public class PhoneCodeTest {

    private static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        // The subclass throws only for the name broken and otherwise defers to the in-memory
        // manager, so every other store behaves normally.
        phone = Phone.atMenu(new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
                if (name.equals("broken")) {
                    throw new RecordStoreNotFoundException("cannot open " + name);
                }
                return super.openRecordStore(name, create);
            }
        });
    }

    @Test
    public void fontWrapsAtNewlinesAndBetweenWordsToTheWidthAndRestoresTheClip() {
        Font font = App.textFont;
        // The text font's cells are 6 pixels wide, so five characters measure 30.
        assertEquals(5 * 6, font.stringWidth("Hello"));
        // At width 54, "one two" takes 7 cells, or 42 pixels. Adding " three" would make 13 cells,
        // or 78 pixels, so "three" starts a new line. The blank paragraph between the two newlines
        // gives an empty line.
        assertArrayEquals(new String[] {"one two", "three", "", "four"}, font.wrapText("one two three\n\nfour", 9 * 6));
        // At width 30, a 12-character word can neither share a line nor be split, so it stands
        // alone.
        assertArrayEquals(new String[] {"a", "verylongword", "b"}, font.wrapText("a verylongword b", 5 * 6));
        // A trailing newline moves start to the text's end and ends the outer loop, so no empty
        // last line is added.
        assertArrayEquals(new String[] {"end"}, font.wrapText("end\n", 100));
        Graphics g = Image.createImage(240, 320).getGraphics();
        // drawText clips to each glyph cell while it draws. The checks confirm that the clip is
        // back to the full 240x320 screen afterwards.
        font.drawText(g, "Hi", 10, 10);
        assertEquals(240, g.getClipWidth());
        assertEquals(320, g.getClipHeight());
    }

    @Test
    public void recordStoreHelperAddsThenUpdatesTheOneRecordAndLoadsIt() throws Exception {
        // Saving twice into the same store must replace the record rather than add one, which the
        // record count of 1 confirms.
        assertFalse(RecordStoreHelper.hasRecordStore("test"));
        RecordStoreHelper.saveRecord(new byte[] {1, 2, 3}, "test");
        assertTrue(RecordStoreHelper.hasRecordStore("test"));
        assertArrayEquals(new byte[] {1, 2, 3}, RecordStoreHelper.loadRecord("test"));
        RecordStoreHelper.saveRecord(new byte[] {9}, "test");
        assertArrayEquals(new byte[] {9}, RecordStoreHelper.loadRecord("test"));
        RecordStore store = RecordStore.openRecordStore("test", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // A store that was never written loads as null. An open failure, forced here by the
        // manager above, reaches the caller with its message unchanged.
        assertNull(RecordStoreHelper.loadRecord("empty"));
        try {
            RecordStoreHelper.loadRecord("broken");
            fail();
        } catch (RecordStoreNotFoundException e) {
            assertEquals("cannot open broken", e.getMessage());
        }
    }

    @Test
    public void aGameSurvivesSaveAndLoadAndShortDataKeepsWhatWasRead() throws Exception {
        HiLoCanvas game = new HiLoCanvas(phone.midlet);
        // startGame takes the starting cash and the round goal, as the cash and roundGoal checks
        // after loading show.
        game.startGame(7700, 3);
        Phone.set(game, "bet", 1500);
        Phone.set(game, "roundsPlayed", 2);
        ((Vector) Phone.get(game, "history")).addElement(new Card(4, 1));
        byte[] bytes = game.saveState();

        HiLoCanvas back = new HiLoCanvas(phone.midlet);
        back.loadState(bytes);
        assertEquals(7700, Phone.get(back, "cash"));
        assertEquals(1500, Phone.get(back, "bet"));
        assertEquals(2, Phone.get(back, "roundsPlayed"));
        assertEquals(3, Phone.get(back, "roundGoal"));
        assertEquals(Phone.get(game, "currentCard").toString(), Phone.get(back, "currentCard").toString());
        assertEquals("[4d]", Phone.get(back, "history").toString());
        // The shoe is compared through its byte form. Saving the restored game must reproduce the
        // original bytes exactly.
        assertArrayEquals(((Config) Phone.get(game, "deck")).toBytes(), ((Config) Phone.get(back, "deck")).toBytes());
        assertArrayEquals(bytes, back.saveState());

        // a guess in play is kept too, and plays on after each restore
        Phone.set(game, "state", 2);
        Phone.set(game, "nextCard", new Card(9, 3));
        Phone.set(game, "won", true);
        Phone.set(game, "flipFrame", 2);
        Phone.set(game, "bonus", 3000);
        // Each pass saves the previous canvas, restores it into a new one and renders once. It
        // then calls onReset up to 100 times until the state moves on, expecting 3, then 4, then
        // 5. The guess must therefore survive a restore taken in each of those states.
        int[] states = {3, 4, 5};
        for (int i = 0; i < states.length; i++) {
            HiLoCanvas restored = new HiLoCanvas(phone.midlet);
            restored.loadState(game.saveState());
            restored.loadImages();
            restored.render(Image.createImage(240, 320).getGraphics(), 240, 320);
            for (int frame = 0; frame < 100 && !Phone.get(restored, "state").equals(states[i]); frame++) {
                restored.onReset();
            }
            assertEquals(states[i], Phone.get(restored, "state"));
            game = restored;
        }
        // The drawn next card has become the current one, and the bonus set before the first save
        // is still there.
        assertEquals("9s", Phone.get(game, "currentCard").toString());
        assertEquals(3000, Phone.get(game, "bonus"));

        HiLoCanvas cut = new HiLoCanvas(phone.midlet);
        // Only the first 8 bytes are kept. The second int holds the cash, so 7700 is read, and bet
        // keeps the 500 that the new canvas had before loading.
        cut.loadState(Arrays.copyOf(bytes, 8));
        assertEquals(7700, Phone.get(cut, "cash"));
        assertEquals(500, Phone.get(cut, "bet"));
    }

    @Test
    public void appPropertiesTurnTheLinkOnOrOffAndOnlyTrueOrFalseSetTheExitFlag() {
        final Hashtable properties = new Hashtable();
        // getAppProperty is answered from the table, so each step below controls exactly which
        // properties the MIDlet sees.
        Phone.intercept("getAppProperty", name -> properties.get(name));
        // The link value is trimmed of its spaces before use, and an exit value of true sets the
        // flag.
        properties.put("Sprite-GMG-URL", " http://localhost:9000/more ");
        properties.put("Sprite-GMG-IgnoreExitRequest", "true");
        App.loadAppProperties(phone.midlet);
        assertTrue(App.showMore);
        assertEquals("http://localhost:9000/more", App.gmgUrl);
        assertTrue(App.ignoreExitRequest);

        // The value disable hides the link. An exit value other than true or false, such as yes,
        // leaves the flag as it was.
        properties.put("Sprite-GMG-URL", "disable");
        properties.put("Sprite-GMG-IgnoreExitRequest", "yes");
        App.loadAppProperties(phone.midlet);
        assertFalse(App.showMore);
        assertTrue(App.ignoreExitRequest);

        properties.clear();
        // The exit value is trimmed too, so " false " clears the flag. With the link property
        // absent the link stays hidden, and with no properties at all the flag keeps its last
        // value.
        properties.put("Sprite-GMG-IgnoreExitRequest", " false ");
        App.loadAppProperties(phone.midlet);
        assertFalse(App.showMore);
        assertFalse(App.ignoreExitRequest);
        properties.clear();
        App.loadAppProperties(phone.midlet);
        assertFalse(App.ignoreExitRequest);
    }

    @Test
    public void numberPadSteersSoftKeysAndTheBottomStripAreSoftKeysAndDisabledInputIsDropped() {
        // The anonymous canvas logs each callback, so the asserted string shows how GameCanvas
        // routes every event.
        final StringBuffer log = new StringBuffer();
        GameCanvas canvas = new GameCanvas() {
            public void render(Graphics g, int width, int height) {
            }

            public void onAction(int keyCode, int gameAction, int softKey) {
                log.append(gameAction + "/" + softKey + " ");
            }

            public void onTouchBar(int y) {
                log.append("touch " + y + " ");
            }

            public void onOtherKey() {
                log.append("release ");
            }
        };
        // In the expected log, the number pad keys 2, 8, 4, 6 and 5 arrive as the game actions 1,
        // 6, 2, 5 and 8 with no soft key. The codes -6 and 21 both give soft key 1, -7 and -203
        // give soft key 2, -8 gives soft key 4 and -11 gives soft key 3.
        int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5, -6, 21, -7, -203, -8, -11};
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
        }
        assertEquals("1/0 6/0 2/0 5/0 8/0 0/1 0/1 0/2 0/2 0/4 0/3 ", log.toString());
        log.setLength(0);
        // A key release goes to onOtherKey. A touch at y 310 counts as soft key 1 at x 10 and soft
        // key 2 at x 200, while a touch at y 300 goes to onTouchBar with its y.
        canvas.keyReleased(Canvas.KEY_NUM2);
        canvas.pointerPressed(10, 310);
        canvas.pointerPressed(200, 310);
        canvas.pointerPressed(100, 300);
        assertEquals("release 0/1 0/2 touch 300 ", log.toString());

        log.setLength(0);
        // While input is disabled, no key or touch reaches a callback. Input is enabled again
        // right away because the other tests share this phone.
        phone.midlet.setInputEnabled(false);
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.pointerPressed(100, 100);
        phone.midlet.setInputEnabled(true);
        assertEquals("", log.toString());
    }
}
