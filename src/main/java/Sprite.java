/*
 * Holds one game entity's state and the per-frame logic that works on it. load copies a short[]
 * definition row plus kind-indexed values from ResourceLoader, and initStats fills stats from
 * GameDataLoader coefficients. After that, update, updateAnim, updateBounds, handleKeyFrame and
 * draw all work on the shared flags, animState and rect. Damage can switch state to 1, where
 * updateDead waits for the animation to return to its first frame before finishDeath hides the
 * sprite. followPath moves posX and posY one step per call using PathTable data.
 */
import javax.microedition.lcdui.Graphics;

// 类 Sprite 封装游戏实体的运行时状态：属性、位置、碰撞盒、动画与路径。
public class Sprite implements GridTables {
    // === 字段 ===
    // stats[0] 当前生命；stats[1] 最大生命。
    public short[] stats;
    /**
     * Per-kind parameters that a subclass copies from its definition row (columns 15 on).
     */
    public short[] baseStats;
    /**
     * State 1 is the dying state that update passes to updateDead; setState is the way to change
     * it.
     */
    public byte state;
    /**
     * 动画ID
     */
    public short animId;
    /**
     * x 坐标
     */
    public short posX;
    /**
     * y 坐标
     */
    public short posY;
    public short startX;
    public short startY;
    public short kind;
    public short slot;
    public short category;
    public short frameSet;
    public short scriptId;
    public short depth;
    /**
     * Starts at 1, which buildStats turns into level index 0.
     */
    public short level = 1;
    public short stage;
    public short velocityX;
    public short velocityY;
    public short flags;
    /**
     * 类型标志
     */
    public byte typeFlags = 0;
    /**
     * 计数器
     */
    public short age = -1;
    /**
     * The four values come from definition columns 10 to 13 and are stored unchanged.
     */
    public short[] hitBox;
    /**
     * Absolute frame box (left, top, right, bottom) filled by updateBounds; it exists only when
     * frameSet is greater than 0.
     */
    public short[] rect;
    /**
     * animState[0] is the current frame and animState[1] is a second counter; setAnim resets both,
     * and isAnimEnded tests both for zero.
     */
    public byte[] animState;
    public short spare3;
    public short spare4 = 0;
    public byte[] spare5;
    /**
     * Path cursor: pathId chooses the PathTable entry (negative means no path), pathSeg is the
     * segment, pathStep is the repeat within the segment, and pathPos is the motion pair, which
     * restarts at 1.
     */
    public short pathId = -1;
    public short pathSeg = 0;
    public short pathStep = 0;
    public short pathPos = 1;

    // === 方法 ===
    // init：读取定义数据并计算属性。
    public final void init(short[] ss) {
        // load has to come first because initStats overwrites stats for the sprite that load has
        // just set up.
        load(ss);
        initStats();
    }

    // initStats：按等级与成长表计算属性，生命回满。
    public void initStats() {
        this.stats = buildStats(this.level, this.stage);
        // stats[1] holds the maximum, so every sprite starts at full life.
        this.stats[0] = this.stats[1];
    }

    // load：从定义数组读取类型、动画、坐标与碰撞盒。
    public void load(short[] ss) {
        // Definition layout: 0 kind, 1 slot, 2 flags, 4 depth, 5 scriptId, 6 frameSet, 7
        // animId, 8-9 position, 10-13 hitBox. kind must be a valid index into
        // ResourceLoader.categories and ResourceLoader.flags.
        this.kind = ss[0];
        this.slot = ss[1];
        this.frameSet = ss[6];
        this.category = ResourceLoader.categories[this.kind];
        this.animId = ss[7];
        this.scriptId = ss[5];
        this.flags = ss[2];
        this.typeFlags = ResourceLoader.flags[this.kind];
        this.posX = ss[8];
        this.startX = this.posX;
        this.posY = ss[9];
        this.startY = this.posY;
        this.depth = ss[4];
        this.hitBox = new short[4];
        this.hitBox[0] = ss[10];
        this.hitBox[1] = ss[11];
        this.hitBox[2] = ss[12];
        this.hitBox[3] = ss[13];
        // animState and rect are created only here, so draw, updateAnim, updateBounds, setAnim and
        // handleKeyFrame need frameSet greater than 0.
        if (this.frameSet > 0) {
            this.animState = new byte[2];
            this.rect = new short[4];
            updateBounds();
        }
    }

    // setFlag：置位状态标志。
    public final void setFlag(int flag) {
        this.flags |= flag;
    }

    // clearFlag：清除状态标志。
    public final void clearFlag(int flag) {
        // flag ^ -1 is the bitwise complement; for example, clearFlag(64) ANDs flags with a mask
        // that has only bit 64 cleared.
        this.flags &= flag ^ -1;
    }

    // hasFlag：是否带有状态标志。
    public final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    // hasTypeFlag：是否带有类型标志。
    public final boolean hasTypeFlag(int flag) {
        return (this.typeFlags & flag) != 0;
    }

