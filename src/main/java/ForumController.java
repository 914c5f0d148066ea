/*
 * Connects the game to a QQForum_2 instance and receives its callbacks through a. start must run
 * first, because it allocates the pair buffer and creates the single listener and forum object.
 * When callback 1 brings a result with code "0", the public state field decides what happens to
 * the payload: state 0 splits it into key/value pairs, and state 1 shows it as a message text.
 */
import QQForum.InfoListener;
import QQForum.QQForum_2;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ForumController implements InfoListener {
    public static QQForum_2 forum = null;
    public static ForumController instance = null;
    /**
     * Key/value buffer: pair i keeps its key at index 2i and its value at 2i+1.
     */
    private static String[] pairs = null;
    private static byte pairCount = 10;
    public static byte state = -1;

    // 构造函数 ForumController：初始化 ForumController 内部状态。
    private ForumController() {
    }

    // start：创建监听实例与论坛对象。
    public static void start(MIDlet midlet, Displayable resumeTo) {
        // Twice pairCount, so 10 pairs fit in 20 slots.
        pairs = new String[pairCount << 1];
        instance = new ForumController();
        forum = new QQForum_2(midlet, Display.getDisplay(midlet), resumeTo, -6, -7, 240, 320, 13, 140, "Test");
    }

    // a：论坛回调；结果码 "0" 时按 state 解析键值对或显示消息。
    public final void a(int info) {
        switch (info) {
            case 1:
                String[] result = QQForum_2.a();
                // result[0] is the result code and result[1] is the payload; other codes return
                // without touching pairs or the screen.
                if (result[0].equals("0")) {
                    switch (state) {
                        case 0:
                            // 格式为 "键|值|#|键|值|#|..."
                            String s = result[1];
                            int nSub = 0;
                            int n = 0;
                            byte nPar = 0;
                            // Trace for "a|1|#|b|2|#|": the first pass sets key "a" and value "1"
                            // and moves n to 6. The second sets "b" and "2" and moves n to 12.
                            // Text after the last "|#|" is never stored.
                            while (n < s.length() && (nSub = s.indexOf("|#|", n)) != -1) {
                                // The key runs up to the first '|' after n, and the value runs
                                // from there to the "|#|" separator.
                                pairs[nPar << 1] = s.substring(n, s.indexOf('|', n));
                                pairs[(nPar << 1) + 1] = s.substring(s.indexOf('|', n) + 1, nSub);
                                n = nSub + 3;
                                nPar++;
                            }
                            return;
                        case 1:
                            GameCanvas.showMessageText((byte) 1, result[1]);
                            return;
                        default:
                            return;
                    }
                } else if (result[0].equals("-1")) {
                    return;
                } else {
                    if (result[0].equals("")) {
                        return;
                    }
                    return;
                }
            case 2:
                String[] result2 = QQForum_2.a();
                if (result2[0].equals("0")) {
                    return;
                }
                if (result2[0].equals("-1")) {
                }
                return;
            case 3:
                String[] result3 = QQForum_2.a();
                result3[0].equals("0");
                result3[0].equals("-1");
                return;
            default:
                return;
        }
    }
}
