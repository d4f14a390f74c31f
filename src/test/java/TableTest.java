/*
 * Drives the Hi-Lo table through simulated key presses on a phone that starts at the main menu
 * over an in-memory record store, then checks the table's fields. Fields are read and written by
 * name, so a test can stack the shoe or set the face-up card before each guess. `settle` polls
 * until the table reaches a state that waits for input, and tests call it after any press that
 * starts dealing or resolving a guess. Money values are in cents, so 500 is a five-dollar bet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

public class TableTest {

    /**
     * State codes compared with the table's `state` field; only these five count as waiting for
     * the player in `settle`.
     */
    private static final int BETTING = 1, PLAYING = 5, WINNER = 6, BROKE = 8, SUCCESS = 9;
    /**
     * Values of `betChoice` that `guess` cycles to with Right.
     */
    private static final int LOWER = 0, SAME = 1, HIGHER = 2, CASH_OUT = 3;
    private static final int CLUBS = 0, DIAMONDS = 1, HEARTS = 2, SPADES = 3;

    private Phone phone;
    private HiLoCanvas table;

    @Before
    public void startAtMenu() throws Exception {
        phone = Phone.atMenu(new MemoryRecordStoreManager());
    }

    /**
     * Reads the named field of the table found by the last `newGame`, so it is only valid after
     * `newGame` has run.
     */
    private Object field(String name) throws Exception {
        return Phone.get(table, name);
    }

    /** New Game from the main menu, confirmed when a game runs. */
    private void newGame() throws Exception {
        phone.press(Phone.FIRE);
        // While a game runs, Fire on New Game is expected to bring up a confirmation, which Left
        // Soft accepts.
        if (phone.current() instanceof MenuScreen) {
            phone.press(Phone.LEFT_SOFT);
        }
        phone.waitFor(HiLoCanvas.class);
        table = (HiLoCanvas) phone.screen();
        phone.waitForField("state", BETTING);
    }

    /** Waits until the table stops at a state that waits for the player. */
    private int settle() throws Exception {
        // Polls up to 1000 times at 20 ms, about 20 seconds; any other state value is treated as
        // still in progress.
        for (int i = 0; i < 1000; i++) {
            int state = (Integer) field("state");
            if (state == BETTING || state == PLAYING || state == WINNER || state == BROKE || state == SUCCESS) {
                return state;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the table does not settle");
    }

    private void deal() throws Exception {
        phone.press(Phone.FIRE);
        assertEquals(PLAYING, settle());
    }

    /** A one-deck shoe dealing the given card next. */
    private static Config shoe(int rank, int suit) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The two leading ints and the 52 card bytes must match what the byte-array `Config`
        // constructor reads.
        out.writeInt(1);
        out.writeInt(0);
        out.writeByte(new Card(rank, suit).toByte());
        // Fills the rest of the shoe in order: i=1 gives rank 2 of suit 0, i=13 gives rank 1 of
        // suit 1, and i=51 gives rank 13 of suit 3.
        for (int i = 1; i < 52; i++) {
            out.writeByte(new Card(i % 13 + 1, i / 13).toByte());
        }
        return new Config(bytes.toByteArray());
    }

    /** Picks the guess with Left and Right, then Fire, against the given next card. */
    private int guess(int choice, int rank, int suit) throws Exception {
        // The deck is replaced before the press, so the guess resolves against the given card.
        Phone.set(table, "deck", shoe(rank, suit));
        // Relies on Right stepping through the choices until the wanted one comes round; `equals`
        // compares the boxed field value with the boxed choice.
        while (!field("betChoice").equals(choice)) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        return settle();
    }

    private void faceUp(int rank, int suit) throws Exception {
        Phone.set(table, "currentCard", new Card(rank, suit));
    }

    @Test
    public void newGameStartsWithTheSavedSettingsAndAsksWhileAGameRuns() throws Exception {
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Settings keys; the assertions below expect 25000 cash, a 6-deck shoe, aces low and a
        // goal of 6 to result.
        int[] keys = {Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT,
            Phone.RIGHT_SOFT, Phone.UP};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
        }
        newGame();
        assertEquals(25000, field("cash"));
        assertEquals(6, ((Config) field("deck")).deckCount);
        assertFalse(Config.acesHigh);
        assertEquals(6, field("roundGoal"));
        assertTrue(table.running);

        // A marker value: it stays while the confirmation dialog is open and is replaced by 25000
        // only once the new game is confirmed.
        Phone.set(table, "cash", 777);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(MenuScreen.class);
        phone.press(Phone.FIRE);
        assertEquals(1, Phone.get(phone.screen(), "dialogType"));
        assertEquals(777, field("cash"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(HiLoCanvas.class);
        phone.waitForField("cash", 25000);
    }

    @Test
    public void betMovesInFiveDollarStepsWithinCashAndHundredAndFireDeals() throws Exception {
        newGame();
        // Each Up adds 500, so two presses take the bet from 500 to 1500. Down stops at 500, and
        // Up stops at 10000.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(1500, field("bet"));
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(500, field("bet"));
        for (int i = 0; i < 25; i++) {
            phone.press(Phone.UP);
        }
        assertEquals(10000, field("bet"));
        Phone.set(table, "bet", 500);
        Phone.set(table, "cash", 1200);
        // With 1200 cash, the second Up stops at 1000, and dealing then leaves 1200 - 1000 = 200.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(1000, field("bet"));
        assertNotNull(phone.render());
        deal();
        assertEquals(200, field("cash"));
        assertEquals(1, field("roundsPlayed"));
    }

    @Test
    public void aRightGuessPaysTheCardsPayoutMultipliedAlongTheStreakAndAWrongOneLoses() throws Exception {
        newGame();
        deal();
        faceUp(7, CLUBS);
        assertEquals(PLAYING, guess(HIGHER, 9, DIAMONDS));
        // 7 to 9 higher pays 178%: 500*178/100 = 890.
        assertEquals(500 * 178 / 100, field("winnings"));
        assertEquals(9, ((Card) field("currentCard")).getRank());
        assertNotNull(phone.render());
        assertEquals(PLAYING, guess(LOWER, 3, SPADES));
        // The multiplier compounds with integer division: 178*178/100 = 316, and 500*316/100 =
        // 1580.
        assertEquals(500 * (178 * 178 / 100) / 100, field("winnings"));
        assertEquals(BETTING, guess(HIGHER, 2, HEARTS));
        assertEquals(0, field("winnings"));
        // A wrong guess loses the 500 bet, taken from the starting 10000.
        assertEquals(9500, field("cash"));

        // aces low: an ace is the lowest card and pays its own table
        App.acesHigh = false;
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(MenuScreen.class);
        newGame();
        deal();
        faceUp(1, HEARTS);
        assertEquals(PLAYING, guess(HIGHER, 5, CLUBS));
        assertEquals(500 * 104 / 100, field("winnings"));
        faceUp(13, HEARTS);
        assertEquals(BETTING, guess(HIGHER, 1, CLUBS));
    }

    @Test
    public void aFullRoundPaysItsBonusCashOutCollectsAndNoCashIsBroke() throws Exception {
        newGame();
        deal();
        faceUp(5, CLUBS);
        assertEquals(PLAYING, guess(HIGHER, 8, CLUBS));
        assertEquals(PLAYING, guess(LOWER, 2, CLUBS));
        // Three right guesses in a row reach SUCCESS here and pay a 3000 bonus.
        assertEquals(SUCCESS, guess(HIGHER, 13, CLUBS));
        assertEquals(3000, field("bonus"));
        assertNotNull(phone.render());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(BETTING, settle());
        // (139*208/100 = 289) * 104/100 = 300, and 500*300/100 = 1500, so cash becomes 9500 + 1500
        // + 3000 = 14000.
        assertEquals(9500 + 500 * (139 * 208 / 100 * 104 / 100) / 100 + 3000, field("cash"));
        int cash = (Integer) field("cash");

        deal();
        faceUp(5, CLUBS);
        assertEquals(PLAYING, guess(HIGHER, 8, CLUBS));
        assertEquals(WINNER, guess(CASH_OUT, 8, CLUBS));
        assertNotNull(phone.render());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(BETTING, settle());
        // Cashing out after one 139% win collects 695, against the 500 paid at the deal, a net
        // gain of 195.
        assertEquals(cash + 695 - 500, field("cash"));
        assertEquals(0, field("winnings"));

        deal();
        faceUp(5, CLUBS);
        guess(HIGHER, 8, CLUBS);
        guess(CASH_OUT, 8, CLUBS);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(MenuScreen.class);
        // Leaving for the menu from WINNER is also expected to collect, so this is two net gains
        // of 195.
        assertEquals(cash + 2 * 195, field("cash"));
        assertFalse(table.running);

        newGame();
        Phone.set(table, "cash", 500);
        deal();
        faceUp(5, CLUBS);
        // Betting all 500 and losing leaves 0 cash, which should give BROKE.
        assertEquals(BROKE, guess(HIGHER, 2, CLUBS));
        assertNotNull(phone.render());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(MenuScreen.class);
        assertFalse(table.running);
    }

    @Test
    public void hintsShowTheOddsOfLowerSameAndHigherWithTheAdvice() throws Exception {
        App.deckCount = 6;
        newGame();
        deal();
        phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) field("showingOdds"));
        int[] odds = (int[]) field("odds");
        // 311 cards left in a 6-deck shoe, 23 of them of the face-up card's rank
        assertEquals(23 * 10000 / 311, odds[1]);
        // Each of the three odds is truncated, so their sum can fall up to 3 short of 10000.
        assertTrue(odds[0] + odds[1] + odds[2] > 9996 && odds[0] + odds[1] + odds[2] <= 10000);
        String[] lines = (String[]) field("oddsLines");
        assertEquals("Same Card: 7.39%", lines[4]);
        // same is never the likeliest in a full shoe; lower and higher can tie, and then no advice is given
        String advice = odds[0] == odds[2] ? "" : "I recommend you go\n" + UiText.labelsBet[odds[0] > odds[2] ? 0 : 2];
        // With (?s), `.*%` greedily eats everything up to the last percent sign and the newlines
        // after it, leaving only the advice text.
        assertEquals(advice, String.join("\n", lines).replaceAll("(?s).*%\n*", ""));
        assertNotNull(phone.render());
        phone.press(Phone.FIRE);
        // Read without `settle`, because Fire while the odds are shown should leave the round in
        // PLAYING.
        assertEquals(PLAYING, field("state"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) field("showingOdds"));
        assertSame(table, phone.current());
    }

    @Test
    public void mainMenuFromTheTableAndResumeGameBack() throws Exception {
        newGame();
        deal();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(MenuScreen.class);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(HiLoCanvas.class);
        // Resume is expected to return the same canvas object, with the dealt round and the 9500
        // cash left after the bet kept.
        assertSame(table, phone.current());
        assertEquals(PLAYING, field("state"));
        assertEquals(9500, field("cash"));
    }
}
