/*
 * Bullets spawned in groups from rows of PathTable.projectileGroups; each is registered with
 * GameCanvas as an effect that the canvas updates and draws. mode 1 is flight: the projectile
 * moves by speed and acceleration or sticks to its owner, and checks overlaps. Hero shots test
 * actors with type flag 1, and enemy shots test only the hero. A hit deals damage and, unless flag
 * 2 is set, switches to the hit-effect animation in mode 2, which ends in release once it has
 * played through. Leaving the view, or a non-looping animation that finishes, also calls release,
 * after which the projectile must not be used.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile {
    private short mode;
    private short handle;
    private short posX;
    private short posY;
    private short offsetX;
    private short offsetY;
    private short speedX;
    private short speedY;
    private short accelX;
    private short accelY;
    private short damage;
    private short frameLength;
    private short hitEffect;
    private short curFrame;
    private short flags;
    private short delay;
    private byte[] animState;
    public short[] hitBox;
    public short age;
    private boolean fromPlayer;
    private Sprite owner;
    private AnimationData sprite;

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public static void spawnGroup(Sprite owner, short groupId, boolean fromPlayer) {
        short[][] projectiles = PathTable.projectileGroups[groupId];
        int lockAngle = -1;
        for (byte i = 0; i < projectiles.length; i++) {
            short[] data = projectiles[i];
            Projectile proj = new Projectile();
            proj.owner = owner;
            proj.fromPlayer = fromPlayer;
            proj.sprite = ResourceLoader.splitData[data[1]];
            // Row layout: 0 spawn mode, 1 animation data, 2 flight frame, 3 base damage (the
            // owner's stats[4] is added), 4 angle, 5 speed, 6 hit frame, 7 and 8 acceleration, 9
            // and 10 offset, 11 flags, 12 delay.
            proj.damage = (short) (data[3] + owner.stats[4]);
            proj.frameLength = data[2];
            proj.hitEffect = data[6];
            proj.delay = data[12];
            proj.offsetX = data[9];
            proj.offsetY = data[10];
            proj.accelX = data[7];
            proj.accelY = data[8];
            proj.flags = data[11];
            // With flag 1, the projectile first plays frame frameLength - 1 and then switches to
            // frameLength once that has played through.
            proj.curFrame = (proj.flags & 1) == 0 ? proj.frameLength : (short) (proj.frameLength - 1);
            proj.mode = 1;
            proj.animState = new byte[2];
            proj.handle = GameCanvas.addEffect(proj, fromPlayer ? (byte) 119 : (byte) 69);
            // Mode 0 fires at a fixed angle from the owner, mode 1 aims at the hero, and mode 6
            // fires at a fixed angle from 120 and 160 past the camera origin. Modes 0 and 6 add
            // scrollSpeed to the vertical speed.
            switch (data[0]) {
                case 0:
                    proj.posX = (short) (proj.offsetX + owner.posX);
                    proj.posY = (short) (proj.offsetY + owner.posY);
                    proj.speedX = (short) Codec.projectX(data[5], data[4]);
                    proj.speedY = (short) Codec.projectY(data[5], data[4]);
                    proj.speedY += GameCanvas.scrollSpeed;
                    break;
                case 1:
                    proj.posX = (short) (proj.offsetX + owner.posX);
                    proj.posY = (short) (proj.offsetY + owner.posY);
                    // The aim angle is computed once per group, so the angles of every row spread
                    // around one shared direction; -60 aims above the hero's posY.
                    if (lockAngle < 0) {
                        lockAngle = Codec.angle(GameCanvas.hero.posX - proj.posX, GameCanvas.hero.posY - proj.posY - 60);
                    }
                    int result;
                    // The angle only wraps upward: a lock of 350 plus an offset of 20 gives 370,
                    // which becomes 10.
                    if ((result = lockAngle + data[4]) >= 360) {
                        result -= 360;
                    }
                    proj.speedX = (short) Codec.projectX(data[5], result);
                    proj.speedY = (short) Codec.projectY(data[5], result);
                    break;
                case 6:
                    proj.posX = (short) (proj.offsetX + GameCanvas.cameraX + 120);
                    proj.posY = (short) (proj.offsetY + GameCanvas.cameraY + 160);
                    proj.speedX = (short) Codec.projectX(data[5], data[4]);
                    proj.speedY = (short) Codec.projectY(data[5], data[4]);
                    proj.speedY += GameCanvas.scrollSpeed;
                    break;
            }
            // The hit box is set at spawn, so the view test in the first update sees the starting
            // position.
            proj.hitBox = new short[4];
            proj.updateHitBox();
        }
    }

    public final void update() {
        // While delayed, the projectile only scrolls with the view and does not age or collide.
        if (delay > 0) {
            delay--;
            posY += GameCanvas.scrollSpeed;
            updateHitBox();
            return;
        }
        age++;
        animate();
        // Leaving the view releases it at once.
        if (!Codec.intersects(hitBox, GameCanvas.viewBounds)) {
            release();
            return;
        }
        switch (mode) {
            case 1:
                // Without flag 16 the flight animation plays only once before release; with it,
                // the animation loops.
                if (!hasFlag(16) && isReady()) {
                    release();
                    return;
                }
                if (hasFlag(1) && isReady()) {
                    setFrame(frameLength);
                }
                move();
                if (fromPlayer) {
                    // The loop visits every sorted actor, so one projectile can hit several
                    // overlapping actors in the same tick.
                    for (int i = GameCanvas.sortedCount - 1; i >= 0; i--) {
                        Sprite actor;
                        if ((actor = GameCanvas.actors[GameCanvas.sortedActorIds[i]]).hasTypeFlag(1) && overlaps(actor)) {
                            hit(actor);
                        }
                    }
                } else if (overlaps(GameCanvas.hero)) {
                    hit(GameCanvas.hero);
                }
                break;
            case 2:
                if (isReady()) {
                    release();
                }
                break;
        }
    }

    private final void updateHitBox() {
        // The frame box is relative to the sprite origin, so the position is added to both
        // corners.
        sprite.getFrameBox((byte) 1, curFrame, animState[0], hitBox);
        hitBox[0] += posX;
        hitBox[1] += posY;
        hitBox[2] += posX;
        hitBox[3] += posY;
    }

    public final void release() {
        animState = null;
        sprite = null;
        hitBox = null;
        GameCanvas.removeEffect(handle);
    }

    public final void move() {
        // Flag 4 keeps the projectile fixed at its offset from the owner, ignoring speed and
        // acceleration.
        if (hasFlag(4)) {
            posX = (short) (owner.posX + offsetX);
            posY = (short) (owner.posY + offsetY);
        } else {
            posX += speedX;
            posY += speedY;
            speedX += accelX;
            speedY += accelY;
        }
        updateHitBox();
    }

    private boolean overlaps(Sprite sprite) {
        // Inclusive rectangle test: touching edges count as overlap.
        return hitBox[0] <= sprite.rect[2] && sprite.rect[0] <= hitBox[2] && hitBox[1] <= sprite.rect[3] && sprite.rect[1] <= hitBox[3];
    }

    private void hit(Sprite sprite) {
        // Dead targets (state 1) take no damage and do not stop the projectile.
        if (sprite.state == 1) {
            return;
        }
        sprite.applyDamage(-damage);
        // Flag 2 skips the switch to the hit effect, so the projectile stays in flight and can
        // keep dealing damage on later ticks.
        if (mode != 2 && !hasFlag(2)) {
            setFrame(hitEffect);
            mode = 2;
        }
    }

    private final void setFrame(short frameId) {
        curFrame = frameId;
        animState[1] = 0;
        animState[0] = 0;
        age = 0;
    }

    public final boolean isReady() {
        // The animation counts as finished when it has returned to step 0 and tick 0 after at
        // least one tick of age.
        return age > 0 && animState[0] == 0 && animState[1] == 0;
    }

    public final void animate() {
        sprite.advance(curFrame, animState);
    }

    public final void draw(Graphics g) {
        if (delay > 0) {
            delay--;
            return;
        }
        sprite.drawFrame(g, curFrame, animState[0], posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, false);
    }
}
