/*
 * Hero sprite driven by key input each tick: update turns key state into an action code
 * (directions 1 to 8, buttons 9 to 11, 0 for idle), moves by the velocity of the current animation
 * group, and then dispatches on state. State 1 is death, 3 is normal play, 4 is the special attack
 * and 5 is the entry animation. Health lives in stats[0] against the maximum in stats[1], and
 * stats[5] counts specials. Collected energy fills a 400-point meter that advances pendingUpgrade.
 * The player spends that upgrade with key 16. The cooldown counter blocks damage and drives a
 * blinking overlay in draw, and the weapon and companion are ticked and drawn alongside the hero.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player character entity with energy and upgrade system.
 */
public final class Player2 extends Sprite {
    /**
     * Companion pickups home in on the hero only while this is true.
     */
    public boolean active = false;
    public boolean unsaved, locked;
    public int gold;
    public short energy;
    /**
     * Upgrade offered next, cycling 1 to 6: 1 heals, 2, 3 and 5 upgrade parts 0, 1 and 2, 4 raises
     * the companion level, and 6 adds a special.
     */
    public byte pendingUpgrade;
    /**
     * Action code chosen in update from the keys this tick; lastAction keeps the previous tick's
     * code, so a change can be detected.
     */
    private short action;
    private short lastAction;
    public SpriteAnimator weapon = null;
    public PathFollower companion = null;
    public BodyPart[] parts = null;
    private static short cooldownTicks;
    /**
     * Ticks left in which incoming damage is ignored; update counts it down by one each tick.
     */
    private short cooldown;
    /**
     * Step and tick of the cooldown overlay animation drawn over the hero.
     */
    private byte[] cooldownAnimState = new byte[2];

    // 重建Actor组件和属性，恢复满血
    public final void initStats() {
        // Parts must be built before recalcStats, which loops over them and adds their bonuses.
        this.parts = ActorBuilder.buildActorGroup((byte) this.stage);
        this.stats = Sprite.buildStats(this.level, this.stage);
        recalcStats();
        // Healing by the maximum health always fills stats[0] to stats[1], because applyDamage
        // caps healing at the maximum.
        applyDamage(this.stats[1]);
    }

    // 装备武器
    public final void setWeapon(short id, byte slotType) {
        // Slot 0 replaces the weapon animator and loads its animation data; slot 1 only stores the
        // id in stats[3].
        switch (slotType) {
            case 0:
                if (weapon != null) {
                    // Re-equipping the weapon already held does nothing, so recalcStats can call
                    // this every time without recreating the animator.
                    if (weapon.weaponId == id) return;
                    weapon.release();
                    weapon = null;
                }
                weapon = SpriteAnimator.create(id, this);
                ResourceLoader.loadSplit(weapon.modelId);
                break;
            case 1:
                stats[3] = id;
                break;
            default:
                break;
        }
    }

    public final void reset() {
        GameCanvas.cutsceneActive = false;
        setState((byte) 5);
        updateBounds();
        if (ResourceLoader.splitData[super.frameSet] != null) {
            // The current animation group supplies the movement velocity that applyVelocity adds
            // each tick.
            super.velocityX = ResourceLoader.splitData[super.frameSet].getGroupType(super.animId);
            super.velocityY = ResourceLoader.splitData[super.frameSet].getGroupParam(super.animId);
        }
        if (super.animState == null) {
            super.animState = new byte[2];
        }
        if (super.rect == null) {
            super.rect = new short[4];
        }
        updateBounds();
        // cooldownTicks is static, so every Player2 shares it; it is the tick length of cooldowns
        // started by hits and upgrades.
        cooldownTicks = (short) ResourceLoader.splitData[ResourceLoader.homeId].getTotalTicks(0);
    }

    // 伤害/治疗处理，处理冷却闪烁
    public final void applyDamage(int amount) {
        // A negative amount is damage and a positive one is healing. Damage is ignored while a
        // cooldown runs. For stats[0] = 10 and amount -15, health would be -5, so it becomes 0 and
        // the hero dies, unless gameState is 8 or 9, where health stays at 1.
        if (amount < 0) {
            if (this.cooldown > 0) return;
            GameCanvas.addScreenEffect(new int[]{6, 6, 6});
            this.stats[0] += amount;
            // damageTaken accumulates the positive damage total, hence the subtraction of a
            // negative amount.
            GameCanvas.damageTaken -= amount;
            if (stats[0] <= 0) {
                if (GameCanvas.gameState == 8 || GameCanvas.gameState == 9) {
                    stats[0] = 1;
                } else {
                    stats[0] = 0;
                    setState((byte) 1);
                }
            } else {
                // A hit the player survives starts a cooldown of cooldownTicks ticks.
                setCooldown(cooldownTicks);
            }
        } else {
            stats[0] += amount;
            // Healing never lifts health above the maximum in stats[1].
            if (stats[0] > stats[1]) stats[0] = stats[1];
        }
        LabelPainter.updateStats(this, (byte) 0);
    }

