/*
 * A full-screen MIDP canvas base class that turns the platform's paint, visibility, key and
 * pointer callbacks into a smaller set of hooks for subclasses. The screen size and the input flag
 * are static, so every canvas shares them. paint records the size and then calls render. A key
 * press is turned into a game action plus a soft-key number (0 none, 1 left, 2 right, 3 extra
 * action, 4 clear) and passed to onAction, while a key release only calls onOtherKey. When input
 * is disabled, key events and pointer presses are dropped, but pointer releases still arrive.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas {

   public boolean painted = false;
   public boolean visible = false;
   
   /**
    * Shared by all canvases. The constructor sets both sizes, and paint may enlarge them later.
    */
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   /** Set through HiLo.setInputEnabled. */
   static boolean inputEnabled = true;
   
   // KEY CODES ===============================================================
   
   private static int[] leftSoftKeys = new int[] {
      -6,
      -21,
      -202,
      21,
   };
   
   /**
    * Raw key codes that count as the right soft key and give softKey 2.
    */
   private static int[] rightSoftKeys = new int[] {
      -7,
      -22,
      -203,
      22,
   };
   
   /**
    * Raw key codes that give softKey 3.
    */
   private static int[] extraActionKeys = new int[] {
      -11,
   };
   
   /**
    * Raw key codes that give softKey 4.
    */
   private static int[] clearKeys = new int[] {
      -8,
      -204,
   };
   
   public GameCanvas() {
      super();
      // Full-screen mode is set before the size is read. paint rechecks the size, because the
      // height can grow after this point.
      setFullScreenMode(true);
      screenWidth = getWidth();
      screenHeight = getHeight();
      System.out.println("GameCanvas() constructor called for " + this.getClass().getName());
   }
   
   public void onShow() {
      // Implement
   }
   
   public final void showNotify() {
      // onShow runs only when the canvas moves from hidden to shown, so a repeated showNotify
      // without a hideNotify between them does not call it again.
      if (!visible) {
         onShow();
      }
      visible = true;
   }
   
   public final void hideNotify() {
      visible = false;
   }
   
   public abstract void render(Graphics g, int width, int height);
   
   public void onReset() {
      // Implement
   }
   
   public void onAction(int keyCode, int gameAction, int softKey) {
      // Implement
   }
   
   public void onOtherKey() {
      // Implement
   }
   
   public void onTouchBar(int y) {
      // Implement
   }
   
   public void onPointerRelease() {
      // Implement
   }

   public final void paint(Graphics g) {
      // The stored size only grows. A height of 300 from the constructor and 320 at paint time
      // updates both fields, while a smaller height leaves them unchanged.
      if (getHeight() > screenHeight) {
         screenWidth = getWidth();
         screenHeight = getHeight();
      }
      render(g, screenWidth, screenHeight);
      // Set only after render returns normally.
      painted = true;
   }
   
   public final void pointerPressed(int x, int y) {
      if (!inputEnabled) {
         return;
      }
      // A touch in the bottom 20 pixels acts as a soft key. The left half sends softKey 1 and the
      // right half sends softKey 2, while any higher touch is passed on as a touch-bar position.
      if (y > screenHeight - 20) {
         // With screenWidth 240, x from 1 to 119 gives softKey 1. Both x == 0 and x from 120 up
         // give softKey 2.
         if (x > 0 && x < screenWidth >> 1) {
            onAction(0, 0, 1);
         } else {
            onAction(0, 0, 2);
         }
      } else {
         onTouchBar(y);
      }
   }
   
   public final void pointerReleased(int x, int y) {
      // inputEnabled is not checked here.
      onPointerRelease();
   }

   public final void keyPressed(int keyCode) {
      handleKey(keyCode, true);
   }
   
   public final void keyReleased(int keyCode) {
      handleKey(keyCode, false);
   }
   
   private final void handleKey(int keyCode, boolean pressed) {
      if (!inputEnabled) {
         return;
      }
      int softKey = 0;
      int gameAction = 0;
      try {
         // getGameAction can throw for a key code it does not recognise. That case is treated as
         // no game action.
         gameAction = getGameAction(keyCode);
      } catch (Exception e) {
         gameAction = 0; 
      }
      // The number keys replace whatever game action the device mapped them to.
      switch (keyCode) {
         // Arrow Keys
         case KEY_NUM2:
            gameAction = UP;
            break;
         case KEY_NUM8:
            gameAction = DOWN;
            break;
         case KEY_NUM4:
            gameAction = LEFT;
            break;
         case KEY_NUM6:
            gameAction = RIGHT;
            break;
         case KEY_NUM5: // Fire
            gameAction = FIRE;
            break;
      }
      // Soft, extra action and clear keys
      if (gameAction != UP && gameAction != DOWN && gameAction != LEFT && gameAction != RIGHT) {
         
         boolean isExtraActionKey = false;
         for (int i = 0; i < extraActionKeys.length; i++) {
            if (keyCode == extraActionKeys[i]) {
               isExtraActionKey = true;
            }
         }
         if (isExtraActionKey) {
            softKey = 3;
         }
         
         boolean isClearKey = false;
         for (int i = 0; i < clearKeys.length; i++) {
            if (keyCode == clearKeys[i]) {
               isClearKey = true;
            }
         }
         if (isClearKey) {
            softKey = 4;
         }
         
         boolean isLeftSoftKey = false;
         for (int i = 0; i < leftSoftKeys.length; i++) {
            if (keyCode == leftSoftKeys[i]) {
               isLeftSoftKey = true;
            }
         }
         if (isLeftSoftKey) {
            softKey = 1;
         }
         
         boolean isRightSoftKey = false;
         for (int i = 0; i < rightSoftKeys.length; i++) {
            if (keyCode == rightSoftKeys[i]) {
               isRightSoftKey = true;
            }
         }
         if (isRightSoftKey) {
            softKey = 2;
         }
         
      }
      // A release carries no key data to the subclass.
      if (pressed) {
         onAction(keyCode, gameAction, softKey);
      } else {
         onOtherKey();
      }
   }
   
}
