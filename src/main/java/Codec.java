import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Static helpers: images, random numbers, angles, boxes, saved arrays, translucent fills and text layout. */
public final class Codec {
    /** Dialog colours picked by the palette markers of a dialog text. */
    public static int[] palette;
    /** Opening step of the box drawn by openBox; 0 starts a new box. */
    public static byte boxState;
    /** Start offset of each help page in the text given to paginate. */
    public static int[] pages;
    public static int pageIndex;

    private static final byte BOX_STEPS = 4;
    private static Random random;
    private static int[] sinTable;
    private static int[] rowBuffer;
    private static int transitionAlpha;

    public static void init() {
        random = new Random();
        palette = new int[] {0xFFFFFF, 0xFF0000, 0x00FF00, 0x00BBFF, 0xFFFF00, 0xFF8800};
        // sin of 0..90 degrees scaled by 1024
        sinTable = new int[91];
        for (int i = 0; i <= 90; i++) {
            sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 1024);
        }
        rowBuffer = new int[240];
    }

    /** Image /bin/image/NAME.png, or null when it cannot be read. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/bin/image/" + name + ".png");
        } catch (Exception e) {
            ErrorLog.logError("loadImage(): " + name);
            return null;
        }
    }

    public static int randomInRange(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    private static int sin(int deg) {
        deg = (deg % 360 + 360) % 360;
        if (deg <= 90) return sinTable[deg];
        if (deg <= 180) return sinTable[180 - deg];
        if (deg <= 270) return -sinTable[deg - 180];
        return -sinTable[360 - deg];
    }

    public static int projectX(int speed, int deg) {
        return speed * sin(deg + 90) >> 10;
    }

    public static int projectY(int speed, int deg) {
        return speed * sin(deg) >> 10;
    }

    /** Direction of (dx, dy) in degrees 0..359: 0 is +x, 90 is +y (down the screen). */
    public static int angle(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int a = 0;
        // smallest angle whose tangent reaches ay / ax
        while (a < 90 && ay * sinTable[90 - a] > ax * sinTable[a]) {
            a++;
        }
        if (dx >= 0) {
            return dy >= 0 ? a : (360 - a) % 360;
        }
        return dy >= 0 ? 180 - a : 180 + a;
    }

    /** Both boxes are {left, top, right, bottom}; touching edges count. */
    public static boolean intersects(short[] r, int[] v) {
        return r[0] <= v[2] && v[0] <= r[2] && r[1] <= v[3] && v[1] <= r[3];
    }

    public static void writeBytes(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    public static short[] readBytes(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /** Fills the area with a colour whose top byte is its alpha, one translucent row image at a time. */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (w > rowBuffer.length) {
            rowBuffer = new int[w];
        }
        for (int i = 0; i < w; i++) {
            rowBuffer[i] = argb;
        }
        Image row = Image.createRGBImage(rowBuffer, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(row, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** rect is {x, y, width, height}. */
    public static void fillPanel(Graphics g, short[] rect, int argb) {
        fillAlpha(g, rect[0], rect[1], rect[2], rect[3], argb);
    }

    /** Grows the box from its centre one step a frame; true once it is fully open. */
    public static boolean openBox(Graphics g, short[] rect, int argb) {
        if (boxState < BOX_STEPS) {
            boxState++;
        }
        int w = rect[2] * boxState / BOX_STEPS;
        int h = rect[3] * boxState / BOX_STEPS;
        fillAlpha(g, rect[0] + (rect[2] - w >> 1), rect[1] + (rect[3] - h >> 1), w, h, argb);
        return boxState >= BOX_STEPS;
    }

    /** Each later drawTransition darkens the frame on screen by alpha shifted down by steps. */
    public static void startTransition(byte steps, short alpha) {
        transitionAlpha = alpha >> steps;
    }

    public static void drawTransition(Graphics g) {
        fillAlpha(g, 0, 0, 240, 320, transitionAlpha << 24);
    }

    private static int lineHeight() {
        return BitmapFont.charW + 2;
    }

    private static int charWidth(char c) {
        return c < 127 ? BitmapFont.charW >> 1 : BitmapFont.charW;
    }

    /** End of the line that starts at start and fits width; a '\n' ends a line too. */
    private static int lineEnd(String text, int start, int width) {
        int x = 0;
        int i = start;
        while (i < text.length() && text.charAt(i) != '\n') {
            x += charWidth(text.charAt(i));
            if (x > width && i > start) {
                break;
            }
            i++;
        }
        return i;
    }

    private static int nextLine(String text, int end) {
        return end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
    }

    /**
     * Draws the lines from start to end, the first at offsetY below the rect's top; only lines
     * wholly inside the rect are drawn. Returns the height of all the lines.
     */
    private static int drawLines(Graphics g, String text, int start, int end, int offsetY, short[] rect, int anchor, int color) {
        int x = (anchor & Graphics.HCENTER) != 0 ? rect[0] + (rect[2] >> 1) : (anchor & Graphics.RIGHT) != 0 ? rect[0] + rect[2] : rect[0];
        int y = rect[1] + offsetY;
        int i = start;
        while (i < end) {
            int e = lineEnd(text, i, rect[2]);
            if (y >= rect[1] && y + lineHeight() <= rect[1] + rect[3]) {
                TextDraw.drawText(g, text.substring(i, e), x, y, anchor & (Graphics.HCENTER | Graphics.RIGHT), color);
            }
            y += lineHeight();
            i = nextLine(text, e);
        }
        return y - rect[1] - offsetY;
    }

    public static void drawWrapped(Graphics g, String text, short offsetY, short[] rect, int anchor, int color) {
        drawLines(g, text, 0, text.length(), offsetY, rect, anchor, color);
    }

    public static int drawWrapped(Graphics g, String text, short offsetY, short[] rect, int color) {
        return drawLines(g, text, 0, text.length(), offsetY, rect, Graphics.LEFT, color);
    }

    /** One line placed in the rect by anchor, moved right by offsetX and clipped to the rect. */
    public static void drawScrolled(Graphics g, String text, short offsetX, short[] rect, int anchor, int color) {
        int[] args = {0, 0, anchor, color, 0, 0};
        drawClipped(g, text, offsetX, rect, args);
    }

    public static void drawString(Graphics g, String text, short[] rect, int anchor, int color) {
        drawScrolled(g, text, (short) 0, rect, anchor, color);
    }

    /** Numbers in BitmapFont style (0 plain, 1 outlined, 2 gradient, 3 on a background). */
    public static void drawNumber(Graphics g, String text, short[] rect, int anchor, byte style) {
        int[] args = {0, 0, anchor, 0xFFFFFF, 0, style};
        drawClipped(g, text, 0, rect, args);
    }

    /** Places one line in the rect by its anchor and draws only the characters that lie inside the rect. */
    private static void drawClipped(Graphics g, String text, int offsetX, short[] rect, int[] args) {
        int anchor = args[2];
        int width = TextDraw.parseCode(text);
        int x = rect[0] + offsetX + ((anchor & Graphics.HCENTER) != 0 ? rect[2] - width >> 1 : (anchor & Graphics.RIGHT) != 0 ? rect[2] - width : 0);
        int first = 0;
        while (first < text.length() && x < rect[0]) {
            x += charWidth(text.charAt(first++));
        }
        int last = first;
        for (int right = x; last < text.length() && right + charWidth(text.charAt(last)) <= rect[0] + rect[2]; last++) {
            right += charWidth(text.charAt(last));
        }
        if (last > first) {
            args[0] = x;
            args[1] = rect[1] + ((anchor & Graphics.VCENTER) != 0 ? rect[3] >> 1 : (anchor & Graphics.BOTTOM) != 0 ? rect[3] : 0);
            args[2] = anchor & (Graphics.VCENTER | Graphics.BOTTOM);
            BitmapFont.drawText(g, text.substring(first, last), args);
        }
    }

    /** Splits text into pages of as many lines as fit the rect's height. */
    public static void paginate(String text, short[] rect) {
        int perPage = Math.max(1, rect[3] / lineHeight());
        int[] starts = new int[text.length() + 1];
        int count = 0;
        int i = 0;
        int line = 0;
        do {
            if (line % perPage == 0) {
                starts[count++] = i;
            }
            i = nextLine(text, lineEnd(text, i, rect[2]));
            line++;
        } while (i < text.length());
        pages = new int[count];
        System.arraycopy(starts, 0, pages, 0, count);
        pageIndex = 0;
    }

    public static void nextPage() {
        if (pageIndex < pages.length - 1) {
            pageIndex++;
        }
    }

    public static void prevPage() {
        if (pageIndex > 0) {
            pageIndex--;
        }
    }

    public static void drawPage(Graphics g, String text, short[] rect, int color) {
        int end = pageIndex + 1 < pages.length ? pages[pageIndex + 1] : text.length();
        drawLines(g, text, pages[pageIndex], end, 0, rect, Graphics.LEFT, color);
    }
}