    public final void onStateChange() {
        // A direction (1 to 8) turns the weapon, picks the animation for this state and direction
        // from frameTable, and takes the new velocity from that animation group. Button actions
        // use column 0 and leave the velocity unchanged.
        if (this.action < 9) {
            this.weapon.direction = (byte) this.action;
            setAnim(GridTables.frameTable[state][this.action]);
            super.velocityX = ResourceLoader.splitData[super.frameSet].getGroupType(super.animId);
            super.velocityY = ResourceLoader.splitData[super.frameSet].getGroupParam(super.animId);
            return;
        }
        setAnim(GridTables.frameTable[state][0]);
    }

    // 每帧更新：读取输入并按状态处理
    public final boolean update() {
        // 读取方向：组合键优先
        if (KeyState.isPressed(32) || KeyState.isHeld(32) ||
            (KeyState.isPressed(1) && KeyState.isPressed(4)) ||
            (KeyState.isHeld(1) && KeyState.isHeld(4))) {
            // Diagonal checks run before single directions, so up and left held together give 5,
            // not 1 or 3. Buttons 128, 2048 and 1024 only count when no direction is held.
            this.action = 5; // 左上
        } else if (KeyState.isPressed(64) || KeyState.isHeld(64) ||
                   (KeyState.isPressed(1) && KeyState.isPressed(8)) ||
                   (KeyState.isHeld(1) && KeyState.isHeld(8))) {
            this.action = 6; // 右上
        } else if (KeyState.isPressed(256) || KeyState.isHeld(256) ||
                   (KeyState.isPressed(2) && KeyState.isPressed(4)) ||
                   (KeyState.isHeld(2) && KeyState.isHeld(4))) {
            this.action = 7; // 左下
        } else if (KeyState.isPressed(512) || KeyState.isHeld(512) ||
                   (KeyState.isPressed(2) && KeyState.isPressed(8)) ||
                   (KeyState.isHeld(2) && KeyState.isHeld(8))) {
            this.action = 8; // 右下
        } else if (KeyState.isPressed(1) || KeyState.isHeld(1)) {
            this.action = 1; // 上
        } else if (KeyState.isPressed(2) || KeyState.isHeld(2)) {
            this.action = 2; // 下
        } else if (KeyState.isPressed(4) || KeyState.isHeld(4)) {
            this.action = 3; // 左
        } else if (KeyState.isPressed(8) || KeyState.isHeld(8)) {
            this.action = 4; // 右
        } else if (KeyState.isPressed(128)) {
            this.action = 9; // 无方向时检查攻击键
        } else if (KeyState.isPressed(2048)) {
            this.action = 10;
        } else if (KeyState.isPressed(1024)) {
            this.action = 11;
        } else {
            this.action = 0; // 静止
        }

        // The attack action is cancelled while gameState is 9.
        if (this.action == 9 && GameCanvas.gameState == 9) {
            this.action = 0;
        }

        // Movement, age and cooldown advance every tick, whatever the state.
        applyVelocity();
        // age saturates at Short.MAX_VALUE instead of wrapping to a negative value.
        if (super.age < Short.MAX_VALUE) super.age++;
        if (this.cooldown > 0) this.cooldown--;

        checkTarget();

        switch (this.state) {
            case 1:
                clampToBounds();
                updateDead();
                break;
            case 2:
                clampToBounds();
                if (this.action != this.lastAction) onStateChange();
                break;
            case 3:
                // Key 16 spends the pending upgrade. Each case clears pendingUpgrade and starts a
                // cooldown only when it succeeds, so a refused part or companion upgrade stays
                // pending. The effect ids 12 to 17 match upgrades 1 to 6.
                if (KeyState.isPressed(16)) {
                    // Sprite swap / upgrade logic
                    switch (this.pendingUpgrade) {
                        case 1:
                            // Heals 200 points, capped at the maximum health.
                            applyDamage(200);
                            this.pendingUpgrade = 0;
                            setCooldown(cooldownTicks);
                            GameCanvas.animPlayer.spawnEffect(ResourceLoader.homeId, (short) 12, super.posX, super.posY, (short) 4);
                            break;
                        case 2:
                            if (this.parts[0] != null && this.parts[0].tryUpgrade()) {
                                // A part upgrade changes its stat bonuses, so the totals and the
                                // equipped weapon are rebuilt.
                                recalcStats();
                                this.pendingUpgrade = 0;
                                setCooldown(cooldownTicks);
                                GameCanvas.animPlayer.spawnEffect(ResourceLoader.homeId, (short) 13, super.posX, super.posY, (short) 4);
                            }
                            break;
                        case 3:
                            if (this.parts[1] != null && this.parts[1].tryUpgrade()) {
                                recalcStats();
                                this.pendingUpgrade = 0;
                                setCooldown(cooldownTicks);
                                GameCanvas.animPlayer.spawnEffect(ResourceLoader.homeId, (short) 14, super.posX, super.posY, (short) 4);
                            }
                            break;
                        case 4:
                            // The companion level tops out at 2; cachedFrame -1 forces its frame
                            // to be looked up again.
                            if (this.companion.level < 2) {
                                this.companion.level++;
                                this.companion.cachedFrame = -1;
                                this.pendingUpgrade = 0;
                                setCooldown(cooldownTicks);
                                GameCanvas.animPlayer.spawnEffect(ResourceLoader.homeId, (short) 15, super.posX, super.posY, (short) 4);
                            }
                            break;
                        case 5:
                            if (this.parts[2] != null && this.parts[2].tryUpgrade()) {
                                recalcStats();
                                this.pendingUpgrade = 0;
                                setCooldown(cooldownTicks);
                                GameCanvas.animPlayer.spawnEffect(ResourceLoader.homeId, (short) 16, super.posX, super.posY, (short) 4);
                            }
                            break;
                        case 6:
                            this.stats[5]++;
                            this.pendingUpgrade = 0;
                            setCooldown(cooldownTicks);
                            GameCanvas.animPlayer.spawnEffect(ResourceLoader.homeId, (short) 17, super.posX, super.posY, (short) 4);
                            break;
                    }
                } else if (KeyState.isPressed(2048)) {
                    // Key 2048 switches the hero to its secondary type. That needs achievement 4;
                    // otherwise a message is shown. Changing stage and frameSet changes the base
                    // stats and sprite, so recalcStats follows.
                    if (Achievements.unlocked[4]) {
                        byte s = GameCanvas.secondaryIds[GameCanvas.heroType];
                        GameCanvas.heroType = s;
                        super.stage = s;
                        super.frameSet = GameCanvas.heroSpriteIds[super.stage];
                        recalcStats();
                    } else {
                        GameCanvas.showMessage((byte) 1, (byte) 3);
                    }
                }
                // In normal play the companion follows, the position is clamped, and then the
                // weapon tick and attack handling run in handleSpecial.
                this.companion.follow();
                clampToBounds();
                handleSpecial();
                break;
            case 4:
                clampToBounds();
                handleRecover();
                break;
            case 5:
                // The entry animation set by reset and respawn plays out fully before normal play
                // begins.
                if (isAnimEnded()) setState((byte) 3);
                break;
        }
        // Recording the action after the state logic lets the next tick's handlers detect a change
        // of direction.
        this.lastAction = this.action;
        return true;
    }

