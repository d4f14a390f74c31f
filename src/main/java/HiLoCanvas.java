/*
 * Runs one Hi-Lo card game screen: the player stakes a bet, then keeps guessing whether the next
 * card is lower, the same or higher than the face-up one, and a run of correct guesses compounds a
 * payout multiplier. Frame ticks in onReset step an integer state machine (BETTING, DEALING,
 * PLAYING, GUESSING, RESULT, ROLLING, plus the end states WINNER, SUCCESS and BROKE) through
 * timers and animation counters. onAction turns keys into bets, guesses and state jumps. render
 * draws whichever state is current. loadImages must run before render or drawCard, because both
 * dereference the images. saveState and loadState write and read the same fields in the same
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every field of one session; the state field picks which branch of onReset, render and
 * onAction runs, so a new state needs a case in each.
 */
public final class HiLoCanvas extends GameCanvas {

	/**
	 * Payout multiplier in hundredths. A run's first guess resets it to 1, and each correct guess
	 * multiplies it by a table entry: a win at 139 gives 139 (x1.39), and a later win at 208 gives
	 * 139 * 208 / 100 = 289 (x2.89).
	 */
	private int multiplier = 1;
    private boolean ready = false;
    /** Owning game, used to return to the menu. */
    private HiLo game = null;             
    /* ====================================== game states ============================== */
    private int state = 1;
    /** Waiting for user to place a bet. */
    private static final int BETTING = 1;     
    /** User has made a guess, revealing the next card. */
    private static final int GUESSING = 2;    
    /** Showing the result of the guess. */
    private static final int RESULT = 3;    
    /** Hide current card and prepare to show next card. */
    private static final int ROLLING = 4;    
    /** Waiting for user to choose a guess. */
    private static final int PLAYING = 5;
    /** Game over. User wins. Waiting for user to collect winnings. */
    private static final int WINNER = 6;
    /** Dealing a single card. */
    private static final int DEALING = 7;
    /** Game over. User is broke. */
    private static final int BROKE = 8;
    /** Round complete. Prompt user to continue. */
    private static final int SUCCESS = 9;
    /** Widths of the rank glyphs in the numbers image, by rank. */
    private static final int[] cornerWidths = { 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 9, 5, 5, 5 };
    /** X offsets of the rank glyphs in the numbers image, by rank. */
    private static final int[] cornerOffsets = { 0, 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 54, 59, 64 };
    
    /**
     * Drawn at the top-left under the cash, bet and winnings text in every state except WINNER,
     * SUCCESS and BROKE; its height also places the "card of" line.
     */
    private Image topBar;

	/**
	 * Drawn either side of the guess label in PLAYING, pushed outward by arrowOffset so they
	 * bounce.
	 */
	private Image arrowLeft;
    private Image arrowRight;
    /**
     * Shown in RESULT for result codes 2, 1 and 0.
     */
    private Image higherMsg;    
    private Image lowerMsg;    
    private Image sameMsg; 
    /**
     * Besides being drawn face down, its width and height set the layout: the card gap is width +
     * 6, the ROLLING slide ends at that distance, and the vertical centring uses the height.
     */
    private Image cardBack;
    /**
     * Blank card face; drawCard takes the card size from it and draws pips, faces and rank glyphs
     * over it.
     */
    private Image cardFront;    
    /**
     * Pip sprite sheet read in 12-pixel cells, with column 12 * suit and a second row 12 pixels
     * down for the upside-down pip; suitsAlt is the same layout in 11-pixel cells for the small
     * face-card pips.
     */
    private Image suits;
    private Image suitsAlt;
    /**
     * Rank glyph sheet, 9 pixels per row; drawCard picks the column with cornerOffsets and the row
     * by suit and by top or bottom corner.
     */
    private Image numbers;
    /**
     * Jack, queen and king pictures side by side, 36 pixels apart; drawCard clips a 36 x 65 window
     * and shifts the image to select one.
     */
    private Image faces;
    private Image betArrows;
    /**
     * Banner shown in WINNER and SUCCESS above the dollar total.
     */
    private Image youWin;
    /**
     * Shown in RESULT once the result code becomes 3 (correct guess) or 4 (wrong guess).
     */
    private Image winMsg;	
    private Image loseMsg;
    /**
     * Three flip frames, drawn over a card as flipFrame goes 1 to 3 (index flipFrame - 1).
     */
    private Image[] cardBackFades = new Image[3];   
    
    /**
     * Index into UiText.labelsBet. 0 guesses lower, 1 the same, 2 higher, and 3, reachable only
     * while winnings > 0, stops the run into WINNER.
     */
    private int betChoice = 0;
    private int reserved = 0;
    /**
     * Column read for a "lower" guess; 1 picks the second entry of each {higher, lower} payout
     * row.
     */
    private int payoutColumn = 1;
    /** Payouts in hundredths by card value: {higher, lower}. */
    private int[][] payoutsAcesHigh = {
    	{0,0},
    	{104,0},{104,0},
		{113,1248},{125,624},{139,416},{156,312},{178,250},{208,208},
		{250,178},{312,156},{416,139},{624,125},{1248,113},
		{0,104}
	};
    
    /** Payouts in hundredths by card value: {higher, lower}. */
    private int[][] payoutsAcesLow = {
    	{0,0},
    	{104,0},
		{113,1248},{125,624},{139,416},{156,312},{178,250},{208,208},
		{250,178},{312,156},{416,139},{624,125},{1248,113}, {0,104},
		{0,104}
	};
    
