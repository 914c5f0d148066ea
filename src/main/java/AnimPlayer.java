/** Overlay animations drawn over the scene: entries {split, anim, x, y, flags}, each with its frame state. */
public final class AnimPlayer {
    public short[][] entries;
    public byte[][] states;

    public final void spawnEffect(short split, short anim, short x, short y, short flags) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == null) {
                entries[i] = new short[] {split, anim, x, y, flags};
                states[i] = new byte[2];
                return;
            }
        }
    }

    public final void remove(int i) {
        entries[i] = null;
        states[i] = null;
    }

    public final void clear() {
        for (int i = entries.length - 1; i >= 0; i--) {
            remove(i);
        }
    }
}