    // 渲染玩家及冷却特效
    public final void draw(Graphics g, int localX, int localY) {
        super.draw(g, localX, localY);
        // A dead hero draws only its own sprite, without companion, weapon or cooldown overlay.
        if (this.state == 1) return;
        // The companion is placed in screen space by subtracting the camera position from its
        // world position.
        ResourceLoader.splitData[this.companion.frameSet].drawFrame(g, this.companion.animId, this.companion.animState[0],
                this.companion.posX - GameCanvas.cameraX, this.companion.posY - GameCanvas.cameraY, false);
        this.weapon.draw(g, localX, localY);
        // cooldownAnimState is reset by setCooldown, so each new cooldown restarts this overlay from the
        // start.
        if (this.cooldown > 0) {
            ResourceLoader.splitData[ResourceLoader.homeId].drawAnimation(g, (short) 0, this.cooldownAnimState, localX, localY, false);
        }
    }

    // 动画和状态管理
    public final void updateDead() {
        // age 0 is the first tick of this state, which raises flag 64; after that, the end of the
        // death animation clears flags 16, 64 and 8 and moves LabelPainter to node 3.
        handleKeyFrame();
        if (super.age == 0) {
            setFlag(64);
            return;
        }
        if (super.age > 0 && isAnimEnded()) {
            clearFlag(16);
            clearFlag(64);
            clearFlag(8);
            LabelPainter.enterNode((byte) 3);
        }
    }

