/*
 * Checks the card and shoe rules without the phone runtime: card values under both ace settings,
 * the one-byte card form, dealing and reshuffling, the rank counts of undealt cards, the shoe's
 * byte form and placeholder filling. The ace setting is static, so acesHigh restores it after each
 * test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

public class RulesTest {

    @After
    public void acesHigh() {
        Config.setAcesHigh(true);
    }

    @Test
    public void cardValuesFollowTheAcesSettingAndSurviveTheByteForm() {
        // An ace is worth 14 when aces are high and 1 when they are low, so its order against a
        // king flips with the setting.
        Card ace = new Card(1, 2);
        Card king = new Card(13, 3);
        assertEquals(14, ace.getValue());
        assertTrue(king.isLowerThan(ace));
        Config.setAcesHigh(false);
        assertEquals(1, ace.getValue());
        assertTrue(ace.isLowerThan(king) && king.isHigherThan(ace));
        assertTrue(ace.hasSameRank(new Card(1, 0)));
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 13; rank++) {
                // Every rank of every suit must survive the one-byte form.
                Card back = new Card(new Card(rank, suit).toByte());
                assertEquals(rank, back.getRank());
                assertEquals(suit, back.getSuit());
            }
        }
        // Byte 41 is 14 * 2 + 13, which is rank 13 in suit 2 under the index 14 * suit + rank used
        // below.
        assertEquals("Kh", new Card((byte) 41).toString());
    }

    @Test
    public void aShoeDealsEachCardOncePerShuffleAndReshufflesWhenEmpty() {
        Config shoe = new Config(3);
        shoe.shuffle();
        for (int pass = 0; pass < 2; pass++) {
            // The highest card byte is 14 * 3 + 13 = 55, so 56 slots hold every count.
            int[] dealt = new int[56];
            // Dealing all 156 cards of three decks must give each card exactly three times. The
            // second pass draws from a shoe the first pass has emptied, so it checks that the shoe
            // reshuffles rather than running out.
            for (int i = 0; i < 3 * 52; i++) {
                dealt[shoe.draw().toByte()]++;
            }
            for (int suit = 0; suit < 4; suit++) {
                for (int rank = 1; rank <= 13; rank++) {
                    assertEquals(3, dealt[14 * suit + rank]);
                }
            }
        }
        // A deck count of 0 or below gives a single deck, as the 60-byte form for -2 also
        // confirms.
        assertEquals(1, new Config(0).deckCount);
        assertEquals(8 + 52, new Config(-2).toBytes().length);
    }

    @Test
    public void countsSplitTheUndealtCardsIntoLowerSameAndHigher() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The hand-built form holds two ints, then the seven of suit 2, then the other 51 cards.
        out.writeInt(1);
        out.writeInt(1);
        Card seven = new Card(7, 2);
        out.writeByte(seven.toByte());
        for (int i = 0; i < 52; i++) {
            // Index 13 * 2 + 6 is that seven, skipped so that it is not written twice.
            if (i != 13 * 2 + 6) {
                out.writeByte(new Card(i % 13 + 1, i / 13).toByte());
            }
        }
        Config shoe = new Config(bytes.toByteArray());
        // The asserted counts add up to 51, so the seven itself is left out. With aces high, ranks
        // 2 to 6 give 20 lower cards and ranks 8 to ace give 28 higher. With aces low, ace to 6
        // and 8 to king give 24 each.
        assertEquals(20, shoe.countLower(seven));
        assertEquals(3, shoe.countMatchingRank(seven));
        assertEquals(28, shoe.countHigher(seven));
        Config.setAcesHigh(false);
        assertEquals(24, shoe.countLower(seven));
        assertEquals(24, shoe.countHigher(seven));
    }

    @Test
    public void bytesRoundTripForOneAndSeveralDecks() {
        int[] decks = {1, 6};
        for (int d = 0; d < decks.length; d++) {
            Config shoe = new Config(decks[d]);
            shoe.shuffle();
            for (int i = 0; i < 10; i++) {
                shoe.draw();
            }
            byte[] bytes = shoe.toBytes();
            // The form keeps all 52 cards per deck even after 10 draws, and the restored shoe must
            // deal the same next card.
            assertEquals(8 + 52 * decks[d], bytes.length);
            Config back = new Config(bytes);
            assertEquals(decks[d], back.deckCount);
            assertArrayEquals(bytes, back.toBytes());
            assertEquals(shoe.draw().toString(), back.draw().toString());
        }
    }

    @Test
    public void fillPlaceholdersReplacesTheFirstOfEachAndDropsNulls() {
        assertEquals("Card 2 of 6", UiText.fillPlaceholders(UiText.labelCardOf, "2", "6"));
        // Only the first $0 is replaced. A null value leaves an empty gap where its mark was.
        assertEquals("1 $0 2", UiText.fillPlaceholders("$0 $0 $1", "1", "2"));
        assertEquals("a  b", UiText.fillPlaceholders("a $0 b", null, "x"));
        assertEquals("no marks", UiText.fillPlaceholders("no marks", "1", "2"));
    }
}
