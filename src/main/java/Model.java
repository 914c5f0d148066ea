import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One picture and its modules, from /bin/split/N.m: an int length and the PNG bytes, then a short
 * module count and each module's x, y, width and height.
 */
public final class Model {
    private Image image;
    private short[] modules;

    public static Model read(DataInputStream in) throws IOException {
        Model m = new Model();
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        m.image = Image.createImage(png, 0, png.length);
        m.modules = new short[in.readShort() << 2];
        for (int i = 0; i < m.modules.length; i++) {
            m.modules[i] = in.readShort();
        }
        return m;
    }

    public final void draw(Graphics g, int module, int x, int y, int anchor, int transform) {
        int i = module << 2;
        RegionDrawer.drawTransformedRegion(g, image, modules[i], modules[i + 1], modules[i + 2], modules[i + 3], x, y, anchor, transform);
    }

    public final int getWidth(int module) {
        return modules[(module << 2) + 2];
    }

    public final int getHeight(int module) {
        return modules[(module << 2) + 3];
    }

    public final void release() {
        image = null;
        modules = null;
    }
}
