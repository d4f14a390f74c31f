/*
 * Draws the loading screen: the shared background with a centered label, a green gradient with the
 * label when only the font has loaded, and nothing before the font exists.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends GameCanvas {
    public final void render(Graphics g, int sw, int sh) {
        // Both fonts and images can still be null here, because this screen is shown before
        // resources finish loading.
        if (App.background != null && App.menuFont != null) {
            g.drawImage(App.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Centers the text. For example, sw 240 and a text width of 80 give x = 80.
            App.menuFont.drawText(g, UiText.labelLoading, (sw - App.menuFont.stringWidth(UiText.labelLoading)) / 2, (sh - App.menuFont.lineHeight) / 2);
        } else {
            if (App.menuFont != null) {
                CardRenderer.drawGradient(g, 0, 0, sw, sh, 0x4DB132, 0x2E6C1E);
                App.menuFont.drawText(g, UiText.labelLoading, (sw - App.menuFont.stringWidth(UiText.labelLoading)) / 2, (sh - App.menuFont.lineHeight) / 2);
            }
        }
    }
}
