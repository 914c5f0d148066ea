/*
 * Loads the game's static data tables from the bundled resource /bin/gameData.bin into static
 * arrays, in one call to loadGameData. After a header of section offsets, the stream is read
 * strictly in sequence: name tables, skills, categories, items, states, effects, recipes, quests.
 * Each reader consumes exactly its own bytes, so the call order must match the file layout. Most
 * tables begin with a signed count byte, then fixed text and stat columns, then variable-length
 * short lists. Skill reading also builds upgrade chains from the stats and shares texts along each
 * chain.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameDataLoader {

    /**
     * Set by readNameTables. entryCount also fixes the second dimension of effectFrames, so
     * readNameTables must run before readEffectTable.
     */
    private static int categoryCount, entryCount, mapCount;
    private static String[] nameTable;
    private static String[] textTable;
    private static String[] iconNameTable;
    private static String[] imageNameTable;
    /**
     * Holds four shorts per image, in the order they follow each image name in the stream.
     */
    private static short[][] imageRects;
    private static String[][] skillTextTable;
    /**
     * Holds twelve shorts per skill. Column 2 is the index of the skill's next level, or -1 for
     * none, and it drives the chain building.
     */
    public static short[][] skillStats;
    private static short[][] skillChildren;
    private static short[][] skillParents;
    public static short[][] skillLinks;
    /**
     * Each row lists skill indices from a chain's first level to its last, following column 2 of
     * skillStats.
     */
    private static short[][] skillChains;

    /**
     * Holds the row count of the category table, despite its name.
     */
    private static int skillCount;
    public static String[][] categoryTexts;
    private static short[][] categoryStats;
    private static short[][] categoryChildren;
    private static short[][] categoryLinks;

    private static int itemCount;
    public static String[][] itemTexts;
    private static short[][] itemStats;
    private static short[][] itemChildren;
    private static short[][] itemLinks;

    private static String[][] stateTexts;
    private static short[][] stateStats;
    private static short[][] stateLinks;
    private static String[][] effectTexts;
    public static short[][] effectStats;
    public static short[][][] effectFrames;
    private static short[][] effectExtra;
    private static short[][] effectPoints;
    private static short[][] effectChildren;
    private static String[][] recipeTexts;
    private static short[][] recipeStats;
    private static short[][] recipeInputs;
    private static short[][] recipeOutputs;
    private static short[][] recipeExtras;

    private static String[][] questTexts;
    private static short[][] questStats;
    private static short[][] questRewards;
    private static short[][] questRequirements;

    /**
     * Reads the whole resource in one pass and catches any exception, including one from a
     * malformed count. The stack trace is printed and the stream closed. Tables read before the
     * failure keep their new contents, and later tables keep what they held before, which is null
     * on a first load.
     */
    public static void loadGameData() {
        long memBefore = Runtime.getRuntime().freeMemory();
        DataInputStream in = null;
        try {
            in = new DataInputStream("/bin/gameData.bin".getClass().getResourceAsStream("/bin/gameData.bin"));
            // The header is one count byte followed by count+1 ints, and reading it leaves the
            // stream at the first table. A count byte of 3 means four offsets, so the header takes
            // 17 bytes.
            int[] sectionOffsets = new int[in.readByte() + 1];
            for (int i = 0; i < sectionOffsets.length; i++) {
                sectionOffsets[i] = in.readInt();
            }
            // Must run first, because it sets entryCount, which readEffectTable uses to size
            // effectFrames.
            readNameTables(in);
            readSkillTable(in);
            readCategoryTable(in);
            readItemTable(in);
            readStateTable(in);
            readEffectTable(in);
            readRecipeTable(in);
            readQuestTable(in);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        new StringBuffer()
                .append("GameData Mem :")
                .append((memBefore - Runtime.getRuntime().freeMemory()) / 1024L)
                .append("k").toString();
    }

    /**
     * Reads a count byte, then that many shorts. The count byte is signed, so a stored value above
     * 127 gives a negative size and new short[] throws NegativeArraySizeException. A count of zero
     * gives an empty array.
     */
    private static short[] readByteCountShorts(DataInputStream in) throws IOException {
        int count = in.readByte();
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * Reads a count of pairs, then twice that many shorts into one flat array. A count of 3 reads
     * 6 shorts, laid out as pair 0, pair 1, pair 2.
     */
    private static short[] readDoubledShorts(DataInputStream in) throws IOException {
        int count = in.readByte();
        short[] values = new short[count << 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * Uses the same layout as readByteCountShorts: a signed count byte followed by that many
     * shorts.
     */
    private static short[] readShortArrayPrefixed(DataInputStream in) throws IOException {
        int count = in.readByte();
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * Reads four string tables, each preceded by its own signed count byte. The leading byte is
     * read only to step past it.
     */
    private static void readNameTables(DataInputStream in) throws IOException {
        in.readByte();
        entryCount = in.readByte();
        nameTable = new String[entryCount];
        for (int i = 0; i < nameTable.length; i++) {
            nameTable[i] = in.readUTF();
        }
        int textCount = in.readByte();
        textTable = new String[textCount];
        for (int i = 0; i < textTable.length; i++) {
            textTable[i] = in.readUTF();
        }
        categoryCount = in.readByte();
        iconNameTable = new String[categoryCount];
        for (int i = 0; i < iconNameTable.length; i++) {
            iconNameTable[i] = in.readUTF();
        }
        mapCount = in.readByte();
        imageNameTable = new String[mapCount];
        // Each image entry interleaves a name with its four shorts, unlike the plain string tables
        // above.
        imageRects = new short[mapCount][4];
        for (int i = 0; i < mapCount; i++) {
            imageNameTable[i] = in.readUTF();
            imageRects[i][0] = in.readShort();
            imageRects[i][1] = in.readShort();
            imageRects[i][2] = in.readShort();
            imageRects[i][3] = in.readShort();
        }
    }

    /**
     * Reads each skill's three texts, twelve stats and three short lists, then links the levels
     * into upgrade chains.
     */
    private static void readSkillTable(DataInputStream in) throws IOException {
        // The count byte is read as unsigned
        int sizeOfSkillText = (int) in.readByte();
        // A stored byte of 0xC8 reads as -56, and masking with 255 restores 200. This lets the
        // skill table hold up to 255 rows, where the other tables' signed counts stop at 127.
        if (sizeOfSkillText < 0) {
            sizeOfSkillText &= 255;
        }
        skillTextTable = new String[sizeOfSkillText][3];
        skillStats = new short[sizeOfSkillText][12];
        skillChildren = new short[sizeOfSkillText][];
        skillParents = new short[sizeOfSkillText][];
        skillLinks = new short[sizeOfSkillText][];

        Vector<String> vector = new Vector<String>();
        for (int i = 0; i < sizeOfSkillText; i++) {
            vector.addElement(String.valueOf(i));
            skillTextTable[i][0] = in.readUTF();
            skillTextTable[i][1] = in.readUTF();
            skillTextTable[i][2] = in.readUTF();
            skillStats[i][0] = in.readShort();
            skillStats[i][1] = in.readShort();
            skillStats[i][2] = in.readShort();
            skillStats[i][3] = in.readShort();
            skillStats[i][4] = in.readShort();
            skillStats[i][5] = in.readShort();
            skillStats[i][6] = in.readShort();
            skillStats[i][7] = in.readShort();
            skillStats[i][8] = in.readShort();
            skillStats[i][9] = in.readShort();
            skillStats[i][10] = in.readShort();
            skillStats[i][11] = in.readShort();
            // The stream order per skill is this prefixed list, then the count-prefixed list, then
            // the pair list. Reordering these reads misaligns every later skill.
            skillChildren[i] = readShortArrayPrefixed(in);
            skillLinks[i] = readByteCountShorts(in);
            // Stored as a count of pairs, so this array always has an even length.
            skillParents[i] = readDoubledShorts(in);
        }

        // Chains start at skills that no other skill upgrades into (column 2 is the next level)
        int chainCount = sizeOfSkillText;
        // Every skill starts as a candidate. The loop below removes each distinct upgrade target,
        // so chainCount ends equal to the number of entries left true, and skillChains is filled
        // exactly.
        boolean[] isChainStart = new boolean[sizeOfSkillText];
        for (int i = 0; i < sizeOfSkillText; i++) {
            isChainStart[i] = true;
        }
        for (int i = 0; i < sizeOfSkillText; i++) {
            short sk = skillStats[i][2];
            if (sk != -1) {
                // A link outside 0..count-1 throws here and ends the load. A skill that several
                // skills upgrade into is taken off the starts once.
                if (isChainStart[sk]) {
                    chainCount--;
                }
                isChainStart[sk] = false;
            }
        }
        skillChains = new short[chainCount][];
        int chainIndex = 0;
        // Example: with next-level columns 0→1, 1→2, 2→-1 and 3→-1, skills 1 and 2 are targets.
        // The starts are 0 and 3, chainCount is 2, and the chains are [0,1,2] and [3].
        for (int i = 0; i < sizeOfSkillText; i++) {
            if (isChainStart[i]) {
                Vector<String> vector1 = new Vector<String>();
                vector1.addElement(String.valueOf(i));
                short sk;
                // Walks column 2 until it reaches -1. Skills in a loop with no entry point are
                // never starts, so they end up in no chain. If two starts upgrade into the same
                // skill, both chains include the shared tail.
                for (sk = skillStats[i][2]; sk != -1; sk = skillStats[sk][2]) {
                    // A revisited index means the upgrade links loop. The message is printed and
                    // the chain is cut before the repeat, which stops the walk from running
                    // forever.
                    if (vector1.contains(String.valueOf(sk))) {
                        System.out.println(">>Error! 技能数据编辑错误，升级数据间非单一关联!请修正");
                        break;
                    }
                    vector1.addElement(String.valueOf(sk));
                }

                // Indices are kept as strings in the Vector and parsed back into shorts here.
                skillChains[chainIndex] = new short[vector1.size()];
                for (int j = 0; j < vector1.size(); j++) {
                    skillChains[chainIndex][j] = Short.parseShort((String) vector1.elementAt(j));
                }
                chainIndex++;
            }
        }

        // Every level of a chain shares the texts of its first level
        for (int k = 0; k < skillChains.length; k++) {
            // Starts at 1 because level 0 is the source. Columns 0 and 1 are overwritten with the
            // first level's strings, while column 2 keeps each level's own text.
            for (int j = 1; j < skillChains[k].length; j++) {
                skillTextTable[skillChains[k][j]][0] = skillTextTable[skillChains[k][0]][0];
                skillTextTable[skillChains[k][j]][1] = skillTextTable[skillChains[k][0]][1];
            }

        }
    }

    /**
     * Each category row holds three texts, nine stats, a prefixed short list and a count-prefixed
     * short list. The signed count byte caps the table at 127 rows.
     */
    private static void readCategoryTable(DataInputStream in) throws IOException {
        skillCount = in.readByte();
        categoryTexts = new String[skillCount][3];
        categoryStats = new short[skillCount][9];
        categoryChildren = new short[skillCount][];
        categoryLinks = new short[skillCount][];
        for (int i = 0; i < skillCount; i++) {
            categoryTexts[i][0] = in.readUTF();
            categoryTexts[i][1] = in.readUTF();
            categoryTexts[i][2] = in.readUTF();
            categoryStats[i][0] = in.readShort();
            categoryStats[i][1] = in.readShort();
            categoryStats[i][2] = in.readShort();
            categoryStats[i][3] = in.readShort();
            categoryStats[i][4] = in.readShort();
            categoryStats[i][5] = in.readShort();
            categoryStats[i][6] = in.readShort();
            categoryStats[i][7] = in.readShort();
            categoryStats[i][8] = in.readShort();
            categoryChildren[i] = readShortArrayPrefixed(in);
            categoryLinks[i] = readByteCountShorts(in);
        }
    }

    /**
     * Each item row holds three texts, eight stats, a count-prefixed list and a list of pairs.
     */
    private static void readItemTable(DataInputStream in) throws IOException {
        itemCount = in.readByte();
        itemTexts = new String[itemCount][3];
        itemStats = new short[itemCount][8];
        itemChildren = new short[itemCount][];
        itemLinks = new short[itemCount][];
        for (int i = 0; i < itemCount; i++) {
            itemTexts[i][0] = in.readUTF();
            itemTexts[i][1] = in.readUTF();
            itemTexts[i][2] = in.readUTF();
            itemStats[i][0] = in.readShort();
            itemStats[i][1] = in.readShort();
            itemStats[i][2] = in.readShort();
            itemStats[i][3] = in.readShort();
            itemStats[i][4] = in.readShort();
            itemStats[i][5] = in.readShort();
            itemStats[i][6] = in.readShort();
            itemStats[i][7] = in.readShort();
            itemChildren[i] = readByteCountShorts(in);
            itemLinks[i] = readDoubledShorts(in);
        }
    }

    /**
     * State rows differ from the others in two ways. The stats length comes from the file as a
     * short instead of a fixed width. Only text column 0 is read, so column 1 stays null.
     */
    private static void readStateTable(DataInputStream in) throws IOException {
        int sizeOfSkTab = in.readByte();
        stateTexts = new String[sizeOfSkTab][2];
        stateStats = new short[sizeOfSkTab][8];
        stateLinks = new short[sizeOfSkTab][];
        for (int i = 0; i < sizeOfSkTab; i++) {
            stateTexts[i][0] = in.readUTF();
            short sizeOfSizeBuff = in.readShort();
            // Replaces the eight-wide row allocated above, so each row's length is whatever the
            // file stores.
            stateStats[i] = new short[sizeOfSizeBuff];
            for (int k = 0; k < sizeOfSizeBuff; k++) {
                stateStats[i][k] = in.readShort();
            }
            sizeOfSizeBuff = in.readShort();
            // The short is a pair count, so a value of 4 allocates 8 shorts.
            stateLinks[i] = new short[(int) sizeOfSizeBuff << 1];
            for (int k = 0; k < stateLinks[i].length; k++) {
                stateLinks[i][k] = in.readShort();
            }
        }
    }

    /**
     * Each effect row holds two texts, fifteen stats, a block of four-short frames, five extra
     * shorts, a list of pairs and a prefixed list.
     */
    private static void readEffectTable(DataInputStream in) throws IOException {
        int sizeOfSkTab = in.readByte();
        effectTexts = new String[sizeOfSkTab][2];
        effectStats = new short[sizeOfSkTab][15];
        // Each effect gets entryCount frame slots, taken from the name tables, so readNameTables
        // must have run first.
        effectFrames = new short[sizeOfSkTab][entryCount][4];
        effectExtra = new short[sizeOfSkTab][5];
        effectPoints = new short[sizeOfSkTab][];
        effectChildren = new short[sizeOfSkTab][];
        for (int i = 0; i < sizeOfSkTab; i++) {
            effectTexts[i][0] = in.readUTF();
            effectTexts[i][1] = in.readUTF();
            effectStats[i][0] = in.readShort();
            effectStats[i][1] = in.readShort();
            effectStats[i][2] = in.readShort();
            effectStats[i][3] = in.readShort();
            effectStats[i][4] = in.readShort();
            effectStats[i][5] = in.readShort();
            effectStats[i][6] = in.readShort();
            effectStats[i][7] = in.readShort();
            effectStats[i][8] = in.readShort();
            effectStats[i][9] = in.readShort();
            effectStats[i][10] = in.readShort();
            effectStats[i][11] = in.readShort();
            effectStats[i][12] = in.readShort();
            effectStats[i][13] = in.readShort();
            effectStats[i][14] = in.readShort();

            // A frame count above entryCount throws ArrayIndexOutOfBoundsException and ends the
            // load. A smaller count leaves the remaining frames all zero.
            short sizeOfSizeBuff = in.readShort();
            for (short k = 0; k < sizeOfSizeBuff; k++) {
                effectFrames[i][k][0] = in.readShort();
                effectFrames[i][k][1] = in.readShort();
                effectFrames[i][k][2] = in.readShort();
                effectFrames[i][k][3] = in.readShort();
            }
            effectExtra[i][0] = in.readShort();
            effectExtra[i][1] = in.readShort();
            effectExtra[i][2] = in.readShort();
            effectExtra[i][3] = in.readShort();
            effectExtra[i][4] = in.readShort();

            sizeOfSizeBuff = in.readShort();
            effectPoints[i] = new short[(int) sizeOfSizeBuff << 1];
            for (int k = 0; k < effectPoints[i].length; k++) {
                effectPoints[i][k] = in.readShort();
            }
            effectChildren[i] = readShortArrayPrefixed(in);
        }
    }

    /**
     * Each recipe row has two texts, two stats and three short arrays, each prefixed by a short
     * length. A negative length throws and ends the load.
     */
    private static void readRecipeTable(DataInputStream in) throws IOException {
        int count = in.readByte();
        recipeTexts = new String[count][2];
        recipeStats = new short[count][2];
        recipeInputs = new short[count][];
        recipeOutputs = new short[count][];
        recipeExtras = new short[count][];
        for (int i = 0; i < count; i++) {
            recipeTexts[i][0] = in.readUTF();
            recipeTexts[i][1] = in.readUTF();
            recipeStats[i][0] = in.readShort();
            recipeStats[i][1] = in.readShort();
            short len = in.readShort();
            recipeInputs[i] = new short[len];
            for (int k = 0; k < len; k++) {
                recipeInputs[i][k] = in.readShort();
            }
            len = in.readShort();
            recipeOutputs[i] = new short[len];
            for (int k = 0; k < len; k++) {
                recipeOutputs[i][k] = in.readShort();
            }
            len = in.readShort();
            recipeExtras[i] = new short[len];
            for (int k = 0; k < len; k++) {
                recipeExtras[i][k] = in.readShort();
            }
        }
    }

    /**
     * Each quest row has two texts and sixteen stats, then a prefixed list and a count-prefixed
     * list, in that stream order.
     */
    private static void readQuestTable(DataInputStream in) throws IOException {
        int count = in.readByte();
        questTexts = new String[count][2];
        questStats = new short[count][16];
        questRewards = new short[count][];
        questRequirements = new short[count][];
        for (int i = 0; i < count; i++) {
            questTexts[i][0] = in.readUTF();
            questTexts[i][1] = in.readUTF();
            questStats[i][0] = in.readShort();
            questStats[i][1] = in.readShort();
            questStats[i][2] = in.readShort();
            questStats[i][3] = in.readShort();
            questStats[i][4] = in.readShort();
            questStats[i][5] = in.readShort();
            questStats[i][6] = in.readShort();
            questStats[i][7] = in.readShort();
            questStats[i][8] = in.readShort();
            questStats[i][9] = in.readShort();
            questStats[i][10] = in.readShort();
            questStats[i][11] = in.readShort();
            questStats[i][12] = in.readShort();
            questStats[i][13] = in.readShort();
            questStats[i][14] = in.readShort();
            questStats[i][15] = in.readShort();
            questRewards[i] = readShortArrayPrefixed(in);
            questRequirements[i] = readByteCountShorts(in);
        }
    }
}
