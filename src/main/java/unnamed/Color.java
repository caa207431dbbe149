/*
 * Holds one RGB integer in 0xRRGGBB form, with five shared colour constants created once in the
 * static initializer.
 */
package unnamed;

public final class Color
{

    public static final Color RED;
    public static final Color GREEN;
    public static final Color BLUE;
    public static final Color BLACK;
    public static final Color WHITE;
    private int rgb;

    public Color(int rgb)
    {
        this.rgb = rgb;
    }

    public final int getRgb()
    {
        return rgb;
    }

    static
    {
        RED = new Color(0xff0000);
        // 65280 is 0x00ff00 and 255 is 0x0000ff.
        GREEN = new Color(65280);
        BLUE = new Color(255);
        BLACK = new Color(0);
        WHITE = new Color(0xffffff);
    }
}
