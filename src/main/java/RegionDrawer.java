/*
 * Draws an image region after mapping a transform index from 0 to 7 through flipOrder to the
 * drawRegion transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionDrawer {
	private static int[] flipOrder = {0, 6, 3, 5, 2, 1, 7, 4};

	public static final void drawTransformedRegion(
			Graphics g, Image image,
			int srcX, int srcY, int srcWidth, int srcHeight,
			int destX, int destY, int anchor, int idx) {
		g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, flipOrder[idx], destX, destY, anchor);
	}
}
