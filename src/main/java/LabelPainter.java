/*
 * Runs the game's menu screens, the hero-selection screen, the in-game HUD, the results screen and
 * the typed-out upgrade messages, all through static state. A screen is a SkillNode picked by
 * index: enterNode makes it current and onEnter sets its starting selection, processCurrent reads
 * its pending actions in process, draw paints it by nodeId, and onTouch turns taps into key
 * presses or selection changes. leaveNode runs onExit and clears current, so draw, processCurrent
 * and onTouch need an entered node. drawText keeps per-frame scroll slots that draw rewinds, so
 * scrolling texts must be drawn in the same order every frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LabelPainter implements ImageData {
    /**
     * Reused as a temporary for loop values, bar widths and percentages in onTouch, drawHud and
     * drawProgress.
     */
    private static int scratch;
    private static short drawX;
    private static short drawY;
    /**
     * Reused to hold the rect just fetched from GameData, read as x, y, width, height.
     */
    private static short[] hudRect;
    /**
     * Two-byte animation state for the intro and dialog portraits; heroAnimState drives the hero
     * preview and the HUD icon.
     */
    private static byte[] animState;
    private static byte[] heroAnimState;
    private static Player2 previewPlayer;
    private static SkillNode current;
    private static Image hpImage;
    private static byte hpBarHeight;
    private static byte hpBarWidth;
    private static Image powerImage;
    private static byte powerWidth;
    public static byte gameState;
    public static SkillNode[] nodes;
    private static byte action;
    private static boolean introFinished;
    private static final String[] menu;
    private static boolean spareFlag;
    private static boolean confirmExit;
    private static boolean confirmReturn;
    /**
     * shownHp trails targetHp by one pixel per frame in drawHud; both are widths in pixels, not
     * health points.
     */
    private static short shownHp;
    private static short targetHp;
    private static short powerBarWidth;
    private static String[] upgradeMessages;
    public static byte currentMessage;
    private static byte msgLength;
    private static byte msgHold;
    private static boolean msgVisible;
    /**
     * One offset per scrolling text drawn in a frame; scrollIndex picks the slot for the next one.
     */
    private static short[] scrollOffsets;
    private static byte scrollIndex;
    /**
     * Indexed by node id, one seven-byte row per selectable level; in most rows the first two
     * entries are the previous and next row index, with -1 at the ends.
     */
    public static final byte[][][] modeData;

    public static void init() {
        GameData.load("/bin/uiform.bin");
        hpImage = Codec.loadImage("hp");
        // The hp image holds two bars stacked vertically, so each bar is half its height; drawHud
        // draws the lower half as the trailing bar and the upper half as the current one.
        hpBarHeight = (byte) (hpImage.getHeight() >> 1);
        hpBarWidth = (byte) hpImage.getWidth();
        powerImage = Codec.loadImage("power");
        powerImage.getHeight();
        powerWidth = (byte) powerImage.getWidth();
    }
private static void resetAnimStates() {
animState[0] = 0;
animState[1] = 0;
heroAnimState[0] = 0;
heroAnimState[1] = 0;
}
/**
 * Entering this way counts as the root, so type is 0; the -100 action in process gives each child
 * a type one higher than its parent.
 */
public static final void enterNode(byte index) {
GameCanvas.setGameState((byte) 11);
onEnter(current = nodes[index]);
current.type = 0;
KeyState.reset();
scratch = 0;
}
/**
 * current is null afterwards, so nothing may draw or process until enterNode runs again.
 */
