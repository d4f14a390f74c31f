/**
 * Holds a playing card as a rank and a suit, compares cards by value, formats a card as its rank
 * name plus a suit letter, and packs it into one byte and back.
 */
public final class Card
{

    public Card(int rank, int suit)
    {
        this.rank = rank;
        this.suit = suit;
    }

    // decodes a card packed by toByte()
    public Card(byte id)
    {
        // This reverses toByte: rank 12 with suit 2 packs to 40, and 40 % 14 gives 12 while 40 /
        // 14 gives 2.
        rank = id % 14;
        suit = id / 14;
    }

    public final int getRank()
    {
        return rank;
    }

    public final int getSuit()
    {
        return suit;
    }

    public final String toString()
    {
        String text_rank = RANK_NAMES[rank];
        // Suits 0 to 3 add c, d, h or s; any other suit leaves only the rank name.
        switch(suit)
        {
        case 0:
            text_rank += 'c';
            break;

        case 1:
            text_rank += 'd';
            break;

        case 2:
            text_rank += 'h';
            break;

        case 3:
            text_rank += 's';
            break;
        }
        return text_rank;
    }

    public final boolean hasSameRank(Card other)
    {
        if(rank == other.rank)
            return true;
        else
            return false;
    }

    public final boolean isLowerThan(Card other)
    {
        // Comparison uses getValue, so the order of aces depends on Config.acesHigh.
        if(getValue() < other.getValue())
            return true;
        else
            return false;
    }

    public final boolean isHigherThan(Card other)
    {
        if(getValue() > other.getValue())
            return true;
        else
            return false;
    }

    public final Card copy()
    {
        return new Card(rank, suit);
    }

    // an ace counts as 14 when aces are high
    public final int getValue()
    {
        // With aces high, an ace compares above a king (13); otherwise it is the lowest rank.
        if(Config.acesHigh && rank == 1)
            return 14;
        else
            return rank;
    }

    public final byte toByte()
    {
        // Ranks up to 13 stay below 14, so each suit has its own block of values.
        return (byte) (14 * suit + rank);
    }

    private int rank;
    private int suit;
    private static String RANK_NAMES[] = {
        "N/A", "A", "2", "3", "4", "5", "6", "7", "8", "9", 
        "10", "J", "Q", "K", "A"
    };

}
