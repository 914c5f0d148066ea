/*
 * Thin wrapper over BitmapFont: init loads the font and creates a shared six-int argument buffer,
 * drawText fills that buffer with the target box, and parseCode returns BitmapFont's measurement.
 */
import javax.microedition.lcdui.Graphics;

public final class TextDraw {
    private static int[] buffer;

    // init：加载字体并分配参数缓冲。
    public static final void init() {
        BitmapFont.loadFont();
        buffer = new int[6];
    }

    /**
     * 绘制字符串
     *
     * @param g    要绘制到的图形
     * @param text 字符串
     */
    public static void drawText(Graphics g, String text, int xx, int yy, int w, int h) {
        // init must run first because the buffer is created there. Slots 0 to 3 hold x, y, width
        // and height, slot 5 is reset to 0, and slot 4 is not set here.
        buffer[5] = 0;
        buffer[0] = xx;
        buffer[1] = yy;
        buffer[2] = w;
        buffer[3] = h;
        BitmapFont.drawText(g, text, buffer);
    }

    /**
     * 交由 BitmapFont 计算字符串
     */
    public static final short parseCode(String s) {
        return BitmapFont.measureText(s);
    }
}