public static final void leaveNode() {
onExit(current);
current = null;
}
public static final void resetFrame() {
scratch = 0;
}
public static void processCurrent() {
process(current);
}
public static void draw(Graphics graphics) {
scrollIndex = 0;
switch (current.nodeId) {
case 0:
GameCanvas.currentMap.renderBackground(graphics);
GameCanvas.drawActors(graphics);
GameCanvas.drawEffects(graphics);
current.drawState(graphics);
if (current.finished) {
String text = null;
if (confirmExit) {
drawText(graphics, "确定退出游戏吗？", 0, 1, 3, 48127);
} else if (confirmReturn) {
drawText(graphics, "确定返回主菜单吗？", 0, 1, 3, 48127);
} else {
for (byte index = 0; index < menu.length; ++index) {
// Levels 5 to 8 select menu entries 0 to 3, so entry index + 5 is the highlighted one and gets the
// other color.
int color = (current.level == index + 5) ? 16776960 : 48127;
// the volume entry also shows the current level
text = (index == 1) ?
(menu[index] + " [" + (SoundManager.volume / 20) + "]") : menu[index];
drawText(graphics, text, 0, index + 5, 3, color);
}
}
}
return;
case 1:
ResourceLoader.splitData[2].drawFrame(graphics, 0, animState[0], 120, 160, false);
// the intro animation runs to its end before the selection is drawn
if (!introFinished) {
if (!(introFinished = ResourceLoader.splitData[2].isLastStep(0, animState))) {
ResourceLoader.splitData[2].advance((short) 0, animState);
}
// The frame in which isLastStep turns true still ends here; the selection is drawn from the next
// frame on.
break;
}
// The hero node's levels 4 to 6 give hero types 0 to 2.
GameCanvas.heroType = (byte) (current.level - 4);
current.draw(graphics);
drawX = GameData.getX(1, 3);
drawY = GameData.getY(1, 3);
ResourceLoader.splitData[ResourceLoader.startSub].drawAnimation(graphics, (short) GameCanvas.heroType, heroAnimState, drawX, drawY, true);
drawNode(graphics, nodes[2]);
drawX = GameData.getX(1, 2);
drawY = GameData.getY(1, 2);
drawPlayer(graphics, GameCanvas.heroType, GameCanvas.heroSkin, drawX, drawY);
return;
case 2:
drawNode(graphics, current);
break;
case 3:
GameCanvas.drawScene(graphics);
current.drawState(graphics);
return;
case 4:
case 5:
default:
break;
case 6:
GameCanvas.currentMap.renderBackground(graphics);
GameCanvas.drawActors(graphics);
GameCanvas.drawEffects(graphics);
current.drawState(graphics);
return;
}
}
/**
 * Only the table's length is used; each node gets its array index as its id.
 */
public static final void createNodes(short[][][] data) {
nodes = new SkillNode[data.length];
for (short i = 0; i < data.length; ++i) {
nodes[i] = new SkillNode(i);
}
}
/**
 * Each starting level is the index of the first non-null row in that node's modeData entry, e.g. 5
 * for node 0 and 4 for node 1.
 */
private static final void onEnter(SkillNode skillNode) {
switch (skillNode.nodeId) {
case 1:
skillNode.level = 4;
resetAnimStates();
ResourceLoader.loadSplit((short) 2);
ResourceLoader.loadSplit((short) 8);
ResourceLoader.loadSplit((short) 7);
GameCanvas.cameraX = 0;
GameCanvas.cameraY = 0;
// The view bounds cover the full 240 by 320 screen, which drawPlayer uses to drop effects that
// leave it.
GameCanvas.viewBounds[0] = 0;
GameCanvas.viewBounds[1] = 0;
GameCanvas.viewBounds[2] = 240;
GameCanvas.viewBounds[3] = 320;
// The preview player is built once per visit; onExit on node 1 clears it, so the next visit builds
// a new one.
if (previewPlayer == null) {
previewPlayer = new Player2();
short[] data = new short[15];
data[6] = GameCanvas.heroSpriteIds[GameCanvas.heroType];
previewPlayer.load(data);
previewPlayer.setFlag(16);
previewPlayer.setFlag(8);
previewPlayer.companion = new PathFollower(previewPlayer);
}
GameCanvas.clearEffects();
introFinished = false;
// Resets the skin node to its first level, skin 0.
nodes[2].level = (byte) 2;
break;
case 2:
skillNode.level = 2;
break;
case 3:
skillNode.reset();
skillNode.level = 3;
break;
case 6:
skillNode.level = 5;
skillNode.reset();
break;
case 0:
confirmExit = false;
confirmReturn = false;
skillNode.level = 5;
skillNode.reset();
break;
case 4:
case 5:
default:
break;
}
}
private static final void onExit(SkillNode skillNode) {
switch (skillNode.nodeId) {
// Falls through to the empty labels, so only the hero-selection node releases anything on exit.
case 1:
GameCanvas.clearEffects();
previewPlayer.companion = null;
previewPlayer = null;
case 0:
case 4:
case 5:
case 6:
default:
}
}
/**
 * Handles actions until findAction gives -1 or one action ends the call: -103 returns to the last
 * game state, -102 goes back to the parent node, -100 opens a child node, and any other value
 * except -104 and -101 becomes the new level. Only -104 and -101 reach the per-node key handling
 * below.
 */
