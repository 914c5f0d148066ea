/*
 * Runs the purchase screen. open stores the page and whether buying it is permanent, loads four
 * images and switches to state 15; each frame, update reads keys, draw paints the page, and
 * handlePointer turns taps on the bottom corners into key presses. A paid answer from
 * BillingChannel.pay sets unlocked[page] only when open was given perm, and on page 1 it also
 * respawns the hero. The outcome text stays on screen until the next open. pay receives the MIDlet
 * stored by start.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The purchase screen, state 15. A page is one item; buying asks the payment channel
 * (BillingChannel), and only a paid answer unlocks a permanent item or, on page 1, revives the hero.
 */
public final class Achievements {
    public static final byte homePage = 0;
    /** [3] doubles energy, [4] lets '#' switch the hero type. */
    public static boolean[] unlocked = new boolean[5];
    /** The state before the one the screen was opened from, restored as lastState on the way back. */
    public static byte returnState;
    public static Image titleImage, panelImage, iconImage, buttonImage;

    private static final String[] TITLES = {"正版激活", "原地复活", "能量补给", "双倍能量", "机体解锁"};
    private static final String[] TEXTS = {
        "激活完整版游戏,永久有效。",
        "护盾回满并获得三次必杀,在原地继续战斗。",
        "立即获得一阶能量晶石。",
        "击落敌机获得的能量翻倍,永久有效。",
        "战斗中按#键切换机体,永久有效。"};
    private static MIDlet midlet;
    private static byte page;
    private static boolean permanent;
    private static String result;

    public static void start(MIDlet m) {
        midlet = m;
    }

    public static void open(byte p, boolean perm) {
        page = p;
        permanent = perm;
        // Clears the message so the previous purchase's outcome does not show on the newly opened
        // page.
        result = null;
        titleImage = Codec.loadImage("shop_title");
        panelImage = Codec.loadImage("shop_panel");
        iconImage = Codec.loadImage("shop_icon");
        buttonImage = Codec.loadImage("shop_button");
        GameCanvas.setGameState((byte) 15);
    }

    public static void update() {
        if (KeyState.isPressed(8192)) {
            GameCanvas.setGameState(GameCanvas.lastState);
        } else if (KeyState.isPressed(20608)) {
            if (BillingChannel.pay(midlet, page)) {
                // A page opened with perm false can be bought again and again, because its
                // unlocked entry stays false.
                if (permanent) {
                    unlocked[page] = true;
                }
                if (page == 1) {
                    GameCanvas.hero.respawn(true);
                }
                result = "购买成功!";
            } else {
                result = "购买失败,未完成支付。";
            }
        }
    }

    public static void draw(Graphics g) {
        // With no map loaded, the screen is cleared to black first; otherwise the translucent
        // panel (alpha 0xC0) lies over whatever was drawn before.
        if (GameCanvas.currentMap == null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        short[] rect = {20, 60, 200, 200};
        Codec.fillPanel(g, rect, 0xC0102040);
        if (panelImage != null) {
            g.drawImage(panelImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (titleImage != null) {
            g.drawImage(titleImage, 120, 60, Graphics.HCENTER | Graphics.TOP);
        }
        if (iconImage != null) {
            g.drawImage(iconImage, 40, 100, Graphics.LEFT | Graphics.TOP);
        }
        // TITLES and TEXTS are both indexed by page, so page must be 0 to 4.
        TextDraw.drawText(g, TITLES[page], 120, 70, 17, 0xFFFF00);
        rect = new short[] {30, 130, 180, 80};
        Codec.drawWrapped(g, TEXTS[page], (short) 0, rect, 20, 0xFFFFFF);
        if (result != null) {
            TextDraw.drawText(g, result, 120, 230, 17, 0xFF4040);
        }
        if (buttonImage != null) {
            g.drawImage(buttonImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        }
        TextDraw.drawText(g, "购买", 0, 320, 36, 0xFFFFFF);
        TextDraw.drawText(g, "返回", 240, 320, 40, 0xFFFFFF);
    }

    public static void handlePointer(int x, int y) {
        if (y > 300) {
            if (x < 30) {
                // 4096 is one of the bits of the buy mask 20608 (16384 + 4096 + 128), so a tap
                // left of x 30 buys. 8192 is the back key, so a tap right of x 210 leaves the
                // screen.
                KeyState.press(4096);
            } else if (x > 210) {
                KeyState.press(8192);
            }
        }
    }
}
