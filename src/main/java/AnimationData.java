import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Animation set loaded from a binary stream.
 * Stores module references, frame layers, timed frame sequences, boxes
 * and per-group stats in packed byte/short/int arrays.
 */
public final class AnimationData {

    /** Copy of ids taken at load time */
    private short[] originalIds;

    /** Allocated on load, otherwise not used */
    private short[] spareIds;

    /** Number of animation entries */
    private short count;

    /** Animation indices */
    public short[] ids;

    /** Sub-indices read per animation entry (not used after loading) */
    private short[][] subIds;

    /** Additional animation indices per entry */
    private short[][] altIds;

    /** Number of module references */
    private short moduleCount;

    /**
     * Module references.
     * Value: mlgID (high 16) | moduleID (low 16)
     */
    private int[] moduleRefs;

    /** Number of frames */
    private short frameCount;

    /**
     * Two bytes per frame; the first is the index of the frame's bounding box.
     */
    private byte[] frameData;

    /** Number of layer entries drawn for each frame */
    private byte[] frameLengths;

    /** Start index into entries[] for each frame */
    private short[] frameStart;

    /** Total layer entries */
    private short entryCount;

    /**
     * Packed layer entries for each frame.
     *
     * bit 0-8:   y offset (signed)
     * bit 9-17:  x offset (signed)
     * bit 18-27: module reference index (→ moduleRefs[])
     * bit 28-30: draw transform
     */
    private int[] entries;

    /** Number of animation groups */
    public short groupCount;

    /** Maps group index → stats slot (for stats[] lookup) */
    private byte[] groupIndex;

    /** Number of (frame, event) steps per group */
    private byte[] groupSizes;

    /** Start index into pairs[] for each group */
    private short[] groupStart;

    /** Total pair entries */
    private short pairCount;

    /**
     * Two shorts per animation step.
     *
     * First short: bits 0-9 frame to display, bits 10-14 duration in ticks.
     * Second short: event value (0 = none), event type in bits 12-15.
     */
    private short[] pairs;

    /** Number of bounding box entries */
    private short boxCount;

    /** Number of hit box entries */
    private short hitCount;

    /** Bounding boxes, four shorts each */
    private short[] boxes;

    /** Hit boxes, four shorts each */
    private short[] hitBoxes;

    /** Number of stat entries (5 bytes each) */
    private short dataCount;

    /** Stat entries, 5 bytes per entry */
    private byte[] stats;

    // ================================================================
    // Frame display & advancement
    // ================================================================

    /**
     * Draw one animation tick and advance state.
     * Displays frame at current sequence position, then moves to next.
     */
    public final void drawAnimation(Graphics g, short slot, byte[] state,
                                    int cx, int cy, boolean mirror) {
        // The frame is drawn from the position held on entry, and only then does advance move the
        // state, so the first call shows step 0.
        drawFrame(g, slot, state[0], cx, cy, mirror);
        advance(slot, state);
    }

    /** Transform remapping used when drawing mirrored */
    private static final byte[] FRAME_ORDER = {4, 6, 5, 7, 0, 2};

    /**
     * Render a single frame at the given position.
     * Draws every layer entry of the frame.
     */
    public final void drawFrame(Graphics g, int slot, int seq, int cx, int cy, boolean mirror) {
        // Each step takes two shorts in pairs, so step seq starts at groupStart[slot] + 2 * seq.
        // For example, seq 3 in a group starting at 40 reads pairs[46]. The low 10 bits give a
        // frame index from 0 to 1023.
        int frame = pairs[groupStart[slot] + (seq << 1)] & 0x3ff;

        for (int i = 0; i < frameLengths[frame]; i++) {
            int e = frameStart[frame] + i;
            int modIdx = entries[e] >> 18 & 0x3ff;
            int xOff = entries[e] >> 9 & 0x1ff;
            int yOff = entries[e] & 0x1ff;
            int flip = entries[e] >> 28 & 7;

            // Sign-extend 9-bit offsets
            if ((xOff & 0x100) != 0) xOff |= 0xfffffe00;
            // For example, a raw 0x1FF becomes -1 and 0x100 becomes -256, so offsets span
            // -256..255.
            if ((yOff & 0x100) != 0) yOff |= 0xfffffe00;

            // The high half selects the model in ResourceLoader.models and the low half the module
            // passed to draw. The 0xffff mask keeps both in 0..65535 even when the int is
            // negative.
            int mlgId = moduleRefs[modIdx] >> 16 & 0xffff;
            int subId = moduleRefs[modIdx] & 0xffff;
            Model m = ResourceLoader.models[mlgId];

            // A missing model skips only this layer; the frame's remaining layers are still drawn.
            if (m == null) {
                ErrorLog.logError(
                        "drawFrame(), mlg = null, MLGID = " + mlgId +
                                ", moudleID = " + modIdx);
                continue;
            }

            if (mirror) {
                // Only transforms 0-4 are remapped through FRAME_ORDER; 5, 6 and 7 keep their
                // value.
                if (flip < 5) {
                    flip = FRAME_ORDER[flip];
                }
                // Mirroring reflects the layer about cx: xOff becomes -xOff minus the module's
                // horizontal extent. For transforms 6 and 7 that extent is taken from getHeight.
                // For example, xOff 10 with width 16 gives -26, so the layer covers -26..-10
                // instead of 10..26.
                if (flip == 6 || flip == 7) {
                    xOff = -xOff - m.getHeight(subId);
                } else {
                    xOff = -xOff - m.getWidth(subId);
                }
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), so the offsets position the
            // module's top-left corner.
            m.draw(g, subId, cx + xOff, cy + yOff, 20, flip);
        }
    }