    /** Payout for a correct "same" guess, in hundredths. */
    private int sameMultiplier = 1248;
	/**
	 * Card source for the game: rebuilt by startGame from the deck count, reshuffled whenever a
	 * run ends, and rebuilt from bytes by loadState.
	 */
	private Config deck;
    /**
     * The face-up card on the left that guesses are compared with.
     */
    private Card currentCard = null;
    /**
     * The card drawn by a guess; null from the end of a run until the next guess.
     */
    private Card nextCard = null;
    /**
     * Pixel push of the PLAYING arrows, bouncing between 0 and 7 in onReset.
     */
    private int arrowOffset = 0;
    private int arrowSpeed = 6;    
    /**
     * Ticks since the last flip step. Flips set it to -1, so the first step comes after 6 ticks
     * and each later one after 5.
     */
    private int frameCounter = 0;
    /**
     * Flip animation step: -1 idle, 0 full card back, 1 to 3 fade frames, and 4 ends the flip.
     * render indexes cardBackFades with flipFrame - 1, so DEALING and GUESSING must begin with
     * flipFrame at 0.
     */
    private int flipFrame = -1;
    /**
     * RESULT message code: 0 same, 1 lower, 2 higher (the rank comparison), then 3 win or 4 lose
     * after the first timer runs out.
     */
    private int result = 0;
    /**
     * Countdown that is active while above -30. Values above 0 also make the RESULT message shake;
     * -100 and -30 both mean idle.
     */
    private int timer = -100;
    /**
     * Set when a result message appears; render fills the screen white for one frame and clears
     * it.
     */
    private boolean flashPending = false;
    /**
     * How far the next card has slid left in ROLLING, in pixels, 4 per tick.
     */
    private int slideOffset = 0;  
    /**
     * Stake in cents, moved in steps of 500 ($5) and capped at $100 and at the cash.
     */
    private int bet = 500;
	/**
	 * Player money in cents; the bet is taken off when it is placed, and winnings plus bonus are
	 * added back by collectWinnings.
	 */
	private int cash = 0;
    /**
     * If this value is above 0, the user has guessed correctly.
     * If 0, the user has just guessed wrong.
     */
    private int winStreak = 0;
    /** Whether the last guess was correct. */
    private boolean won = false;
    /**
     * Full-screen size, captured at construction and used to reset the clip after each sprite
     * cut-out.
     */
    private int screenWidth2;
    private int screenHeight2;   
    /** Winnings so far (which the user would collect if they want to stop playing). */
    private int winnings = 0;    
    /** True if the game was started without any cash. */
    private boolean startedBroke = false;   
    /** Keep current game running? */
    public boolean running = false;
    /** Whether the odds panel is showing. */
    private boolean showingOdds = false;  
    /** Lines of the odds panel text. */
    private String[] oddsLines = null;  
    /** Scroll position of the odds panel. */
    private int oddsScroll = 0;   
    /** Cards already played in this run, used to calculate odds. */
    private Vector history; 
    /** Cards needed to complete a round (-1 when unused) and cards played so far. */
    private int roundGoal = -1, roundsPlayed = 0;
    /** For highlighting cash total. */
    private boolean blinking = false;  
    /**
     * Ticks left in the cash blink after winnings are collected; the cash text is hidden on ticks
     * where it is divisible by 4.
     */
    private int blinkTimer = 50;
    /**
     * Round bonus in cents, roundGoal * 1000: a goal of 5 cards pays 5000 cents, shown as "Bonus
     * $50".
     */
    private int bonus = 0;
    /** Odds of each guess in hundredths of a percent, -1 when not calculated. */
    private int[] odds = new int[3];
 
   /**
    * Creates the canvas with a single shuffled deck.
    * @param callback owning game
    */
    public HiLoCanvas(HiLo callback) {
    	// A one-deck shuffled deck and a first card exist before startGame, so the fields are
    	// never null at first use.
    	super();
        this.screenWidth2 = GameCanvas.screenWidth;
        this.screenHeight2 = GameCanvas.screenHeight;
        this.game = callback;
        deck = new Config(1);
        deck.shuffle();
        currentCard = deck.draw();		
    }
    
    /**
     * Loads every sprite, so this must run before render or drawCard. It also rebuilds the odds
     * array, which releaseImages sets to null.
     */
    public final void loadImages() {
        winMsg = App.loadImage("/hilo/yeehaw.png");
        loseMsg = App.loadImage("/hilo/darnit.png");
        topBar = App.loadImage("/hilo/topbar.png");
        this.higherMsg = App.loadImage("/hilo/higher_big_msg.png");
        this.lowerMsg = App.loadImage("/hilo/lower_big_msg.png");
        this.sameMsg = App.loadImage("/hilo/same_big_msg.png");
    	this.cardBack = App.loadImage("/hilo/card_back.png");    	
    	this.cardBackFades[0] = App.loadImage("/hilo/card_back_fade0.png");
    	this.cardBackFades[1] = App.loadImage("/hilo/card_back_fade1.png");
    	this.cardBackFades[2] = App.loadImage("/hilo/card_back_fade2.png");
        this.cardFront = App.loadImage("/hilo/card_front.png");        
        this.suits = App.loadImage("/hilo/suits.png");
        this.suitsAlt = App.loadImage("/hilo/suits2.png");        
        this.numbers = App.loadImage("/hilo/nums.png");
        this.faces = App.loadImage("/hilo/faces.png");        
        this.arrowLeft = App.loadImage("/hilo/arrow_left.png");
        this.arrowRight = App.loadImage("/hilo/arrow_right.png");
        this.betArrows = App.loadImage("/hilo/betarrows.png");
        this.youWin = App.loadImage("/hilo/youwin.png");        
        // Each odds slot is -1 until the hints key computes it.
        this.odds = new int[3];
        for(int i = 0; i< odds.length; i++){
            odds[i] = -1;
        }
    }

    
    /**
     * Drops every image and the odds array. render, and the hints key in PLAYING, dereference
     * these, so loadImages must run again before either.
     */
    public final void releaseImages() {    
        topBar = null;
        loseMsg = null;
        winMsg = null;
        sameMsg = null;
        lowerMsg = null;
        higherMsg = null;
        numbers = null;
        faces = null;
        suitsAlt = null;
        suits = null;
        cardFront = null;
        cardBack = null;
        cardBackFades[2] = null;
        cardBackFades[1] = null;
        cardBackFades[0] = null;
        youWin = null;
        betArrows = null;
        arrowRight = null;
        arrowLeft = null;
        if (odds != null) {
            odds = null;
        }
        // Asks the VM to reclaim the dropped images at once.
        System.gc();
        App.debugLog("~HiLoCanvas purged");
    }
    
    /**
     * New game has been selected from main menu.
     * Can be called multiple times from main menu for more new games.
     */
    public final void startGame(int cashIn, int deckSize) {        
    	// Starts a fresh deck with the chosen deck count for the new game.
    	deck = new Config(deckSize);
    	deck.shuffle();        
    	currentCard = deck.draw();
		multiplier = 1;
        this.cash = cashIn;
        this.betChoice = 0;
        this.winnings = 0;
        this.bet = 500;
        // The opening bet is $5 unless the cash is lower, so 300 cents of cash gives a 300-cent
        // bet.
        if(bet > cash){
            bet = cash;
        }
        // -30 leaves the result countdown idle.
        this.timer = -30;
        flashPending = false;
        this.frameCounter = 0;
        this.winStreak = 0;
        this.bonus = 0;
        this.nextCard = null;        
        // The deck is reshuffled and the first card drawn again, replacing the one drawn above.
        deck.shuffle();
        currentCard = deck.draw();
        // Cards played this run, used as the seen-card count in the odds.
        history = new Vector();              
        // Copies the cards-per-round setting; a negative value turns the round goal and its bonus
        // off.
        roundGoal = App.cardsPerRound;
		// Passes the aces setting to Config before any card comparison in this game.
		Config.setAcesHigh(App.acesHigh);
		roundsPlayed = 0;
		won = false;
		
        // With no cash the game opens straight in BROKE, and startedBroke records that.
        if(cash == 0){
            state = BROKE;
            startedBroke = true;
        }
        else{
            state = BETTING;
            startedBroke = false;
        }
		
		running = true;
		blinking = false;
    }

