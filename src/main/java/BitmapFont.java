/*
 * Renders text from a monochrome glyph atlas. loadFont reads the glyph size, a table of character
 * codes and one bitmap per glyph into static fields that every later call shares, so it must run
 * first. drawText measures the string and shifts the position by the anchor. It then rasterises
 * each glyph into a fresh ARGB buffer in one of four styles and blits it with drawRGB. Characters
 * below 127 take half the cell width, and buffer pixels left at 0 are fully transparent.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap glyph font renderer -- draws text using packed monochrome glyph data from a binary font atlas.
 *
 * <p>Supports 4 rendering styles: normal, outlined, gradient-filled
 * and with background colour.
 */
public final class BitmapFont
{
    public static byte charW;
    private static byte bytesPerRow;
    private static short[] unicodeIds;
    private static byte[] glyphData;
    private static String fontPath = "/bin/font.bin";
    private static int textLen, rndWidth, rndHeight;
    private static String textBuffer;
    private static int[] pixelBuf;

    // Pre-computed gradient palette for GRADIENT style
    private static int[][] gradColors = {
        { 0xFFBBFF00, 0xFFAAFF11, 0xFF99FF22, 0xFF88FF33, 0xFF77FF44,
          0xFF66FF55, 0xFF55FF66, 0xFF44FF77, 0xFF33FF88, 0xFF22FF99,
          0xFF11FFAA, 0xFF00FFBB }
    };

    /** Load and decode a .bin font atlas from classpath, parsing glyph width, Unicode-to-index mapping, and packed pixel data. */
    protected static void loadFont()
    {
        DataInputStream dis = null;
        // The resource holds a width byte, a short glyph count, that many short codes, then every
        // glyph's rows back to back.
        dis = new DataInputStream(new String().getClass().getResourceAsStream(fontPath));

        try
        {
            // 读取字模宽度
            charW      = dis.readByte();
            // Bytes per glyph row is the width rounded up to whole bytes: charW 12 gives ((11 >>
            // 3) + 1) = 2, and charW 17 gives 3.
            bytesPerRow = (byte)(((charW - 1) >> 3) + 1);

            // 读取字模Unicode值
            short size = dis.readShort();
            // findGlyph does a binary search on this table, so the codes must be stored in
            // ascending signed-short order.
            unicodeIds = new short[size];
            for (int idx = 0; idx < size; idx++)
                unicodeIds[idx] = dis.readShort();

            // 读取字模象素信息
            glyphData = new byte[size * (charW * ((charW - 1 >> 3) + 1))];
            for (int idx = 0; idx < size; idx++)
                dis.readFully(glyphData, idx * charW * bytesPerRow, charW * bytesPerRow);

            dis.close();
        }
        catch (Exception e)
        {
            // A read error only prints a message; fields set before the failure keep their new
            // values.
            System.out.println("字库初始化失败！");
        }
    }

    /** Measure the pixel width of the given text string (full-width = charW, half-width = charW/2). */
    protected static final short measureText(String text)
    {
        short len, idx;

        // Walks the string from the end, adding half a cell for codes below 127 and a full cell
        // otherwise; with charW 12, an ASCII letter followed by a CJK character measures 6 + 12 =
        // 18. The sum is kept in a short.
        for (len = 0, idx = (short)text.length(); --idx >= 0; len += (text.charAt(idx) < 127) ? charW >> 1 : charW);

        return len;
    }