private static final void process(SkillNode skillNode) {
while (true) {
action = skillNode.findAction();
if (action == -1) {
return;
}
boolean finalExit=false;
switch (action) {
case -104:
finalExit = false;
break;
case -103:
GameCanvas.setGameState(GameCanvas.lastState);
finalExit = true;
break;
case -102:
byte parentId = skillNode.parentId;
onExit(current);
// parentId holds the parent node recorded when this node was opened, and it is used as an index into
// nodes.
current = nodes[parentId];
KeyState.reset();
finalExit = true;
break;
case -101:
finalExit = false;
break;
case -100:
// The child node index comes from column 6 of the node's table.
byte target=skillNode.getTableValue((byte) 6);
// Recording the parent lets -102 come back to this node later.
nodes[target].parentId = current.nodeId;
nodes[target].type = (byte) (current.type + 1);
onEnter(current = nodes[target]);
KeyState.reset();
finalExit = true;
break;
case -1:
finalExit=true;
break;
default:
skillNode.setLevel(action);
finalExit = true;
break;
}
if (finalExit) {
return;
}
switch (skillNode.nodeId) {

case 6:
if (skillNode.finished) {
    // The back key returns to game state 3 whatever entry is selected.
    if (KeyState.isPressed(8192)) {
        GameCanvas.setGameState((byte) 3);
    } else {
        switch (skillNode.level) {
            case 5:
                Achievements.open((byte) 3, true);
                break;
            case 6:
                // A locked hero gets a message instead of the achievements screen.
                if (GameCanvas.hero.locked) {
                    GameCanvas.showMessage((byte) 1, (byte) 10);
                } else {
                    Achievements.open((byte) 2, false);
                }
                break;
            case 7:
                Achievements.open((byte) 4, true);
            default:
                break;
        }
    }
    
}
return;

case 3:
if (skillNode.finished) {
switch (skillNode.level) {
    case 5:
        GameCanvas.setGameState((byte) 1);
        break;
    case 3:
        GameCanvas.hero.respawn(false);
        GameCanvas.setGameState((byte) 3);
        break;
    case 4:
        Achievements.open((byte) 1, false);
        break;
    default:
}

}
return;

// On hero selection the back key and the confirm key only take effect once the intro has finished.
case 1:
if (KeyState.isPressed(8192)) {
    if (introFinished) {
        GameCanvas.setGameState(GameCanvas.lastState);
    }
    return;
}
if (!KeyState.isPressed(20608)) {
    // With neither key pressed, the loop restarts with the skin node, so both the hero and skin
    // choices are read in one call.
    skillNode = nodes[2];
    continue;
}
if (introFinished) {
    GameCanvas.setGameState((byte) 16);
}
return;

case 0:
if (skillNode.finished) {
    // Exit and return-to-menu need two confirms: the first sets a flag that makes draw show the
    // question, the second acts, and the back key clears the flag.
    switch (skillNode.level) {
        case 8:
            if (confirmExit) {
                if (KeyState.isPressed(20608)) {
                    GameCanvas.setGameState((byte) -1);
                    GameCanvas.running = false;
                    return;
                }
                if (KeyState.isPressed(8192)) {
                    confirmExit = false;
                }
                return;
            } else if (KeyState.isPressed(20608)) {
                confirmExit = true;
            }
            break;
        case 7:
            if (confirmReturn) {
                if (KeyState.isPressed(20608)) {
                    GameCanvas.setGameState((byte) 1);
                    return;
                }
                if (KeyState.isPressed(8192)) {
                    confirmReturn = false;
                }
                return;
            } else if (KeyState.isPressed(20608)) {
                confirmReturn = true;
            }
            break;
        case 6:
            if (KeyState.isPressed(20608)) {
                GameCanvas.showMessage((byte) 1, (byte) 4);
            } else if (KeyState.isPressed(4)) {
                // The compound assignment changes the volume field first, so setVolume receives
                // the new value.
                SoundManager.setVolume(SoundManager.volume -= 20);
            } else if (KeyState.isPressed(8)) {
                SoundManager.setVolume(SoundManager.volume += 20);
            }
            break;
        case 5:
            if (KeyState.isPressed(20608)) {
                GameCanvas.setGameState((byte) 3);
            }
            break;
    }
    // The confirm branches above return early, so while a question is shown the back key only
    // cancels it instead of leaving the menu.
    if (KeyState.isPressed(8192)) {
        GameCanvas.setGameState((byte) 3);
    }
}

return;

case 2:
    default:
}
return;
}
}
/**
 * Tapping an entry selects it, and tapping the already selected entry presses the confirm key, so
 * two taps on the same entry choose it.
 */