    public final void applyVelocity() {
        super.posX += super.velocityX;
        // Adding scrollSpeed each tick moves the hero along with the scrolling view.
        super.posY += super.velocityY + GameCanvas.scrollSpeed;
        updateBounds();
    }

    private final void clampToBounds() {
        // Keeps a 15-unit margin at the sides and a 25-unit margin at the top and bottom; with
        // viewBounds x from 0 to 240, posX stays within 15..225.
        short left = (short) (GameCanvas.viewBounds[0] + 15);
        short right = (short) (GameCanvas.viewBounds[2] - 15);
        short top = (short) (GameCanvas.viewBounds[1] + 25);
        short bottom = (short) (GameCanvas.viewBounds[3] - 25);
        if (super.posX < left) super.posX = left;
        else if (super.posX > right) super.posX = right;
        if (super.posY < top) super.posY = top;
        else if (super.posY > bottom) super.posY = bottom;
    }

    // 攻击触发
    public final void handleSpecial() {
        // The weapon ticks every frame in normal play, before the action is handled.
        this.weapon.tick();
        switch (this.action) {
            case 9:
                // The attack starts the special only when stats[5] has a special left. It clears
                // low effects, starts a cooldown and enters state 4; handleRecover later uses up
                // the special.
                if (this.stats[5] > 0) {
                    GameCanvas.clearLowEffects();
                    setCooldown(cooldownTicks);
                    setState((byte) 4);
                }
                return;
            case 10:
            case 11:
                return;
            default:
                // Any other action change, including back to idle, refreshes animation and
                // velocity.
                if (this.action != this.lastAction) onStateChange();
                break;
        }
    }

    public final void handleRecover() {
        // Holding weapon.tableIndex at 0 freezes the weapon animation for the whole special.
        this.weapon.tableIndex = 0;
        // When the special animation ends, one special is used up, normal play resumes and a fresh
        // cooldown starts.
        if (isAnimEnded()) {
            this.stats[5]--;
            setState((byte) 3);
            setCooldown(cooldownTicks);
        }
        handleKeyFrame();
        if (GameCanvas.cutsceneActive) return;
        // This offsets the decrement in update, so the cooldown stays constant during the special
        // unless a cutscene is running.
        this.cooldown++;
        switch (this.action) {
            case 9:
            case 10:
            case 11:
                return;
            default:
                if (this.action != this.lastAction) {
                    // The animation step and tick are saved and restored so that steering during
                    // the special changes direction without restarting the special animation.
                    byte prevTick = super.animState[1];
                    byte prevStep = super.animState[0];
                    onStateChange();
                    super.animState[1] = prevTick;
                    super.animState[0] = prevStep;
                }
                return;
        }
    }

    public final boolean isActive() {
        return this.state != 1;
    }

    // 重新计算属性并更新武器
    public final void recalcStats() {
        short[] base = Sprite.buildStats(this.level, this.stage);
        // Copies indices 1 to 4 (max health, weapon id, second slot id, damage bonus) from the
        // base stats. Current health in stats[0] and the special count in stats[5] are kept.
        System.arraycopy(base, 1, super.stats, 1, 4);
        for (byte i = 0; i < this.parts.length; i++) {
            BodyPart part = this.parts[i];
            // An empty part slot adds nothing.
            if (part == null) {
                continue;
            }
            // Each part adds the stat row of its id to indices 1 to 4.
            short[] partStats = GameDataLoader.skillLinks[part.id];
            this.stats[1] += partStats[1];
            this.stats[2] += partStats[2];
            this.stats[3] += partStats[3];
            this.stats[4] += partStats[4];
        }
        // The weapon id is applied after the bonuses are summed, so a part that changes stats[2]
        // switches the weapon.
        setWeapon(this.stats[2], (byte) 0);
        setWeapon(this.stats[3], (byte) 1);
    }

    // 冷却效果处理
    public final void setCooldown(short duration) {
        // A cooldown is only ever extended, never shortened; restarting the overlay happens only
        // when it is extended.
        if (this.cooldown < duration) {
            this.cooldown = duration;
            this.cooldownAnimState[0] = 0;
            this.cooldownAnimState[1] = 0;
        }
    }

