/*
 * Runs the game on a full-screen MIDP canvas: the thread started by the constructor polls keys,
 * repaints and waits out frameInterval, and paint both updates and draws the screen that gameState
 * selects. setGameState switches screens, cleaning up the old one and preparing the new, and
 * lastState remembers where to return. Scene loading advances one step per advanceLoad call,
 * freeing unneeded splits, loading the scene's table and spawning actors as loadProgress climbs to
 * 100. During play, rebuildActorLists derives an update list and a depth-ordered draw list from
 * the actor slots each frame. All state is static and shared across these methods.
 */
import QQForum.QQForumEntry;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so that the canvas itself drives the frame loop in run. All fields are
 * static, so the single instance mainly supplies paint, the key and pointer callbacks and the
 * thread body.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor. run uses it to call notifyDestroyed once the loop ends, and it is
     * also handed to Achievements.start.
     */
    public static MIDlet midlet;
    
    // 系统的帧间隔
    public static byte frameInterval = 40;
    
    /**
     * The frame loop runs while this is true. Clearing it, on exit confirmation in the menu or
     * when a message of kind 7 or 8 closes, lets the current frame finish. run then unloads
     * everything and destroys the MIDlet.
     */
    public static boolean running;
    /**
     * Counts painted frames within the current state. setGameState resets it to 0 and paint
     * increments it before dispatch, so the first frame of a state sees 1. Paused frames and mode
     * 1 or 2 messages do not advance it.
     */
    public static int frameCount;
    
    /**
     * State that was active before the latest setGameState call. When leaving state 15 it takes
     * Achievements.returnState instead, so the achievements screen is not recorded here. The
     * result screen returns to this state.
     */
    public static byte lastState;
    public static byte gameState;
    /**
     * Scene that state 2 loads; ResourceLoader.tables, Counters.loadScene and Scene.load are all
     * indexed by it. Entering the main menu sets it to -1.
     */
    public static byte sceneId;
    
    /**
     * Scene built at load step 96 and released by unloadScene. The play, dialog and result states
     * dereference it without a null check, so they need a loaded scene.
     */
    public static Scene currentMap = null;
    
    /**
     * Start time in milliseconds of the most recent frame, written by run.
     */
    public static long lastFrameTime = 0L;
    
    /**
     * Set by hideNotify. While true, paint shows only the pause screen, and pointer input is
     * reduced to the resume corner.
     */
    public static boolean paused = false;
    
    /**
     * Main-menu touch rectangles as {x, y, width, height}, tested in order by isInRect. The first
     * hit decides which key mask is pressed.
     */
    private static short[][] buttonRects = {{46, 212, 84, 18}, {56, 232, 84, 18}, {72, 253, 84, 18}, {95, 274, 84, 18}};
    
    /**
     * Hero position applied when a load started by startSceneLoad (loadMode 2) completes.
     */
    private static int targetX, targetY;
    
    private static Image splashImage1;
    private static Image splashImage2;
    private static Image splashImage3;
    /**
     * Image shown by the splash, sound prompt and story states. Leaving any of those states drops
     * it.
     */
    private static Image screenImage;
    
    // also used as the resource cursor while a scene is loading
    private static byte optionIndex = 0;
    
    /**
     * Rectangle {x, y, width, height} of the about and help panels, centred on the 240x320 screen
     * when the item is chosen.
     */
    private static short[] panelRect = new short[4];
    
    /**
     * An item's position in this array is the menuIndex that paint's menu switch acts on. Key
     * navigation never lands on null entries, so indices 3 and 4 are skipped.
     */
    private static String[] mainMenuItems = {"新游戏", "继续游戏", "设置", null, null, "QQ游戏中心", "关于", "帮助", "退出"};
    /**
     * Highlighted item. Entering the menu puts it on 1 when a save exists and on 0 otherwise.
     */
    private static byte menuIndex = 0;
    /**
     * Sub-screen of the main menu. -1 is the item list, and -2 plays animation group 0 and then
     * returns to -1. The other values reuse the menuIndex of the item that opened them.
     */
    private static byte menuState = -1;
    
    private static final String[] soundItems = {"音乐开启", "音乐关闭"};
    
    /**
     * Two bytes of animation state per group of split 0, sized when the menu is entered. The menu
     * treats both bytes being zero as the end of an animation.
     */
    private static byte[][] animStates = null;
    
    /**
     * 0 when idle, 1 after moving down, 2 after moving up. It selects which of an item's three
     * animation groups is drawn. While it is non-zero, further up or down presses are ignored
     * until that animation ends.
     */
    private static byte menuMoveState = 0;
    
    private static short fadeAlpha = 255;
    
    /**
     * Destination read by state 12. After its transition frames it starts loading transitionScene
     * with the hero placed at transitionX, transitionY.
     */
    public static byte transitionScene;
    public static short transitionX;
    public static short transitionY;
    public static byte transitionFlag;
    /**
     * Decides how a finished load treats counters and position. 0 resets all typed counters for a
     * new game, 1 clears only type-2 counters after continuing a save, and 2 also moves the hero
     * to targetX, targetY.
     */
    private static byte loadMode;
    
    /**
     * While true, state 3 only animates the hero and runs handleRecover. Actors, projectiles and
     * the camera are frozen, and the two in-play menus cannot be opened.
     */
    public static boolean cutsceneActive = false;
    /**
     * Overlay animations, drawn last by drawScene. The static initializer gives it 50 entry and
     * state slots.
     */
    public static AnimPlayer animPlayer;

    /**
     * Selects the dialog variant for state 9. Modes 0 and 1 are handled, and mode 1 also forces
     * dialogStyle 2 on entry.
     */
    public static short textMode;
    public static short dialogIndex;
    public static short dialogStyle;
    public static short portraitId;
    public static short dialogTextId;
    
    /**
     * Text of the running dialog. It is taken from Counters.dialogTexts[dialogTextId] when state 9
     * is entered and dropped when that state is left.
     */
    private static String dialogText;
    private static int dialogLineCount;
    /**
     * Flat list of marker triples for dialogText, so dialogLineCount is its length divided by 3.
     */
    private static short[] dialogMarkers;
    private static int dialogTextColor;
    private static int dialogSavedColor;
    /**
     * Index of the first character of the dialog page being shown.
     */
    private static int dialogScrollStart;
    /**
     * End index of the text that fits on the current page. It starts at the full length, and
     * drawDialog lowers it to the first character that needs a new line.
     */
    private static int dialogLineEnd;
    private static short[] dialogRectOut;
    private static byte maxLineChars;
    /**
     * Frames spent waiting after the visible text has caught up. At 20 the dialog turns the page
     * or ends.
     */
    private static short dialogWaitTicks;
    /**
     * Typewriter counter: characters revealed so far, raised by one every second frame.
     */
    private static short dialogVisibleChars;
    /**
     * State 13 sets this once Codec.openBox reports the box ready and ignores list input before
     * then. State 9 advances and draws text only while it is true.
     */
    public static boolean dialogActive;
    
    /**
     * Loading step counter from 0 to 100. advanceLoad acts on particular values and increments it,
     * and state 2 finishes the load once it reaches 100.
     */
    private static short loadProgress;
    /**
     * Added to cameraY on every updateCamera and to the y of world-anchored overlay animations, so
     * the view scrolls vertically by this many pixels per frame.
     */
    public static int scrollSpeed;
    /**
     * World position of the screen's top-left corner. Actors and overlays subtract it to get
     * screen coordinates, and updateViewBounds builds the culling rectangles from it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * cameraY + 80 and cameraY + 160, set by updateViewBounds. Only wake-up rule 1 in
     * rebuildActorLists reads them.
     */
    private static int cullTop;
    private static int cullBottom;
    /**
     * Screen rectangle in world coordinates as {left, top, right, bottom}. worldBounds is the same
     * rectangle widened by half a screen on every side.
     */
    public static int[] viewBounds;
    public static int[] worldBounds;
    private static Sprite cameraTarget;
    /**
     * Position in activeActorIds where updateActors resumes after an actor changed gameState, or
     * -1 to start from the beginning. Load step 0 clears it.
     */
    private static int updateResumeIndex;
    
    /**
     * Player object built by createHero. A new game replaces it, while scene changes keep it.
     */
    public static Player2 hero;
    public static byte heroType;
    public static byte heroSkin;
    /**
     * Frame-set splits for each heroType. preloadAssets loads them, partial unloads keep them, and
     * the table loop of advanceLoad skips them.
     */
    public static final byte[] heroSpriteIds;
    public static final byte[] secondaryIds;
    /**
     * Slot index of the last free slot that createActor found.
     */
    public static short lastCreatedIndex;
    /**
     * Slot array of all actors. Slots below currentMap.actorCount hold the scene's own actors, and
     * createActor places runtime clones in the slots above.
     */
    public static Sprite[] actors;
    public static short activeActorCount;
    /**
     * Slots of the actors to update this frame, rebuilt by rebuildActorLists. It holds 80; actors
     * beyond that are left out.
     */
    public static short[] activeActorIds;
    public static byte sortedCount;
    /**
     * Slots of the actors to draw, kept in descending depth order. It holds 30.
     */
    public static short[] sortedActorIds;
    /**
     * Projectile slots, 120 in total. addEffect fills downward from a given index, and
     * clearLowEffects empties only slots 0 to 69.
     */
    public static Projectile effects[];
    /**
     * Up to three running full-screen effects. Each is an int array whose element 0 is the effect
     * type that drawScene switches on.
     */
    private static int[][] screenEffects;
    /**
     * Set when a fade-out finishes, so drawScene keeps painting black over the scene. A fade-in
     * effect clears it on its first frame.
     */
    private static boolean screenCovered;
    
    private static String messageText;
    /**
     * -1 when no message is shown. Otherwise it is the message mode: 0 is drawn over the running
     * scene, while 1 and 2 take over paint until closed.
     */
    private static byte messageState;
    private static byte messageResult;  //0.取消...1.确定
    /**
     * Frame counter of the open message. It closes mode 0 after 31 frames and limits mode 1's
     * panel painting to its first three frames.
     */
    private static byte messageTimer;
    /**
     * Message box as {x, y, width, height}, full screen width and centred vertically.
     * pointerPressed tests its bottom 20 pixels for the confirm and cancel corners.
     */
    private static short[] messageRect;
    /**
     * Message number passed to showMessage. closeMessage uses it to choose the follow-up action,
     * and it is -1 when no message is open.
     */
    private static byte messageKind;
    /**
     * Texts indexed by message kind. Entry 0 is also the scrolling story text of state 16.
     */
    public static String[] messageTexts;
    
    /**
     * Title and options of the choice list in state 13, taken from Counters.choiceTitles and
     * Counters.choiceItems at listIndex.
     */
    private static String listTitle;
    private static String[] listItems;
    public static byte listIndex;
    /**
     * Highlighted option, kept between 0 and the last index of listItems.
     */
    private static int listSelection;
    
    /**
     * Counters shown on the result screen. They climb toward killCount and damageTaken.
     */
    public static short shownKills;
    public static short shownDamage;
    /**
     * Sum of the living enemy counts of scenes entered since the last progress reset. It is the
     * divisor of the kill percentage.
     */
    public static short enemyTotal;
    public static short killCount;
    public static short damageTaken;
    public static short energyCollected;
    public static int goldCollected;
    /**
     * Result score set on entering state 4, the sum of two percentages, each clamped at zero.
     */
    public static short scorePercent;
    
    /**
     * Draws frame iconId of split ResourceLoader.startSpawn at x, y. Negative ids are logged, and
     * nothing is drawn.
     */
    public static final void drawIcon(Graphics g, int iconId, short x, short y) {
        if (iconId < 0) {
            ErrorLog.logError("drawPublicIcon() iconId < 0");
            return;
        }
        ResourceLoader.splitData[ResourceLoader.startSpawn].drawFrame(g, iconId, 0, x, y, false);
    }
    
    /**
     * Loads the splits that every state depends on: the three start splits, homeId and each hero
     * frame set. unloadScene(false) keeps exactly these plus split 1, and load step 0 keeps them
     * along with the scene's table.
     */
    private static void preloadAssets() {
        ResourceLoader.loadSplit(ResourceLoader.startId);
        ResourceLoader.loadSplit(ResourceLoader.startSub);
        ResourceLoader.loadSplit(ResourceLoader.startSpawn);
        ResourceLoader.loadSplit(ResourceLoader.homeId);
        for (byte i = 0; i < heroSpriteIds.length; i++) {
            ResourceLoader.loadSplit(heroSpriteIds[i]);
        }
    }
    /**
     * Initialises data and storage, enters state 0 so the logos load, records the MIDlet and
     * starts the frame thread last, after everything paint reads is ready. gameState is set to -1
     * first so the leave switch in setGameState matches no state.
     */
    public GameCanvas(MIDlet mid) {
        gameState = -1;
        lastState = -1;
        ResourceLoader.loadConfig();
        GameDataLoader.loadGameData();
        Counters.init();
        Counters.reset();
        LabelPainter.init();
        Codec.init();
        ResourceLoader2.loadResources();
        RecordStorage.loadAll();
        setGameState((byte) 0);
        setFullScreenMode(true);
        TextDraw.init();
        SoundManager.init();
        GameCanvas.midlet = mid;
        GameCanvas.preloadAssets();
        Achievements.start(mid);
        new Thread(this).start();
    }
    
    /**
     * Frame loop: poll keys, repaint and block in serviceRepaints until paint has run, then yield
     * until frameInterval has passed since the frame began.
     */
    @Override
    public final void run() {
        GameCanvas.running = true;
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        while (GameCanvas.running) {
            long currentTime = System.currentTimeMillis();
            KeyState.poll();
            repaint();
            serviceRepaints();
            // The loop yields instead of sleeping. currentTime is the frame start, so the wait
            // shrinks by however long the frame took, and a frame longer than frameInterval does
            // not wait at all.
            while (currentTime + GameCanvas.frameInterval > System.currentTimeMillis()) {
                Thread.yield();
            }
            GameCanvas.lastFrameTime = currentTime;
        }
        if (!GameCanvas.running) {
            // The loop has ended, so everything is freed, including the preloaded splits, before
            // the MIDlet is destroyed.
            GameCanvas.unloadScene(true);
            GameCanvas.midlet.notifyDestroyed();
        }
    }
    
    @Override
    public final void paint(Graphics g) {
        // The pause screen replaces everything until the resume mask is pressed. A touch in the
        // bottom-right corner presses the same mask.
        if (paused) {
            fillBackground(g, 0);
            TextDraw.drawText(g, "游戏暂停中..", 120, 160, 17, 0xFFFFFF);
            TextDraw.drawText(g, "返回", 240, 320, 40, 0xFFFFFF);
            if (KeyState.isPressed(8192)) {
                SoundManager.resume();
                paused = false;
                KeyState.reset();
            }
            return;
        }
        // Modes 1 and 2 of a message freeze the game: nothing else updates and frameCount does not
        // advance. Mode 0 falls through and is drawn by state 3.
        if (messageState > 0) {
            drawMessage(g);
            return;
        }
        
        // Incremented before dispatch, so after setGameState the first painted frame of a state
        // sees 1, which state 12 relies on.
        GameCanvas.frameCount++;
        try {
            switch (GameCanvas.gameState) {
                case 0:
                    // The logos show up to frames 30, 60 and 90. A logo that failed to load is
                    // skipped, and the next one shows earlier. After frame 90 the sound prompt,
                    // state 14, follows.
                    if (GameCanvas.frameCount < 30 && splashImage1 != null) {
                        screenImage = splashImage1;
                    } else if (GameCanvas.frameCount < 60 && splashImage2 != null) {
                        screenImage = splashImage2;
                    } else if (GameCanvas.frameCount < 90 && splashImage3 != null) {
                        screenImage = splashImage3;
                    } else {
                        GameCanvas.setGameState((byte) 14);
                        menuState = -1;
                    }
                    if (GameCanvas.gameState == 0) {
                        fillBackground(g, 0xFFFFFF);
                        if (screenImage != null) {
                            g.drawImage(screenImage, 120, 160, 3);
                        }
                        break;
                    }
                    return;
                case 1:
                    switch (menuState) {
                        case -1:
                            // Confirm acts on menuIndex, and the cases below match positions in
                            // mainMenuItems.
                            if (KeyState.isPressed(20608)) {
                                switch (menuIndex) {
                                    case 0:
                                        if (ResourceLoader2.checkPassed && ResourceLoader2.isMemoryOk()) {
                                            break;
                                        }
                                        // With an existing save, a confirm-or-cancel message of
                                        // kind 1 asks first. Confirming it in closeMessage clears
                                        // the save and enters LabelPainter node 1, the same node
                                        // used when there is no save.
                                        if (RecordStorage.initialized) {
                                            GameCanvas.showMessage((byte) 2, (byte) 1);
                                        } else {
                                            LabelPainter.enterNode((byte) 1);
                                        }
                                        break;
                                    case 1: {
                                        if (KeyState.isPressed(20608)) {
                                            if (RecordStorage.initialized) {
                                                // Continue loads the saved record and starts a load
                                                // with loadMode 1, so only type-2 counters are
                                                // cleared when it finishes. Without a save, a mode-1
                                                // message of kind 2 is shown, and any key closes it.
                                                RecordStorage.load("PRMS_ROL", 1);
                                                GameCanvas.loadMode = 1;
                                                GameCanvas.setGameState((byte) 2);
                                            } else {
                                                GameCanvas.showMessage((byte) 1, (byte) 2);
                                            }
                                        }
                                        break;
                                    }
                                    case 2:
                                        // Preselects the row that matches the current sound
                                        // setting.
                                        optionIndex = SoundManager.enabled ? (byte) 0 : (byte) 1;
                                        menuState = 2;
                                        break;
                                    case 3: {
                                        QQForumEntry.open(10);
                                        break;
                                    }
                                    case 4: {
                                        ForumController.state = 0;
                                        QQForumEntry.openWith(3, ForumController.instance);
                                        menuState = 4;
                                        break;
                                    }
                                    case 5: {
                                        menuState = 5;
                                        break;
                                    }
                                    case 6: {
                                        panelRect[2] = 180;
                                        panelRect[3] = 280;
                                        // Centres the 180x280 about panel: (240 - 180) >> 1 = 30
                                        // and (320 - 280) >> 1 = 20, because subtraction binds
                                        // tighter than the shift.
                                        panelRect[0] = (short) (240 - panelRect[2] >> 1);
                                        panelRect[1] = (short) (320 - panelRect[3] >> 1);
                                        menuState = 6;
                                        break;
                                    }
                                    case 7: {
                                        menuState = 7;
                                        // The help panel is 180x160, which centres at x 30, y 80.
                                        panelRect[2] = 180;
                                        panelRect[3] = 160;
                                        // centre the help box
                                        panelRect[0] = (short) (240 - panelRect[2] >> 1);
                                        panelRect[1] = (short) (320 - panelRect[3] >> 1);
                                        // Splits the help text into pages that fit panelRect. The
                                        // help screen shows Codec.pages and moves through them
                                        // with nextPage and prevPage.
                                        Codec.paginate(ResourceLoader2.helpText, panelRect);
                                        break;
                                    }
                                    case 8: {
                                        menuState = 8;
                                        break;
                                    }
                                }
                            } else if (menuMoveState == 0) {
                                if (KeyState.isPressed(1) || KeyState.isPressed(4)) {
                                    // Adding the array length before the modulo wraps item 0 to
                                    // item 8 instead of going negative. The loop below then steps
                                    // past null entries: from item 5 it passes the null items 4
                                    // and 3 and stops on item 2.
                                    menuIndex = (byte) (--menuIndex + mainMenuItems.length);
                                    menuIndex = (byte) (menuIndex % mainMenuItems.length);
                                    while (mainMenuItems[menuIndex] == null) {
                                        menuIndex = (byte) (--menuIndex % mainMenuItems.length);
                                    }
                                    // Starts the upward animation. menuMoveState stays non-zero
                                    // until the draw code sees that animation end, which blocks
                                    // further moves.
                                    menuMoveState = 2;
                                } else if (KeyState.isPressed(2) || KeyState.isPressed(8)) {
                                    // Moving down wraps from item 8 to item 0 and skips nulls the
                                    // same way, so from item 2 it lands on item 5.
                                    menuIndex = (byte) (++menuIndex % mainMenuItems.length);
                                    while (mainMenuItems[menuIndex] == null) {
                                        menuIndex = (byte) (++menuIndex % mainMenuItems.length);
                                    }
                                    menuMoveState = 1;
                                }
                            }
                            break;
                        case 2:
                            // On the sound screen, mask 2 selects the lower row, mask 1 the upper
                            // row, and confirm applies the choice. The volume changes only when
                            // the setting differs: turning sound on sets volume 30 and turning it
                            // off sets 0.
                            if (KeyState.isPressed(8192)) {
                                menuState = -1;
                            } else if (KeyState.isPressed(2)) {
                                optionIndex = 1;
                            } else if (KeyState.isPressed(1)) {
                                optionIndex = 0;
                            } else if (KeyState.isPressed(20608)) {
                                menuState = -1;
                                switch (optionIndex) {
                                    case 0: {
                                        if (!SoundManager.enabled) {
                                            SoundManager.setVolume((byte) 30);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (SoundManager.enabled) {
                                            SoundManager.setVolume((byte) 0);
                                            menuState = -1;
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        case 4:
                            if (KeyState.isPressed(8192)) {
                                menuState = -1;
                            }
                            // These two checks are independent, so one frame can both leave this
                            // screen and act on confirm.
                            if (KeyState.isPressed(20608)) {
                                QQForumEntry.open(10);
                            }
                            break;
                        case 5: {
                            if (KeyState.isPressed(20608)) {
                                Achievements.open(Achievements.homePage, true);
                            } else if (KeyState.isPressed(8192)) {
                                menuState = -1;
                            }
                            break;
                        }
                        case 6: {
                            if (KeyState.isPressed(8192)) {
                                menuState = -1;
                            }
                            break;
                        }
                        case 7: {
                            if (KeyState.isPressed(8192)) {
                                menuState = -1;
                            } else {
                                // On the help screen, mask 4 turns to the next page and mask 8 to
                                // the previous one.
                                if (KeyState.isPressed(4)) {
                                    Codec.nextPage();
                                }
                                if (KeyState.isPressed(8)) {
                                    Codec.prevPage();
                                }
                            }
                            break;
                        }
                        case 8: {
                            if (KeyState.isPressed(8192)) {
                                menuState = -1;
                            } else if (KeyState.isPressed(20608)) {
                                // Leaves the menu through setGameState so its cleanup runs.
                                // Clearing running ends the loop after this frame, and run then
                                // unloads everything.
                                GameCanvas.setGameState((byte) -1);
                                running = false;
                            }
                            break;
                        }
                    }                    
                    
                    if (1 == GameCanvas.gameState) {
                        // Menu drawing. Split 0 holds the menu animations: group 1 is the
                        // backdrop, and each item owns three groups starting at 2 + menuIndex * 3.
                        switch (menuState) {
                            case -2:
                                ResourceLoader.splitData[0].drawAnimation(g, (short) 0, GameCanvas.animStates[0], 120, 160, false);
                                if (GameCanvas.animStates[0][0] == 0 && GameCanvas.animStates[0][1] == 0) {
                                    menuState = -1;
                                }
                                break;
                            case -1: {
                                ResourceLoader.splitData[0].drawAnimation(g, (short) 1, GameCanvas.animStates[1], 120, 160, false);
                                int animIndex = 0;
                                switch (menuMoveState) {
                                    case 0:
                                        // Idle uses the middle group of the three, downward
                                        // movement the first and upward movement the last. For
                                        // item 5 these are groups 18, 17 and 19.
                                        animIndex = 3 + menuIndex * 3;
                                        break;
                                    case 1:
                                        animIndex = 2 + menuIndex * 3;
                                        break;
                                    case 2:
                                        animIndex = 4 + menuIndex * 3;
                                        break;
                                }
                                ResourceLoader.splitData[0].drawAnimation(g, (short) animIndex, GameCanvas.animStates[animIndex], 120, 160, false);
                                // Both state bytes being zero marks the end of the move animation,
                                // which unlocks navigation.
                                if (GameCanvas.animStates[animIndex][0] == 0 && GameCanvas.animStates[animIndex][1] == 0) {
                                    menuMoveState = 0;
                                }
                                break;
                            }
                            case 0:
                                ResourceLoader.splitData[0].drawAnimation(g, (short) 1, GameCanvas.animStates[1], 120, 160, false);
                                break;
                            // sound option menu
                            case 2: {
                                fillBackground(g, 0x000000);
                                for (int i = 0; i < 2; i++) {
                                    // The highlighted row is drawn in red. The rows sit at y 160
                                    // and 182, matching the touch bands in pointerPressed.
                                    TextDraw.drawText(g, soundItems[i], 120, 160 + i * 22, 17, i == optionIndex ? 0xFF0000 : 0xFFFFFF);
                                }
                                TextDraw.drawText(g, "确定", 0, 320, 36, 0xFFFFFF);
                                TextDraw.drawText(g, "返回", 240, 320, 40, 0xFFFFFF);
                                break;
                            }
                            case 4: {
                                break;
                            }
                            case 5: {
                                fillBackground(g, 0x000000);
                                TextDraw.drawText(g, "确定访问QQ游戏中心吗?", 120, 160, 33, 0xFFFFFF);
                                TextDraw.drawText(g, "确定", 0, 320, 36, 0xFFFFFF);
                                TextDraw.drawText(g, "返回", 240, 320, 40, 0xFFFFFF);
                                break;
                            }
                            case 6: {
                                fillBackground(g, 0x000000);
                                Codec.drawWrapped(g, ResourceLoader2.aboutText, (short) 0, panelRect, 17, 0xFFFFFF);
                                TextDraw.drawText(g, "返回", 240, 320, 40, 0xFFFFFF);
                                break;
                            }
                            case 7: {
                                fillBackground(g, 0x000000);
                                TextDraw.drawText(g, "游戏帮助", panelRect[0], panelRect[1] - 10, 36, 0xFFFFFF);
                                // Page counter showing current page plus one over the page count,
                                // right-aligned at the panel's right edge.
                                TextDraw.drawText(g, new StringBuffer().append(Codec.pageIndex + 1).append("/").append(Codec.pages.length).toString(), panelRect[0] + panelRect[2], panelRect[1] - 10, 40, 0xFFFFFF);
                                g.setColor(0x666666);
                                g.drawLine(panelRect[0], panelRect[1] - 5, panelRect[0] + panelRect[2], panelRect[1] - 5);
                                g.drawLine(panelRect[0], panelRect[1] + panelRect[3] + 10, panelRect[0] + panelRect[2], panelRect[1] + panelRect[3] + 10);
                                // The next and previous hints appear only where a page exists in
                                // that direction.
                                if (Codec.pageIndex < Codec.pages.length - 1) {
                                    TextDraw.drawText(g, "下一页", panelRect[0] + panelRect[2], panelRect[1] + panelRect[3] + 15, 24, 0xFFFFFF);
                                }
                                if (Codec.pageIndex > 0) {
                                    TextDraw.drawText(g, "上一页", panelRect[0], panelRect[1] + panelRect[3] + 15, 20, 0xFFFFFF);
                                }
                                Codec.drawPage(g, ResourceLoader2.helpText, panelRect, 0xCCCCCC);
                                TextDraw.drawText(g, "返回", 240, 320, 40, 0xFFFFFF);
                                break;
                            }
                            case 8: {
                                fillBackground(g, 0x000000);
                                TextDraw.drawText(g, "确定退出游戏吗？", 120, 160, 33, 0xFFFFFF);
                                TextDraw.drawText(g, "确定", 0, 320, 36, 0xFFFFFF);
                                TextDraw.drawText(g, "取消", 240, 320, 40, 0xFFFFFF);
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    // Load completion: counters are handled per loadMode, the camera is placed,
                    // effects and overlays are cleared, sound resumes, keys are reset, an optional
                    // save is taken and play begins. Until loadProgress reaches 100, only the
                    // loading screen is drawn.
                    if (loadProgress >= 100) {
                        switch (loadMode) {
                            case 0:
                                GameCanvas.resetCounters();
                                break;
                            case 2:
                                // The hero is moved before the camera target is chosen below, so
                                // setCameraTarget centres on the new position.
                                GameCanvas.hero.setPosition((short) targetX, (short) targetY);
                                // fall through
                            case 1:
                                GameCanvas.clearPendingCounters();
                                break;
                            default:
                                break;
                        }
                        // A scene can name an actor slot for the camera. If that id is negative or
                        // the slot is empty, the camera follows the hero.
                        if (currentMap.cameraActorId >= 0 && actors[currentMap.cameraActorId] != null) {
                            GameCanvas.setCameraTarget(actors[currentMap.cameraActorId]);
                        } else {
                            GameCanvas.setCameraTarget(GameCanvas.hero);
                        }
                        GameCanvas.clearScreenEffects();
                        GameCanvas.clearEffects();
                        animPlayer.clear();
                        SoundManager.resume();
                        KeyState.reset();
                        // Scenes with flag 1 save on entry. The score totals then restart, so
                        // enemyTotal below begins from this scene's value.
                        if (currentMap.hasFlag((byte) 1)) {
                            RecordStorage.save("PRMS_ROL", 1);
                            resetProgress();
                            hero.unsaved = false;
                        }
                        
                        // enemyTotal is the divisor for the first part of the result percentage.
                        enemyTotal += currentMap.livingCount;
                        
                        LabelPainter.updateStats(hero, (byte) 1);
                        LabelPainter.updateStats(hero, (byte) 0);
                        hero.applyDamage(hero.stats[1]);
                        hero.reset();
                        rebuildActorLists();
                        setGameState((byte) 3);
                    }
                    // On the frame that completes the load, gameState is already 3, so this frame
                    // draws nothing and play is drawn from the next frame.
                    if (2 == GameCanvas.gameState) {
                        drawLoading(g);
                        break;
                    }
                    return;
                case 3:
                    // The lists are rebuilt before any update, so updateActors works from this
                    // frame's active set.
                    GameCanvas.rebuildActorLists();
                    if (GameCanvas.cutsceneActive) {
                        GameCanvas.hero.updateAnim();
                        GameCanvas.hero.handleRecover();
                    } else {
                        GameCanvas.updateActors();
                        GameCanvas.updateEffects();
                        GameCanvas.updateCamera();
                        // The menus open only while hero.state is not 1.
                        if (GameCanvas.hero.state != 1) {
                            // The bottom-right and bottom-left touch zones of state 3 press these
                            // same two masks, opening LabelPainter node 0 or node 6.
                            if (KeyState.isPressed(8192)) {
                                LabelPainter.enterNode((byte) 0);
                            } else if (KeyState.isPressed(4096)) {
                                LabelPainter.enterNode((byte) 6);
                            }
                        }
                    }
                    if (3 == GameCanvas.gameState) {
                        drawScene(g);
                        LabelPainter.drawHud(g);
                        LabelPainter.drawMessage(g);
                        // Only mode 0 messages reach this point, because paint returns earlier for
                        // modes 1 and 2. An auto-closing message is therefore drawn over the
                        // running game.
                        if (messageState == 0) {
                            drawMessage(g);
                        }
                        break;
                    }
                    return;
                case 4:
                    // The result screen keeps the camera scrolling and the hero moving while the
                    // counters run.
                    GameCanvas.updateCamera();
                    GameCanvas.hero.applyVelocity();
                    // Counting starts only after LabelPainter node 9 reports finished.
                    // setGameState resets that node on entering this state.
                    if (LabelPainter.nodes[9].finished) {
                        if (shownKills < killCount) {
                            // Each frame adds an eighth of the remaining gap, rounded up. The
                            // count slows near the target and lands on it exactly without
                            // overshoot: from 0 toward 100 the steps are 13, 11, 10 and so on,
                            // ending with 1. The damage starts only once the kills are done, and a
                            // key press returns to lastState only after both.
                            shownKills += (killCount - shownKills + 7) >> 3;
                        } else if (shownDamage < damageTaken) {
                            shownDamage += (damageTaken - shownDamage + 7) >> 3;
                        } else if (KeyState.isPressed(16512)) {
                            GameCanvas.setGameState(lastState);
                        }
                    }
                    if (4 == GameCanvas.gameState) {
                        drawScene(g);
                        LabelPainter.drawProgress(g);
                        break;
                    }
                    return;
                case 6:
                    // The cleared-game screen returns to the main menu on any key.
                    if (KeyState.anyPressed()) {
                        GameCanvas.setGameState((byte) 1);
                    }
                    if (6 == GameCanvas.gameState) {
                        fillBackground(g, 0);
                        TextDraw.drawText(g, "游戏通关!", 120, 160, 33, 0xFFFFFF);
                        TextDraw.drawText(g, "返回", 240, 320, 40, 0xFFFFFF);
                        break;
                    }
                    return;
                case 8:
                    // Script runner state. If Counters.update changes the state, this frame draws
                    // nothing.
                    Counters.update();
                    if (8 == GameCanvas.gameState) {
                        Counters.draw(g);
                        break;
                    }
                    return;
                case 9:
                    GameCanvas.rebuildActorLists();
                    GameCanvas.updateActors();
                    GameCanvas.updateEffects();
                    GameCanvas.updateCamera();
                    // Dialog pacing at 40 ms frames: one more character every second frame, or
                    // 12.5 a second, then 20 frames of waiting once the page is fully shown. After
                    // the wait, a page that ended at the end of the text returns to script state
                    // 8. Otherwise the next page starts where this one stopped.
                    if (dialogActive) {
                        switch (textMode) {
                            case 0:
                            case 1:
                                if (dialogWaitTicks >= 20) {
                                    dialogWaitTicks = 0;
                                    dialogVisibleChars = 0;
                                    if (dialogLineEnd == dialogText.length()) {
                                        setGameState((byte) 8);
                                    } else {
                                        dialogScrollStart = dialogLineEnd;
                                        dialogLineEnd = dialogText.length();
                                        // Carries the last colour drawn on the previous page into
                                        // the next, so a colour marker earlier in the text stays
                                        // in effect.
                                        dialogTextColor = dialogSavedColor;
                                    }
                                } else if (dialogVisibleChars < dialogLineEnd) {
                                    if ((frameCount & 1) == 0) {
                                        dialogVisibleChars++;
                                    }
                                } else {
                                    dialogWaitTicks++;
                                }
                                break;
                        }
                    }
                    if (9 == GameCanvas.gameState) {
                        drawScene(g);
                        LabelPainter.drawMessage(g);
                        switch (textMode) {
                            case 0:
                                // LabelPainter.drawButton returns the rectangle the text goes
                                // into, or null. With null, or while dialogActive is false, no
                                // text is drawn this frame.
                                GameCanvas.dialogRectOut = LabelPainter.drawButton(g, dialogStyle);
                                if (dialogActive && dialogRectOut != null) {
                                    drawDialog(g, 1, dialogRectOut);
                                }
                                break;
                            case 1:
                                GameCanvas.dialogRectOut = LabelPainter.drawButton(g, dialogStyle);
                                if (dialogActive && dialogRectOut != null) {
                                    drawDialog(g, 1, dialogRectOut);
                                    break;
                                }
                                break;
                        }
                        break;
                    }
                    return;
                case 11:
                    LabelPainter.processCurrent();
                    if (GameCanvas.gameState == 11) {
                        LabelPainter.draw(g);
                        break;
                    }
                    return;
                case 12:
                    if (GameCanvas.gameState == 12) {
                        // Transition timing: frame 1, the first after entering, draws the scene
                        // and starts the transition. Even frames 2 to 6 draw its steps and odd
                        // frames draw nothing. Frame 8 blanks the screen and starts the load,
                        // which switches to state 2.
                        if (frameCount == 1) {
                            drawScene(g);
                            Codec.startTransition((byte) 2, fadeAlpha);
                        } else if (frameCount >= 8) {
                            fillBackground(g, 0x000000);
                            startSceneLoad(transitionScene, transitionX, transitionY, transitionFlag);
                        } else if (frameCount % 2 == 0) {
                            Codec.drawTransition(g);
                        }
                        break;
                    }
                    return;
                case 13: {
                    if (dialogActive) {
                        // Mask 1 moves the highlight up and mask 2 moves it down, clamped at the
                        // first and last option.
                        if (KeyState.isPressed(1)) {
                            listSelection--;
                            if (listSelection < 0) {
                                listSelection = 0;
                            }
                        } else if (KeyState.isPressed(2)) {
                            listSelection++;
                            if (listSelection >= listItems.length) {
                                listSelection = listItems.length - 1;
                            }
                        }
                        // Mask 8 pages the title: from the last page it goes back to the start,
                        // otherwise it continues from dialogLineEnd.
                        if (KeyState.isPressed(8)) {
                            if (dialogLineEnd == listTitle.length()) {
                                dialogScrollStart = 0;
                                dialogLineEnd = listTitle.length();
                            } else {
                                dialogScrollStart = dialogLineEnd;
                                dialogLineEnd = listTitle.length();
                            }
                        }
                        // Confirm stores the chosen index in Counters.choiceResults at listIndex
                        // and hands control back to the script state.
                        if (KeyState.isPressed(16512)) {
                            Counters.choiceResults[GameCanvas.listIndex] = listSelection;
                            setGameState((byte) 8);
                            KeyState.reset();
                        }
                    }
                    if (13 == GameCanvas.gameState) {
                        drawScene(g);
                        // Codec.openBox draws the box and returns true once the content can be
                        // shown. Only then are the title and options drawn and input accepted.
                        boolean boxReady = Codec.openBox(g, dialogRectOut, -1056968771);
                        if (boxReady) {
                            drawDialogBox(g, dialogRectOut);
                            dialogActive = true;
                        }
                        break;
                    }
                    return;
                }
                case 14:
                    // Masks 4096 and 8192 are also produced by touching the bottom-left and
                    // bottom-right corners. The first enables sound and starts track 0, the second
                    // disables sound with volume 0, and both go on to the main menu.
                    if (KeyState.isPressed(4096)) {
                        SoundManager.enabled = true;
                        SoundManager.playTrack(0);
                        setGameState((byte) 1);
                    } else if (KeyState.isPressed(8192)) {
                        SoundManager.enabled = false;
                        SoundManager.volume = 0;
                        setGameState((byte) 1);
                    }
                    
                    if (GameCanvas.gameState == 14) {
                        fillBackground(g, 0);
                        if (screenImage != null) {
                            // Draws four regions of the prompt image: a 43x43 block at the centre,
                            // an 85x15 strip below it, and two 15x15 pieces anchored in the bottom
                            // corners where the touch zones are.
                            g.drawRegion(screenImage, 0, 0, 43, 43, 0, 120, 160, 3);
                            g.drawRegion(screenImage, 0, 43, 85, 15, 0, 120, 190, 3);
                            g.drawRegion(screenImage, 43, 27, 15, 15, 0, 0, 320, 36);
                            g.drawRegion(screenImage, 58, 27, 15, 15, 0, 240, 320, 40);
                        }
                        break;
                    }
                    return;
                case 15:
                    Achievements.update();
                    if (GameCanvas.gameState == 15) {
                        // Achievements can be opened without a scene, so the scene is drawn behind
                        // it only when one exists.
                        if (GameCanvas.currentMap != null) {
                            GameCanvas.currentMap.renderBackground(g);
                            GameCanvas.drawActors(g);
                            GameCanvas.drawEffects(g);
                        }
                        Achievements.draw(g);
                        break;
                    }
                    return;
                case 16:
                    if (KeyState.isPressed(8192)) {
                        // Skipping creates the hero at once, which starts loading scene 0.
                        GameCanvas.createHero((byte) 0);
                    }
                    if (GameCanvas.gameState == 16) {
                        // story pictures fade in and out
                        fillBackground(g, 0x000000);
                        int fade = 0;
                        // The story runs four 63-frame fades: story1 fades in over frames 1 to 62
                        // and out over frames 63 to 125, then story2 loads at frame 126 and fades
                        // in and out over frames 127 to 251. The overlay puts the gap times 4 in
                        // the top byte, so frame 1 gives 62 * 4 = 248 and frame 62 gives 4. At
                        // frame 282 the hero is created, which starts scene 0.
                        if (GameCanvas.frameCount < 63) {
                            g.drawImage(screenImage, 120, 0, 17);
                            fade = 63 - GameCanvas.frameCount;
                            fade = fade << 2;
                            fade = fade << 24;
                            Codec.fillAlpha(g, 0, 0, 240, 320, fade);
                        }
                        else if (GameCanvas.frameCount < 126) {
                            g.drawImage(screenImage, 120, 0, 17);
                            fade = GameCanvas.frameCount - 63;
                            fade = fade << 2;
                            fade = fade << 24;
                            Codec.fillAlpha(g, 0, 0, 240, 320, fade);
                        }
                        else if (GameCanvas.frameCount == 126) {
                            screenImage = null;
                            screenImage = Codec.loadImage("story2");
                        }
                        else if (GameCanvas.frameCount < 189) {
                            g.drawImage(screenImage, 120, 0, 17);
                            fade = 189 - GameCanvas.frameCount;
                            fade = fade << 2;
                            fade = fade << 24;
                            Codec.fillAlpha(g, 0, 0, 240, 320, fade);
                        }
                        else if (GameCanvas.frameCount < 252) {
                            g.drawImage(screenImage, 120, 0, 17);
                            fade = GameCanvas.frameCount - 189;
                            fade = fade << 2;
                            fade = fade << 24;
                            Codec.fillAlpha(g, 0, 0, 240, 320, fade);
                        }
                        else if (GameCanvas.frameCount == 282) {
                            createHero((byte) 0);
                        }
                        // scrolling story text
                        short[] textRect = {20, 175, 200, 130};
                        // The text rises one pixel per frame: its offset is 160 at frame 0 and 0
                        // at frame 160.
                        Codec.drawWrapped(g, messageTexts[0], (short) (160 - GameCanvas.frameCount), textRect, 20, 0xFFFFFF);
                        TextDraw.drawText(g, "跳过", 240, 320, 40, 0xFFFFFF);
                        break;
                    }
                    return;
                case 17:
                    if (GameCanvas.gameState == 17) {
                        break;
                    }
                    return;
                default: {
                    ErrorLog.logError(new StringBuffer().append("undefined game state: gameState=").append(GameCanvas.gameState).toString());
                    return;
                }
            }
        } catch (Exception e) {
            // A failing frame is printed and skipped. The state stays as it was, so the next frame
            // runs the same case again.
            e.printStackTrace();
        }
    }
    
    @Override
    protected final void hideNotify() {
        // Losing the screen pauses the game and its sound, except on the achievements screen.
        // paint then shows the pause screen until the resume key is pressed.
        if (GameCanvas.gameState != 15) {
            paused = true;
            SoundManager.pause();
        }
        KeyState.reset();
    }
    
    @Override
    protected final void keyPressed(int keyCode) {
        // pendingKeys holds the mask of every key currently down, and each press or release
        // enqueues that whole mask. Math.abs folds negative device key codes onto positive ones
        // before they are mapped.
        int key = KeyState.toKeyMask(Math.abs(keyCode));
        KeyState.pendingKeys |= key;
        KeyState.enqueue(KeyState.pendingKeys);
    }
    
    @Override
    protected final void keyReleased(int keyCode) {
        int key = KeyState.toKeyMask(Math.abs(keyCode));
        KeyState.pendingKeys &= ~key;
        KeyState.enqueue(KeyState.pendingKeys);
    }

    /**
     * Touch input becomes the same key masks that the key handlers produce, so each screen's logic
     * in paint serves both. pointerReleased clears them again.
     */
    public final void pointerPressed(int px, int py) {
        if (paused) {
            if (py > 300 && px > 210) {
                KeyState.press(8192);
            }
            return;
        }
        if (messageState > 0) {
            // A mode-1 message closes on any touch. A mode-2 message reads touches only in the
            // bottom 20 pixels of the box: the left 30 pixels press the mask that confirms
            // (messageResult 1), and the right 30 pixels press the mask that cancels.
            if (messageState == 1) {
                KeyState.press(20608);
            } else if (py > messageRect[1] + messageRect[3] - 20 && py < messageRect[1] + messageRect[3]) {
                if (px < 30) {
                    KeyState.press(4096);
                } else if (px > 210) {
                    KeyState.press(8192);
                }
            }
            return;
        }
        
        switch (GameCanvas.gameState) {
            case 3:
                // Play screen zones: the top 45 pixels have left and right buttons, and the bottom
                // 20 pixels have left, middle and right buttons. Any other touch steers the hero
                // toward the point.
                if (py < 45) {
                    if (px < 60) {
                        KeyState.press(128);
                    } else if (px > 180) {
                        KeyState.press(16);
                    }
                    return;
                }
                if (py > 300) {
                    if (px < 45) {
                        KeyState.press(4096);
                    } else if (px > 195) {
                        KeyState.press(8192);
                    } else if (px > 85 && px < 155) {
                        KeyState.press(2048);
                    }
                    return;
                }
                
                GameCanvas.hero.pressDirection(px, py);
                return;
                
            case 4:
                KeyState.press(20608);
                return;
            case 9:
                GameCanvas.hero.pressDirection(px, py);
                return;
                
            case 11:
                LabelPainter.onTouch(px, py);
                return;
                
            // Rectangle 0 presses the mask the menu treats as moving up, rectangle 1 the confirm
            // mask, and rectangles 2 and 3 the mask for moving down.
            case 1:
                for (int i = 0; i < buttonRects.length; i++) {
                    if (isInRect(px, py, buttonRects[i])) {
                        switch (i) {
                            case 0:
                                KeyState.press(1);
                                break;
                            case 1:
                                KeyState.press(20608);
                                break;
                            case 2:
                                KeyState.press(2);
                                break;
                            case 3:
                                KeyState.press(2);
                                break;
                        }
                        return;
                    }
                }
                switch (menuState) {
                    case 2:
                        // Touching the highlighted sound row confirms it, and touching the other
                        // row moves the highlight there.
                        if (py > 160 && py < 182) {
                            if (optionIndex == 0) {
                                KeyState.press(16512);
                            } else {
                                KeyState.press(1);
                            }
                        } else if (py > 182 && py < 364) {
                            if (optionIndex == 1) {
                                KeyState.press(16512);
                            } else {
                                KeyState.press(2);
                            }
                        }
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        if (py > 300) {
                            if (px < 30) {
                                KeyState.press(4096);
                            } else if (px > 210) {
                                KeyState.press(8192);
                            }
                        }
                    
                        return;
                    default:
                        return;
                }
                
            case 14:
            case 16:
                if (py > 300) {
                    if (px < 30) {
                        KeyState.press(4096);
                    } else if (px > 210) {
                        KeyState.press(8192);
                    }
                }
                break;
            case 15:
                Achievements.handlePointer(px, py);
                break;
        }
    }
    
    public final void pointerReleased(int px, int py) {
        KeyState.reset();
    }
    
    /**
     * Edges are inclusive: {46, 212, 84, 18} accepts x from 46 to 130 and y from 212 to 230.
     */
    public static boolean isInRect(int x, int y, short[] rect) {
        if ((x >= rect[0]) && (x <= rect[0] + rect[2]) && (y >= rect[1]) && (y <= rect[1] + rect[3])) {
            return true;
        }
        return false;
    }
    
    static {
        // Sets fixed capacities: 50 overlay animations, 80 active and 30 drawn actors, 120
        // projectiles and 3 screen effects, together with the default message and result values.
        AnimPlayer player = new AnimPlayer();
        if (player.entries == null) {
            player.entries = new short[50][];
        }
        if (player.states == null) {
            player.states = new byte[50][];
        }
        animPlayer = player;
        maxLineChars = 18;
        dialogWaitTicks = 0;
        dialogVisibleChars = 0;
        dialogActive = false;
        viewBounds = new int[4];
        worldBounds = new int[4];
        updateResumeIndex = -1;
        heroSpriteIds = new byte[]{9, 10, 11};
        secondaryIds = new byte[]{1, 2, 0};
        activeActorIds = new short[80];
        sortedActorIds = new short[30];
        effects = new Projectile[120];
        screenEffects = new int[3][];
        screenCovered = false;
        messageText = null;
        messageState = -1;
        messageResult = 0;
        messageTimer = 0;
        messageRect = new short[4];
        messageKind = -1;
        messageTexts = null;
        shownKills = 0;
        shownDamage = 0;
        enemyTotal = 0;
        killCount = 0;
        damageTaken = 0;
        energyCollected = 0;
        goldCollected = 0;
    }
    
    /**
     * Builds a new hero with a companion facing heroSkin and the frame set of heroType. It then
     * starts a new-game load of scene 0, which resets the counters when it finishes.
     */
    private static void createHero(byte heroKind) {
        Player2 hero = new Player2();
        hero.stage = GameCanvas.heroType;
        hero.init(new short[15]);
        hero.companion = new PathFollower(hero);
        hero.companion.setFacing(heroSkin);
        hero.frameSet = heroSpriteIds[heroType];
        GameCanvas.hero = hero;
        loadMode = 0;
        setStage((byte) 0);
    }
    
    /**
     * Starts loading the scene with loadMode 2, so the hero is placed at x, y when the load
     * completes.
     */
    public static void startSceneLoad(byte scene, int x, int y, byte flag) {
        targetX = x;
        targetY = y;
        loadMode = 2;
        setStage(scene);
    }
    
    /**
     * New-game reset: each counter whose type is non-zero goes to 0, so type-0 counters survive.
     * Each SpriteType id is zeroed.
     */
    private static void resetCounters() {
        int i = 0;
        for (i = 0; i < Counters.values.length; i++) {
            if (Counters.varTypes[i] != 0) {
                Counters.values[i] = 0;
            }
        }
        for (i = 0; i < SpriteType.byType.length; i++) {
            if (SpriteType.byType[i] != null) {
                SpriteType.byType[i].id = 0;
            }
        }
    }
    
    /**
     * Reset for continuing or changing scene: only type-2 counters are cleared.
     */
    private static void clearPendingCounters() {
        for (int i = 0; i < Counters.values.length; i++) {
            if (Counters.varTypes[i] == 2) {
                Counters.values[i] = 0;
            }
        }
    }
    
    private static void setStage(byte scene) {
        GameCanvas.sceneId = scene;
        GameCanvas.setGameState((byte) 2);
    }
    
    private static void fillBackground(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, 240, 320);
    }
    
    /**
     * Draw order is background, actors, projectiles, the optional black cover, screen effects,
     * EffectsManager and finally overlay animations. Screen effects also move the camera, and that
     * shift appears from the next frame.
     */
    public static void drawScene(Graphics g) {
        currentMap.renderBackground(g);
        GameCanvas.drawActors(g);
        GameCanvas.drawEffects(g);
        
        if (GameCanvas.screenCovered) {
            fillBackground(g, 0x000000);
        }
        
        // each effect: {type, counter, step, offset or colour}
        for (byte iEffect = 0; iEffect < screenEffects.length; iEffect++) {
            if (GameCanvas.screenEffects[iEffect] != null) {
                switch (screenEffects[iEffect][0]) {
                    // Type 0 shake: element 1 counts frames, element 2 is the step and element 3
                    // the offset built up so far. The step turns back toward zero, so with step 3
                    // the offset runs 3, 0, -3, 0, 3 while cameraY moves +3, -3, -3, +3. When the
                    // count runs out, the offset is taken back off cameraY.
                    case 0:
                        if (screenEffects[iEffect][1]-- > 0) {
                            if (screenEffects[iEffect][3] != 0) {
                                if (screenEffects[iEffect][3] > 0) {
                                    if (screenEffects[iEffect][2] > 0) {
                                        screenEffects[iEffect][2] = -screenEffects[iEffect][2];
                                    }
                                } else if (screenEffects[iEffect][2] < 0) {
                                    screenEffects[iEffect][2] = -screenEffects[iEffect][2];
                                }
                            }
                            cameraY += screenEffects[iEffect][2];
                            screenEffects[iEffect][3] += screenEffects[iEffect][2];
                            break;
                        }
                        cameraY -= screenEffects[iEffect][3];
                        screenEffects[iEffect] = null;
                        break;
                    // Type 1 damped shake: each time the offset is back at 0, the step shrinks by
                    // one before it is applied. Step 2 therefore gives moves of +1, -1 and then 0.
                    // The effect ends once the step is zero, restoring any leftover offset.
                    case 1:
                        if (screenEffects[iEffect][2] != 0) {
                            if (screenEffects[iEffect][3] == 0) {
                                if (screenEffects[iEffect][2] > 0) {
                                    screenEffects[iEffect][2]--;
                                } else {
                                    screenEffects[iEffect][2]++;
                                }
                            } else if (screenEffects[iEffect][3] > 0) {
                                if (screenEffects[iEffect][2] > 0) {
                                    screenEffects[iEffect][2] = -screenEffects[iEffect][2];
                                }
                            } else if (screenEffects[iEffect][2] < 0) {
                                screenEffects[iEffect][2] = -screenEffects[iEffect][2];
                            }
                            cameraY += screenEffects[iEffect][2];
                            screenEffects[iEffect][3] += screenEffects[iEffect][2];
                            break;
                        }
                        cameraY -= screenEffects[iEffect][3];
                        screenEffects[iEffect] = null;
                        break;
                    // Type 2 flash: the counter drops each frame, and the colour in element 2
                    // fills the screen on odd values. A start of 4 flashes on 3 and 1 and ends at
                    // 0.
                    case 2:
                        screenEffects[iEffect][1]--;
                        if ((screenEffects[iEffect][1] & 0x1) != 0) {
                            fillBackground(g, screenEffects[iEffect][2]);
                            break;
                        }
                        if (screenEffects[iEffect][1] <= 0) {
                            screenEffects[iEffect] = null;
                        }
                        break;
                    // Type 3 alternates the colour in element 2 on odd counts with element 3 on
                    // even counts. A start of 4 shows colour 2, colour 3, colour 2 and then ends.
                    case 3:
                        screenEffects[iEffect][1]--;
                        if ((screenEffects[iEffect][1] & 0x1) != 0) {
                            fillBackground(g, screenEffects[iEffect][2]);
                            break;
                        }
                        if (screenEffects[iEffect][1] > 0) {
                            fillBackground(g, screenEffects[iEffect][3]);
                        } else {
                            screenEffects[iEffect] = null;
                        }
                        break;
                    case 4:
                        // fade out to black
                        if (screenEffects[iEffect][1] < 255) {
                            Codec.fillAlpha(g, 0, 0, 240, 320, screenEffects[iEffect][1] << 24);
                            screenEffects[iEffect][1] += screenEffects[iEffect][2];
                        } else {
                            fillBackground(g, 0x000000);
                            screenCovered = true;
                            screenEffects[iEffect] = null;
                        }
                        break;
                    case 5:
                        // fade in from black
                        if (screenEffects[iEffect][1] > 0) {
                            screenCovered = false;
                            Codec.fillAlpha(g, 0, 0, 240, 320, screenEffects[iEffect][1] << 24);
                            screenEffects[iEffect][1] -= screenEffects[iEffect][2];
                        } else {
                            screenCovered = false;
                            screenEffects[iEffect] = null;
                        }
                        break;
                    case 6:
                        if (screenEffects[iEffect][1] <= 0) {
                            screenEffects[iEffect] = null;
                        }  else {
                            int bar = 0;
                            g.setColor(16711680);
                            // Element 1 counts down from the total in element 2. The thickness is
                            // the time elapsed in the first half and the time left in the second
                            // half, so a total of 10 draws 0, 1, 2, 3, 4, 5, 4, 3, 2, 1 nested
                            // rectangles.
                            if (screenEffects[iEffect][1] > screenEffects[iEffect][2] >> 1) {
                                bar = screenEffects[iEffect][2] - screenEffects[iEffect][1];
                            } else {
                                bar = screenEffects[iEffect][1];
                            }
                            // red frame around the screen, thickest in the middle of the effect
                            while (bar > 0) {
                                g.drawRect(bar, bar, 240 - (bar << 1), 320 - (bar << 1));
                                bar--;
                            }
                            screenEffects[iEffect][1]--;
                        }
                        break;
                }
            }
        }
        EffectsManager.render(g);
        {
            AnimationData anim = null;
            short[] entry = null;
            for (byte i = 0; i < animPlayer.entries.length; i++) {
                 
                // Entry layout is split id, animation or frame index, x, y and flags. An entry
                // whose split is not loaded is logged and dropped.
                if (animPlayer.entries[i] != null) {
                    entry = animPlayer.entries[i];
                    anim = ResourceLoader.splitData[entry[0]];
                    if (anim == null) {
                        ErrorLog.logError(new StringBuffer().append("AniPlayer >> 动画没有载入！animationID = ").append(entry[0]).toString());
                        animPlayer.remove(i);
                        
                        continue;
                    }

                    // bit 4: world coordinates, bit 1: keep after the animation ends
                    if ((entry[4] & 0x4) != 0) {
                        if (entry.length > 5) {
                            // Longer world entries hold several copies in groups of five shorts.
                            // Each copy is drawn as a single frame at its own position, and the
                            // shared state advances once. Adding scrollSpeed to y matches what
                            // updateCamera adds to cameraY, so the copies keep their screen
                            // position while the camera scrolls.
                            for (byte j = 0; j < entry.length; j += 5) {
                                anim.drawFrame(g, entry[j + 1], animPlayer.states[i][0], entry[j + 2] - GameCanvas.cameraX, entry[j + 3] - GameCanvas.cameraY, (entry[4] & 0x2) != 0);
                                entry[j + 3] += GameCanvas.scrollSpeed;
                            }
                            anim.advance(entry[1], animPlayer.states[i]);
                        } else {
                            anim.drawAnimation(g, entry[1], animPlayer.states[i], entry[2] - GameCanvas.cameraX, entry[3] - GameCanvas.cameraY, (entry[4] & 0x2) != 0);
                            entry[3] += GameCanvas.scrollSpeed;
                        }
                    } else {
                        anim.drawAnimation(g, entry[1], animPlayer.states[i], entry[2], entry[3], (entry[4] & 0x2) != 0);
                    }
                    // Entries without bit 1 are removed once both bytes of their animation state
                    // are back at zero.
                    if (((entry[4] & 0x1) == 0) && (animPlayer.states[i][0] == 0) && (animPlayer.states[i][1] == 0)) {
                        animPlayer.remove(i);
                    }
                }
            }
        }
    }
    
    /**
     * Releases the scene, its actors, scripts, projectiles and overlays. With all false, split 1,
     * the start splits, homeId and the hero frame sets stay loaded; with all true, every split is
     * freed.
     */
    private static void unloadScene(boolean all) {
        cameraTarget = null;
        
        if (GameCanvas.currentMap != null) {
            GameCanvas.currentMap.release();
            GameCanvas.currentMap = null;
        }
        // Bit set of split ids: split i is bit i % 64 of word i / 64, so split 70 is bit 6 of word
        // 1.
        long[] resourceBits = new long[ResourceLoader.splitCount / 64 + 1];
        if (!all) {
            resourceBits[0] |= 2L;
            resourceBits[ResourceLoader.startId / 64] |= 1L << ResourceLoader.startId % 64;
            resourceBits[ResourceLoader.startSub / 64] |= 1L << ResourceLoader.startSub % 64;
            resourceBits[ResourceLoader.startSpawn / 64] |= 1L << ResourceLoader.startSpawn % 64;
            resourceBits[ResourceLoader.homeId / 64] |= 1L << ResourceLoader.homeId % 64;
            for (byte i2 = 0; i2 < GameCanvas.heroSpriteIds.length; i2++) {
                resourceBits[GameCanvas.heroSpriteIds[i2] / 64] |= 1L << GameCanvas.heroSpriteIds[i2] % 64;
            }
        }
        applyResourceMask(resourceBits);
        
        if (GameCanvas.actors != null) {
            for (int j = GameCanvas.actors.length - 1; j >= 0; j--) {
                GameCanvas.actors[j] = null;
            }
            GameCanvas.actors = null;
            GameCanvas.sortedCount = 0;
        }
        
        Counters.scripts = null;
        Counters.scriptData = null;
        Counters.dialogTexts = null;
        GameCanvas.clearEffects();
        GameCanvas.animPlayer.clear();
    }
    
    /**
     * Switches state in two steps: cleanup for the state being left, then setup for the state
     * being entered. Around the achievements screen both are limited. Entering 15 skips the leave
     * cleanup, so the underlying state keeps its resources, and leaving 15 skips the setup, so
     * after 3 -> 15 -> 3 play resumes untouched.
     */
    public static void setGameState(byte state) {
        frameCount = 0;
        
        if (state != 15) {
            switch (GameCanvas.gameState) {
                case 0:
                    splashImage1 = null;
                    splashImage2 = null;
                    splashImage3 = null;
                    screenImage = null;
                    break;
                case 1:
                    screenImage = null;
                    animStates = null;
                    menuState = -1;
                    break;
                case 3:
                    LabelPainter.currentMessage = -1;
                    KeyState.maskKeys(15);
                    break;
                case 4:
                    resetProgress();
                    break;
                case 8:
                    Counters.exitScript();
                    break;
                case 9:
                    dialogText = null;
                    dialogLineCount = 0;
                    dialogMarkers = null;
                    Codec.boxState = 1;
                    dialogActive = false;
                    break;
                case 11:
                    LabelPainter.leaveNode();
                    break;
                case 13:
                    listTitle = null;
                    listItems = null;
                    dialogRectOut = null;
                    Codec.boxState = 0;
                    dialogActive = false;
                    break;
                case 14:
                    screenImage = null;
                    break;
                case 15:
                    SoundManager.resume();
                    Achievements.titleImage = null;
                    Achievements.panelImage = null;
                    Achievements.iconImage = null;
                    Achievements.buttonImage = null;
                    break;
                case 16:
                    screenImage = null;
                    break;
            }
        }
        if (gameState != 15) {
            switch (state) {
                case 0:
                    splashImage1 = Codec.loadImage("logo_1");
                    splashImage2 = Codec.loadImage("logo_2");
                    splashImage3 = Codec.loadImage("logo_3");
                    break;

                case 1:
                    // The menu frees the scene but keeps the preloaded splits. It then loads split
                    // 0 for its animations, with two state bytes per group.
                    GameCanvas.sceneId = -1;
                    KeyState.reset();
                    GameCanvas.unloadScene(false);
                    GameCanvas.menuIndex = RecordStorage.initialized ? (byte) 1 : (byte) 0;
                    
                    ResourceLoader.loadSplit((short) 0);
                    GameCanvas.animStates = new byte[ResourceLoader.splitData[0].groupCount][2];
                    break;
                case 2:
                    SoundManager.pause();
                    // Loading restarts at step 0 with the table cursor before entry 0. A
                    // LoaderThread is started, and paint shows loadProgress until it reaches 100.
                    GameCanvas.loadProgress = 0;
                    GameCanvas.optionIndex = -1;
                    new LoaderThread().start();
                    break;
                case 3:
                    KeyState.maskKeys(15);
                    break;
                case 4: {
                    GameCanvas.shownKills = 0;
                    GameCanvas.shownDamage = 0;
                    GameCanvas.clearEffects();
                    // scorePercent adds two parts, each clamped at zero: killCount as a percentage
                    // of enemyTotal, and 100 minus damageTaken as a percentage of hero stats[1].
                    // With killCount 30 of 60 and damageTaken 20 of 80 it is 50 + 75 = 125, so the
                    // sum can pass 100.
                    int firstPercent = GameCanvas.killCount * 100 / GameCanvas.enemyTotal;
                    // Both divisors must be non-zero: a zero enemyTotal or hero.stats[1] makes the
                    // integer division throw ArithmeticException.
                    int secondPercent = 100 - GameCanvas.damageTaken * 100 / GameCanvas.hero.stats[1];
                    GameCanvas.scorePercent = 0;
                    GameCanvas.scorePercent = (short) (GameCanvas.scorePercent + (firstPercent < 0 ? 0 : firstPercent));
                    GameCanvas.scorePercent = (short) (GameCanvas.scorePercent + (secondPercent < 0 ? 0 : secondPercent));
                    LabelPainter.nodes[9].reset();
                    break;
                }
                case 8:
                    Counters.enterScript();
                    break;
                case 9:
                    GameCanvas.getActor(GameCanvas.dialogIndex);
                    // The dialog text and its markers come from the current scene's script data at
                    // dialogTextId. A page first covers the whole text, and drawDialog shortens
                    // it.
                    GameCanvas.dialogText = Counters.dialogTexts[GameCanvas.dialogTextId];
                    GameCanvas.dialogMarkers = Counters.dialogMarks[GameCanvas.dialogTextId];
                    GameCanvas.dialogLineCount = GameCanvas.dialogMarkers.length / 3;
                    GameCanvas.dialogScrollStart = 0;
                    GameCanvas.dialogLineEnd = GameCanvas.dialogText.length();
                    GameCanvas.dialogTextColor = 16777215;
                    GameCanvas.dialogWaitTicks = 0;
                    
                    switch (textMode) {
                        case 0:
                            GameCanvas.dialogVisibleChars = 0;
                            GameCanvas.dialogRectOut = null;
                            break;
                        case 1:
                            GameCanvas.dialogStyle = 2;
                            GameCanvas.dialogRectOut = null;
                            GameCanvas.dialogVisibleChars = 0;
                            break;
                    }
                    LabelPainter.setMode(GameCanvas.dialogStyle);
                    break;
                case 11:
                    KeyState.reset();
                    LabelPainter.resetFrame();
                    break;
                case 12:
                    frameCount = 0;
                    break;
                case 13: {
                    GameCanvas.listTitle = Counters.choiceTitles[GameCanvas.listIndex];
                    GameCanvas.listItems = Counters.choiceItems[GameCanvas.listIndex];
                    GameCanvas.dialogScrollStart = 0;
                    GameCanvas.dialogLineEnd = GameCanvas.listTitle.length();
                    GameCanvas.listSelection = 0;
                    KeyState.reset();
                    
                    // The box is (options + 1) * 15 + 8 pixels high, so 3 options give 68, centred
                    // at y = 160 - 34 = 126. Its width is TextDraw.parseCode of the title.
                    short listH = (short) ((GameCanvas.listItems.length + 1) * 15 + 8);
                    short listW = TextDraw.parseCode(listTitle);
                    // centre the list box
                    GameCanvas.dialogRectOut = new short[] {
                    (short) (120 - (listW >> 1)),
                    (short) (160 - (listH >> 1)),
                    listW,
                    listH
                    };
                    Codec.boxState = 0;
                    dialogActive = false;
                    break;
                }
                case 14:
                    GameCanvas.screenImage = Codec.loadImage("music");
                    break;
                case 15:
                    SoundManager.pause();
                    Achievements.returnState = GameCanvas.lastState;
                    break;
                case 16:
                    GameCanvas.screenImage = Codec.loadImage("story1");
                    break;
            }
        }
        // Coming out of state 15 records the state from before the achievements screen, so
        // returning through lastState skips over it.
        GameCanvas.lastState = GameCanvas.gameState == 15 ? Achievements.returnState : GameCanvas.gameState;
        GameCanvas.gameState = state;
    }

    /**
     * Plays the track and records it on the current scene, so a scene must be loaded.
     */
    public static void playMusic(byte track) {
        SoundManager.playTrack(track);
        GameCanvas.currentMap.musicTrack = track;
    }
    
    public static void stopSound() {
        SoundManager.pause();
    }
    
    private static void drawLoading(Graphics g) {
        fillBackground(g, 0);
        TextDraw.drawText(g, "载入中", 198, 320, 40, 0xFFFFFF);
        // Zero to three dots cycle with loadProgress, 6 pixels apart.
        for (int i = 0; i < loadProgress % 4; i++) {
            TextDraw.drawText(g, ".", 198 + i * 6, 320, 36, 0xFFFFFF);
        }
        TextDraw.drawText(g, new StringBuffer().append(loadProgress).append("%").toString(), 240, 320, 40, 0xFFFFFF);
    }
    
    // markers are triples of (text position, kind, argument)
    private static void drawDialog(Graphics g, int style, short rect[]) {
        // Draws the visible part of the current page: characters from dialogScrollStart up to
        // dialogScrollStart + dialogVisibleChars, handling any markers found at each position.
        // Kind 0 forces a line break, 1 draws a 16-pixel icon from split startId with index
        // argument - 1, 2 sets Codec.palette[argument], and 3 resets the colour to white.
        int x = rect[0];
        int y = rect[1] + 3;
        int numLines = 0;
        byte maxLineChar = 0;
        g.setColor(dialogTextColor);
        for (int characters = dialogScrollStart; characters <= dialogScrollStart + dialogVisibleChars; characters++) {
            boolean flag = false;
            int i2 = 0;
            // Marker scanning stops once more than maxLineChars icons have been counted, and only
            // the first five icons are drawn.
            for (int i3 = 0; i3 < dialogLineCount && maxLineChar <= maxLineChars; i3++) {
                if (characters == dialogMarkers[i2]) {
                    switch (dialogMarkers[i2 + 1]) {
                        case 0:
                            flag = true;
                            break;
                        case 1: {
                            byte patterId = (byte) (dialogMarkers[i2 + 2] - 1);
                            if (x + 16 > rect[0] + rect[2] - 2) {
                                numLines++;
                                x = rect[0] + 2;
                                y += 16;
                                if (numLines > 0) {
                                    dialogLineEnd = characters;
                                    continue;
                                }
                            }
                            if (maxLineChar++ < 5) {
                                ResourceLoader.splitData[ResourceLoader.startId].drawAnimation(g, (short) patterId, null, (short) (x + 8), (short) (y + 8), false);
                            }
                            x += 16;
                            break;
                        }
                        case 2: {
                            short colorKey = dialogMarkers[i2 + 2];
                            g.setColor(Codec.palette[colorKey]);
                            break;
                        }
                        case 3:
                            g.setColor(0xFFFFFF);
                            break;

                        default:
                            System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(dialogMarkers[i2 + 1]).toString());
                            continue;
                    }
                }
                i2 += 3;
            }
            // Characters below 0x7F advance 6 pixels, others 12, and lines are 18 pixels apart. A
            // character that needs a new line becomes dialogLineEnd, so later characters fail the
            // check above and the page ends there. State 9 then starts the next page from it.
            if (characters < dialogLineEnd) {
                char textchar = dialogText.charAt(characters);
                if (flag || x + (textchar < '\u007f' ? BitmapFont.charW >> 1 : BitmapFont.charW) > rect[0] + rect[2]) {
                    numLines++;
                    x = rect[0];
                    y += 18;
                    if (numLines > 0) {
                        dialogLineEnd = characters;
                        continue;
                    }
                }
                TextDraw.drawText(g, String.valueOf(textchar), x, y, 20, g.getColor());
                x += textchar < '\u007f' ? 6 : 12;
                // Reaching the last character sets dialogLineEnd to the full length, which state 9
                // reads as the final page.
                if (characters == dialogText.length() - 1) {
                    dialogLineEnd = dialogText.length();
                }
            }
        }
        dialogSavedColor = g.getColor();
    }
    
    /**
     * Returns the actor in slot index. It returns null for a negative or out-of-range index or an
     * empty slot, and logs the last two cases.
     */
    public static final Sprite getActor(int index) {
        if (index < 0) {
            return null;
        }
        Sprite actor = null;
        if (index < GameCanvas.actors.length) {
            actor = GameCanvas.actors[index];
        }
        if (actor == null) {
            ErrorLog.logError(new StringBuffer().append("runScript()->getObject(): 角色没有创建,请检测是否为全局激活！actorID=").append(index).toString());
        }
        return actor;
    }
    
    /**
     * Frees each split not set in the mask and each model that no kept split uses. Kept splits
     * mark their models into usedModels first, so a model shared with a freed split survives.
     */
    private static final void applyResourceMask(long[] nonRemovableResources) {
        long[] usedModels = new long[ResourceLoader.modelCount / 64 + 1];
        
        for (int i = 0; i < ResourceLoader.splitCount; i++) {
            if ((nonRemovableResources[i / 64] & 1L << i % 64) != 0L) {
                if (ResourceLoader.splitData[i] != null) {
                    ResourceLoader.splitData[i].markBits(usedModels);
                }
            } else if (ResourceLoader.splitData[i] != null) {
                ResourceLoader.splitData[i].clear();
                ResourceLoader.splitData[i] = null;
            }
        }
        for (int i2 = 0; i2 < ResourceLoader.modelCount; i2++) {
            if (ResourceLoader.models[i2] != null && (usedModels[i2 / 64] & 1L << i2 % 64) == 0L) {
                ResourceLoader.models[i2].release();
                ResourceLoader.models[i2] = null;
            }
        }
    }

    /**
     * Places the follower at screen y 160, the vertical centre of the 320-pixel screen. cameraX is
     * left as it is.
     */
    public static void setCameraTarget(Sprite follower) {
        cameraTarget = follower;
        GameCanvas.cameraY = follower.posY - 160;
        GameCanvas.updateViewBounds();
    }

    public static void updateCamera() {
        GameCanvas.cameraY += GameCanvas.scrollSpeed;
        GameCanvas.updateViewBounds();
    }
    
    /**
     * With cameraX 0 and cameraY 1000, the view is {0, 1000, 240, 1320}, worldBounds is {-120,
     * 840, 360, 1480}, cullTop is 1080 and cullBottom is 1160.
     */
    private static void updateViewBounds() {
        GameCanvas.cullTop = GameCanvas.cameraY + 80;
        GameCanvas.cullBottom = GameCanvas.cameraY + 320 / 2;
        GameCanvas.viewBounds[0] = GameCanvas.cameraX;
        GameCanvas.viewBounds[1] = GameCanvas.cameraY;
        GameCanvas.viewBounds[2] = GameCanvas.cameraX + 240;
        GameCanvas.viewBounds[3] = GameCanvas.cameraY + 320;
        GameCanvas.worldBounds[0] = GameCanvas.viewBounds[0] - 240 / 2;
        GameCanvas.worldBounds[1] = GameCanvas.viewBounds[1] - 320 / 2;
        GameCanvas.worldBounds[2] = GameCanvas.viewBounds[2] + 240 / 2;
        GameCanvas.worldBounds[3] = GameCanvas.viewBounds[3] + 320 / 2;
    }
    
    // resumes where it stopped if an actor switched the game state
    private static void updateActors() {
        // Only actors with flag 8 are updated. After each update the state is compared with its
        // value on entry. If it changed, the index is saved, and the next call restarts at that
        // same actor, so that actor updates once more.
        byte i = gameState;
        for (int j = GameCanvas.updateResumeIndex >= 0 ? GameCanvas.updateResumeIndex : 0; j < GameCanvas.activeActorCount; j++) {
            Sprite actor = GameCanvas.actors[GameCanvas.activeActorIds[j]];
            if (actor != null && actor.hasFlag(8)) {
                actor.update();
                if (GameCanvas.gameState != i) {
                    GameCanvas.updateResumeIndex = j;
                    return;
                }
            }
        }
        GameCanvas.updateResumeIndex = -1;
    }
    
    /**
     * Returns the highest free slot at or below maxEffects, or -1 when every one of them is taken.
     * maxEffects must be below 120.
     */
    public static final short addEffect(Projectile effect, byte maxEffects) {
        for (short i = maxEffects; i >= 0; i--) {
            if (GameCanvas.effects[i] == null) {
                GameCanvas.effects[i] = effect;
                return i;
            }
        }
        return -1;
    }
    
    public static final void removeEffect(short index) {
        GameCanvas.effects[index] = null;
    }
    
    public static final void clearEffects() {
        for (int i = effects.length - 1; i >= 0; i--) {
            GameCanvas.effects[i] = null;
        }
    }
    
    /**
     * Empties slots 0 to 69 and leaves the upper 50 slots untouched.
     */
    public static final void clearLowEffects() {
        for (int i = 69; i >= 0; i--) {
            GameCanvas.effects[i] = null;
        }
    }
    
    /**
     * Drawing and updating both run from the top slot down.
     */
    public static final void drawEffects(Graphics g) {
        for (int i = effects.length - 1; i >= 0; i--) {
            if (GameCanvas.effects[i] != null) {
                GameCanvas.effects[i].draw(g);
            }
        }
    }
    
    private static void updateEffects() {
        for (int i = effects.length - 1; i >= 0; i--) {
            if (GameCanvas.effects[i] != null) {
                GameCanvas.effects[i].update();
            }
        }
    }
    
    /**
     * Clones protoSprite into the first free slot at or after the scene's actorCount, and
     * returns null when no slot is free.
     */
    public static final Sprite createActor(Sprite protoSprite, short x, short y, byte direction) {
        // Searches upward from the scene's actorCount, so clones never take a scene actor's slot.
        // Running off the end logs an error and returns null.
        short testIndex = currentMap.actorCount;
        short slot;
        while (true) {
            if (testIndex >= GameCanvas.actors.length) {
                ErrorLog.logError("CGame.createObject():扩展对象已超：15");
                slot = -1;
                break;
            }
            if (GameCanvas.actors[testIndex] == null) {
                slot = testIndex;
                lastCreatedIndex = slot;
                break;
            }
            testIndex++;
        }
        if (slot != -1 && protoSprite != null) {
            Sprite dst = GameCanvas.newActorByType(protoSprite.kind);
            dst.kind = protoSprite.kind;
            dst.frameSet = protoSprite.frameSet;
            dst.category = protoSprite.category;
            dst.state = -1;
            dst.depth = protoSprite.depth;
            dst.velocityX = protoSprite.velocityX;
            dst.velocityY = protoSprite.velocityY;
            dst.startX = x;
            dst.posX = x;
            dst.startY = y;
            dst.posY = y;
            dst.animId = protoSprite.animId;
            dst.hitBox = new short[4];
            // The hitbox moves by the offset between prototype and clone: a prototype with startX
            // 100 and hitBox[0] 90, cloned at x 40, gets 30.
            dst.hitBox[0] = (short) (protoSprite.hitBox[0] + dst.startX - protoSprite.startX);
            dst.hitBox[1] = (short) (protoSprite.hitBox[1] + dst.startY - protoSprite.startY);
            dst.hitBox[2] = (short) (protoSprite.hitBox[2] + dst.startX - protoSprite.startX);
            dst.hitBox[3] = (short) (protoSprite.hitBox[3] + dst.startY - protoSprite.startY);
            // baseStats is copied so that clones do not share one array.
            if (protoSprite.baseStats != null) {
                dst.baseStats = new short[protoSprite.baseStats.length];
                System.arraycopy(protoSprite.baseStats, 0, dst.baseStats, 0, protoSprite.baseStats.length);
            }
            dst.initStats();
            // Only actors with a frame set get animation state and a draw rectangle.
            if (dst.frameSet > 0) {
                dst.animState = new byte[2];
                dst.rect = new short[4];
                dst.updateBounds();
            }
            actors[slot] = dst;
            actors[slot].slot = slot;
            return actors[slot];
        }
        return null;
    }
    
    /**
     * Maps the category of the kind to the Sprite subclass to build. Categories -11 and 0 give
     * null, and categories not listed give a plain Sprite.
     */
    public static final Sprite newActorByType(int type) {
        switch (ResourceLoader.categories[type]) {
            case -11:
                return null;
            case -10:
                return new Companion();
            case 0:
                return null;
            case 30:
                return new WalkingActor();
            case 60:
            case 109:
                return new Companion();
            case 90:
                return new SkillActor();
            case 100:
            case 103:
            case 104:
                return new SpecialActor();
            default:
                return new Sprite();
        }
    }
    
    /**
     * Rebuilds the update and draw lists from scratch, walking the slots from the top down. Actors
     * with flag 128 are skipped, and those in a runtime slot above the scene's actorCount are
     * freed. Other actors join the lists by category, mostly according to their overlap with
     * viewBounds.
     */
    public static void rebuildActorLists() {
        GameCanvas.activeActorCount = 0;
        GameCanvas.sortedCount = 0;

        for (int i = GameCanvas.actors.length - 1; i >= 0; i--) {
            Sprite actor;
            if ((actor = GameCanvas.actors[i]) != null) {
                if (actor.hasFlag(128)) {
                    if (i >= GameCanvas.currentMap.actorCount) {
                        GameCanvas.actors[i] = null;
                    }
                } else {
                    
                    switch (actor.category) {
                        case 0:
                            actor.updateAnim();
                            addToActiveList(actor);
                            addToSortedList(actor);
                            break;
                        case 30:
                        case 90:
                            // Awake actors (flag 4096) join the update list and are drawn when in
                            // view. Sleeping actors with flag 4 are activated at once and left out
                            // of this frame's lists.
                            if (actor.hasFlag(4096)) {
                                actor.updateAnim();
                                addToActiveList(actor);
                                if (Codec.intersects(actor.rect, viewBounds)) {
                                    addToSortedList(actor);
                                }
                            } else {
                                if (actor.hasFlag(4)) {
                                    actor.activate();
                                    continue;
                                }

                                // baseStats[1] selects when a sleeping actor wakes up
                                switch (actor.baseStats[1]) {
                                    case 0:
                                        if (Codec.intersects(actor.rect, viewBounds)) {
                                            actor.activate();
                                        }
                                        break;
                                    case 1:
                                        // cullBottom is 80 larger than cullTop, so rule 1 wakes an
                                        // actor once posY passes cameraY + 160.
                                        if (actor.posY > GameCanvas.cullTop && actor.posY > GameCanvas.cullBottom) {
                                            actor.activate();
                                        }
                                        break;
                                    case 2:
                                        // Rule 2 waits until the actor is below the screen's
                                        // bottom edge.
                                        if (actor.posY > GameCanvas.viewBounds[3]) {
                                            actor.activate();
                                        }
                                        break;
                                    default:
                                }
                            }
                            break;
                        case 60:
                            // Category 60 tests its hitBox rather than rect. When it is out of
                            // view, flag 4 keeps it updating without being drawn.
                            if (Codec.intersects(actor.hitBox, viewBounds)) {
                                actor.updateAnim();
                                addToActiveList(actor);
                                addToSortedList(actor);
                            } else if (actor.hasFlag(4)) {
                                addToActiveList(actor);
                            }
                            break;
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                            // Categories 100 to 104 are updated while flagged or in view, but this
                            // method never adds them to the draw list.
                            if (actor.hasFlag(4)) {
                                addToActiveList(actor);
                            } else if (Codec.intersects(actor.hitBox, viewBounds)) {
                                addToActiveList(actor);
                            }
                            break;
                        case 109:
                            if (Codec.intersects(actor.rect, viewBounds)) {
                                actor.updateAnim();
                                addToActiveList(actor);
                                addToSortedList(actor);
                            } else {
                                // Category 109 actors that leave the view finish dying.
                                actor.finishDeath();
                            }
                            break;
                        default:
                            if (Codec.intersects(actor.rect, viewBounds)) {
                                actor.updateAnim();
                                addToActiveList(actor);
                                addToSortedList(actor);
                            } else if (actor.hasFlag(4)) {
                                addToActiveList(actor);
                            }
                            break;
                    }
                }
            }
        }
    }
    
    private static void addToActiveList(Sprite actor) {
        // Past 80 active actors, the rest are left out this frame without any log.
        if (activeActorCount < activeActorIds.length) {
            activeActorIds[GameCanvas.activeActorCount++] = actor.slot;
        }
    }
    
    // keeps the draw list ordered by descending depth
    private static void addToSortedList(Sprite actor) {
        // Only actors with flag 16 are drawn. A binary search finds where actor.depth fits in
        // descending order, and an equal depth goes before the existing entry. Inserting depth 6
        // into [9, 5, 2]: mid 1 holds 5, and 6 > 5 but 6 < 9, so it goes at index 1, giving [9, 6,
        // 5, 2]. Past 30 entries the actor is not drawn.
        if (!actor.hasFlag(16)) {
            return;
        }

        if (GameCanvas.sortedCount < GameCanvas.sortedActorIds.length) {
            if (GameCanvas.sortedCount > 0) {
                short id = actor.depth;
                short[] ids = GameCanvas.sortedActorIds;
                int low = 0;
                int high = GameCanvas.sortedCount - 1;

                int mid = -1;
                int insertAt;
                while (true) {
                    if (low > high) {
                        insertAt = mid;
                        break;
                    }
                    mid = low + high >> 1;
                    if (id > GameCanvas.actors[ids[mid]].depth) {
                        if (mid != 0 && id >= GameCanvas.actors[ids[mid - 1]].depth) {
                            high = mid - 1;
                            continue;
                        }
                        insertAt = mid;
                    } else if (id < GameCanvas.actors[ids[mid]].depth) {
                        if (mid != GameCanvas.sortedCount - 1 && id <= GameCanvas.actors[ids[mid + 1]].depth) {
                            low = mid + 1;
                            continue;
                        }
                        insertAt = mid + 1;
                    } else {
                        insertAt = mid;
                    }
                    break;
                }

                short index;
                if ((index = (short) insertAt) != GameCanvas.sortedCount) {
                    for (short j = GameCanvas.sortedCount; j > index; j--) {
                        GameCanvas.sortedActorIds[j] = GameCanvas.sortedActorIds[j - 1];
                    }
                }
                GameCanvas.sortedActorIds[index] = actor.slot;
                GameCanvas.sortedCount++;
            } else {
                GameCanvas.sortedActorIds[GameCanvas.sortedCount++] = actor.slot;
            }
        }
    }
    
    public static final void drawActors(Graphics g) {
        Sprite actor = null;
        // Draws from the last entry, the lowest depth, to the first, so higher depths end up on
        // top.
        for (int k = sortedCount - 1; k >= 0; k--) {
            actor = actors[sortedActorIds[k]];
            actor.draw(g, actor.posX - cameraX, actor.posY - cameraY);
        }
    }
    
    // an effect of a type already running replaces it; at most 3 at once
    public static final void addScreenEffect(int[] effect) {
        // The first empty slot is remembered, but the whole list is first searched for a running
        // effect of the same type.
        byte free = -1;
        for (byte i = 0; i < screenEffects.length; i++) {
            if (GameCanvas.screenEffects[i] == null) {
                if (free < 0) {
                    free = i;
                }
            }
            else if (GameCanvas.screenEffects[i][0] == effect[0]) {
                // A shake being replaced first takes back the camera offset it has built up.
                if (effect[0] < 2) {
                    cameraY -= GameCanvas.screenEffects[i][3];
                }
                GameCanvas.screenEffects[i] = null;
                GameCanvas.screenEffects[i] = effect;
                return;
            }
        }
        if (free >= 0) {
            screenEffects[free] = effect;
            return;
        }
        ErrorLog.logError("屏幕特效已满，最大同时可以共存数量:3");
    }
    
    private static void clearScreenEffects() {
        for (byte i = 0; i < screenEffects.length; i++) {
            GameCanvas.screenEffects[i] = null;
        }
    }
    
    // state 0: closes by itself, 1: closes on any key, 2: confirm or cancel
    public static void showMessage(byte state, byte kind) {
        // Mode and kind are as described at the message fields. The box is 48 pixels high when
        // parseCode(text) / 240 + state equals 2, and 24 otherwise, centred at y 160. A mode-2
        // message with a parseCode of 100 gives 0 + 2 = 2, and so 48 pixels.
        GameCanvas.messageKind = kind;
        GameCanvas.messageText = GameCanvas.messageTexts[kind];
        GameCanvas.messageState = state;
        GameCanvas.messageTimer = 0;
        int lineCount = (TextDraw.parseCode(GameCanvas.messageTexts[kind]) / 240 + state) == 2 ? 4 : 2;
        GameCanvas.messageRect[3] = (short) (lineCount * 12);
        GameCanvas.messageRect[2] = 240;
        GameCanvas.messageRect[1] = (short) (160 - GameCanvas.messageRect[3] / 2);
        GameCanvas.messageRect[0] = 0;
    }
    
    /**
     * Shows free text as a mode-1 message that any key closes. The box is sized with 1 in place of
     * the mode.
     */
    public static void showMessageText(byte state, String text) {
        GameCanvas.messageText = text;
        GameCanvas.messageState = 1;
        GameCanvas.messageTimer = 0;
        int lineCount = (TextDraw.parseCode(messageText) / 240 + 1) == 2 ? 4 : 2;
        GameCanvas.messageRect[3] = (short) (lineCount * 12);
        GameCanvas.messageRect[2] = 240;
        GameCanvas.messageRect[1] = (short) (160 - GameCanvas.messageRect[3] / 2);
        GameCanvas.messageRect[0] = 0;
    }
    
    /**
     * Runs the follow-up for the message kind and then clears the message. Kind 1 with confirm
     * clears the save and enters LabelPainter node 1. Kinds 7 and 8 end the frame loop whichever
     * way they close.
     */
    private static void closeMessage() {
        switch (GameCanvas.messageKind) {
            case 1:
                if (GameCanvas.messageResult == 1) {
                    RecordStorage.clearSave();
                    LabelPainter.enterNode((byte) 1);
                }
                break;
            case 7:
            case 8:
                running = false;
                break;
        }
        GameCanvas.messageText = null;
        GameCanvas.messageState = -1;
        GameCanvas.messageKind = -1;
        KeyState.reset();
    }
    
    private static void drawMessage(Graphics g) {
        switch (messageState) {
            case 0:
                // Mode 0 counts frames and closes itself after 31, about 1.2 seconds at 40 ms per
                // frame.
                Codec.fillPanel(g, messageRect, -1072942748);
                Codec.drawWrapped(g, messageText, (short) 6, messageRect, 17, 0xFFFFFF);
                if (messageTimer <= 30) {
                    messageTimer = (byte) (messageTimer + 1);
                }
                if (messageTimer > 30) {
                    closeMessage();
                }
                break;
            case 1:
                // Mode 1 paints its panel and blue borders during its first three frames only. The
                // text is redrawn every frame, and any key closes the message.
                if (messageTimer++ <= 2) {
                    Codec.fillPanel(g, messageRect, -2146684572);
                    g.setColor(0x00BBFF);
                    g.drawLine(messageRect[0], messageRect[1] - 1, messageRect[0] + messageRect[2], messageRect[1] - 1);
                    g.drawLine(messageRect[0], messageRect[1] + messageRect[3], messageRect[0] + messageRect[2], messageRect[1] + messageRect[3]);
                }
                Codec.drawWrapped(g, messageText, (short) 6, messageRect, 17, 0xFFFFFF);
                if (KeyState.anyPressed()) {
                    closeMessage();
                }
                break;
            case 2:
                // Mode 2 does not advance messageTimer, so its panel is repainted every frame.
                // Keys are reset each frame after they are read.
                if (messageTimer <= 3) {
                    Codec.fillPanel(g, messageRect, -267636380);
                }
                Codec.drawWrapped(g, messageText, (short) 6, messageRect, 17, 0xFFFFFF);
                int i = messageRect[1] + messageRect[3] - 2;
                TextDraw.drawText(g, "取消", messageRect[0] + messageRect[2], i, 40, 0xFFFFFF);
                TextDraw.drawText(g, "确定", messageRect[0], i, 36, 0xFFFFFF);
                if (KeyState.isPressed(4096)) {
                    messageResult = 1;
                    closeMessage();
                }
                if (KeyState.isPressed(8192)) {
                    messageResult = 0;
                    closeMessage();
                }
                KeyState.reset();
                break;
        }
    }
    
    private static void drawDialogBox(Graphics g, short[] rect) {
        // Draws the title at the top, a divider 16 pixels down, and the options centred in
        // 15-pixel rows from y + 24, with the selected option in red.
        TextDraw.drawText(g, listTitle, rect[0], rect[1] + 4, 20, 0x000000);
        g.setColor(0xFFFFFF);
        g.drawLine(rect[0] + 6, rect[1] + 12 + 4, rect[0] + rect[2] - 6, rect[1] + 12 + 4);
        for (int i = 0; i < listItems.length; i++) {
            if (listSelection == i) {
                TextDraw.drawText(g, listItems[i], rect[0] + (rect[2] >> 1), rect[1] + 9 + 15 * (i + 1), 17, 0xFF0000);
            } else {
                TextDraw.drawText(g, listItems[i], rect[0] + (rect[2] >> 1), rect[1] + 9 + 15 * (i + 1), 17, 0xFFFFFF);
            }
        }
    }
    
    /**
     * Clears the totals behind the result score. It runs at save points and when leaving the
     * result screen.
     */
    private static final void resetProgress() {
        enemyTotal = 0;
        killCount = 0;
        damageTaken = 0;
        energyCollected = 0;
        goldCollected = 0;
        scorePercent = 0;
    }
    
    static short getLoadProgress() {
        return loadProgress;
    }

    /**
     * Performs one loading step per call and returns the progress before incrementing it. Step 0
     * frees everything outside this scene's table and the preloaded set and resets the script
     * runner. Steps 5 to 90 load one table entry per call, 91 the hero frame sets, 95 the scripts,
     * 96 the scene and 99 its actors. All other values only run the garbage collector.
     */
    static int advanceLoad() {
        if (loadProgress == 0) {
            long[] preserveBits = new long[ResourceLoader.splitCount / 64 + 1];
            int j = ResourceLoader.tables[sceneId].length - 1;
            while (j >= 0) {
                short k = ResourceLoader.tables[sceneId][j];
                preserveBits[k / 64] |= 1L << k % 64;
                j--;
            }
            // Keeps split 1 and the preloaded splits along with this scene's table, as
            // unloadScene(false) does.
            preserveBits[0] |= 2L;
            preserveBits[ResourceLoader.startId / 64] |= 1L << ResourceLoader.startId % 64;
            preserveBits[ResourceLoader.startSub / 64] |= 1L << ResourceLoader.startSub % 64;
            preserveBits[ResourceLoader.startSpawn / 64] |= 1L << ResourceLoader.startSpawn % 64;
            preserveBits[ResourceLoader.homeId / 64] |= 1L << ResourceLoader.homeId % 64;
            
            for (byte b = 0; b < GameCanvas.heroSpriteIds.length; b++) {
                preserveBits[GameCanvas.heroSpriteIds[b] / 64] |= 1L << GameCanvas.heroSpriteIds[b] % 64;
            }
            applyResourceMask(preserveBits);
            
            Counters.scripts = null;
            Counters.scriptData = null;
            Counters.dialogTexts = null;
            
            if (Counters.runningScript != null) {
                Counters.runningScript.clearFlag(2048);
                Counters.runningScript = null;
            }
            
            Counters.scriptLine = 0;
            Counters.scriptPos = 0;
            Counters.scriptWait = 0;
            Counters.pendingScript = null;
            GameCanvas.updateResumeIndex = -1;
            System.gc();
        } else if (GameCanvas.loadProgress >= 5 && GameCanvas.loadProgress <= 90) {
            // While entries remain, a load at step 90 drops the progress back to 89, so the
            // increment holds it at 90. Hero frame sets listed in the table are skipped here and
            // loaded at step 91. With three entries, steps 5, 6 and 7 load them and step 8 jumps
            // to 90, so the next call is step 91.
            if (++GameCanvas.optionIndex < ResourceLoader.tables[sceneId].length) {
                short id = ResourceLoader.tables[sceneId][GameCanvas.optionIndex];
                if (id != heroSpriteIds[0] && id != heroSpriteIds[1] && id != heroSpriteIds[2]) {
                    ResourceLoader.loadSplit(id); 
                    GameCanvas.loadProgress = GameCanvas.loadProgress == 90 ? (short) 89 : GameCanvas.loadProgress; 
                }
            } else {
                GameCanvas.loadProgress = 90;
            }
        } else if (GameCanvas.loadProgress == 91) {
            if (GameCanvas.hero != null) {
                ResourceLoader.loadSplit(GameCanvas.hero.frameSet);
                ResourceLoader.loadSplit(GameCanvas.hero.companion.frameSet);
            } 
        } else if (GameCanvas.loadProgress == 95) {
            Counters.loadScene(sceneId);
        } else if (GameCanvas.loadProgress == 96) {
            GameCanvas.currentMap = Scene.load(sceneId);
        } else if (GameCanvas.loadProgress == 99) {
            GameCanvas.currentMap.spawnActors();
        }
        System.gc();
        // Returns the value before the increment, so the step that ran at 99 leaves the progress
        // at 100 for state 2 to finish.
        return GameCanvas.loadProgress++;
    }
}
