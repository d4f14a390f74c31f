import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the screen flow. goTo picks a state and run() does the loading for it on a worker
 * thread: 0 startup, 1 settings menu, 3 continue game, 4 new game, 666 exit.
 */
public class HiLo extends MIDlet implements Runnable {
   
    private int state;
    private Display display;

    private SplashScreen splashScreen;
    private MenuScreen settings;
    private LoadingScreen loadingScreen;
    private LogoScreen logoScreen;
   
    private RenderThread renderThread;
    public HiLoCanvas game;
    
    
    public final void goTo(final int state) {
        // The loading screen is made current before the worker starts, so the slow work below
        // happens behind it.
        display.setCurrent(loadingScreen);
        this.state = state;
        // A new worker thread is started on every call, and it reads the state field written just
        // above.
        Thread th = new Thread(this);
		th.start();
    }

    public void run() {
        try {
        // setCurrent takes effect asynchronously, so this polls every 10 ms until the loading
        // screen is really showing.
        while (display.getCurrent() != loadingScreen) //hold on until loadingscreen appears
            try { Thread.sleep(10); } catch (Exception e) {}
        
        if (state == 0) {
            // startup: load resources, settings and the saved game, then show the splash screen
            App.loadAppProperties(this);
            App.loadResources();
            settings = new MenuScreen(this);
            
            try {
                // The settings record holds one int per entry of optionValues, in array order.
                // If the record is shorter, readInt throws and applyOptions is skipped.
                if (RecordStoreHelper.hasRecordStore("hilosettings")) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(RecordStoreHelper.loadRecord("hilosettings")));
                    for (int i = 0; i < settings.optionValues.length; i++) {
                        settings.optionValues[i] = dis.readInt();
                    }
                }
                settings.applyOptions();
            } catch (Exception e) { e.printStackTrace(); } 
            
            // Any failure reading the saved game falls back to a fresh canvas, so game is never
            // null after startup.
            try {
                //load saved state
                if (RecordStoreHelper.hasRecordStore("gamedata")) {
                    byte[] data = RecordStoreHelper.loadRecord("gamedata");
                    game = new HiLoCanvas(this);
                    game.loadState(data);
                    // Marks the restored game as running, so the exit path writes it back again.
                    setGameRunning(true);
                } else {
                    game = new HiLoCanvas(this);
                }
            } catch (Exception e) {
                game = new HiLoCanvas(this);
            }
            
            splashScreen = new SplashScreen(this);
            splashScreen.logo = App.loadImage("/splash.png");
            display.setCurrent(splashScreen);
        } else if (state == 1) {
            // settings menu
            //destroy 
            if (splashScreen != null) {
                // Drops the splash image and the game images before the menu images and yellow
                // fonts load, so both sets are not held at once.
                splashScreen.logo = null;
                System.gc();
                splashScreen = null;
            }
            //if game object is not null, release 
            if (game != null) {
                game.releaseImages();
            }
            System.gc();
            
            App.loadYellowFonts();
            settings.loadImages();
            display.setCurrent(settings);
        } else  if (state == 666) {
            // exit: save the game and show the logo screen
            settings.unloadImages();
            App.releaseFonts();
            System.gc();
            
            try {
                // Only a game flagged running is saved. A game never started leaves the old record
                // untouched.
                if (game.running) {
                    RecordStoreHelper.saveRecord(game.saveState(), "gamedata");
                }
            } catch (Exception e) { e.printStackTrace(); }
            logoScreen = new LogoScreen(this, 5000);
            try {
                // If either image fails to load, the logo screen is still shown with whatever
                // loaded.
                logoScreen.logo = Image.createImage("/handyx.png");
                logoScreen.message = Image.createImage("/handyx_msg.png");
            } catch (Exception e) {}
            display.setCurrent(logoScreen);
        } else if (state == 4) {
            // new game
            App.releaseFonts();
            game.loadImages();
            System.out.println("Starting Cash: " + App.startingCash);
            game.startGame(App.startingCash, App.deckCount);
            display.setCurrent(game);
            
        } else if (state == 3) {
            // continue game
            App.releaseFonts();
            game.loadImages();
            
            display.setCurrent(game);
        }
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    public final void showAd() {
        // Stops the render thread and saves options before control passes to VservManager.
        destroyApp(false);
        configHashTable = new Hashtable();
        configHashTable.put("appId", "YOUR_VSERV_APP_ID");
        configHashTable.put("viewMandatory", "true");
        new VservManager(this, configHashTable).showAtEnd();
        
    }
    
    public void pauseApp() {        
        // Until VservManager.startMainApp is set, pause does nothing.
        if(!VservManager.startMainApp) {
            return;
        }
        pauseMainApp();
    }
    
    public void destroyApp(boolean unconditional) {
        destroyMainApp(unconditional);
    }

    public void constructorMainApp() {
        state = 0;
        display = Display.getDisplay(this);
        renderThread = new RenderThread(display);
        renderThread.start();
        // loadingScreen must exist before goTo, which makes it current straight away.
        loadingScreen = new LoadingScreen();
        goTo(0);
    }
    
    protected void startApp() {
        if(VservManager.startMainApp) {
            startMainApp();
            return;
        }
        // Static guard, so showAtStart runs at most once per process even if startApp is called
        // again.
        if(isStartInstanceRunning == true)
            return;
        isStartInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("appId", "YOUR_VSERV_APP_ID");
        configHashTable.put("viewMandatory", "true");
        new VservManager(this, configHashTable).showAtStart();
        
        return;
    }
    
    public void destroyMainApp(boolean cond) {
        // The render loop checks this flag once per frame, so it ends after the current frame.
        // Both are still null when the app ends before the main app has started and loaded.
        if (renderThread != null) renderThread.stopped = true;
        if (settings != null) settings.saveOptions();
    }
    
    public void startMainApp() {
    }

    public void pauseMainApp() {
    }

    static Hashtable configHashTable;
    static boolean isStartInstanceRunning = false;

    /**
     * Sets the game's running flag, which decides whether exit saves.
     */
    public final void setGameRunning(boolean value) {
        game.running = value;
    }

    /**
     * While input is disabled, keys and touches do not reach the screens.
     */
    public final void setInputEnabled(boolean value) {
        GameCanvas.inputEnabled = value;
    }

}