public static final void onTouch(int x, int y) {
switch (current.nodeId) {
case 3:
for (int i = 0; i < 3; ++i) {
scratch = i + 3;
if (GameCanvas.isInRect(x, y, GameData.getRect(3, scratch))) {
if (current.level == scratch) {
KeyState.press(20608);
} else {
current.level = (byte) scratch;
}
break;
}
}
break;
case 0:
if (GameCanvas.isInRect(x, y, GameData.getRect(0, 3))) {
KeyState.press(4096);
} else if (GameCanvas.isInRect(x, y, GameData.getRect(0, 4))) {
KeyState.press(8192);
} else {
for (int j =0; j < 4; ++j) {
scratch = j + 5;
if (GameCanvas.isInRect(x, y, GameData.getRect(0, scratch))) {
if (current.level == scratch) {
KeyState.press(20608);
} else {
current.level = (byte) scratch;
}
break;
}
}
}
break;
case 6:
if (GameCanvas.isInRect(x, y, GameData.getRect(6, 3))) {
KeyState.press(4096);
} else if (GameCanvas.isInRect(x, y, GameData.getRect(6, 4))) {
KeyState.press(8192);
}
// This loop runs even after a soft-key rect was hit, so a tap can both press a key and select an
// entry.
for (int i = 0; i < 3; ++i) {
scratch = i + 5;
if (GameCanvas.isInRect(x, y, GameData.getRect(6, scratch))) {
if (current.level == scratch) {
KeyState.press(20608);
} else {
current.level = (byte) scratch;
}
break;
}
}
break;
case 1: 
// the bottom strip holds the two soft buttons
if (y > 300) {
    if (x < 30) {
       KeyState.press(4096);
    } else if (x > 210) {
     KeyState.press(8192);
    }
} else {
   for (int j = 0; j < 3; ++j) {
        scratch = j + 4;
        if (GameCanvas.isInRect(x, y, GameData.getRect(1, scratch))) {
            nodes[1].level = (byte) scratch;
            return;
        }
    }
   // Skin cells 2 to 7 are looked up in form 2 and set the skin node's level, which drawNode turns
   // into skins 0 to 5.
   for (int k = 0; k < 6; ++k) {
        scratch = k + 2;
        if (GameCanvas.isInRect(x, y, GameData.getRect(2, scratch))) {
            nodes[2].level = (byte) scratch;
            break;
        }
    }
}
}
}
/**
 * Places the one preview player at the given spot and rebuilds its look from the hero type each
 * frame, then updates the shared effects list. Effects are dropped when they lack flag 16 and
 * report ready, or once their hit box leaves viewBounds; the rest are updated, moved, drawn and
 * aged. The loop runs backwards over the array.
 */
private static void drawPlayer(Graphics graphics, byte heroType, byte skin, short posX, short posY) {
previewPlayer.companion.posX = posX;
previewPlayer.posX = posX;
previewPlayer.companion.posY = posY;
previewPlayer.posY = posY;
previewPlayer.frameSet = GameCanvas.heroSpriteIds[heroType];
previewPlayer.stage = heroType;
previewPlayer.initStats();
previewPlayer.companion.setFacing(skin);
previewPlayer.companion.follow();
previewPlayer.handleSpecial();
previewPlayer.draw(graphics, posX, posY);
previewPlayer.updateAnim();
for (int i = GameCanvas.effects.length - 1; i >= 0; --i) {
if (GameCanvas.effects[i] != null) {
if (!GameCanvas.effects[i].hasFlag(16) && GameCanvas.effects[i].isReady()) {
GameCanvas.effects[i].release();
GameCanvas.effects[i] = null;
} else if (!Codec.intersects(GameCanvas.effects[i].hitBox, GameCanvas.viewBounds)) {
GameCanvas.effects[i].release();
GameCanvas.effects[i] = null;
} else {
GameCanvas.effects[i].update();
GameCanvas.effects[i].move();
GameCanvas.effects[i].draw(graphics);
GameCanvas.effects[i].age++;
}
}
}
}
private static void drawNode(Graphics graphics, SkillNode skillNode) {
// Skin levels 2 to 7 map to heroSkin 0 to 5.
GameCanvas.heroSkin = (byte) (skillNode.level - 2);
skillNode.draw(graphics);
}
/**
 * type 0 sets the health bar width from current over maximum health, e.g. width 100 with 30 of 120
 * gives 25, and stats[1] must not be zero; type 1 scales energy out of 400, so 200 fills half of
 * the configured width.
 */