    /**
     * Render text to the Graphics with the specified style, anchor and immediate position.
     *
     * @param g    Graphics object to draw into.
     * @param txt  Text string to render.
     * @param args Immediate data: [x, y, anchor, color1, color2, style].
     *             Style constants: 0 = NORMAL, 1 = OUTLINED, 2 = GRADIENT,
     *             3 = WITH BACKGROUND COLOUR.
     */
    protected static final void drawText(Graphics g, String txt, int[] args)
    {
        textBuffer = txt;
        textLen = textBuffer.length();
        rndWidth = measureText(textBuffer);
        // The outlined style needs one extra row above and below the glyph cell for its border.
        rndHeight = args[5] == 1 ? charW + 2 : charW;

        // 1 水平居中, 8 右对齐, 2 垂直居中, 32 底对齐
        args[0] -= (args[2] & 1) != 0 ? rndWidth >> 1 : (args[2] & 8) != 0 ? rndWidth : 0;
        // The anchor shifts args[0] and args[1] in place, so the caller's array holds the top-left
        // corner afterwards; width 30, x 100 and anchor bit 1 give x 85. Horizontal centre wins
        // over right when both bits are set.
        args[1] -= (args[2] & 2) != 0 ? rndHeight >> 1 : (args[2] & 32) != 0 ? rndHeight : 0;

        pixelBuf = null;
        // A new buffer starts all zero, which drawRGB with alpha processing shows as transparent.
        pixelBuf = new int[rndWidth * rndHeight];

        // 画字
        int x = 0;
        switch (args[5])
        {
            case 0: // 无轮廓标准字
                // withAlpha rewrites the caller's colour slots as well.
                args[3] = withAlpha(args[3]);
                for (int idx0 = 0; idx0 < textLen; idx0++)
                {
                    char ch;
                    // On a code missing from the table findGlyph still returns the last probed
                    // index, so some glyph is drawn.
                    int idx1 = findGlyph((short)(ch = textBuffer.charAt(idx0)));
                    int len  = (int)((ch < 127) ? charW >> 1 : charW);

                    // Bit p1 of row p0 is tested most-significant first: column 0 is mask 128 of
                    // the row's first byte, column 9 is mask 64 of its second.
                    for (int p0 = charW - 1; p0 >= 0; p0--)
                        for (int p1 = len - 1; p1 >= 0; p1--)
                            if ((glyphData[idx1 * charW * bytesPerRow + p0 * bytesPerRow + (p1 >> 3)] & 128 >> (p1 & 7)) != 0)
                                pixelBuf[p1 + p0 * rndWidth + x] = args[3];
                    x += len;
                }
                break;
            case 1: // 有轮廓字
                args[3] = withAlpha(args[3]);
                args[4] = withAlpha(args[4]);
                // Starting x at rndWidth moves every glyph down one buffer row, leaving the first
                // and last rows free for the top and bottom outline.
                x = rndWidth;
                for (int idx0 = 0; idx0 < textLen; idx0++)
                {
                    char ch;
                    int idx1 = findGlyph((short)(ch = textBuffer.charAt(idx0)));
                    int len  = (int)((ch < 127) ? charW >> 1 : charW);

                    for (int p0 = charW - 1; p0 >= 0; p0--)
                        for (int p1 = len - 1; p1 >= 0; p1--)
                            if ((glyphData[idx1 * charW * bytesPerRow + p0 * bytesPerRow + (p1 >> 3)] & 128 >> (p1 & 7)) != 0)
                            {
                                int p2 = p1 + (p0 * rndWidth) + x;
                                pixelBuf[p2] = args[3];
                                // Side neighbours stay within the current glyph's columns. Only
                                // pixels still 0 take the outline colour, so foreground set
                                // earlier is kept, while later foreground pixels overwrite
                                // outline.
                                if (p1 > 0)                 if (pixelBuf[p2 - 1] == 0) pixelBuf[p2 - 1] = args[4];
                                if (p1 < len - 1)           if (pixelBuf[p2 + 1] == 0) pixelBuf[p2 + 1] = args[4];
                                // Vertical neighbours stay inside the buffer because of the
                                // one-row margin above and below.
                                if (pixelBuf[p2 - rndWidth] == 0) pixelBuf[p2 - rndWidth] = args[4];
                                if (pixelBuf[p2 + rndWidth] == 0) pixelBuf[p2 + rndWidth] = args[4];
                            }
                    x += len;
                }
                break;
            case 2: // 支持渐变字
                for (int idx0 = 0; idx0 < textLen; idx0++)
                {
                    char ch;
                    int idx1 = findGlyph((short)(ch = textBuffer.charAt(idx0)));
                    int len  = (int)((ch < 127) ? charW >> 1 : charW);

                    for (int p0 = charW - 1; p0 >= 0; p0--)
                        for (int p1 = len - 1; p1 >= 0; p1--)
                            if ((glyphData[idx1 * charW * bytesPerRow + p0 * bytesPerRow + (p1 >> 3)] & 128 >> (p1 & 7)) != 0)
                                pixelBuf[p1 + p0 * rndWidth + x] = gradColors[args[4]][p0];
                    x += len;
                }
                break;
            case 3: // 带背景色字
                args[3] = withAlpha(args[3]);
                args[4] = withAlpha(args[4]);
                for (int idx0 = 0; idx0 < textLen; idx0++)
                {
                    char ch;
                    int idx1 = findGlyph((short)(ch = textBuffer.charAt(idx0)));
                    int len  = (int)((ch < 127) ? charW >> 1 : charW);

                    for (int p0 = charW - 1; p0 >= 0; p0--)
                        for (int p1 = len - 1; p1 >= 0; p1--)
                            if ((glyphData[idx1 * charW * bytesPerRow + p0 * bytesPerRow + (p1 >> 3)] & 128 >> (p1 & 7)) != 0)
                                pixelBuf[p1 + p0 * rndWidth + x] = args[3];
                            else
                                pixelBuf[p1 + p0 * rndWidth + x] = args[4];
                    x += len;
                }
                break;
        }

        // Scan length equals rndWidth, so the buffer is read as one rndWidth by rndHeight image
        // with alpha.
        g.drawRGB(pixelBuf, 0, rndWidth, args[0], args[1], rndWidth, rndHeight, true);
    }

    private static final int withAlpha(int rgb)
    {
        // A colour whose alpha byte is 0 is treated as opaque RGB: 0x00FF00 becomes 0xFF00FF00,
        // and any non-zero alpha is kept as given.
        return (rgb & 0xFF000000) != 0 ? rgb : rgb | 0xFF000000;
    }

    private static final int findGlyph(short ch)
    {
        int lo = 0;
        int hi = unicodeIds.length - 1;
        int mid = -1;

        while (lo <= hi)
        {
            mid = (lo + hi) >> 1;
            if (unicodeIds[mid] == ch) return mid;
            else if (unicodeIds[mid] > ch) hi = mid - 1;
            else if (unicodeIds[mid] < ch) lo = mid + 1;
        }

        // On a miss this is the last probed index; an empty table returns -1.
        return mid;
    }
}