    // checkTarget：尚无目标时登记自身。
    public final boolean checkTarget() {
        // Sprites with negative scriptId or flag 2048 never register, and an existing target is
        // never replaced. Always returns false.
        if (this.scriptId >= 0) {
            if (!hasFlag(2048) && Counters.target == null) {
                Counters.setTarget(this);
            }
        }
		return false;
    }

    // update：每帧更新，状态 1 时处理死亡。
    public boolean update() {
        // Target registration runs every frame before the state is handled.
        checkTarget();
        switch (this.state) {
            case 1:
                updateDead();
				return true;
            default:
                return false;
        }
    }

    // draw：可见时绘制当前动画帧。
    public void draw(Graphics graphics, int offsetX, int offsetY) {
        // Flag 16 marks the sprite as visible; finishDeath clears it.
        if (hasFlag(16)) {
            ResourceLoader.splitData[this.frameSet].drawFrame(graphics, this.animId, this.animState[0], offsetX, offsetY, false);
        }
    }

    // applyDamage：增减生命；降到 0 时进入状态 1。
    public void applyDamage(int amount) {
        // A negative amount is damage. Any damage that leaves life at 0 or below clamps it to 0,
        // sets state 1 and adds one to GameCanvas.killCount.
        if (amount < 0) {
            this.stats[0] += amount;
            if (this.stats[0] <= 0) {
                this.stats[0] = 0;
                setState((byte) 1);
                GameCanvas.killCount++;
                return;
            }
            return;
        }
        // A positive amount heals up to the maximum; for example, life 5 of 10 plus 8 becomes 13
        // and is capped at 10.
        this.stats[0] += amount;
        if (this.stats[0] > this.stats[1]) {
            this.stats[0] = this.stats[1];
        }
    }

    // setState：切换状态并重置计数器。
    public final void setState(byte newState) {
        this.state = newState;
        // age goes back to -1, so the next updateAnim makes it 0, and isAnimEnded cannot report
        // true until age has passed 0.
        this.age = -1;
        onStateChange();
    }

    // onStateChange：状态切换回调，供子类覆盖。
    public void onStateChange() {
    }

    // setAnim：切换动画并从头播放。
    public final void setAnim(short anim) {
        // Asking for the animation that is already playing does not restart it.
        if (this.animId != anim) {
            this.animId = anim;
            this.animState[1] = 0;
            this.animState[0] = 0;
        }
    }

    // isAnimEnded：动画已回到起始帧。
    public final boolean isAnimEnded() {
        if (this.age > 0 && this.animState[0] == 0 && this.animState[1] == 0) {
            return true;
        }
        return false;
    }

    // setPosition：设置坐标。
    public final void setPosition(short x, short y) {
        this.posX = x;
        this.posY = y;
    }

    // updateAnim：计数器加一并推进动画。
    public final void updateAnim() {
        // age stops at Short.MAX_VALUE instead of wrapping to a negative value.
        if (this.age < Short.MAX_VALUE) {
            this.age++;
        }
        // Flag 512 freezes the animation, but age still counts up.
        if (hasFlag(512)) {
			return;
		}
		if (ResourceLoader.splitData[this.frameSet] == null) {
			return;
		}
        ResourceLoader.splitData[this.frameSet].advance(this.animId, this.animState);
    }

    // updateBounds：取当前帧的框并平移到当前坐标。
    public final void updateBounds() {
        // Box type 1 is read relative to the sprite and then shifted; for example, (-8,-16,8,0) at
        // position (100,50) becomes (92,34,108,50).
        ResourceLoader.splitData[this.frameSet].getFrameBox((byte) 1, this.animId, this.animState[0], this.rect);
        this.rect[0] += this.posX;
        this.rect[1] += this.posY;
        this.rect[2] += this.posX;
        this.rect[3] += this.posY;
    }

    // intersects：两个框是否相交。
    public final boolean intersects(Sprite other) {
        // Edges count as inclusive, so boxes that only touch are treated as intersecting.
        if (this.rect[0] <= other.rect[2] && other.rect[0] <= this.rect[2] && this.rect[1] <= other.rect[3] && other.rect[1] <= this.rect[3]) {
            return true;
        }
        return false;
    }