public static void updateStats(Player2 player, byte type) {
switch (type) {
case 0:
targetHp = (short) (hpBarWidth * player.stats[0] / player.stats[1]);
break;
case 1:
powerBarWidth = (short) (GameData.getConstant(8, 7) * player.energy / 400);
break;
}
}
public static void drawHud(Graphics graphics) {
hudRect = GameData.getRect(8, 7);
graphics.setColor(16776960);
// The power fill is drawn before node 8, so the frame is painted over it.
graphics.fillRect(hudRect[0], hudRect[1], powerBarWidth, hudRect[3]);
nodes[8].draw(graphics);
hudRect = GameData.getRect(8, 3);
// the shown health moves one pixel per frame toward the real value
scratch = targetHp - shownHp;
if (scratch != 0) {
shownHp += ((scratch > 0) ? 1 : -1);
}
// The trailing bar is drawn first and the current bar over it: with shownHp 50 and targetHp 40,
// ten pixels of the lower strip show and shrink by one per frame.
graphics.drawRegion(hpImage, 0, hpBarHeight, shownHp, hpBarHeight, 0, hudRect[0], hudRect[1], 0);
graphics.drawRegion(hpImage, 0, 0, targetHp, hpBarHeight, 0, hudRect[0], hudRect[1], 0);
if (GameCanvas.hero.stage > 0) {
hudRect = GameData.getRect(8, 6);
// Each stage above 1 moves the icon one icon width right: stage 3 with width 12 sits 24 pixels
// right.
graphics.drawImage(powerImage, hudRect[0] + powerWidth * (GameCanvas.hero.stage - 1), hudRect[1], 0);
drawX = GameData.getX(8, 2);
drawY = GameData.getY(8, 2);
// Animation 4 + stage plays while the hero has a pending action, otherwise animation 11.
scratch = GameCanvas.hero.hasPendingAction() ? (4 + GameCanvas.hero.stage) : 11;
ResourceLoader.splitData[ResourceLoader.homeId].drawAnimation(graphics, (short) scratch, heroAnimState, drawX, drawY, false);
}
Codec.drawNumber(graphics, String.valueOf(GameCanvas.hero.gold), GameData.getRect(8, 5), 3, (byte) 0);
Codec.drawNumber(graphics, String.valueOf(GameCanvas.hero.stats[5]), GameData.getRect(8, 4), 3, (byte) 2);
}
/**
 * Nothing is drawn until node 9 reports finished. The kill bar and percentage come first; the
 * damage bar appears once the shown kills reach killCount or enemyTotal, and gold, energy and
 * grade appear once the shown damage reaches stats[1] or damageTaken.
 */
