import java.io.DataInputStream;

/**
 * Binary map decoder -- reads a map's header from map.bin.
 */
public final class MapLoader
{
    private short columns;
    private short rows;
    public byte tileSize;
    public byte layerIndex;
    public short pixelWidth;

    /**
     * Open binary map container from map.bin and extract the specified map's header.
     *
     * @param mapId       The map identifier (0-based index).
     */
    public static MapLoader load(byte mapId)
    {
        DataInputStream in = null;
        MapLoader result = null;

        try
        {
            in = ResourceLoader.openStream("/bin/map.bin");

            result = new MapLoader();

            // First header: count, then offset table
            byte mapCount = in.readByte();
            // Each table has one more offset than its signed byte count.
            int[] mapOffsets = new int[mapCount + 1];

            for (int i = 0; i < mapOffsets.length; i++)
                mapOffsets[i] = in.readInt();

            // Second header: count, then offset table
            byte layerCount = in.readByte();
            int[] layerOffsets = new int[layerCount + 1];

            for (int i = 0; i < layerOffsets.length; i++)
                layerOffsets[i] = in.readInt();

            // Skip to the specified map and read its header
            in.skip(mapOffsets[mapId]);

            // The skip is relative to the position after both tables, so offsets count from the
            // end of the second table.
            result.columns  = in.readShort();
            result.rows     = in.readShort();
            result.tileSize  = in.readByte();
            result.layerIndex = in.readByte();
            // e.g. 40 columns of 16-pixel tiles give 640.
            result.pixelWidth = (short)(result.columns * result.tileSize);

            in.close();
        }
        catch (Exception e)
        {
            // A failure after construction still returns the object with unread fields; only an
            // earlier failure returns null.
            e.printStackTrace();
        }

        return result;
    }
}