    /**
     * Advance game logic and animations by one frame.
     */
    public final void onReset() {        
        // The cash blink after collecting runs down only while waiting for a bet.
        if(state == BETTING && blinking){
            if(blinkTimer > 0){
                blinkTimer--;
                System.out.println("~" + blinkTimer);
            }
            else{
                blinkTimer = 50;
                blinking = false;
            }
        }        
        // Two-stage countdown after a reveal. When the rank message's timer goes from 8 down to
        // -30 (38 ticks), it is replaced by the win or lose message with a new 8-tick timer. When
        // that timer also reaches -30, the run moves to ROLLING.
        if(timer > -30){
            this.timer--;
            if(timer <= -30){
                // 3 = win message shown, 4 = lose message shown
                if (result == 3 || result == 4) {
                    this.slideOffset = 0;
                    this.state = ROLLING;
                }
                else{
                    if(won){
                        result = 3;
                        winStreak++;
                        if(multiplier > 0){
                        	// Winnings are recomputed from the stake and the compounded
                        	// multiplier, not added up: a 500-cent bet at multiplier 289 gives 500
                        	// * 289 / 100 = 1445 cents, shown as "$14.45".
                        	winnings = ((bet * multiplier) / 100);
                        }
                    }
                    else{
                        result = 4;
                        // reset streak to zero
                        winStreak = 0;
                    }
                        
                    flashPending = true;
                    timer = 8;
                }
            }
        }
        // Arrow bounce: starting at 0 with speed 6, the offset goes to 6, then 11, which is
        // clamped to 7 with speed -1. It then drops by 1 each tick to 0, where the speed resets to
        // 6.
        arrowOffset += arrowSpeed;
        if (arrowSpeed >= 2) {
            arrowSpeed--;
        }
        if (arrowOffset >= 8) {
            arrowSpeed = -1;
            arrowOffset = 7;
        }
        else if (arrowOffset < 0) {
            arrowOffset = 0;
            arrowSpeed = 6;
        }    	            
        // Steps the flip animation in the two flipping states; after the fourth step it settles
        // the reveal.
        if (state == GUESSING || state == DEALING) {
            frameCounter++;
            if (frameCounter == 5) {
                frameCounter = 0;
                if (flipFrame >= 0) {
                    flipFrame++; 
                    if (flipFrame == 4) {
                        flipFrame = -1;
                        if (state == GUESSING) {
                            // The message shows how the new card compares with the old one.
                            // Whether the guess won was already decided in onAction.
                            if (nextCard.isLowerThan(currentCard)) {
                                result = 1;
                            }
                            else if (nextCard.hasSameRank(currentCard)) {
                                result = 0;
                            }
                            else {
                                result = 2;
                            }                                                        
                            // Counts the replaced card as seen, for the odds denominator.
                            history.addElement(currentCard);                            
                            App.playSound(won?"win":"lose");                           
                            flashPending = true;
                            timer = 8;
                            state = RESULT;
                            // After a loss with less than $5 left, the next stake drops to the
                            // remaining cash.
                            if(cash < 500 && !won){
                                bet = cash;
                            }
                        }
                        else {
                            // The left card has turned face up, so the player can now choose a
                            // guess.
                            state = PLAYING;
                        }                                
                    }
                }
            }
        }
        if (state == ROLLING) {
            // Checked before sliding: once a winning guess brings the played count up to the goal,
            // the round ends in SUCCESS with the bonus set, and the return skips the slide.
            if(roundGoal >= 0 && roundsPlayed >= roundGoal && won){
                bonus = roundGoal * 1000;
                state = SUCCESS;
                App.playSound("win_round");
                return;
            }
            // The next card slides until it has moved one card width plus the 6-pixel gap, which
            // puts it over the left card.
            this.slideOffset += 4;
            if (this.slideOffset >= (cardBack.getWidth() + 6)) {
                // After a win the revealed card becomes the new current card and the run goes on.
                // The copy keeps currentCard separate from the object the next guess replaces.
                if (won) {                    
                    won = false;
                    state = PLAYING;
                    currentCard = nextCard.copy();
                    nextCard = null;
                    roundsPlayed++;
                }
                else {                    
                    // Any other way here ends the run: the streak, history, played count and
                    // uncollected winnings are cleared, and the deck is reshuffled with a new
                    // first card.
                    won = false;
                    // BROKE needs both no cash and no streak. Continuing from SUCCESS arrives here
                    // with the streak still above 0, so it returns to BETTING.
                    if(cash == 0 && winStreak == 0){
                        state = BROKE;
                        App.playSound("no_cash");                                                
                    }
                    else{
                        state = BETTING;
                        if(cash < 500){
                            bet = cash;
                        }
                        else{
                            bet = 500;
                        }
                    }
                    winStreak = 0;
                    history = new Vector();                    
                    roundsPlayed = 0;
                    deck.shuffle();
                    currentCard = deck.draw();
                    nextCard = null;
                    winnings = 0;
                }
            }
        }
    }

    /** Draws top bar text; always at y = 12. */
    private static void drawText(Graphics g, String s, int x, int y) {
	    	// The y argument is not used; only x moves the text.
	    	App.thinWhiteFont.drawText(g, s, x, 12);
    }

