/**
 * Actor that follows its owner sprite.
 * Each tick, moves a quarter of the distance to the owner, then
 * spawns an effect group when the animation reaches a step with an event.
 */
public final class PathFollower extends Sprite {

    /** Cached effect group index (from the animation event), or -1 */
    public short cachedFrame = -1;

    /** The sprite this follower tracks */
    private Sprite owner;

    public PathFollower(Sprite owner) {
        this.stats = new short[12];
        // animState holds {step, tick} in the layout AnimationData.advance expects.
        this.animState = new byte[2];
        this.owner = owner;
        this.level = 0;
        this.frameSet = 8;
    }

    /**
     * Set the animation slot and reset the cached effect group.
     */
    public final void setFacing(short dir) {
        this.animId = dir;
        this.cachedFrame = -1;
    }

    /**
     * Set the offset added to the effect group and reset the cached group.
     */
    public final void setOffset(short offset) {
        this.level = offset;
        this.cachedFrame = -1;
    }

    /**
     * Per-tick update: follow the owner.
     * Each tick: move 25% of remaining distance (rounded away from zero).
     * Then advance animation; spawn effect group if an event step is reached.
     */
    public final void follow() {
        int dx = this.owner.posX - this.posX;
        int dy = this.owner.posY - this.posY;
        // (d + 3) >> 2 rounds a positive gap up and (d - 3) >> 2 rounds a negative gap down. For
        // example, 5 moves 2, -5 moves -2, 1 moves 1 and 0 stays.
        this.posX += dx >= 0 ? dx + 3 >> 2 : dx - 3 >> 2;
        this.posY += dy >= 0 ? dy + 3 >> 2 : dy - 3 >> 2;

        ResourceLoader.splitData[this.frameSet].advance(this.animId, this.animState);

        // Spawning happens only on the first tick of an event step, because advance has just reset
        // the tick to 0.
        if (this.animState[1] != 0 ||
                !ResourceLoader.splitData[this.frameSet]
                        .hasPairFlag(this.animId, this.animState[0])) {
            return;
        }

        if (this.cachedFrame < 0) {
            // The low byte of the event value plus level is cached until setFacing or setOffset
            // resets it to -1.
            this.cachedFrame = (short) (ResourceLoader.splitData[this.frameSet]
                    .getPairValue(this.animId, this.animState[0]) & 0xff);
            this.cachedFrame = (short) (this.cachedFrame + this.level);
        }
        Projectile.spawnGroup(this, this.cachedFrame, true);
    }
}
