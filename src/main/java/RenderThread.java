import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Runs the frame loop on its own thread for whichever Displayable is current. For a GameCanvas it
 * wakes the screen if it isn't visible, calls onReset, asks for a repaint, and waits briefly for
 * the paint. It then sleeps what is left of a 40 ms frame. Other displayables only make the thread
 * sleep. The loop ends when another thread sets stopped.
 */
public final class RenderThread extends Thread {
    private Display display;
    private Displayable currentScreen = null;
    private int frameDelay = 40;
    /**
     * Volatile so that a write from another thread, such as the app's destroy path, is seen by the
     * loop without locking.
     */
    volatile boolean stopped = false;
    private boolean paused = false;
    private int fps = 0;
    private int maxFps = 40;
    private long sleepTime = 0;
    
    public RenderThread(Display display) {
        this.display = display;
    }
     
    public final void run() {
        long fpstime = 0;
        long fpstime2 = 0;
        int fpscount = 0;
        
        fps = 0;

        // The screen is fetched again every frame, so a setCurrent from another thread takes
        // effect on the next frame.
        while (stopped != true) {
            try {
                long timeStart = System.currentTimeMillis();
                
                currentScreen = display.getCurrent();
                
                if (currentScreen != null && currentScreen instanceof GameCanvas) {
                    // The first frame on a screen that isn't yet visible calls showNotify itself
                    // instead of waiting for the system callback.
                    if (((GameCanvas)currentScreen).visible == false) {
                        ((GameCanvas)currentScreen).showNotify();
                        fps = 1;
                    }
                    
                    ((GameCanvas)currentScreen).onReset();
                    ((GameCanvas)currentScreen).painted = false;
                    ((GameCanvas)currentScreen).repaint();
                    
                    ((GameCanvas)currentScreen).serviceRepaints();
                                        
                    // wait for paint to be called, at most 7 x 5ms
                    for (int i = 0; i < 7; i++) {
                        // painted is cleared before the repaint request and polled here, so this
                        // waits up to 7 x 5 = 35 ms for the paint to finish.
                        if (((GameCanvas)currentScreen).painted == false) {
                            Thread.sleep(5);
                        } else {
                            break;
                        }
                    }
                    
                    ((GameCanvas)currentScreen).painted = true;
                    
                    // calculate our render time and adjust framerate if necessary 
                    long renderTime = System.currentTimeMillis() - timeStart;
                    // The frame time is fixed at 40 ms. For example, a 15 ms render sleeps 25 ms,
                    // and a 50 ms render doesn't sleep at all.
                    if (renderTime < frameDelay) {
                        sleepTime = frameDelay - renderTime;
                    } else {
                        sleepTime = 0;
                    }
                    
                    fps = maxFps;
                    
                    // now we'll sleep for the adjusted time 
                    try { Thread.sleep(sleepTime); } catch (Exception e) {}
                } else {
                    // we're not doing anything, so let's sleep 
                    try { Thread.sleep(frameDelay); } catch (Exception e) {}
                }
            } catch (Exception e) {
                // A frame that fails still waits out its frame time, so the loop does not spin.
                try { Thread.sleep(frameDelay); } catch (Exception e2) {}
            }
        }
    }
}