    // handleKeyFrame：当前帧为关键帧时触发其特效。
    public final void handleKeyFrame() {
        // The effect fires only while animState[1] is 0 on a frame that has a pair flag.
        if (this.animState[1] == 0) {
            if (ResourceLoader.splitData[this.frameSet].hasPairFlag(this.animId, this.animState[0])) {
                int c = ResourceLoader.splitData[this.frameSet].getPairType(this.animId, this.animState[0]);
                // 大于 10 时先发射，再按减去 10 的类型处理
                if (c > 10) {
                    // Example: type 12 first spawns the group given by the low byte of the pair
                    // value, then continues as type 2 and adds a screen effect.
                    Projectile.spawnGroup(this, (short) (ResourceLoader.splitData[this.frameSet].getPairValue(this.animId, this.animState[0]) & 255), false);
                    c -= 10;
                }
                switch (c) {
                    case 0:
                    case 1:
                        Projectile.spawnGroup(this, (short) (ResourceLoader.splitData[this.frameSet].getPairValue(this.animId, this.animState[0]) & 255), false);
                        return;
                    case 2:
                        GameCanvas.addScreenEffect(new int[]{1, 0, 8, 0});
                        return;
                    case 3:
                        GameCanvas.addScreenEffect(new int[]{2, 2, -1});
                        return;
                    case 4:
                        GameCanvas.addScreenEffect(new int[]{1, 0, 8, 0});
                        GameCanvas.addScreenEffect(new int[]{2, 2, -1});
                        return;
                    case 5:
                        GameCanvas.cutsceneActive = !GameCanvas.cutsceneActive;
                        return;
                    case 9:
                        // Type 9 takes the group id from stats[3] instead of from the frame's pair
                        // value.
                        Projectile.spawnGroup(this, this.stats[3], true);
                        return;
                    default:
                        System.out.println("\u5907\u6ce8:\u672a\u5b9a\u4e49\u7684\u5173\u952e\u5e27\u7279\u6548");
                        return;
                }
            }
        }
    }

    // buildStats：按等级用三次多项式计算 12 项属性。
    public static short[] buildStats(short level, short stage) {
        short[] ss = new short[12];
        // Level 1 maps to index 0; a level below 1 or a negative stage leaves all 12 values at 0.
        short levelIndex = (short) (level - 1);
        if (levelIndex >= 0 && stage >= 0) {
            for (short i = 0; i < ss.length; i++) {
                short c0 = GameDataLoader.effectFrames[stage][i][0];
                short c1 = GameDataLoader.effectFrames[stage][i][1];
                short c2 = GameDataLoader.effectFrames[stage][i][2];
                short c3 = GameDataLoader.effectFrames[stage][i][3];
                // The four terms are each divided by 100 separately with integer division before
                // the sum is cast to short. Example: coefficients (0,0,200,1000) at level 3 give
                // index 2, so 0 + 0 + 400/100 + 1000/100 = 14.
                ss[i] = (short) (((((c0 * levelIndex) * levelIndex) * levelIndex) / 100) + ((((c1 * levelIndex) * levelIndex) / 100) + ((c2 * levelIndex) / 100) + (c3 / 100)));
            }
            // A negative maximum life is replaced by Short.MAX_VALUE.
            if (ss[1] < 0) {
                ss[1] = Short.MAX_VALUE;
            }
            return ss;
        }
        return ss;
    }

    // updateDead：死亡动画播完后收尾。
    public void updateDead() {
        // Depth is set to 0 while the death animation plays.
        this.depth = 0;
        if (this.age > 0 && isAnimEnded()) {
            finishDeath();
        }
    }

    // finishDeath：隐藏自身并更新死亡相关标志。
    public final void finishDeath() {
        clearFlag(16);
        // For non-negative scriptId, the first pass only sets 64 and keeps 8. The next pass clears
        // 64 and 8 and sets 128. Negative scriptId goes straight to the second branch.
        if ((this.scriptId >= 0) & !hasFlag(64)) {
            setFlag(64);
            return;
        }
        clearFlag(64);
        clearFlag(8);
        setFlag(128);
    }

    // activate：置位标志 4096，唤醒自身。
    public void activate() {
        setFlag(4096);
    }

    // followPath：沿路径走一步；路径走完返回 true。
    public final boolean followPath(boolean flag) {
        if (this.pathId < 0) {
            return false;
        }
        // Each segment row holds {motion index, repeat count, animation id}.
        short[][] segments = PathTable.paths[this.pathId];
        while (this.pathSeg < segments.length) {
            while (this.pathStep < segments[this.pathSeg][1]) {
                if (flag) {
                    setAnim(segments[this.pathSeg][2]);
                }
                byte[] motion = PathTable.motions[segments[this.pathSeg][0]];
                // A motion is a list of (dx, dy) byte pairs, and pair 0 is skipped. For example, a
                // 6-byte motion applies pairs 1 and 2, one per call, and then counts one repeat.
                if (this.pathPos < motion.length >> 1) {
                    this.posX += motion[this.pathPos << 1];
                    this.posY += motion[(this.pathPos << 1) + 1];
                    this.pathPos++;
                    return false;
                }
                this.pathStep++;
                this.pathPos = 1;
            }
            this.pathStep = 0;
            this.pathSeg++;
        }
        // pathStep is already 0 and pathPos is 1 at this point, so the next call starts the path
        // again from its first segment.
        this.pathSeg = 0;
        return true;
    }
}
