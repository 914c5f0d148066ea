/*
 * Static registry of the game's binary configuration and of animation and model data loaded on
 * demand. loadConfig has to run first: it reads /bin/config.bin field by field and sizes the
 * splitData and models arrays that loadSplit fills. loadSplit loads one animation file by id and
 * every model it references that is not loaded yet, leaving the entry null when a read fails.
 */
import java.io.DataInputStream;

/** Loads game configuration and split resource files. */
public final class ResourceLoader {
    public static AnimationData[] splitData;
    public static Model[] models;

    public static short startId = -1;
    public static short startSub = -1;
    public static short startSpawn = -1;
    public static short homeId = -1;

    private static byte layerCount;
    public static int[] configValues;
    public static short[][] tables;

    public static short splitCount;

    private static short flagCount;
    public static short modelCount;
    private static short entryCount;
    private static short[] keys;
    public static short[] categories;
    private static byte[] typeFlags;
    public static byte[] flags;
    private static byte[] extraBytes;

    public static final DataInputStream openStream(String path) {
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    public static final boolean hasFlag(int index, int flag) {
        // True only when every bit of flag is set for that entry.
        return (flags[index] & flag) == flag;
    }

    public static void loadConfig() {
        DataInputStream stream;
        try {
            stream = openStream("/bin/config.bin");
            // The reads must stay in this exact order and width, because the file has no field
            // markers. The layer count is one byte, then come layerCount + 1 ints, then four start
            // and home ids.
            layerCount = stream.readByte();
            configValues = new int[layerCount + 1];
            for (int i = 0; i < configValues.length; i++) {
                configValues[i] = stream.readInt();
            }

            startId = stream.readShort();
            startSub = stream.readShort();
            startSpawn = stream.readShort();
            homeId = stream.readShort();

            splitCount = stream.readShort();
            splitData = new AnimationData[splitCount];
            flagCount = stream.readShort();
            modelCount = stream.readShort();
            models = new Model[modelCount];

            // Each table is prefixed by a short giving its length.
            tables = new short[layerCount][];
            for (int i = 0; i < layerCount; i++) {
                tables[i] = new short[stream.readShort()];
                for (int j = 0; j < tables[i].length; j++) {
                    tables[i][j] = stream.readShort();
                }
            }

            // After the entry count come 7 bytes per entry: a key and category as shorts, then
            // type flags, flags and one extra byte.
            entryCount = stream.readByte();
            keys = new short[entryCount];
            categories = new short[entryCount];
            typeFlags = new byte[entryCount];
            flags = new byte[entryCount];
            extraBytes = new byte[entryCount];

            for (int i = 0; i < entryCount; i++) {
                keys[i] = stream.readShort();
                categories[i] = stream.readShort();
                typeFlags[i] = stream.readByte();
                flags[i] = stream.readByte();
                extraBytes[i] = stream.readByte();
            }

            stream.close();
        } catch (Exception e) {
            // A read error is only printed; fields read before it keep their values, and
            // PathTable.load still runs.
            e.printStackTrace();
        }
        PathTable.load();
    }

    public static void loadSplit(short id) {
        // A negative id means no resource, and already loaded data is kept, so repeated calls are
        // cheap.
        if (id < 0 || splitData[id] != null) {
            return;
        }

        DataInputStream stream;

        if (splitData[id] != null) {
            return;
        }
        try {
            stream = openStream("/bin/split/" + id + ".a");
            splitData[id] = AnimationData.read(stream);
            stream.close();

            short[] modelIds = splitData[id].ids;
            // The animation lists the model ids it uses; each one still missing is read from its
            // own file. A failed model is skipped and does not stop the others.
            for (byte i = 0; i < modelIds.length; i++) {
                if (models[modelIds[i]] == null) {
                    short modelId = modelIds[i];
                    if (models[modelId] == null) {
                        try {
                            stream = openStream("/bin/split/" + modelId + ".m");
                            models[modelId] = Model.read(stream);
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Requests garbage collection after loading a batch of data.
        System.gc();
    }
}
