/** A hero part at a level of its upgrade chain: GameDataLoader.skillStats[id][2] is the next level, -1 at the last. */
public final class BodyPart {
    public short id;

    public final boolean isMaxed() {
        return GameDataLoader.skillStats[id][2] == -1;
    }

    public final boolean tryUpgrade() {
        if (isMaxed()) {
            return false;
        }
        id = GameDataLoader.skillStats[id][2];
        return true;
    }
}