public static void drawProgress(Graphics graphics) {
nodes[9].drawState(graphics);
if (!nodes[9].finished) {
return;
}
hudRect = GameData.getRect(9, 2);
// The fill sits 2 pixels inside each edge of the rect: width 104, progress 50 of 200 gives 25
// pixels. enemyTotal must not be zero.
scratch = GameCanvas.shownKills * (hudRect[2] - 4) / GameCanvas.enemyTotal;
graphics.setColor(48127);
graphics.fillRect(hudRect[0] + 2, hudRect[1] + 2, scratch, hudRect[3] - 4);
scratch = GameCanvas.shownKills * 100 / GameCanvas.enemyTotal;
drawText(graphics, scratch + "%", 9, 4, 3, 48127);
if (GameCanvas.shownKills >= GameCanvas.killCount || GameCanvas.shownKills >= GameCanvas.enemyTotal) {
hudRect = GameData.getRect(9, 3);
scratch = GameCanvas.shownDamage * (hudRect[2] - 4) / GameCanvas.hero.stats[1];
graphics.setColor(48127);
// shownDamage can exceed stats[1], so the fill is clamped to the inner width.
graphics.fillRect(hudRect[0] + 2, hudRect[1] + 2, (scratch < hudRect[2] - 4) ? scratch : (hudRect[2] - 4), hudRect[3] - 4);
scratch = GameCanvas.shownDamage * 100 / GameCanvas.hero.stats[1];
drawText(graphics, scratch + "%", 9, 5, 3, 48127);
if (GameCanvas.shownDamage >= GameCanvas.hero.stats[1] || GameCanvas.shownDamage >= GameCanvas.damageTaken) {
drawText(graphics, "" + GameCanvas.goldCollected, 9, 6, 3, 48127);
drawText(graphics, "" + GameCanvas.energyCollected, 9, 7, 3, 48127);
// Grades: below 60 gives 0, 60 to 119 gives 1, 120 to 179 gives 2, 180 and up gives 3; e.g. 130
// draws cell 3 of form 7.
scratch = ((GameCanvas.scorePercent >= 60) ? ((GameCanvas.scorePercent < 120) ? 1 : ((GameCanvas.scorePercent < 180) ? 2 : 3)) : 0);
GameData.drawInRect(graphics, 7, 1 + scratch, GameData.getRect(9, 8));
}
}
}
/**
 * Mode 0 resets dialog cell 1 and mode 1 resets cell 2, matching the cells drawButton draws for
 * buttons 0 and 1.
 */
public static final void setMode(short mode) {
resetAnimStates();
switch (mode) {
case 0:
GameData.resetCell(10, 1);
break;
case 1:
GameData.resetCell(10, 2);
break;
}
}
/**
 * Draws the dialog cell and, for buttons 0 and 1, the portrait, and returns the text rect only
 * while drawCell reports true; otherwise it returns null.
 */
public static final short[] drawButton(Graphics graphics, short button) {
switch (button) {
case 0:
drawX = GameData.getX(10, 5);
drawY = GameData.getY(10, 5);
GameCanvas.dialogActive = GameData.drawCell(graphics, 10, 1);
ResourceLoader.splitData[ResourceLoader.startSub].drawAnimation(graphics, GameCanvas.portraitId, animState, drawX, drawY, true);
if (GameCanvas.dialogActive) {
return GameData.getRect(10, 3);
}
break;
case 1:
drawX = GameData.getX(10, 6);
drawY = GameData.getY(10, 6);
GameCanvas.dialogActive = GameData.drawCell(graphics, 10, 2);
ResourceLoader.splitData[ResourceLoader.startSub].drawAnimation(graphics, GameCanvas.portraitId, animState, drawX, drawY, false);
if (GameCanvas.dialogActive) {
return GameData.getRect(10, 4);
}
break;
case 2:
GameCanvas.dialogActive = GameData.drawCell(graphics, 10, 7);
if (GameCanvas.dialogActive) {
return GameData.getRect(10, 8);
}
break;
}
return null;
}
/**
 * Typing restarts at one character, and cell 7 is reset so the message box is drawn from its
 * start.
 */
public static final void showMessage(byte messageId) {
msgVisible = false;
currentMessage = messageId;
msgLength = 1;
msgHold = 0;
GameData.resetCell(10, 7);
}
public static final void drawMessage(Graphics graphics) {
// Zero or below means no message. Entry 0 of upgradeMessages is null, so it can never be shown.
if (currentMessage <= 0) {
return;
}
msgVisible = GameData.drawCell(graphics, 10, 7);
if (msgVisible) {
// the message is typed out one character per frame, then held for a while
drawText(graphics, upgradeMessages[currentMessage].substring(0, msgLength), 10, 8, 6, 16777215);
// With a 13-character message, msgLength climbs from 1 to 13, then msgHold counts from 1 to 21 and
// the frame that sees 21 clears the message.
if (msgHold > 20) {
currentMessage = -1;
} else if (msgHold > 0) {
++msgHold;
} else {
++msgLength;
if (msgLength >= upgradeMessages[currentMessage].length()) {
++msgHold;
}
}
}
}
/**
 * Layer 0 scrolls one line sideways when it is wider than the cell, layer 1 scrolls wrapped text
 * upward when it is taller, and any other layer draws plainly. Only scrolling texts take a slot
 * and advance scrollIndex.
 */