    /**
     * Read the bounding box for the current animation frame.
     * The type parameter is ignored.
     */
    public final void getFrameBox(byte type, int slot, int seq, short[] box) {
        int pair0 = pairs[groupStart[slot] + (seq << 1)];
        int frame = pair0 & 0x3ff;
        // The box index is the first byte of the frame's two-byte record, read unsigned (0..255).
        // Each box is four shorts, so its offset is index * 4, and the caller's box array needs at
        // least four elements.
        int boxIdx = frameData[frame << 1] & 0xff;
        int off = boxIdx << 2;
        System.arraycopy(boxes, off, box, 0, 4);
    }

    // ================================================================
    // Timing & pair access
    // ================================================================

    /**
     * Check whether the given sequence position has an event.
     */
    public final boolean hasPairFlag(int slot, int seq) {
        // Any non-zero second short counts as an event, whatever its type bits hold.
        return pairs[groupStart[slot] + (seq << 1) + 1] != 0 ? true : false;
    }

    /**
     * Get the event value at the given position.
     * Only meaningful when hasPairFlag() returns true.
     */
    public final int getPairValue(int slot, int seq) {
        return pairs[groupStart[slot] + (seq << 1) + 1];
    }

    /**
     * Get the event type at the given position.
     * Only meaningful when hasPairFlag() returns true.
     */
    public final int getPairType(int slot, int seq) {
        int v = pairs[groupStart[slot] + (seq << 1) + 1];
        // Masking before the shift yields 0..15 even though the short was sign-extended to int.
        return (v & 0xf000) >> 12;
    }

    /** Total ticks for a full animation loop */
    public final int getTotalTicks(int slot) {
        int total = 0;
        for (int i = 0; i < groupSizes[slot]; i++) {
            // Duration is bits 10-14, so 0..31 ticks per step. For example, a first short of
            // 0x0C05 means frame 5 shown for 3 ticks.
            total += pairs[groupStart[slot] + (i << 1)] >> 10 & 0x1f;
        }
        return total;
    }

    /** Whether the given state is at the final tick of the group's animation */
    public final boolean isLastStep(int slot, byte[] state) {
        // Both the total and the step durations come from the given group. For example, with
        // durations 2 and 3 (total 5), state {1, 2} gives 2 + 2 = 4, which is total - 1, so the
        // result is true.
        int totalTicks = getTotalTicks(slot);
        int tickPos = 0;
        for (int i = 0; i < state[0]; i++) {
            tickPos += pairs[groupStart[slot] + (i << 1)] >> 10 & 0x1f;
        }
        tickPos += state[1];
        return tickPos == totalTicks - 1;
    }

    /** Number of frame sequences */
    public final int getPairCount(int slot) {
        return groupSizes[slot];
    }

    /** Duration (in ticks) for the given sequence position */
    public final int getDuration(int slot, int seq) {
        return pairs[groupStart[slot] + (seq << 1)] >> 10 & 0x1f;
    }

    /**
     * Advance state by one tick.
     * Wraps around to beginning when animation completes.
     */
    public final void advance(short slot, byte[] state) {
        // state[0] is the step index and state[1] the tick within that step. The check comes after
        // the increment, so a step of duration 0 still lasts one tick, the same as duration 1.
        state[1]++;
        int dur = pairs[groupStart[slot] + (state[0] << 1)] >> 10 & 0x1f;
        if (state[1] < dur) return;
        state[1] = 0;
        state[0]++;
        if (state[0] < groupSizes[slot]) return;
        // After the last step the state wraps to step 0, tick 0, so the animation loops forever.
        state[0] = 0;
    }

    // ================================================================
    // Binary blob reader
    // ================================================================

