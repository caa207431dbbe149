package unnamed;

import javax.microedition.lcdui.Graphics;

// How an element's background is filled: one colour, or nothing when the colour is -1.
public class ColorScheme {

    public final int color;
    public int x, y;

    public ColorScheme(int color) {
        this.color = color;
    }

    public void paint(Graphics g, int left, int top, int width, int height) {
        if (color != -1) {
            g.setColor(color);
            g.fillRect(left, top, width, height);
        }
    }
}
