/**
 * Holds the English display text and the settings tables for a card-guessing game's menus. The
 * label fields are non-final, so they can be reassigned, while the array references are final.
 * settingsNames, settingOptions, settingValues and settingHelpTexts run parallel by index, so
 * option j of setting i shows settingOptions[i][j] and stores settingValues[i][j].
 * fillPlaceholders fills the "$0" and "$1" markers in templates such as labelCardOf.
 */
public final class UiText {

   public static String labelSelect = "Select";
   public static String labelMainMenu = "Main Menu";
   public static String labelBack = "Back";
   public static String labelOk = "OK";
   public static String labelYes = "Yes";
   public static String labelNo = "No";
   public static String labelExit = "Exit";
   public static String labelSave = "Save";
   public static String labelHints = "Hints";
   
   public static String labelLoading = "Loading ...";

   public static String labelBet = "Bet:";
   public static String labelWon = "Won:";
   public static String labelCash = "Cash:";
   public static String labelCardOf = "Card $0 of $1";
   public static String labelPays = "Pays:";
   
   public static String saveWarning = "Saving these setting will force you to start a New Game.\n\nAre you sure you want to save these settings?";
   
   public static final String[] mainMenuItems = {"New Game", "Resume Game", "Settings", "Help", "About", "Exit"};
   /**
    * Identical to mainMenuItems apart from the extra entry at index 3, so every item after "Resume
    * Game" sits one index higher here.
    */
   public static final String[] mainMenuItemsWithMore = {"New Game", "Resume Game", "Settings", "Play More Games", "Help", "About", "Exit"};
   
   public static final String[] settingsNames = {"Sound", "Starting Cash", "Aces", "Cards per Round", "No of Decks"};
   public static final String[][] settingOptions = {{"On", "Off"}, {"$10", "$50", "$100", "$250", "$500"}, {"High", "Low"}, {"3", "6", "12", "24"}, {"1", "3", "6", "12"}};
   /**
    * Cash amounts are scaled by 100, so "$10" maps to 1000. Sound On maps to 100 and Off to 0,
    * while Aces High maps to 0 and Low to 1.
    */
   public static final int[][] settingValues = {{100, 0}, {10*100, 50*100, 100*100, 250*100, 500*100}, {0, 1}, {3, 6, 12, 24}, {1, 3, 6, 12}};
   
   public static final String[] guessOutcomes = {"Low Card", "Same Card", "High Card"};
   public static final String[] labelsBet = {"Lower", "Same", "Higher", "Cash Out"};
   
   public static final String[] settingHelpTexts = {
      "This option turns the sound effects On or Off.", 
      "Choose how much cash to start a game with (affects new games only).",
      "Choose if Aces are High or Low cards (affects new games only).",
      "Choose the number of cards dealt to you in a round (affects new games only).",
      "Choose the number of decks used in a game (affects new games only).",
   };
   
   public static final String[] helpMenuItems = {
      "How to Play",
      "Controls",
      "Settings",
   };

   public static String fillPlaceholders(final String string, final String str0, final String str1) {
      // Only the first "$0" and the first "$1" are replaced, in that order. ("Card $0 of $1", "3",
      // "12") gives "Card 3 of 12". A str0 that contains "$1" would itself be replaced in the
      // second pass.
      return replaceFirst(replaceFirst(string, "$0", str0), "$1", str1);
   }
   
   private static String replaceFirst(final String string, final String what, final String with) {
      final int i = string.indexOf(what);
      if (i >= 0) {
         StringBuffer sb = new StringBuffer(string.substring(0, i));
         // A null replacement just removes the marker.
         if (with != null) {
            sb.append(with);
         }
         sb.append(string.substring(i + what.length()));
         return sb.toString();
      } else {
         // Without the marker, the input string is returned as it is.
         return string;
      }
   }
}
