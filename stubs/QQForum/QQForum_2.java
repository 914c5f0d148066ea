// STAND-IN for the forum SDK object (an outside SDK for a forum server that cannot be had here).
// It answers as a server that cannot be reached: result code "-1".
package QQForum;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class QQForum_2 {
    static String[] result = {"-1", ""};

    public QQForum_2(MIDlet midlet, Display display, Displayable resumeTo, int leftSoft, int rightSoft,
            int width, int height, int fontSize, int gameId, String version) {
    }

    /** The last answer: {result code, text}. */
    public static String[] a() {
        return result;
    }
}