    /**
     * Draw all the game graphics at x, y.
     */
    public final void render(Graphics graphics, int contentAreaWidth, int contentAreaHeight) {
        //turn on fullscreen
        setFullScreenMode(true);
        
        // Layout uses the canvas size after full-screen mode is turned on, not the sizes saved in
        // the constructor.
        int sw = getWidth();
        int sh = getHeight();

        /*draw background rect*/
        if (App.background != null) {
            graphics.drawImage(App.background, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        else {
            // Green vertical gradient used when no background image is set.
            CardRenderer.drawGradient(graphics, 0, 0, sw, sh, 0x4DB132, 0x2E6C1E);
        }

        // Centres two cards and their 6-pixel gap: a 240-pixel screen with 70-pixel cards gives
        // (240 - 140 - 6) / 2 = 47.
        int px = ((sw - (cardBack.getWidth() << 1)) - 6) >> 1;

        int py = (sh - cardBack.getHeight()) >> 1;        
        // The card row is lifted 38 pixels so the 60-pixel panel below fits.
        py -= 38;        
        // Top-left of a 200 x 160 panel centred on the screen, used by the end-state panels.
        int lx = (sw - 200) >> 1;
        int ly = (sh - 160) >> 1;
                
        if (state == BETTING) {

            // draw card back            
            graphics.drawImage(cardBack, px, py, Graphics.TOP|Graphics.LEFT);
            // draw second card back
            graphics.drawImage(cardBack, px + cardBack.getWidth() + 6, py, Graphics.TOP|Graphics.LEFT);

            int panelWidth = 200;
            int panelHeight = 60;
            int panelXOffset = lx;
            int panelYOffset = (sh - panelHeight) - 70;
            CardRenderer.drawCardFrame(graphics, panelXOffset, panelYOffset, panelWidth, panelHeight);

            int xPos = 0, yPos = 0;

            // Place your bet
            xPos = panelXOffset + 15;
            yPos = panelYOffset + 20; 
            String betText = "Place Your Bet";
            App.menuFont.drawText(graphics, betText, xPos, yPos);
            
            // draw bet 
            xPos += App.menuFont.stringWidth(betText);
            // Only whole dollars are shown; 750 cents displays as "7".
            betText = Integer.toString(bet / 100);
            xPos = (xPos + (betArrows.getWidth()>>1)) + 10;
            // Centres the bet text over the arrow image: x plus (arrow width - text width) / 2.
            int betX = (xPos + (betArrows.getWidth() - App.menuFont.stringWidth(betText)>>1));
            App.menuFont.drawText(graphics, betText, betX, yPos);
            
            int betArrowY = yPos - 10;
            graphics.drawImage(betArrows, xPos, betArrowY, Graphics.TOP|Graphics.LEFT);
        }        
        else if (state == DEALING){
            int panelWidth = 200;
            int panelHeight = 60;
            int panelXOffset = lx;
            int panelYOffset = (sh - panelHeight) - 70;
            CardRenderer.drawCardFrame(graphics, panelXOffset, panelYOffset, panelWidth, panelHeight);
            
            // The current card is drawn first, and the card back or a fade frame covers it until
            // the flip ends.
            drawCard(graphics, currentCard, px, py);
            // next card face down
            graphics.drawImage(cardBack, px + cardBack.getWidth() + 6, py, Graphics.TOP|Graphics.LEFT);
            if (flipFrame == 0) {
                graphics.drawImage(cardBack, px, py, Graphics.TOP|Graphics.LEFT);
            }
            else {
                graphics.drawImage(cardBackFades[flipFrame - 1], px, py, Graphics.TOP|Graphics.LEFT);
            }        
        }        
        else if (state == PLAYING) {
            int panelWidth = 200;
            int panelHeight = 60;
            int panelXOffset = lx;
            int panelYOffset = (sh - panelHeight) - 70;

            drawCard(graphics, currentCard, px, py);
            // next card face down
            graphics.drawImage(cardBack, px + cardBack.getWidth() + 6, py, Graphics.TOP|Graphics.LEFT);           

            CardRenderer.drawCardFrame(graphics, panelXOffset, panelYOffset, panelWidth, panelHeight);
            int cy = panelYOffset + 15;
            // The guess label is centred on the screen, and the arrows are placed from its width.
            String msg = UiText.labelsBet[betChoice];
            
            int cx = (sw - App.menuFont.stringWidth(msg)) >> 1;

            App.menuFont.drawText(graphics, UiText.labelsBet[betChoice], cx, cy);
            graphics.drawImage(arrowLeft, cx - (arrowLeft.getWidth() + 8) - arrowOffset, cy, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(arrowRight, cx + App.menuFont.stringWidth(UiText.labelsBet[betChoice]) + 8 + arrowOffset, cy, Graphics.TOP|Graphics.LEFT);

            String label = "";

            // Shows the payout multiplier for the highlighted guess, formatted like money from
            // hundredths: an entry of 139 reads "x1.39", and the same-rank 1248 reads "x12.48".
            // Rows are picked by currentCard.getValue(); a 0 entry shows "x0". betChoice 3 leaves
            // the label empty.
            if (betChoice == 2 ) {
            	int maxWin = 0;
            	if(App.acesHigh) {
            		maxWin = payoutsAcesHigh[currentCard.getValue()][0];
            	} else {
            		maxWin = payoutsAcesLow[currentCard.getValue()][0];
            	}
                label = UiText.labelPays + " x" + formatMoney(maxWin);
            }
            else if (betChoice == 0) {
            	int minWin = 0;
            	if(App.acesHigh) {
            		minWin = payoutsAcesHigh[currentCard.getValue()][payoutColumn];
            	} else {
            		minWin = payoutsAcesLow[currentCard.getValue()][payoutColumn];
            	}
                label = UiText.labelPays + " x" + formatMoney(minWin);
            }
            else if (betChoice == 1) {   
                label = UiText.labelPays + " x" + formatMoney(sameMultiplier);							
            }
            App.textFont.drawText(graphics, label, (sw - App.textFont.stringWidth(label)) >> 1, (panelYOffset+panelHeight) - 20);
        }      
        else if(state == WINNER){
            int panelWidth = 200;
            int panelHeight = 160;
            int panelXOffset = lx;
            int panelYOffset = ly;
            
            drawCard(graphics, currentCard, px, py);
            // next card face down
            graphics.drawImage(cardBack, px + cardBack.getWidth() + 6, py, Graphics.TOP|Graphics.LEFT);
            CardRenderer.drawCardFrame(graphics, panelXOffset, panelYOffset, panelWidth, panelHeight);
            int cy = panelYOffset + 20;
            graphics.drawImage(youWin, (sw - youWin.getWidth()) >> 1, cy, Graphics.TOP|Graphics.LEFT);             
            cy += 22;
            // Uncollected winnings in cents, such as 1445 shown as "$14.45".
            String msg = "$" + formatMoney(winnings);
            int cx = (sw - App.menuFont.stringWidth(msg)) >> 1;
            
            App.menuFont.drawText(graphics, msg, cx, cy);        
            cy += App.menuFont.lineHeight + 10;
                                    
            String msg2 = "Continue Playing?";
            String[] lines = App.menuFont.wrapText(msg2, 170);
            
            for(int i = 0; i < lines.length; i++){
                cx = (sw - App.menuFont.stringWidth(lines[i])) >> 1;
                App.menuFont.drawText(graphics, lines[i], cx, cy);
                cy += App.menuFont.lineHeight + 1;
            }                       
        }
        else if(state == SUCCESS){
            int panelWidth = 200;
            int panelHeight = 160;
            int panelXOffset = lx;
            int panelYOffset = ly;
            
            drawCard(graphics, currentCard, px, py);
            // next card face down
            graphics.drawImage(cardBack, px + cardBack.getWidth() + 6, py, Graphics.TOP|Graphics.LEFT);
            CardRenderer.drawCardFrame(graphics, panelXOffset, panelYOffset, panelWidth, panelHeight);
            int cy = panelYOffset + 20;
            String msg = "Round Complete!";
            App.menuFont.drawText(graphics, msg, (sw - App.menuFont.stringWidth(msg)) >> 1, cy);
            cy += App.menuFont.lineHeight + 2;
            // The bonus is shown in whole dollars, while the total below includes cents.
            msg = "Bonus $" + bonus/100;
            App.menuFont.drawText(graphics, msg, (sw - App.menuFont.stringWidth(msg)) >> 1, cy);   
            cy += App.menuFont.lineHeight + 10;
            graphics.drawImage(youWin, (sw - youWin.getWidth()) >> 1, cy, Graphics.TOP|Graphics.LEFT);             
            cy += 17;
            int winTotal = winnings + bonus;
            msg = "$" + formatMoney(winTotal);
            int cx = (sw - App.menuFont.stringWidth(msg)) >> 1;
            App.menuFont.drawText(graphics, msg, cx, cy);	
            cy += App.menuFont.lineHeight + 10;
                    
            String msg2 = "Continue Playing?";
            String[] lines = App.menuFont.wrapText(msg2, 170);
            
            for(int i = 0; i < lines.length; i++){
                cx = (sw - App.menuFont.stringWidth(lines[i])) >> 1;
                App.menuFont.drawText(graphics, lines[i], cx, cy);
                cy += App.menuFont.lineHeight + 1;
            }                       
        }        
        else if (state == GUESSING) {       
                drawCard(graphics, currentCard, px, py);
                // The new card is drawn on the right and covered by the back or a fade frame while
                // flipFrame runs 0 to 3.
                drawCard(graphics, nextCard, px + cardBack.getWidth() + 6, py);
                
                if (flipFrame == 0) {
                    graphics.drawImage(cardBack, px + cardBack.getWidth() + 6, py, Graphics.TOP|Graphics.LEFT);
                }
                else {
                    graphics.drawImage(cardBackFades[flipFrame - 1], px + cardBack.getWidth() + 6, py, Graphics.TOP|Graphics.LEFT);
                }
        }
        else if (state == ROLLING) {
                drawCard(graphics, currentCard, px, py);
                // A card back is left in the right slot while the revealed card slides left over
                // the current card.
                graphics.drawImage(cardBack, px + cardBack.getWidth() + 6, py, Graphics.TOP|Graphics.LEFT);
                drawCard(graphics, nextCard, (px + cardBack.getWidth() + 6) - slideOffset, py);
        }
        else if (state == RESULT) {
                drawCard(graphics, currentCard, px, py);
                drawCard(graphics, nextCard, px + cardBack.getWidth() + 6, py);
                // Shake while the timer is above 0: odd ticks add 1 and even ticks subtract 1
                // before halving, so when the screen is 100 pixels wider than the image, x
                // alternates between 50 and 49.
                int offset = 0;
                if (timer > 0) {
                    if ((timer & 1) == 1) {
                            offset = 1;
                    }
                    else {
                            offset = -1;
                    }
                }
                if (result == 2) {
                    graphics.drawImage(higherMsg, (offset + (sw - higherMsg.getWidth())) >> 1, ((sh - higherMsg.getHeight()) >> 1) - 20, Graphics.TOP|Graphics.LEFT);
                }
                else if (result == 1) {
                    graphics.drawImage(lowerMsg, (offset + (sw - lowerMsg.getWidth())) >> 1, ((sh - lowerMsg.getHeight()) >> 1) - 20, Graphics.TOP|Graphics.LEFT);
                }
                else if (result == 0) {
                    graphics.drawImage(sameMsg, (offset + (sw - sameMsg.getWidth())) >> 1, ((sh - sameMsg.getHeight()) >> 1) - 20, Graphics.TOP|Graphics.LEFT);
                }
                else if (result == 3) {
                    graphics.drawImage(winMsg, (offset + (sw - winMsg.getWidth())) >> 1, ((sh - winMsg.getHeight()) >> 1) - 20, Graphics.TOP|Graphics.LEFT);
                }
                else if (result == 4) {
                    graphics.drawImage(loseMsg, (offset + (sw - loseMsg.getWidth())) >> 1, ((sh - loseMsg.getHeight()) >> 1) - 20, Graphics.TOP|Graphics.LEFT);					
                }
        }
        else if(state == BROKE){
            int panelWidth = 200;
            int panelHeight = 160;
            int panelXOffset = lx;
            int panelYOffset = ly;
            CardRenderer.drawCardFrame(graphics, panelXOffset, panelYOffset, panelWidth, panelHeight);   
            int cy = panelYOffset + 9;
            // Split by wrapText at 180 pixels and centred line by line.
            String msg = "Oh dear, you have lost all your money.\nPress Main Menu and try a New Game.";			
            String[] lines = App.textFont.wrapText(msg, 180);
            
            for(int i = 0; i < lines.length; i++){
                App.textFont.drawText(graphics, lines[i], (sw - App.textFont.stringWidth(lines[i])) >> 1, cy);
                cy += App.textFont.lineHeight;
            } 
        }
        // The end-state panels cover the screen, so the status bar is drawn only in play states.
        if( (state != WINNER && state != SUCCESS) && state != BROKE){

            // DRAW TOP BAR
            graphics.drawImage(topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
        
            if (blinking) {
                // Blinks the cash by skipping it on one tick in four of blinkTimer.
                if((blinkTimer % 4) != 0){
                    String msg2 = UiText.labelCash + " $" + formatMoney(cash);
                    drawText(graphics, msg2, 3, 12);
                }
            }else{
            	String msg2 = UiText.labelCash + " $" + formatMoney(cash);
                drawText(graphics, msg2, 3, 12);
            }
            
            String msg2 = UiText.labelBet + " $" + formatMoney(bet);               
            
            int msgX = ( (sw - App.textFont.stringWidth(msg2) )>>1)-5;
            
            drawText(graphics, msg2, msgX, 12);
        
            // Running winnings appear once a guess has been won in this run.
            if (winStreak > 0) {
                msg2 = UiText.labelWon + " $"  +formatMoney(winnings);
                drawText(graphics, msg2, 160, 12);
            }
            if(roundGoal >= 0){
                // Card count of the round, drawn only when a round goal is set.
                String cardText = UiText.fillPlaceholders(UiText.labelCardOf, Integer.toString(roundsPlayed), Integer.toString(roundGoal));
                msgX = (sw - App.menuFont.stringWidth(cardText))>>1;
                App.menuFont.drawText(graphics, cardText, msgX, topBar.getHeight() + 15);
            }            
        }
        
        
        // The odds panel is drawn over everything else, and its OK key replaces the state's soft
        // keys.
        if (showingOdds == true) {
            App.drawRightSoftKey(graphics, UiText.labelOk);
            drawCurrentCardPanel(graphics, sw, sh);
        }
        else{
            if (state == BETTING) {
                // action key
                App.drawRightSoftKey(graphics, UiText.labelMainMenu);
            }
            else if(state == PLAYING){	            	
                App.drawLeftSoftKey(graphics, UiText.labelHints);	            	
                App.drawRightSoftKey(graphics, UiText.labelMainMenu);
            }						
            else if(state == WINNER || state == SUCCESS){
                App.drawLeftSoftKey(graphics, UiText.labelYes);	            	
                App.drawRightSoftKey(graphics, UiText.labelNo);			
            }
            else if(state == BROKE){                
                App.drawRightSoftKey(graphics, UiText.labelMainMenu);
            }
        }
           
        // One-frame white flash; clearing the flag here limits it to a single frame.
        if(flashPending){
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, sw, sh);
            flashPending = false;
        }        
    }
    
    /** Formats an amount in cents as dollars, dropping zero cents. */
    private static String formatMoney(int cents) {
        // Handles both cents and hundredths of a unit: 695 gives "6.95", 500 gives "5", 45 gives
        // "0.45", 5 gives "0.05", and 0 gives "0.00".
        String str = Integer.toString(cents);
        
        String dollars = "";
        String message = "";
        if(str.length() > 2){			
            String cents2 = str.substring(str.length()-2, str.length());
            dollars= str.substring(0, str.length()-2);
            if(cents2.equals("00")){
                cents2 = "";
            }else{
                cents2 = "."+cents2;
            }            
            message = dollars + cents2;            
        }
        else if(str.length() == 2){ 
            message = "0." + str;
        }
        else if(str.length() == 1){
            message = "0.0" + str;
        }
        else{
            message = "0";
        }

        return message;
    }

    /**
     * A 200 x 250 panel centred on the screen, showing the current card and the wrapped odds text;
     * lines that would reach the last 16 pixels are not drawn.
     */
    private void drawCurrentCardPanel(Graphics g, int sw, int sh) {
        int ow = 200;
        int oh = 250;
        int ox = (sw - ow)>>1;
        int oy = (sh - oh)>>1;
        int cy = oy;
        CardRenderer.drawCardFrame(g, ox, oy, ow, oh);
        cy += 8;
        String msg = "Your current card";
        App.textFont.drawText(g, msg, (sw - App.textFont.stringWidth(msg))>>1, cy);
        cy += App.textFont.lineHeight + 5;
        drawCard(g, currentCard, ((sw - cardBack.getWidth()) >> 1), cy);
        cy += cardBack.getHeight() + 5;
        int i = 0;
        int maxi = oddsLines.length;
        for (; i < maxi; i++) {
                if (i >= 0 && cy < (oy + oh - 16) - App.textFont.lineHeight) {
                    App.textFont.drawText(g, oddsLines[i], ox + 40, cy);
                    cy += App.textFont.lineHeight;
                }
        }
    }	
    
    /**
     * Draw a card with its top-left corner at x,y: pips or face,
     * and the rank in both corners.
     */
    private void drawCard(Graphics g, Card card, int x, int y) {
        // The rank picks the pip layout. Ranks 1 to 13 are expected, because the corner arrays
        // hold 14 entries.
        int number = card.getRank();
        int suit = card.getSuit();
        // x and y are moved to the card centre, because the pip offsets are measured from there.
        x += cardFront.getWidth() >> 1;
        y += cardFront.getHeight() >> 1;
        g.drawImage(cardFront, x - (cardFront.getWidth() >> 1), y -
(cardFront.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        
        if (number == 1) {
            drawPip(g, suit, x, y, false, false);
        }
        else if (number == 2) {
            // Pip grid: columns at ±12 and rows at ±24 from the centre. Pips below the centre are
            // drawn upside down, as on printed cards.
            drawPip(g, suit, x, y - 24, false, false);
            drawPip(g, suit, x, y + 24, true, false);
        
        }
        else if (number == 3) {
            drawPip(g, suit, x, y - 24, false, false);
            drawPip(g, suit, x, y, false, false);
            drawPip(g, suit, x, y + 24, true, false);
        }
        else if (number == 4 || number == 5) {
            drawPip(g, suit, x - 12, y - 24, false, false);
            drawPip(g, suit, x - 12, y + 24, true, false);
            drawPip(g, suit, x + 12, y - 24, false, false);
            drawPip(g, suit, x + 12, y + 24, true, false);
            if (number == 5) {
                drawPip(g, suit, x, y, false, false);
            }
        }
        else if (number == 6 || number == 7 || number == 8) {
            drawPip(g, suit, x - 12, y - 24, false, false);
            drawPip(g, suit, x - 12, y, false, false);
            drawPip(g, suit, x - 12, y + 24, true, false);
        
            drawPip(g, suit, x + 12, y - 24, false, false);
            drawPip(g, suit, x + 12, y, false, false);
            drawPip(g, suit, x + 12, y + 24, true, false);
            if (number == 7 || number == 8) {
                drawPip(g, suit, x, y - 12, false, false);
                if (number == 8) {
                    drawPip(g, suit, x, y + 12, true, false);
                }
            }
        }
        else if (number == 9 || number == 10) {
            drawPip(g, suit, x - 12, y - 24, false, false);
            drawPip(g, suit, x - 12, y - 8, false, false);
            drawPip(g, suit, x - 12, y + 8, true, false);
            drawPip(g, suit, x - 12, y + 24, true, false);
            
            drawPip(g, suit, x + 12, y - 24, false, false);
            drawPip(g, suit, x + 12, y - 8, false, false);
            drawPip(g, suit, x + 12, y + 8, true, false);
            drawPip(g, suit, x + 12, y + 24, true, false);
            
            if (number == 9) {
                drawPip(g, suit, x, y, false, false);
            }
            else if (number == 10) {
                drawPip(g, suit, x, y - 18, false, false);
                drawPip(g, suit, x, y + 18, true, false);
            }
        }
        else if (number == 11 || number == 12 || number == 13) {
            // The face window sits 13 pixels in and 9 down from the card corner. The faces image
            // is shifted left by 36 per rank, so only the right picture falls inside the 36 x 65
            // clip.
            int fx = (x - (cardFront.getWidth() >> 1)) + 13;
            int fy = (y - (cardFront.getHeight() >> 1)) + 9;

            /* Set clip in order to only draw the actual face from the 
               face image sprite.
            */
            g.setClip(fx, fy, 36, 65);
            
            if (number == 11) {
                    /** Jack. */
                    g.drawImage(faces, fx, fy, Graphics.TOP | Graphics.LEFT);
            }
            else if (number == 12) {
                    /** Queen. */
                    g.drawImage(faces, fx- 36, fy, Graphics.TOP | Graphics.LEFT);
            }
            else {
                    /** King. */
                    g.drawImage(faces, fx - 72, fy, Graphics.TOP | Graphics.LEFT);
            }           
            
            // The clip is reset before the small corner pips, which set their own clip.
            g.setClip(0, 0, screenWidth2, screenHeight2);
            drawPip(g, suit, fx + 5, fy + 6, false, true);
            drawPip(g, suit, fx + (36 - 6), fy + (65 - 7), true, true);           
            
            // Suits 1 and 2 get a dark red frame around the face and the rest get black, matching
            // the red glyph rows chosen below.
            if (suit == 2 || suit == 1) {
                g.setColor(0xcc0000);
            }
            else {
                g.setColor(0);
            }
            g.drawRect(fx - 1, fy - 1, 37, 66);
        }

        // Rank glyphs are cut out the same way: clip a cornerWidths[number] x 9 box 4 pixels in
        // from the corner, then shift the numbers image left by cornerOffsets[number]. Suits 1 and
        // 2 use the rows 18 and 27 pixels down, and the others use rows 0 and 9. For a 10 the box
        // is 9 pixels wide and the image moves left 45.
        if (suit != 0 && suit != 3) {
            g.setClip(x - (cardFront.getWidth() >> 1) + 4, y - (cardFront.getHeight() >> 1) + 4, cornerWidths[number], 9);
            g.drawImage(numbers, (x - (cardFront.getWidth() >> 1) + 4) - cornerOffsets[number], (y - (cardFront.getHeight() >> 1) + 4) - 18, Graphics.TOP | Graphics.LEFT);

            g.setClip((x - (cardFront.getWidth() >> 1)) + cardFront.getWidth() - 4 - cornerWidths[number], (y - (cardFront.getHeight() >> 1)) + cardFront.getHeight() -
(4 + 9), cornerWidths[number], 9);
            g.drawImage(numbers, ((x - (cardFront.getWidth() >> 1)) + cardFront.getWidth() - 4 - cornerWidths[number]) - cornerOffsets[number], ((y - (cardFront.getHeight() >> 1)) + cardFront.getHeight() -
(4 + 9)) - 27, Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.setClip(x - (cardFront.getWidth() >> 1) + 4, y - (cardFront.getHeight() >> 1) + 4, cornerWidths[number], 9);
            g.drawImage(numbers, (x - (cardFront.getWidth() >> 1) + 4) - cornerOffsets[number], y - (cardFront.getHeight() >> 1) + 4, Graphics.TOP | Graphics.LEFT);
            
            g.setClip((x - (cardFront.getWidth() >> 1)) + cardFront.getWidth() - 4 - cornerWidths[number], (y - (cardFront.getHeight() >> 1)) + cardFront.getHeight() -
(4 + 9), cornerWidths[number], 9);
            g.drawImage(numbers, ((x - (cardFront.getWidth() >> 1)) + cardFront.getWidth() - 4 - cornerWidths[number]) - cornerOffsets[number], ((y - (cardFront.getHeight() >> 1)) + cardFront.getHeight() -
(4 + 9)) - 9, Graphics.TOP | Graphics.LEFT);
        }       
        // Leaves the clip at the full screen, so callers can draw freely afterwards.
        g.setClip(0, 0, screenWidth2, screenHeight2);
    }

    /**
     * Draw a card pip, x,y is center of pip.
     * Either normal or small size, optionally upside down.
     */
    private void drawPip(Graphics g, int suit, int x, int y, boolean flip, boolean small) {
        // The clip is the pip cell centred on x, y. The image is shifted so column suit, and the
        // lower row when flipped, falls inside it.
        if (small == true) {
            g.setClip(x - 5, y - 5, 11, 11);
            if (flip == true) {
                g.drawImage(suitsAlt, (x - 5) - (11 * suit), (y - 5) - 11, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(suitsAlt, (x - 5) - (11 * suit), (y - 5), Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            g.setClip(x - 6, y - 6, 12, 12);
            if (flip == true) {
                g.drawImage(suits, (x - 6) - (12 * suit), (y - 6) - 12, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(suits, (x - 6) - (12 * suit), (y - 6), Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, screenWidth2, screenHeight2);
    }

    /**
     * Add winnings to cash.
     */
    private void collectWinnings() {
        // The bonus is added with the winnings; it is only above 0 after SUCCESS.
        cash += winnings + bonus;
        winnings = 0;		
    }
    
    /**
     * Handle keyboard proxy actions.
     * softKey is 1 for the left soft key and 2 for the right one.
     */
    public final void onAction(int keyCode, int gameAction, int softKey) {  
        // While the odds panel is open it takes every key, and only the right soft key closes it.
        if(showingOdds){
            if(softKey == 2){
                showingOdds = false;
            }
            return;
        }
        // Left soft key: hints while guessing, or "yes, keep playing" at WINNER and SUCCESS.
        if(softKey == 1){                                    
            if (state == PLAYING) {
                for (int i = 0; i < odds.length; i++) {
                    odds[i] = -1;
                }
                // Odds in hundredths of a percent. The deck's count is divided by 52 per deck
                // minus the face-up card and the history: 20 lower cards with 50 unseen gives 20 *
                // 10000 / 50 = 4000, printed as "40%". Integer division drops the remainder.
                odds[0] = deck.countLower(currentCard) * 100 * 100 / (52 * deck.deckCount - 1 - history.size());
                odds[1] = deck.countMatchingRank(currentCard) * 100 * 100 / (52 * deck.deckCount - 1 - history.size());
                odds[2] = deck.countHigher(currentCard) * 100 * 100 / (52 * deck.deckCount - 1 - history.size());
                String info = "";							
                String text = App.acesHigh ? UiText.settingOptions[2][0] : UiText.settingOptions[2][1];
                info += "Aces are " + text + "\n\n";
                info += "Odds\n";
                info += UiText.guessOutcomes[0] + ": " + formatMoney(odds[0]) + "%\n";
                info += UiText.guessOutcomes[1] + ": " + formatMoney(odds[1]) + "%\n";
                info += UiText.guessOutcomes[2] + ": " + formatMoney(odds[2]) + "%\n\n";                

                // A recommendation is made only for a strict maximum; with a tie for the highest
                // odds, no guess is suggested.
                int biggestIndx = -1;

                if(odds[0] > odds[1] && odds[0] > odds[2]){
                    biggestIndx = 0;
                }
                if(odds[1] > odds[0] && odds[1] > odds[2]){
                    biggestIndx = 1;
                }
                if(odds[2] > odds[0] && odds[2] > odds[1]){
                    biggestIndx = 2;
                }                

                if(biggestIndx > -1){
                    info += "I recommend you go " + UiText.labelsBet[biggestIndx];
                    System.out.println(info);
                }
                // Wrapped at 140 pixels to fit the panel, whose lines start 40 pixels in.
                oddsLines = App.textFont.wrapText(info, 140);
                oddsScroll = 0;
                showingOdds = true;
            }
            else if(state == WINNER || state == SUCCESS){
                collectWinnings();
                // Choosing to continue after a completed round keeps the cash. A new round is then
                // started through the lost-run path of ROLLING: won is cleared here, so the deck is
                // reshuffled and the game returns to BETTING.
                if(state == SUCCESS){
                    won = false;
                    roundsPlayed = 0;
                    slideOffset = 0;
                    state = ROLLING;
                }
                else if(state == WINNER){
                    // Continuing from WINNER starts a new game with the collected cash as the
                    // stake pool.
                    startGame(cash, App.deckCount);
                }
                // Makes the cash blink to show the added money.
                blinking = true;
            }			
            return;
        }
        else if(softKey == 2){
            // "No" at WINNER or SUCCESS banks the winnings, resets the table and marks the game as
            // not running before leaving.
            if(state == WINNER || state == SUCCESS){
                collectWinnings();
                winStreak = 0;
                betChoice = 0;
                deck.shuffle();
                currentCard = deck.draw();
                nextCard = null;
                won = false;
                running = false;
            }
            else if(state == BROKE){
                if(startedBroke){
                    running = false;
                }
                else{
                    running = false;
                }
            }			
            else if( !(state == PLAYING || state == BETTING)){
                return;
            }
            // Hands control back to the owning game.
            game.goTo(1);
            return;
        }
        if (state == BETTING) {
            if (gameAction == Canvas.FIRE) {
                // The stake is taken from the cash when the deal starts, and the flip shows the
                // first card.
                this.frameCounter = -1;
                flipFrame = 0;
                this.state = DEALING;
                // The first card counts toward the round goal.
                roundsPlayed++;
                cash -= bet;
                App.playSound("coin");
            }			
            else if (gameAction == Canvas.UP) {
                // Raises by $5 while the bet stays within both the cash and $100.
                if (bet + 500 <= cash) {
                    if (bet + 500 <= 10000) {
                        bet += 500;
                    }
                }
            }
            else if (gameAction == Canvas.DOWN) {
                // Never lowers below $5. A bet already under $5 because cash is short stays where
                // it is.
                if (bet > 500) {
                    bet -= 500;
                }
            }
        }
        else if (state == PLAYING) {
            if (gameAction == Canvas.FIRE) {
                // Choosing collect ends the run with no bonus.
                if(this.betChoice == 3){
                    bonus = 0;
                    state = WINNER;
                    return;
                }
                
                frameCounter = -1;
                flipFrame = 0;
                this.state = GUESSING;
                // The outcome is decided here, when the card is drawn; the GUESSING flip and
                // RESULT messages only reveal it.
                nextCard = deck.draw();
                // the first card of a run starts the multiplier at 1
                if(roundsPlayed <= 1){
                    multiplier = 1;
                }
                if(nextCard != null){					
                    // Equal ranks win only the "same" guess, so a tie loses both lower and higher.
                    if ((nextCard.isLowerThan(currentCard) && betChoice == 0) || 
                        (nextCard.hasSameRank(currentCard) && betChoice == 1) || 
                        (nextCard.isHigherThan(currentCard) && betChoice == 2)) {                            
                        won = true;
                        if(betChoice == 1){                                
                            // Same-rank wins compound by 12.48: a second win after 139 gives 139 *
                            // 1248 / 100 = 1734.
                            multiplier *= sameMultiplier;
                            if(roundsPlayed > 1){
                                multiplier = multiplier / 100;
                            }                            
                        }
                        else if(betChoice == 0){
                        	int minWin = 0;
                        	if(App.acesHigh) {
                        		minWin = payoutsAcesHigh[currentCard.getValue()][payoutColumn];
                        	} else {
                        		minWin = payoutsAcesLow[currentCard.getValue()][payoutColumn];
                        	}
                            // A 0 table entry leaves the multiplier unchanged on a win.
                            if(minWin > 0){
                                multiplier *= minWin;
                                if(roundsPlayed > 1){
                                    multiplier = multiplier / 100;
                                }
                            }
                        }                            
                        else if(betChoice == 2){
                        	int maxWin = 0;
                        	if(App.acesHigh) {
                        		maxWin = payoutsAcesHigh[currentCard.getValue()][0];
                        	} else {
                        		maxWin = payoutsAcesLow[currentCard.getValue()][0];
                        	}
                            if(maxWin > 0){
                                multiplier *= maxWin;
                                if(roundsPlayed > 1){
                                    multiplier = multiplier / 100;
                                }
                            }
                        }
                    }
                    else {
                        won = false;
                    } 
                }
                return;
            }

            // Left and right cycle through guesses 0 to 2, adding 3 (collect) while there are
            // winnings: with no winnings, right from 2 wraps to 0, and left from 0 goes to 2, or
            // to 3 when there are winnings.
            if (gameAction == Canvas.LEFT) {
                betChoice--;
                if(betChoice == -1){
                    betChoice = winnings > 0?3:2;
                }
            }
            else if (gameAction == Canvas.RIGHT) {
                betChoice++;
                if(winnings > 0 && betChoice == 4){
                    betChoice = 0;
                }
                else if(winnings == 0 && betChoice == 3){
                    betChoice = 0;
                }
            }
        }
    }
    
    
    /**
     * Serialise the current game state for persisting on pause.
     */
    public final byte[] saveState() {
        ByteArrayOutputStream o;
        DataOutputStream d;
        try {						
            o = new ByteArrayOutputStream();
            d = new DataOutputStream(o);
            
            // The field order here must match loadState exactly. The deck bytes, preceded by
            // their length, are followed by the guess in play and its animation.
            d.writeInt(state);
            d.writeInt(cash);
            d.writeInt(bet);
            d.writeInt(winnings);
            d.writeInt(winStreak);
            d.writeInt(multiplier);
            // A card is written as its rank and then its suit, matching the order of the Card
            // constructor's arguments in loadState.
            d.writeInt(currentCard.getRank());
            d.writeInt(currentCard.getSuit()); 
            d.writeInt(roundsPlayed);
            d.writeInt(roundGoal);					
            d.writeInt(history.size());
            for(int i=0;i<history.size();i++){
                Card card = (Card)history.elementAt(i);
                d.writeInt(card.getRank());
                d.writeInt(card.getSuit());
            }
            // The deck writes its own byte form, with the length first so loadState can size its
            // buffer.
            byte[] binary = deck.toBytes();
            d.writeInt(binary.length);
            d.write(binary);
            d.writeBoolean(won);
            d.writeInt(bonus);
            // A card byte of 0 stands for no next card.
            d.writeByte(nextCard == null ? 0 : nextCard.toByte());
            d.writeInt(flipFrame);
            d.writeInt(timer);
            d.writeInt(result);
            return o.toByteArray();
        }
        catch(Exception e){
        }
        // Reached only when writing throws; callers then get null instead of bytes.
        return null;
    }
    
    /**
     * Restore the game state written by saveState.
     */
    public final void loadState(byte[] raw) {     
        DataInputStream d;		
        // Wraps the saved bytes, which must have been written by saveState.
        d = new DataInputStream(new ByteArrayInputStream(raw));       
        try {					
            state = d.readInt();
            cash = d.readInt();
            bet = d.readInt();
            winnings = d.readInt();
            winStreak = d.readInt();
            multiplier = d.readInt();
            // Java evaluates arguments left to right, so rank is read before suit, as written.
            currentCard = new Card(d.readInt(), d.readInt());
            roundsPlayed = d.readInt();
            roundGoal = d.readInt();
            int historySize = d.readInt();
            history = new Vector();
            for(int i = 0; i < historySize; i++){
                Card card = new Card(d.readInt(), d.readInt());
                history.addElement(card);
            }
            int deckLength = d.readInt();
            byte[] deckData = new byte[deckLength];
            // Fills the buffer with the deck's bytes so Config can rebuild the shuffled deck.
            d.read(deckData);
            deck = new Config(deckData);				
            won = d.readBoolean();
            bonus = d.readInt();
            byte next = d.readByte();
            // 0 restores "no next card", matching the byte saveState writes for null.
            nextCard = next == 0 ? null : new Card(next);
            flipFrame = d.readInt();
            timer = d.readInt();
            result = d.readInt();
        }
        catch (Exception ex) {
            // If reading fails partway, the fields read so far keep their new values and the rest
            // keep their old ones. Images, odds, betChoice and the odds panel are not part of the
            // save.
            ex.printStackTrace();
        }
    }

}
