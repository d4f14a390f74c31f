/*
 * Holds the program's shared state in static fields: game settings, shared fonts and images, and
 * one SoundManager. loadResources has to run before soft keys are drawn or sound is played or
 * changed, because it creates the menu font and the sound manager. loadYellowFonts and
 * releaseFonts are a pair that load and free only the two yellow fonts. loadAppProperties copies
 * two application descriptor properties into the showMore, gmgUrl and ignoreExitRequest flags.
 * Images or sounds that fail to load are logged and left out; no exception is raised.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class App {

    public static boolean showMore = false;
    public static String gmgUrl = "http://www.mobilegames.example";
    public static boolean ignoreExitRequest = false;
    
    public static boolean soundEnabled = true;
    public static int startingCash = UiText.settingValues[1][2];
    public static boolean acesHigh = true;
    public static int cardsPerRound = UiText.settingValues[3][0];
    public static int deckCount = UiText.settingValues[4][0];
    private static boolean debugEnabled = true;
    
    public static int defaultVolume = 100;              // default sound effects volume 0 - 100
    private static SoundManager soundManager = null;
    private static String soundExtension = "mp3";
    private static String soundMimeType = "audio/mpeg";
    private static String soundPath = "/sounds/";
 
    public static Font  menuFont;
    public static Font  menuFontDim;
    public static Font  yellowFont;
    public static Font  yellowFontDisabled;
    public static Font  textFont;
    public static Font  thinWhiteFont;
    
    public static Image background;
    
    private static Random random = new Random();

    public static Image scroller = null;
    
    /**
     * Returns a value from 0 to |range|-1 by taking the remainder of a random int and dropping its
     * sign. For example, nextInt -7 with range 5 gives -7 % 5 = -2, which becomes 2. A range of 0
     * is caught first, because % 0 would throw ArithmeticException.
     */
    public static int randomInt(final int range) {
        if (range == 0) {
            debugLog("Sanity check " + range);
            return 0;
        } else {
            return Math.abs(random.nextInt() % range);
        }
    }
    
    public static void loadResources() {
        System.out.println("Start loadRes");
        // The existing manager is kept on later calls, so the player it holds survives a reload of
        // fonts and images.
        if (soundManager == null) {
            soundManager = new SoundManager();
        }
        menuFont = new Font("/fonts/komik");
        menuFontDim = new Font("/fonts/komik_disabled");
        textFont = new Font("/fonts/komik_thin");
        thinWhiteFont = new Font("/fonts/komik_thin_white");
        
        scroller = loadImage("/scroller.png");
        
        background = loadImage("/bg.png");
        loadImage("/mesh_alpha4.png");
        System.out.println("END loadRes");
    }
    
    public static void loadYellowFonts() {
        yellowFont = new Font("/fonts/komik_yellow");
        yellowFontDisabled = new Font("/fonts/komik_yellow_disabled");
    }
    
    /**
     * Frees only the yellow fonts. The other fonts stay loaded until the program ends.
     */
    public static void releaseFonts() {
        if (yellowFont != null) {
            yellowFont.release();
        }
        if (yellowFontDisabled != null) {
            yellowFontDisabled.release();
        }
        
        System.gc();
    }
    
    public static void loadAppProperties(MIDlet midlet) {
        try {
            String s = midlet.getAppProperty("Sprite-GMG-URL");
            if (s != null) s = s.trim();

            // When the property is absent or set to the word disable, showMore is cleared and
            // gmgUrl keeps its previous value.
            if (s != null && s.equals("disable") == false) {
                showMore = true;
                gmgUrl = s;
            } else {
                showMore = false;
            }
            
            // ignore exit request property
            String ie = midlet.getAppProperty("Sprite-GMG-IgnoreExitRequest");
            if (ie != null) ie = ie.trim();

            // Only an exact true or false, after trimming, changes the flag. Any other value
            // leaves it as it was.
            if (ie != null) {
                if (ie.equals("true")) {
                    ignoreExitRequest = true;
                } else if (ie.equals("false")) {
                    ignoreExitRequest = false;
                }
            }
        } catch (Exception e) {}
    }
    
    /**
     * Returns null when the resource is missing or can't be decoded. Callers must check for null
     * before drawing.
     */
    public static Image loadImage(final String filename) {
        Image img = null;
        try {
            img = Image.createImage(filename);
        } catch (Exception e) {
            debugLog("Unable to load image: " + filename);
        }
        
        return img;
    }

    private static String lastText = "";
    private static int lastTextWidth = 0;
    
    public static void drawLeftSoftKey(Graphics g, String text) {
        menuFont.drawText(g, text, 3, GameCanvas.screenHeight - menuFont.lineHeight - 1);
    }
    public static void drawRightSoftKey(Graphics g, String text) {
        // The width is measured again only when the label changes, so redrawing the same label
        // each frame skips stringWidth.
        if (text.equals(lastText) == false) {
            lastText = text;
            lastTextWidth = menuFont.stringWidth(text);
        }
        // Right-aligned 3 px from the screen edge. For example, a screen 240 wide and a label 50
        // wide give x = 187.
        menuFont.drawText(g, lastText, GameCanvas.screenWidth - 3 - lastTextWidth, GameCanvas.screenHeight - menuFont.lineHeight - 1);
    }
    
    public static void playSound(String sound) {
        String filename = sound + "." + soundExtension;
        
        // With sound off, the call does nothing. Any playback failure, including a manager that
        // hasn't been created yet, is printed and ignored.
        if (soundEnabled) {
            try
            {
                System.out.println("Playing " + soundPath + filename + " (" + soundMimeType + ")");
                soundManager.playSound(soundPath + filename, soundMimeType, 1);
            }
            catch (Exception playsoundex)
            {
                System.out.println("Unable to play " + filename);
            }
        }
    }
    
    /**
     * A volume of 0 means sound off, not silent playback. Other values are passed on and clamped
     * to 0-100 by SoundManager.
     */
    public static void setSoundVolume(final int volume) {
        if (volume == 0) {
            soundEnabled = false;
            soundManager.setVolumeEnabled(false);
        } else {
            soundEnabled = true;
            soundManager.setVolumeEnabled(true);
            soundManager.setVolume(volume);
        }
    }
    
    public static void debugLog(String text) {
        if (debugEnabled) System.out.println(text);
    }
    
}
