/*
 * Draws playing-card outlines and a vertical background gradient with MIDP Graphics. drawCard
 * first turns the anchor point into a top-left corner, then fills the card face and draws black,
 * light grey and dark grey edges with single corner pixels for rounded corners. drawCardFrame
 * reuses drawCard with a fixed width. drawCard ends by resetting the clip to the full screen size
 * held by GameCanvas, so any clip the caller had set is lost.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardRenderer
{
    public CardRenderer()
    {
    }

    public static void drawCard(Graphics g, int x, int y, int w, int h, int anchor, Image img_bg)
    {
        // Anything but VCENTER or BOTTOM keeps y as the top edge.
        if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            y -= h >> 1;
        else
        if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= h;
        // Anything but HCENTER or RIGHT keeps x as the left edge, so TOP|LEFT leaves x and y
        // unchanged.
        if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= w >> 1;
        else
        if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= w;
        // the background image is never used; the card face is always filled white
        img_bg = null;
        if(img_bg != null)
        {
            int i_clip = g.getClipX();
            int i_clip_y = g.getClipY();
            int i_clip_w = g.getClipWidth();
            int i_clip_h = g.getClipHeight();
            g.setClip(x + 2, y + 2, w - 4, h - 4);
            int w_bg = img_bg.getWidth();
            int h_bg = img_bg.getHeight();
            for(int y_draw = y + 2; y_draw < (y + h) - 4; y_draw += h_bg)
            {
                for(int x_draw = x + 2; x_draw < (x + w) - 4; x_draw += w_bg)
                    g.drawImage(img_bg, x_draw, y_draw, Graphics.TOP | Graphics.LEFT);

            }

            g.setClip(i_clip, i_clip_y, i_clip_w, i_clip_h);
        } else
        {
            g.setColor(0xffffff);
            g.fillRect(x + 2, y + 2, w - 4, h - 4);
        }
        // The outer border is black, and the right and bottom edges are two pixels thick.
        g.setColor(0);
        g.drawLine(x + 2, y, (x + w) - 4, y);
        g.drawLine(x, y + 2, x, (y + h) - 4);
        g.drawLine((x + w) - 1, y + 3, (x + w) - 1, (y + h) - 3);
        g.drawLine((x + w) - 2, y + 3, (x + w) - 2, (y + h) - 3);
        g.drawLine(x + 3, (y + h) - 2, (x + w) - 3, (y + h) - 2);
        g.drawLine(x + 3, (y + h) - 1, (x + w) - 3, (y + h) - 1);
        // A light grey line inside the top and left edges.
        g.setColor(0xd9d9d9);
        g.drawLine(x + 2, y + 1, (x + w) - 4, y + 1);
        g.drawLine(x + 1, y + 2, x + 1, (y + h) - 4);
        // A dark grey line inside the right and bottom edges, next to the thick black edge.
        g.setColor(0x777777);
        g.drawLine((x + w) - 3, y + 2, (x + w) - 3, (y + h) - 4);
        g.drawLine(x + 3, (y + h) - 3, (x + w) - 4, (y + h) - 3);
        // The lines from here on set single pixels at the four corners to round them off.
        g.setColor(0);
        g.drawLine(x + 1, y + 1, x + 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + 2);
        g.setColor(0xd9d9d9);
        g.drawLine(x + 2, y + 2, x + 2, y + 2);
        g.setColor(0);
        g.drawLine((x + w) - 4, y + 1, (x + w) - 3, y + 1);
        g.drawLine((x + w) - 3, y + 2, (x + w) - 2, y + 2);
        g.setColor(0xd9d9d9);
        g.drawLine((x + w) - 4, y + 2, (x + w) - 4, y + 2);
        g.setColor(0);
        g.fillRect((x + w) - 4, (y + h) - 4, 3, 3);
        g.setColor(0x777777);
        g.fillRect((x + w) - 4, (y + h) - 4, 1, 1);
        g.setColor(0);
        g.drawLine(x + 1, (y + h) - 4, x + 1, (y + h) - 3);
        g.drawLine(x + 2, (y + h) - 3, x + 2, (y + h) - 2);
        g.setColor(0xd9d9d9);
        g.drawLine(x + 2, (y + h) - 4, x + 2, (y + h) - 4);
        // This clip covers the whole screen, not the clip that was in place before the call.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void drawCardFrame(Graphics g, int x, int y, int w, int h)
    {
        // The width is always 200, whatever w is passed.
        drawCard(g, x, y, 200, h, Graphics.TOP | Graphics.LEFT, null);
    }

    // vertical gradient fading from (77, 177, 50) towards (46, 108, 30)
    public static void drawGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor)
    {
        int start_r = 77;
        int start_g = 177;
        int start_b = 50;
        int end_r = 46;
        int end_g = 108;
        int end_b = 30;
        // Steps are scaled by 100 to keep fractions in integer maths, and height must not be zero.
        // With height 100, r_step is -31, so row 50 gets 77 + (-1550 / 100) = 62.
        int r_step = ((end_r - start_r) * 100) / height;
        int g_step = ((end_g - start_g) * 100) / height;
        int b_step = ((end_b - start_b) * 100) / height;
        for(int row = 0; row < height; row++)
        {
            g.setColor(start_r + (row * r_step) / 100, start_g + (row * g_step) / 100, start_b + (row * b_step) / 100);
            // Each line runs from x 0 across the given width, at a y equal to the row index.
            g.drawLine(0, row, width, row);
        }

    }
}
