/** Scene actor whose behaviour depends on its kind */
public final class SpecialActor extends Sprite {

    /**
     * Configure from spawn params; kind 104 reads its target value from p[15..16].
     */
    public final void load(short[] p) {
        super.load(p);
        switch (category) {
            case 100:
                break;

            case 103:
                break;

            case 104:
                this.baseStats = new short[2];
                // p must hold at least 17 elements; p[15] and p[16] are copied.
                System.arraycopy(p, 15, this.baseStats, 0, 2);
                break;
        }
    }

    public final boolean update() {
        switch (category) {
            case 100:
                checkTarget();
                return true;

            case 103:
                return true;

            case 104:
                // Step GameCanvas.scrollSpeed toward baseStats[0], then pick the next action
                if (GameCanvas.scrollSpeed == baseStats[0]) {
                    // Speed moves one unit per update, so going from 0 to a target of 4 takes four
                    // updates before finishDeath runs.
                    finishDeath();
                } else if (GameCanvas.scrollSpeed < baseStats[0]) {
                    GameCanvas.scrollSpeed++;
                } else {
                    GameCanvas.scrollSpeed--;
                }
                return true;
        }
        return true;
    }
}
