import java.io.DataInputStream;

/**
 * Movement and firing tables from /bin/path.bin: a short count of motions, each a short length
 * and its (dx, dy) bytes; then the paths and the projectile groups, each a short row count and
 * every row a short length and its shorts.
 */
public final class PathTable {
    public static byte[][] motions;
    /** Rows [motion, repeat, anim] for followPath; weapon rows [group, reload, -, split] for SpriteAnimator. */
    public static short[][][] paths;
    /** 13-short projectile rows, see Projectile.spawnGroup. */
    public static short[][][] projectileGroups;

    public static void load() {
        try {
            DataInputStream in = ResourceLoader.openStream("/bin/path.bin");
            motions = new byte[in.readShort()][];
            for (int i = 0; i < motions.length; i++) {
                motions[i] = new byte[in.readShort()];
                in.readFully(motions[i]);
            }
            paths = readTables(in);
            projectileGroups = readTables(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static short[][][] readTables(DataInputStream in) throws java.io.IOException {
        short[][][] tables = new short[in.readShort()][][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = new short[in.readShort()][];
            for (int j = 0; j < tables[i].length; j++) {
                tables[i][j] = Codec.readBytes(in);
            }
        }
        return tables;
    }
}
