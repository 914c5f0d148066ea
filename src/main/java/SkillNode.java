/*
 * Holds one node's current level and completion state, draws its cells through GameData and maps
 * key presses to values from LabelPainter.modeData. The row used is chosen by nodeId and level.
 * drawState must be called repeatedly until finished is set, and reset clears the node for another
 * run.
 */
import javax.microedition.lcdui.Graphics;

public final class SkillNode {

    public byte type;
    public byte level;
    public byte parentId;
    private byte[] frames;
    public byte nodeId;
    public boolean finished;
    private byte flags = 0;
    private static final int[] keyCodes = {1, 2, 4, 8, 20608, 8192,};

    /**
     * The short is narrowed to a byte for nodeId, while the full value indexes ImageData.data.
     */
    public SkillNode(short s) {
        this.nodeId = (byte) s;
        frames = ImageData.data[s];
    }

    /**
     * Every cell is drawn, and only the cell whose index equals level goes through drawAt.
     */
    public final void draw(Graphics g) {
        for (short i = 0; i < GameData.spriteDefs[nodeId].length; i++) {
            if (i == level) {
                GameData.drawAt(g, nodeId, level);
            } else {
                GameData.drawObject(g, nodeId, i);
            }
        }
    }

    public final void reset() {
        this.finished = false;
        for (short i = 0; i < GameData.spriteDefs[nodeId].length; i++) {
            GameData.resetCell(this.nodeId, i);
        }
    }

    public final void drawState(Graphics g) {
        boolean flag = true;
        for (short i = 0; i < GameData.spriteDefs[nodeId].length; i++) {
            if (finished) {
                if (i == level) {
                    GameData.drawAt(g, nodeId, level);
                } else {
                    GameData.drawUnit(g, nodeId, i, true);
                }
            } else {
                // finished becomes true only when every drawUnit call returns true. Once it is set,
                // it stays set until reset().
                flag &= GameData.drawUnit(g, nodeId, i, false);
            }
        }
        finished = flag;
    }

    /**
     * Keys are checked in keyCodes order and the first press wins. Its index selects the column of
     * the current mode row, and -101 means no action.
     */
    public final byte findAction() {
        if (KeyState.isPressed(0)) {
            if (KeyState.isHeld(16512)) {
                return -101;
            }
            return -1;
        } else {
            for (byte k = 0; k < keyCodes.length; k++) {
                if (KeyState.isPressed(keyCodes[k])) {
                    return LabelPainter.modeData[this.nodeId][this.level][k];
                }
            }
            return -101;
        }
    }

    public final void setLevel(byte level) {
        this.level = level;
    }

    public final byte getTableValue(byte column) {
        // The value in column 6 of the current mode row gives the index into frames.
        return frames[LabelPainter.modeData[nodeId][level][6]];
    }
}
