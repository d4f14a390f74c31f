/*
 * Shows a centred logo and a studio name, then moves the game to screen 1. It moves after four
 * seconds or sooner on any action key or touch. Each time onReset runs it checks the timer, and
 * onShow restarts the timer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends GameCanvas
{
    public SplashScreen(HiLo hilo)
    {
        startTime = -1L;
        delayMillis = 4000L;
        finished = false;
        game = hilo;
    }

    public final void onReset()
    {
        // startTime begins at -1, so the first onReset starts the timer if onShow has not.
        if(startTime <= 0L)
        {
            startTime = System.currentTimeMillis();
            finished = false;
        }
        // The finished flag makes sure goTo(1) is called only once per showing.
        if(!finished && System.currentTimeMillis() - startTime > delayMillis)
        {
            finished = true;
            game.goTo(1);
        }
    }

    public final void onOtherKey()
    {
    }

    public final void onShow()
    {
        startTime = System.currentTimeMillis();
        finished = false;
    }

    public final void onAction(int keyCode, int gameAction, int softKey)
    {
        finished = true;
        game.goTo(1);
    }

    public final void render(Graphics g, int w, int h)
    {
        if(logo != null)
            g.drawImage(logo, (w - logo.getWidth()) / 2, (h - logo.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        if(App.menuFont != null)
            App.menuFont.drawText(g, "Acme Mobile Studio", w - App.menuFont.stringWidth("Acme Mobile Studio") >> 1, h - (App.menuFont.lineHeight << 1));
    }

    public final void onTouchBar(int y)
    {
        finished = true;
        game.goTo(1);
    }

    private HiLo game;
    Image logo;
    private long startTime;
    private long delayMillis;
    private boolean finished;
}