    /**
     * Deserialize from a big-endian DataInputStream.
     */
    public static final AnimationData read(DataInputStream in) throws IOException {
        AnimationData ad = new AnimationData();

        // Animation indices
        ad.count = in.readShort();
        // All counts come from signed readShort; a negative count makes the array allocation throw
        // NegativeArraySizeException.
        ad.ids = new short[ad.count];
        ad.originalIds = new short[ad.count];
        ad.subIds = new short[ad.count][];
        ad.altIds = new short[ad.count][];
        for (int i = 0; i < ad.count; i++) {
            ad.ids[i] = in.readShort();
            ad.originalIds[i] = ad.ids[i];
        }
        // These lists must be consumed here because every later section follows them in the
        // stream.
        for (int i = 0; i < ad.count; i++) {
            short s = in.readShort();
            ad.subIds[i] = new short[s];
            for (int j = 0; j < s; j++) {
                ad.subIds[i][j] = in.readShort();
            }
        }
        for (int i = 0; i < ad.count; i++) {
            // Unlike the sub-index lists, the alternate list length is a single signed byte.
            byte b = in.readByte();
            ad.altIds[i] = new short[b];
            for (int j = 0; j < b; j++) {
                ad.altIds[i][j] = in.readShort();
            }
        }

        // Module refs
        ad.moduleCount = in.readShort();
        ad.moduleRefs = new int[ad.moduleCount];
        for (int i = 0; i < ad.moduleCount; i++) {
            ad.moduleRefs[i] = in.readInt();
        }

        // Frame data
        ad.frameCount = in.readShort();
        ad.frameData = new byte[ad.frameCount << 1];
        in.readFully(ad.frameData);
        ad.frameLengths = new byte[ad.frameCount];
        in.readFully(ad.frameLengths);
        // The stream carries frameCount + 1 start offsets; all of them are read so the sections
        // after them stay aligned.
        ad.frameStart = new short[ad.frameCount + 1];
        for (int i = 0; i < ad.frameStart.length; i++) {
            ad.frameStart[i] = in.readShort();
        }

        // Frame entries
        ad.entryCount = in.readShort();
        ad.entries = new int[ad.entryCount];
        for (int i = 0; i < ad.entryCount; i++) {
            ad.entries[i] = in.readInt();
        }

        // Groups
        ad.groupCount = in.readShort();
        ad.groupIndex = new byte[ad.groupCount];
        in.readFully(ad.groupIndex);
        ad.groupSizes = new byte[ad.groupCount];
        in.readFully(ad.groupSizes);
        // As with frames, groupCount + 1 start offsets are stored and read.
        ad.groupStart = new short[ad.groupCount + 1];
        for (int i = 0; i < ad.groupStart.length; i++) {
            ad.groupStart[i] = in.readShort();
        }

        // Pairs
        ad.pairCount = in.readShort();
        // pairCount counts steps, and each step is two shorts.
        ad.pairs = new short[ad.pairCount << 1];
        for (int i = 0; i < ad.pairs.length; i++) {
            ad.pairs[i] = in.readShort();
        }

        // Boxes
        ad.boxCount = in.readShort();
        ad.hitCount = in.readShort();
        // Both counts precede the box data, and all bounding boxes come before all hit boxes.
        ad.boxes = new short[ad.boxCount << 2];
        ad.hitBoxes = new short[ad.hitCount << 2];
        for (int i = 0; i < ad.boxes.length; i++) {
            ad.boxes[i] = in.readShort();
        }
        for (int i = 0; i < ad.hitBoxes.length; i++) {
            ad.hitBoxes[i] = in.readShort();
        }

        // Stats
        ad.dataCount = in.readShort();
        // Five bytes per entry; getGroupType and getGroupParam read the first two.
        ad.stats = new byte[ad.dataCount * 5];
        in.readFully(ad.stats);

        // Spare
        AnimationData animationData = ad;
        if (ad.spareIds == null) {
            animationData.spareIds = new short[animationData.count];
        }
        short[] spare = new short[animationData.count];
        System.arraycopy(animationData.spareIds, 0, spare, 0, animationData.count);

        return ad;
    }

    /**
     * Mark all animation references as used in a bitmap.
     * Bit index = animation index; bitmap layout: long[] indexed by index/64.
     */
    public final void markBits(long[] bits) {
        for (int i = 0; i < ids.length; i++) {
            // The bits array must be longer than the largest id / 64. For example, id 130 sets bit
            // 2 of bits[2].
            bits[ids[i] / 64] |= 1L << (ids[i] % 64);
            for (int j = 0; j < altIds[i].length; j++) {
                bits[altIds[i][j] / 64] |= 1L << (altIds[i][j] % 64);
            }
        }
    }

    /**
     * Drops the drawing and lookup arrays, after which drawing or advancing would hit null. ids,
     * altIds, frameStart and groupStart are kept, so markBits still works.
     */
    public final void clear() {
        moduleRefs = null;
        frameData = null;
        frameLengths = null;
        entries = null;
        groupIndex = null;
        groupSizes = null;
        pairs = null;
        boxes = null;
        hitBoxes = null;
        stats = null;
    }

    // ================================================================
    // Stat accessors
    // ================================================================

    /** First stat byte of a group */
    public final short getGroupType(int slot) {
        // groupIndex picks the 5-byte stats entry; for example, slot index 2 reads stats[10]. Stat
        // bytes are signed, so stored values 0x80..0xFF come back negative.
        return (short) stats[groupIndex[slot] * 5];
    }

    /** Second stat byte of a group */
    public final short getGroupParam(int slot) {
        return (short) stats[groupIndex[slot] * 5 + 1];
    }
}
