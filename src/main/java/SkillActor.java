/**
 * Actor that follows one of several paths, with path ids and effect groups copied from spawn
 * parameters 15 to 28 into baseStats. update moves it down with the screen when baseStats[3] is
 * zero, runs the Sprite update, and, while flag 1024 is set, lets setPath pick a path from how
 * much health has been lost. Contact with the hero under type flag 1 drains the hero. The death
 * update pays gold and energy when the animation ends.
 */
public final class SkillActor extends Sprite {

    private static final int DEATH_COOLDOWN = 500;
    private byte pathIndex;

    public final void load(short[] p) {
        super.load(p);
        this.baseStats = new short[14];
        System.arraycopy(p, 15, this.baseStats, 0, 14);
        this.level = this.baseStats[4];
        this.stage = this.baseStats[5];
        this.velocityX = ResourceLoader.splitData[this.frameSet].getGroupType(0);
        this.velocityY = ResourceLoader.splitData[this.frameSet].getGroupParam(0);
        this.pathId = this.baseStats[6];
        setFlag(1024);
    }

    public final boolean update() {
        if (this.baseStats[3] == 0) {
            this.posY += GameCanvas.scrollSpeed;
        }
        super.handleKeyFrame();
        if (super.update()) {
            super.updateBounds();
            return true;
        }
        if (hasFlag(1024)) {
            if (this.pathIndex <= 0) {
                if (followPath(true)) {
                    setPath((byte) 1);
                }
            } else if (followPath(true) && this.stats[0] > 0) {
                // The path index grows with health lost. With stats[1] = 100, full health gives 0
                // * 3 / 100 + 1 = 1, stats[0] = 40 gives 60 * 3 / 100 + 1 = 2, and stats[0] = 1
                // gives 99 * 3 / 100 + 1 = 3. So while stats[0] is between 1 and stats[1], the
                // index is 1 to 3.
                setPath((byte) ((((this.stats[1] - this.stats[0]) * 3) / this.stats[1]) + 1));
            }
        }
        updateBounds();
        if (GameCanvas.hero.state != 1 && this.rect[0] - this.rect[2] != 0 && hasTypeFlag(1) &&
                intersects(GameCanvas.hero)) {
            GameCanvas.hero.applyDamage(-GameCanvas.hero.stats[1]);
        }
        return true;
    }

    private void setPath(byte idx) {
        if (this.baseStats[idx + 6] < 0) {
            ErrorLog.logError("invalid pathID , pathIDX = " + idx);
        } else if (this.pathIndex != idx) {
            if (this.baseStats[10 + this.pathIndex] > 0) {
                Projectile.spawnGroup(this, this.baseStats[10 + this.pathIndex], false);
                GameCanvas.addScreenEffect(new int[]{1, 0, 8, 0});
            }
            this.pathIndex = idx;
            this.pathId = this.baseStats[6 + this.pathIndex];
            this.pathSeg = 0;
            this.pathStep = 0;
            this.pathPos = 0;
        }
    }

    public final void applyDamage(int amount) {
        if (GameCanvas.hero.hasFlag(64)) {
            return;
        }
        if (amount < 0) {
            // Damage arrives negative and is quartered by an arithmetic shift that rounds down, so
            // -10 becomes -3. Falling below zero clamps to zero and sets state 1; landing exactly
            // on zero keeps the state.
            this.stats[0] += amount >> 2;
            if (this.stats[0] < 0) {
                this.stats[0] = 0;
                setState((byte) 1);
            }
        } else {
            this.stats[0] += amount;
            if (this.stats[0] > this.stats[1]) {
                this.stats[0] = this.stats[1];
            }
        }
    }

    public final void activate() {
        if (this.baseStats[2] >= 0) {
            GameCanvas.actors[this.baseStats[2]].activate();
        }
        setFlag(4096);
    }

    public final void onStateChange() {
        setAnim(GridTables.indexTable[this.state][0]);
    }

    public final void updateDead() {
        GameCanvas.hero.setCooldown((short) DEATH_COOLDOWN);
        this.depth = 0;
        if (this.age > 0 && isAnimEnded()) {
            GameCanvas.goldCollected += this.stats[11];
            GameCanvas.hero.gold += this.stats[11];
            GameCanvas.hero.addEnergy(this.level << 2);
            GameCanvas.clearLowEffects();
            finishDeath();
        }
    }
}
