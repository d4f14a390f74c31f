import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A shoe of deckCount standard decks. index is the next card to deal, and cards before it count as
 * dealt.
 */
public final class Config {

    public static boolean acesHigh = true;
    
    private Card[] cards = null;
    /** pointer to current card location */
    private int index = 0; 
    public int deckCount = 1;
    
    /**
     * Constructs a deck.
     * @param deckCount number of standard 52-card decks to include
     */
    public Config(int deckCount) {
        index = 0;
        
        // Zero or negative counts are clamped to one deck.
        if (deckCount <= 0) deckCount = 1;
        this.deckCount = deckCount;
        
        cards = new Card[deckCount * 52];
        
        for (int i = 0; i < deckCount; i++) {
            // Each deck fills 52 slots, suit by suit, with ranks 1 to 13. For two decks the second
            // starts at offset 52.
            int offset = (i * 52);
            int m = 0;
            //for each suit
            for (int cardSuit = 0; cardSuit < 4; cardSuit++) {
                //for each rank
                for (int cardRank = 0; cardRank < 13; cardRank++) {
                    cards[offset + m] = new Card(cardRank + 1, cardSuit);
                    m++;
                }
            }
        }
    }
    
    /**
     * Every card is copied exactly once. Each drawn slot is nulled, and the retry loop skips
     * nulled slots. This relies on the deck holding no nulls beforehand.
     */
    public final void shuffle() {
        //deal new deck
        Card[] newDeck = new Card[cards.length];
        int newIndex = 0;
        for (int i = 0; i < cards.length; i++) {
            //select random card, get new deck
            int select = App.randomInt(cards.length);
            
            // Exactly cards.length - i slots are still non-null, so the loop ends, though it
            // retries more as the old deck empties.
            while (cards[select] == null) {
                select = App.randomInt(cards.length);
            }
            
            //add cards to deck
            newDeck[i] = new Card(cards[select].getRank(), cards[select].getSuit());
            //set Old card object to null
            cards[select] = null;
        }
 
        //reset index
        index = 0;
        //replace the old deck
        cards = newDeck;
    }

    /**
     * Returns a card at the top of the deck.
     */
    public final Card draw() {
        // On an empty shoe, every card, dealt ones included, is reshuffled and dealing restarts at
        // 0.
        if (this.index == this.cards.length) {
            this.shuffle();
        }
        return cards[index++];
    }
    
    /**
     * Returns a number of cards in the deck with a higher rank than the supplied card.
     */
    public final int countHigher(final Card card) {
        if (this.index == this.cards.length) {
            this.shuffle();
        }
        
        int matchCount = 0;
        
        // Counts only undealt cards, from index to the end.
        for (int i = index; i < cards.length; i++) {
            if (cards[i].isHigherThan(card)) {
                matchCount++;
            }
        }
    
        return matchCount;
    }

    /**
     * Returns a number of cards in the deck with the same rank as the supplied card.
     */
    public final int countMatchingRank(final Card card) {
        if (this.index == this.cards.length) {
            this.shuffle();
        }
        
        int matchCount = 0;

        for (int i = index; i < cards.length; i++) {
            if (cards[i].hasSameRank(card)) {
                matchCount++;
            }
        }
    
        return matchCount;
    }

    /**
     * Returns a number of cards in the deck with a lower rank than the supplied card.
     */
    public final int countLower(final Card card) {
                
        if (this.index == this.cards.length) {
            this.shuffle();
            System.out.println("deck shuffled");
        }
        
        int matchCount = 0;

        System.out.println("deck INdex: " + index);
        System.out.println("deck length: " + cards.length);
        
        for (int i = index; i < cards.length; i++) {
            if (cards[i].isLowerThan(card)) {
                matchCount++;
            }
        }
        
        return matchCount;
    }
    /**
     *	Writes the current deck as bytes.
     */
    public final byte[] toBytes() {
        // Layout: int deckCount, int index, then one byte per card. One deck is 4 + 4 + 52 = 60
        // bytes. Returns null if writing fails.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(deckCount);
            dos.writeInt(index);
            
            for (int i = 0; i < cards.length; i++) {
                Card cd = cards[i];
                dos.writeByte(cd.toByte());
                System.out.println("write byte: " + cd.toByte());
            }
            return baos.toByteArray();
            
        } catch (Exception e) {}
        
        return null;
    }

    private void readState(byte[] data) {
        DataInputStream dis;
        dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // Must read in the same order toBytes writes. A short buffer leaves later slots null
            // after the stack trace.
            deckCount = dis.readInt();
            cards = new Card[(deckCount * 52)];
            index = dis.readInt();
            for (int i = 0; i < (deckCount * 52); i++) {
                byte cardByte = dis.readByte();
                Card cd = new Card(cardByte);
                cards[i] = cd;
                System.out.println("read byte: " + cardByte);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void setAcesHigh(final boolean high) {
        acesHigh = high;
    }
    
    public Config(final byte[] data) {
        readState(data);
    }
}
