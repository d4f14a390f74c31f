/*
 * Shows a logo above a message, centered on black, and calls showAd once the timeout has passed
 * since the screen appeared, or at once on a touch or an action key.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen extends GameCanvas {
    Image logo;
    Image message;
    private HiLo hilo = null;
    /**
     * Milliseconds before the screen moves on by itself. A value of 0 or less turns off the
     * automatic move.
     */
    private long timeout = -1;
    private long startTime = 0;

    public LogoScreen(HiLo hilo, int timeout) {
        super();
        setFullScreenMode(true);
        this.hilo = hilo;
        this.timeout = timeout;
    }
        
    public final void render(Graphics g, int sw, int sh) {
        final int pad = 20;
        
        g.setColor(0x0);
        g.fillRect(0, 0, sw, sh);
        
        // Centers the stack of logo, gap and message. For example, sh 320, a logo 100 high and a
        // message 40 high give y = (320 - 160) / 2 = 80, with the message at 200.
        int y = (sh - (logo.getHeight() + message.getHeight() + pad)) / 2;
        
        g.drawImage(logo, (sw - logo.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(message, (sw - message.getWidth()) / 2, y + logo.getHeight() + pad, Graphics.TOP | Graphics.LEFT);
    }

    public final void onOtherKey() {
    }
    
    public final void onShow() {
        // Starts the timeout clock each time the screen is shown.
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Runs once per frame, called by the render loop, so the timeout is checked about every frame.
     */
    public final void onReset() {
        if (timeout > 0 && (System.currentTimeMillis() - startTime) > timeout) {
            if (hilo != null) {
                hilo.showAd();
            }
        }
    }

    public final void onTouchBar(int y) {
        if (hilo != null) {
            hilo.showAd();
        }
    }

    public final void onAction(int keyCode, int gameAction, int softKey) {
        if (hilo != null) {
            hilo.showAd();
        }
    }
    
}
