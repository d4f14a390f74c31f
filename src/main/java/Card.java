public final class Card
{

    /**
     * x is the rank and y is the suit.
     */
    public Card(int x, int y)
    {
        rank = 0;
        suit = 0;
        rank = x;
        suit = y;
    }

    // decodes a card packed by toByte()
    public Card(byte id)
    {
        rank = 0;
        suit = 0;
        // Inverse of toByte: 41 decodes to rank 41 % 14 = 13 and suit 41 / 14 = 2.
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
        // Suits 0 to 3 map to c, d, h and s; any other suit adds no letter.
        switch(suit)
        {
        case 0:
            text_rank = (new StringBuffer()).append(text_rank).append('c').toString();
            break;

        case 1:
            text_rank = (new StringBuffer()).append(text_rank).append('d').toString();
            break;

        case 2:
            text_rank = (new StringBuffer()).append(text_rank).append('h').toString();
            break;

        case 3:
            text_rank = (new StringBuffer()).append(text_rank).append('s').toString();
            break;
        }
        return text_rank;
    }

    public final boolean hasSameRank(Card C)
    {
        if(rank == C.rank)
            return true;
        else
            return false;
    }

    public final boolean isLowerThan(Card C)
    {
        // Comparison uses getValue, so the order of aces depends on Config.acesHigh.
        if(getValue() < C.getValue())
            return true;
        else
            return false;
    }

    public final boolean isHigherThan(Card C)
    {
        if(getValue() > C.getValue())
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
        if(Config.acesHigh && rank == 1)
            return 14;
        else
            return rank;
    }

    public final byte toByte()
    {
        // 14 * suit + rank is at most 14*3 + 14 = 56, which fits in a byte.
        return (new Integer(14 * suit + rank)).byteValue();
    }

    private int rank;
    private int suit;
    /**
     * Index 0 has no card, 1 and 14 both name the ace, and 11 to 13 are the face cards.
     */
    private static String RANK_NAMES[] = {
        "N/A", "A", "2", "3", "4", "5", "6", "7", "8", "9", 
        "10", "J", "Q", "K", "A"
    };

}
