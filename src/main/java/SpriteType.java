/*
 * Reads sprite type records from a stream into the static byType table, indexed by each record's
 * type byte. Each record has optional hit-offset, attack-offset and two range blocks, and a flag
 * byte in front of each block says whether it is present. Fields whose block is absent keep their
 * Short.MIN_VALUE default.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteType {
    /**
     * Indexed by the record's type byte, so valid type values run from 0 to 126.
     */
    public static SpriteType[] byType = new SpriteType[127];
    public short id;
    public short hitOffsetX = -32768;
    public short hitOffsetY;
    public short atkOffsetX = -32768;
    public short atkOffsetY;
    public short rangeX = Short.MIN_VALUE;
    public short rangeY = Short.MIN_VALUE;

    // readTypes：读取类型表，按类型号存入 byType。
    public static void readTypes(DataInputStream inStream) throws IOException {
        SpriteType type;
        short length = inStream.readShort();
        // Record layout: a type byte, a skipped byte, four skipped UTF strings, and then the four
        // optional blocks.
        for (int i = 0; i < length; i++) {
            byte type0 = inStream.readByte();
            inStream.readByte();
            // A repeated type byte replaces the earlier entry.
            type = byType[type0] = new SpriteType();
            inStream.readUTF();
            inStream.readUTF();
            inStream.readUTF();
            inStream.readUTF();
            // Only a flag value of 1 reads the block; any other value means the block's bytes are
            // absent from the stream.
            if (inStream.readByte() == 1) {
                type.hitOffsetX = inStream.readShort();
                inStream.readByte();
                type.hitOffsetY = inStream.readShort();
            }
            if (inStream.readByte() == 1) {
                type.atkOffsetX = inStream.readShort();
                inStream.readByte();
                type.atkOffsetY = inStream.readShort();
            }
            if (inStream.readByte() == 1) {
                type.rangeX = inStream.readShort();
                inStream.readShort();
            }
            if (inStream.readByte() == 1) {
                type.rangeY = inStream.readShort();
                inStream.readShort();
            }
        }
    }
}
