import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Scene scripts and the script variables. A sprite whose scriptId is not negative
 * registers through setTarget; its script then runs in state 8, one line at a time, and opens the
 * dialog (9), choice (13), result (4), transition (12) and game clear (6) states.
 *
 * /bin/script/N.bin holds scene N: a short script count, each script a short line count and each
 * line a short word count and its words; a short dialog count, each a UTF text and a short marker
 * count with its markers; a short choice count, each a UTF title, a byte item count and UTF items.
 */
public final class Counters {
    public static final short END = 0, DIALOG = 1, CHOICE = 2, IF_CHOICE = 3, IF_VALUE = 4, SET = 5,
            RESULT = 6, TRANSITION = 7, CLEAR = 8, MUSIC = 9, STOP_SOUND = 10, FADE = 11, WAIT = 12, GOTO = 13;

    /** Script variables, saved with the game. */
    public static short[] values;
    /** 0 kept, 1 cleared on a new game, 2 cleared on every scene change too. */
    public static byte[] varTypes;
    public static int[] choiceResults;

    public static Sprite target;
    public static Sprite runningScript;
    public static Sprite pendingScript;
    public static short[][][] scripts;
    public static short[][] scriptData;
    public static short scriptLine;
    public static short scriptPos;
    public static short scriptWait;

    public static String[] dialogTexts;
    public static short[][] dialogMarks;
    public static String[] choiceTitles;
    public static String[][] choiceItems;

    public static void init() {
        values = new short[16];
        varTypes = new byte[values.length];
        for (int i = 0; i < varTypes.length; i++) {
            varTypes[i] = (byte) (i < 6 ? 1 : i < 8 ? 0 : 2);
        }
        choiceResults = new int[8];
    }

    public static void reset() {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
        target = null;
        runningScript = null;
    }

    public static void loadScene(byte scene) {
        target = null;
        try {
            DataInputStream in = ResourceLoader.openStream("/bin/script/" + scene + ".bin");
            scripts = new short[in.readShort()][][];
            for (int i = 0; i < scripts.length; i++) {
                scripts[i] = new short[in.readShort()][];
                for (int j = 0; j < scripts[i].length; j++) {
                    scripts[i][j] = Codec.readBytes(in);
                }
            }
            dialogTexts = new String[in.readShort()];
            dialogMarks = new short[dialogTexts.length][];
            for (int i = 0; i < dialogTexts.length; i++) {
                dialogTexts[i] = in.readUTF();
                dialogMarks[i] = Codec.readBytes(in);
            }
            choiceTitles = new String[in.readShort()];
            choiceItems = new String[choiceTitles.length][];
            for (int i = 0; i < choiceTitles.length; i++) {
                choiceTitles[i] = in.readUTF();
                choiceItems[i] = new String[in.readByte()];
                for (int j = 0; j < choiceItems[i].length; j++) {
                    choiceItems[i][j] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Called by a sprite's checkTarget; its script starts at once. */
    public static void setTarget(Sprite sprite) {
        target = sprite;
        GameCanvas.setGameState((byte) 8);
    }

    /** Entry to state 8: a new script starts at its first line; a script back from a state it opened goes on. */
    public static void enterScript() {
        if (runningScript == null && target != null) {
            runningScript = target;
            runningScript.setFlag(2048);
            scriptPos = runningScript.scriptId;
            scriptData = scripts[scriptPos];
            scriptLine = 0;
            scriptWait = 0;
        }
    }

    public static void exitScript() {
        KeyState.reset();
    }

    private static void end(byte state) {
        runningScript = null;
        target = null;
        scriptData = null;
        GameCanvas.setGameState(state);
    }

    /** Runs lines until one opens another state or waits. */
    public static void update() {
        if (scriptWait > 0) {
            scriptWait--;
            return;
        }
        while (GameCanvas.gameState == 8) {
            if (scriptData == null || scriptLine >= scriptData.length) {
                end((byte) 3);
                return;
            }
            short[] line = scriptData[scriptLine++];
            switch (line[0]) {
                case END:
                    end((byte) 3);
                    return;
                case DIALOG:
                    GameCanvas.dialogTextId = line[1];
                    GameCanvas.textMode = line[2];
                    GameCanvas.dialogStyle = line[3];
                    GameCanvas.portraitId = line[4];
                    GameCanvas.dialogIndex = line[5];
                    GameCanvas.setGameState((byte) 9);
                    return;
                case CHOICE:
                    GameCanvas.listIndex = (byte) line[1];
                    GameCanvas.setGameState((byte) 13);
                    return;
                case IF_CHOICE:
                    if (choiceResults[line[1]] == line[2]) {
                        scriptLine = line[3];
                    }
                    break;
                case IF_VALUE:
                    if (values[line[1]] == line[2]) {
                        scriptLine = line[3];
                    }
                    break;
                case SET:
                    values[line[1]] = line[2];
                    break;
                case RESULT:
                    GameCanvas.setGameState((byte) 4);
                    return;
                case TRANSITION:
                    GameCanvas.transitionScene = (byte) line[1];
                    GameCanvas.transitionX = line[2];
                    GameCanvas.transitionY = line[3];
                    GameCanvas.transitionFlag = (byte) line[4];
                    end((byte) 12);
                    return;
                case CLEAR:
                    end((byte) 6);
                    return;
                case MUSIC:
                    GameCanvas.playMusic((byte) line[1]);
                    break;
                case STOP_SOUND:
                    GameCanvas.stopSound();
                    break;
                case FADE:
                    GameCanvas.addScreenEffect(new int[] {line[1], line[1] == 4 ? 0 : 255, line[2]});
                    break;
                case WAIT:
                    scriptWait = line[1];
                    return;
                case GOTO:
                    scriptLine = line[1];
                    break;
            }
        }
    }

    public static void draw(Graphics g) {
        GameCanvas.drawScene(g);
    }
}