public static final void drawText(Graphics graphics, String text, int form, int cell, int anchor, int color) {
final short[] rect = GameData.getRect(form, cell);
switch (GameData.getLayer(form, cell)) {
case 0: {
// text wider than its cell scrolls sideways
final short textWidth = TextDraw.parseCode(text);
if (rect[2] < textWidth) {
// The text is drawn half a cell width right of its offset. With cell width 80 and text width 120,
// the offset falls by one each frame to -120, then jumps back to 80.
Codec.drawScrolled(graphics, text, (short) (scrollOffsets[scrollIndex] + (rect[2] >> 1)), rect, anchor, color);
if (scrollOffsets[scrollIndex] > -textWidth) {
--scrollOffsets[scrollIndex];
}
else {
scrollOffsets[scrollIndex] = rect[2];
}
++scrollIndex;
}
else {
scrollOffsets[scrollIndex] = 0;
Codec.drawScrolled(graphics, text, scrollOffsets[scrollIndex], rect, anchor, color);
}
break;
}
case 1: {
// text taller than its cell scrolls upward
final int textHeight = Codec.drawWrapped(graphics, text, scrollOffsets[scrollIndex], rect, color);
if (rect[3] < textHeight) {
if (scrollOffsets[scrollIndex] > -textHeight) {
--scrollOffsets[scrollIndex];
}
else {
scrollOffsets[scrollIndex] = rect[3];
}
++scrollIndex;
}
else {
scrollOffsets[scrollIndex] = 0;
}
break;
}
default: {
Codec.drawString(graphics, text, rect, anchor, color);
}
}
}
static {
hudRect = new short[4];
animState = new byte[2];
heroAnimState = new byte[2];
current = null;
hpImage = null;
powerImage = null;
nodes = null;
gameState = 0;
introFinished = false;
// Entry order matches levels 5 to 8 in node 0; entry 1 is the volume entry that draw extends.
menu = new String[] { "继续游戏", "音量", "回主选单", "退出游戏" };
spareFlag = false;
confirmExit = false;
confirmReturn = false;
// Indexed by messageId, so ids 1 to 6 are the showable messages.
upgradeMessages = new String[] { null, "能量晶石一阶,可以恢复护盾。", "能量晶石二阶,可以升级舰炮。", "能量晶石三阶,可以提升攻击。", "能量晶石四阶,可以升级僚机。", "能量晶石五阶,可以增强护盾。", "能量晶石六阶,可以增加必杀。" };
msgVisible = false;
scrollOffsets = new short[4];
scrollIndex = 0;
// Rows below a node's starting level are null, and entries 5 and 7 to 11 have no rows. Node 1
// links its rows through the third and fourth entries instead of the first two.
modeData = new byte[][][] {
        new byte[][] { null, null, null, null, null,
            { -1, 6, -1, -1, -101, -101, 0 }, { 5, 7, -101, -101, -101, -101, 0 },
            { 6, 8, -1, -1, -101, -101, 0 }, { 7, -1, -1, -1, -101, -101, 0 }
        },
        new byte[][] { null, null, null, null,
            { -101, -101, -1, 5, -101, -101, -1 }, { -101, -101, 4, 6, -101, -101, -1 },
            { -101, -101, 5, -1, -101, -101, -1 }
        },
        new byte[][] { null, null,
            { -1, 3, -1, -1, -1, -1, -1 }, { 2, 4, -1, -1, -1, -1, -1 }, { 3, 5, -1, -1, -1, -1, -1 },
            { 4, 6, -1, -1, -1, -1, -1 }, { 5, 7, -1, -1, -1, -1, -1 }, { 6, -1, -1, -1, -1, -1, -1 }
        },
        new byte[][] { null, null, null,
            { -1, 4, -1, -1, -101, -1, -1 }, { 3, 5, -1, -1, -101, -1, -1 },
            { 4, -1, -1, -1, -101, -1, -1 }
        },
        new byte[][] { { -1, -1, -1, -1, -1, -102, -1 } },
        null,
        new byte[][] { null, null, null, null, null,
            { -1, 6, -1, -1, -101, -101, 0 }, { 5, 7, -101, -101, -101, -101, 0 },
            { 6, -1, -1, -1, -101, -101, 0 }
        },
        null, null, null, null, null
        };
    }

}