    // 能量管理
    public final void addEnergy(int a) {
        // Achievement 3 doubles every energy gain.
        if (Achievements.unlocked[3]) a <<= 1;
        this.energy += a;
        // Only a total above 400 fills the meter, and the excess carries over. With energy 390 and
        // a gain of 20, energy becomes 10 and pendingUpgrade rises by one. Passing 6 wraps back to
        // 1 and grants a special instead.
        if (this.energy > 400) {
            this.energy -= 400;
            this.pendingUpgrade++;
            if (this.pendingUpgrade > 6) {
                this.stats[5]++;
                this.pendingUpgrade -= 6;
            }
            // The upgrade message is shown only if hasPendingAction reports that the offered
            // upgrade can be applied.
            if (hasPendingAction()) LabelPainter.showMessage(this.pendingUpgrade);
        }
        LabelPainter.updateStats(this, (byte) 1);
    }

    // 检查当前升级是否可用
    public final boolean hasPendingAction() {
        // Mirrors the conditions the key-16 handler in update checks before applying each upgrade.
        switch (this.pendingUpgrade) {
            case 1:
            case 6:
                return true;
            case 2:
                return this.parts[0] != null && !this.parts[0].isMaxed();
            case 3:
                return this.parts[1] != null && !this.parts[1].isMaxed();
            case 4:
                return this.companion.level < 2;
            case 5:
                return this.parts[2] != null && !this.parts[2].isMaxed();
            default:
                return false;
        }
    }

    // 重生或升级
    public final void respawn(boolean levelUp) {
        if (levelUp) {
            // A level-up grants 3 specials, full health and a 500-tick cooldown. A plain respawn
            // rebuilds the parts, clears the specials, gives a 50-tick cooldown and resets the
            // companion offset.
            this.stats[5] += 3;
            applyDamage(this.stats[1]);
            setCooldown((short) 500);
        } else {
            this.parts = null;
            this.parts = ActorBuilder.buildActorGroup((byte) this.stage);
            recalcStats();
            applyDamage(this.stats[1]);
            this.stats[5] = 0;
            setCooldown((short) 50);
            this.companion.setOffset((short) 0);
        }
        setFlag(16);
        setFlag(8);
        setFlag(4);
        // The addition binds before the shift, so this is the midpoint: bounds 0 and 240 give x =
        // 120. The hero starts 50 units past viewBounds[3] and plays the state-5 entry from there.
        super.posX = (short) (GameCanvas.viewBounds[0] + GameCanvas.viewBounds[2] >> 1);
        super.posY = (short) (GameCanvas.viewBounds[3] + 50);
        setState((byte) 5);
    }

    // 按触点相对角度模拟方向键
    public final void pressDirection(int screenX, int screenY) {
        // The touch point is turned into world coordinates and aimed from the hero's position.
        int dx = GameCanvas.cameraX + screenX - super.posX;
        int dy = GameCanvas.cameraY + screenY - super.posY;
        int angle = Codec.angle(dx, dy);
        int dir;
        // Each 60-degree sector around 90, 180 and 270 maps to one direction, and the 30-degree
        // sectors between them map to diagonals. For example, angle 90 gives dir 3, which presses
        // key 2. Angles up to 30 or above 330 fall to dir 1, key 8.
        if (30 < angle && angle <= 60) dir = 7;
        else if (60 < angle && angle <= 120) dir = 3;
        else if (120 < angle && angle <= 150) dir = 6;
        else if (150 < angle && angle <= 210) dir = 0;
        else if (210 < angle && angle <= 240) dir = 4;
        else if (240 < angle && angle <= 300) dir = 2;
        else if (300 < angle && angle <= 330) dir = 5;
        else dir = 1;
        // The pressed key is read back by update on the next tick, where it becomes the matching
        // action.
        switch (dir) {
            case 0:
                KeyState.press(4);
                break; // 左
            case 1:
                KeyState.press(8);
                break; // 右
            case 2:
                KeyState.press(1);
                break; // 上
            case 3:
                KeyState.press(2);
                break; // 下
            case 4:
                KeyState.press(32);
                break; // 左上
            case 5:
                KeyState.press(64);
                break; // 右上
            case 6:
                KeyState.press(256);
                break; // 左下
            case 7:
                KeyState.press(512);
                break; // 右下
        }
    }
}
