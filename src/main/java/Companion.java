/*
 * Pickup sprite for category 0x6D that drifts toward the hero and, on contact, adds its stored
 * amount to the hero's energy and to the global energy tally. load sizes baseStats and takes the
 * path id from the spawn parameters. update runs in two phases: while flag 64 is clear it moves
 * and tests for contact; once collected, flag 64 holds it in the pickup animation until that ends
 * and finishDeath removes it. When the hero is inactive it follows its path instead, and it is
 * removed when followPath reports true.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Pickup entity that homes in on the hero and grants energy on contact.
 */
public final class Companion extends Sprite {
    public final void load(short[] params) {
        super.load(params);
        switch (super.category) {
            case 0x6D:
                // baseStats[0] is the energy this pickup grants; it starts at 0.
                this.baseStats = new short[1];
                // params[15] selects the path used by followPath while the hero is inactive.
                this.pathId = params[15];
                this.baseStats[0] = 0;
                break;
        }
    }

    public final boolean update() {
        switch (super.category) {
            case 0x6D:
                // Flag 64 marks a pickup already collected that is playing its pickup animation,
                // so it is not collected twice.
                if (hasFlag(64)) {
                    if (isAnimEnded()) {
                        clearFlag(64);
                        finishDeath();
                    }
                } else {
                    if (intersects(GameCanvas.hero)) {
                        GameCanvas.energyCollected += this.baseStats[0];
                        GameCanvas.hero.addEnergy(this.baseStats[0]);
                        setAnim((short) 2);
                        // age -1 together with setAnim(2) restarts the timing for the pickup
                        // animation.
                        super.age = -1;
                        setFlag(64);
                    } else {
                        if (GameCanvas.hero.active) {
                            int px = GameCanvas.hero.posX - super.posX;
                            int py = GameCanvas.hero.posY - super.posY;
                            // Horizontal step is about one sixteenth of the gap plus one, rounded
                            // outward. For px = 40 that is (40>>4)+1 = 3; for px = -40 it is -3-1
                            // = -4. Within 2 units it snaps onto the hero.
                            if (px <= 2 && px >= -2)
                                super.posX = GameCanvas.hero.posX;
                            else
                                super.posX += px > 0 ? (px >> 4) + 1 : (px >> 4) - 1;
                            // Vertical step works the same way with a 4-unit snap band, but rounds
                            // up for positive gaps and offsets by GameCanvas.scrollSpeed in the
                            // direction against the gap.
                            if (py <= 4 && py >= -4)
                                super.posY = GameCanvas.hero.posY;
                            else
                                super.posY += py > 0 ? (py + 15 >> 4) - GameCanvas.scrollSpeed + 1 : (py >> 4) + GameCanvas.scrollSpeed - 1;
                        } else if (followPath(false)) {
                            finishDeath();
                            return true;
                        }
                        updateBounds();
                    }
                }
                break;
        }
        return true;
    }

    public final void draw(Graphics g, int localX, int localY) {
        ResourceLoader.splitData[super.frameSet].drawFrame(g, super.animId, super.animState[0], localX, localY, hasFlag(1));
    }
}
