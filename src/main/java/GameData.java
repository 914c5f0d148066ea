/*
 * Loads UI layout data and draws UI elements from it. load reads a string table with per-name
 * short arrays, then categories of 18-short entries into spriteDefs. It takes its renderer from
 * ResourceLoader split 1 and allocates per-group animation state, which every draw method needs.
 * Entries give a gate ([2] or [15]), a group ([3] or [16]), a frame ([4], -1 for animation), a
 * name index [8], a rectangle x, y, w, h in [9]..[12] and a size index [13]. Drawing centres the
 * frame on that rectangle and passes the name and size to LabelPainter.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameData
{
    public static short[][][] spriteDefs;
    private static String[] names;
    private static short[][] extraData;
    private static AnimationData renderer;
    /**
     * states[g] holds the frame index in [0] and the tick within that frame in [1] for group g;
     * drawCell advances them and resetCell rewinds them.
     */
    private static byte[][] states;

    // 按 spriteDefs[][][13] 索引，传给标签绘制
    private static int[] sizeTable = {
        20, 6, 36, 17, 3,
        65, 33, 24, 10, 40
    };

    /** Read UI data from a resource file and set up its renderer. */
    public static final void load(String fileName)
    {
        DataInputStream dis = null;

        try
        {
            dis = new DataInputStream(new String().getClass().getResourceAsStream(fileName));
            readNames(dis);
            readFrames(dis);

            // Split 1 must load before the renderer is read; states are then sized from its group
            // count.
            ResourceLoader.loadSplit((short)1);
            renderer = ResourceLoader.splitData[1];

            // States are allocated only on the first load, so later loads keep the running
            // animation state and its size.
            if (states == null)
                states = new byte[renderer.groupCount][2];

            dis.close();
        }
        catch (Exception e)
        {
            // A failed load prints the trace and leaves whatever was read so far.
            e.printStackTrace();
        }
    }

    private static void readNames(DataInputStream dis) throws IOException
    {
        short groupCount = dis.readShort();

        names = new String[groupCount];
        extraData = new short[groupCount][];

        for (int idx = 0; idx < groupCount; idx++)
        {
            short dataCount = dis.readShort();
            extraData[idx] = new short[dataCount];

            for (int p0 = 0; p0 < dataCount; p0++)
                extraData[idx][p0] = dis.readShort();

            // Per name the file holds a short count, that many shorts, then a modified-UTF-8
            // string.
            names[idx] = dis.readUTF();
        }
    }

    // 读取帧数据
    private static void readFrames(DataInputStream dis) throws IOException
    {
        short paletteCount = dis.readShort();
        spriteDefs = new short[paletteCount][][];

        for (int idx0 = 0; idx0 < paletteCount; idx0++)
        {
            short entryCount = dis.readShort();
            spriteDefs[idx0] = new short[entryCount][];

            for (int idx1 = 0; idx1 < entryCount; idx1++)
            {
                // Every entry is exactly 18 shorts, whatever number of fields a caller reads.
                spriteDefs[idx0][idx1] = new short[18];

                for (int idx2 = 0; idx2 < 18; idx2++)
                    spriteDefs[idx0][idx1][idx2] = dis.readShort();

                spriteDefs[idx0][idx1][9]  = (short)spriteDefs[idx0][idx1][9];
                spriteDefs[idx0][idx1][10] = (short)spriteDefs[idx0][idx1][10];
            }

            // Runs after each category is read, so it is called once per category with the whole
            // array, in which later categories are still null.
            LabelPainter.createNodes(spriteDefs);
        }
    }

    /** Compute the bounding rectangle for a sprite entry in the palette. */
    public static short[] getRect(int catIdx, int unitIdx)
    {
        short[] r = new short[4];

        // Units past the category's end give null; otherwise fields 9..12 are copied as x, y, w,
        // h.
        if (unitIdx < spriteDefs[catIdx].length)
            System.arraycopy(spriteDefs[catIdx][unitIdx], 9, r, 0, 4);
        else
            r = null;

        return r;
    }

    /** Compute the centre-X of a sprite's bounding box ({@code x + w/2}). */
    public static short getX(int catIdx, int unitIdx)
    {
        // Example: x 40 and w 30 give 40 + 15 = 55.
        return (short)(spriteDefs[catIdx][unitIdx][9] + (spriteDefs[catIdx][unitIdx][11] >> 1));
    }

    /** Return field 11 of entry [8][7]; the arguments are not used. */
    public static short getConstant(int catIdx, int unitIdx)
    {
        return spriteDefs[8][7][11];
    }

    /** Compute the centre-Y of a sprite's bounding box ({@code y + h/2}). */
    public static short getY(int catIdx, int unitIdx)
    {
        return (short)(spriteDefs[catIdx][unitIdx][10] + (spriteDefs[catIdx][unitIdx][12] >> 1));
    }

    /** Compute the size from a sprite entry in the palette. */
    private static int sizeFor(int catIdx, int unitIdx)
    {
        // Field 13 must lie in 0..9, the length of sizeTable.
        return sizeTable[spriteDefs[catIdx][unitIdx][13]];
    }

    /** Return field 14 of a sprite entry. */
    public static short getLayer(int catIdx, int unitIdx)
    {
        return spriteDefs[catIdx][unitIdx][14];
    }

    /** Draw a UI element and its label. */
    public static void drawObject(Graphics graphics, short catIdx, short unitIdx)
    {
        // Unit -1 marks an entry removed from the data; it is reported and nothing is drawn.
        if (unitIdx == -1)
        {
            System.out.println("ui数据已经被逻辑删除");
            return;
        }

        if (spriteDefs[catIdx][unitIdx][2] >= 0)
        {
            short groupId = spriteDefs[catIdx][unitIdx][3];
            short frameId = spriteDefs[catIdx][unitIdx][4];

            if (spriteDefs[catIdx][unitIdx][2] >= 0)
            {
                short[] r = getRect(catIdx, unitIdx);
                int cx = r[0] + (r[2] >> 1);
                int cy = r[1] + (r[3] >> 1);
                // Frame -1 plays the group's animation with its shared state; any other value
                // draws that single frame.
                if (frameId == -1)
                    renderer.drawAnimation(graphics, groupId, states[groupId], cx, cy, false);
                else
                    renderer.drawFrame(graphics, groupId, frameId, cx, cy, false);
            }
        }

        // A negative name index means the element has no label.
        if (spriteDefs[catIdx][unitIdx][8] >= 0)
            LabelPainter.drawText(graphics, names[spriteDefs[catIdx][unitIdx][8]], catIdx, unitIdx, sizeFor((int)catIdx, (int)unitIdx), 47104|1023);
    }

    public static void drawAt(Graphics graphics, short catIdx, int unitIdx)
    {
        // This variant takes its group from field 16 and gates on field 15, while the frame still
        // comes from field 4.
        short groupId = spriteDefs[catIdx][unitIdx][16];
        short frameId = spriteDefs[catIdx][unitIdx][4];

        if (spriteDefs[catIdx][unitIdx][15] >= 0)
        {
            short[] r = getRect(catIdx, unitIdx);
            int cx = r[0] + (r[2] >> 1);
            int cy = r[1] + (r[3] >> 1);
            if (frameId == -1)
                renderer.drawAnimation(graphics, groupId, states[groupId], cx, cy, false);
            else
                renderer.drawFrame(graphics, groupId, frameId, cx, cy, false);
        }

        if (spriteDefs[catIdx][unitIdx][8] >= 0)
            LabelPainter.drawText(graphics, names[spriteDefs[catIdx][unitIdx][8]], (int)catIdx, (int)unitIdx, sizeFor((int)catIdx, (int)unitIdx), 16776960);
    }

    public static void drawInRect(Graphics g, int num, int i, short[] def)
    {
        // Centres on the given rectangle rather than the entry's own, and the entry always comes
        // from category 7.
        int x = (short)(def[0] + (def[2] >> 1));
        int y = (short)(def[1] + (def[3] >> 1));
        int id = 7;

        short cid = spriteDefs[id][i][3];
        short fid = spriteDefs[id][i][4];
        if (fid == -1)
            renderer.drawAnimation(g, cid, states[cid], x, y, false);
        else
            renderer.drawFrame(g, cid, fid, x, y, false);
    }

    // frameId 小于 0 时逐帧播放动画，未播完返回 false；[2] 小于 0 时不画并返回 false
    public static boolean drawCell(Graphics graphics, int key, int unitIdx)
    {
        short groupId = spriteDefs[key][unitIdx][3];
        short frameId = spriteDefs[key][unitIdx][4];

        if (spriteDefs[key][unitIdx][2] < 0)
            return false;

        short[] r = getRect(key, unitIdx);
        int p0 = r[0] + r[2] / 2;
        int p9 = r[1] + r[3] / 2;

        // Example: with 3 frames and frame 2 lasting 4 ticks, calls return false until the state
        // reaches frame 2 tick 3; from then on the last frame is drawn and true returned without
        // advancing.
        if (frameId < 0)
        {
            renderer.drawFrame(graphics, groupId, states[groupId][0], p0, p9, false);
            if (states[groupId][0] < renderer.getPairCount(groupId) - 1
                || states[groupId][1] < renderer.getDuration(groupId, states[groupId][0]) - 1)
            {
                // Advancing after drawing means each call shows the current frame before moving
                // on.
                renderer.advance(groupId, states[groupId]);
                return false;
            }
        }
        else
            renderer.drawFrame(graphics, groupId, frameId, p0, p9, false);

        return true;
    }

    public static final void resetCell(int group, int frame)
    {
        // Rewinds the group's shared state, so any other entry using the same group restarts too.
        if (spriteDefs[group][frame][2] >= 0)
        {
            short g = spriteDefs[group][frame][3];
            states[g][0] = 0;
            states[g][1] = 0;
        }
    }

    /** Draw a menu UI component in the given region with optional text. */
    public static boolean drawUnit(Graphics graphics, short catIdx, short unitIdx, boolean anchored)
    {
        if (unitIdx == -1)
        {
            System.out.println("ui数据已经被逻辑删除");
            // Removed entries count as finished, so callers waiting for true move on.
            return true;
        }

        // A still-running animation returns false before the label is drawn, so the label appears
        // only once the animation has finished.
        if (spriteDefs[catIdx][unitIdx][2] >= 0)
            if (!drawCell(graphics, catIdx, unitIdx))
                return false;

        if (anchored && spriteDefs[catIdx][unitIdx][8] >= 0)
            LabelPainter.drawText(graphics, names[spriteDefs[catIdx][unitIdx][8]], catIdx, unitIdx, sizeFor((int)catIdx, (int)unitIdx), 47104|1023);

        return true;
    }
}
