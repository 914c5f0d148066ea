/*
 * Drives a weapon's firing for one owner. create makes one counter per row of
 * PathTable.paths[weaponId] and takes the model from the first row. In state 0, tick fires a row's
 * group through Projectile.spawnGroup when its counter is at or below zero, reloads it from column
 * 1 and switches to state 1; other counters count down. State 1 returns to 0 after at least one
 * tick once both timer bytes are zero. draw plays the animation chosen by tableIndex with the
 * shared timers.
 */
import javax.microedition.lcdui.Graphics;

/** Attached to an actor; spawns groups when its counters reach zero. */
public final class SpriteAnimator
{
    private Sprite owner;
    private short[] counters;
    public short weaponId;
    public short modelId;
    public short tableIndex;
    private byte[] timers;
    private byte elapsed;
    private byte state;
    public byte direction;

    /**
     * Row is picked by state (0 or 1) and column by direction, so direction must stay within 0..8.
     */
    private static short[][] stateTable = {
        { 0, 0, 0, 1, 2, 1, 2, 1, 2 },
        { 3, 3, 3, 4, 5, 4, 5, 4, 5 }
    };

    public static final SpriteAnimator create(short weaponId, Sprite owner)
    {
        SpriteAnimator r = new SpriteAnimator();
        r.owner = owner;
        r.counters = new short[PathTable.paths[weaponId].length];
        r.modelId = PathTable.paths[weaponId][0][3];
        r.weaponId = weaponId;
        r.timers = new byte[2];
        return r;
    }

    public final void tick()
    {
        switch (state)
        {
            case 0: // Spawn phase
            {
                // Counters start at 0, so every row fires on the first tick; counters only count
                // down while in state 0.
                for (int idx = counters.length - 1; idx >= 0; idx--)
                    if (counters[idx] <= 0)
                    {
                        short group = PathTable.paths[weaponId][idx][0];
                        Projectile.spawnGroup(owner, group, true);
                        counters[idx] = PathTable.paths[weaponId][idx][1];
                        setState((byte) 1);
                        elapsed = 0;
                    }
                    else
                        counters[idx]--;
                return;
            }
            case 1: // Active phase
            {
                if (elapsed++ <= 0 || timers[1] != 0 || timers[0] != 0) return;
                setState((byte) 0);
                return;
            }
        }
    }

    private final void setState(byte state)
    {
        this.state = state;
        // Example: state 1 and direction 4 give animation 5.
        tableIndex = stateTable[this.state][direction];
        timers[0] = 0;
        timers[1] = 0;
    }

    public final void draw(Graphics g, int screenX, int screenY)
    {
        ResourceLoader.splitData[modelId].drawAnimation(g, tableIndex, timers, screenX, screenY, false);
    }

    public final void release()
    {
        owner = null;
        counters = null;
        timers = null;
    }
}
