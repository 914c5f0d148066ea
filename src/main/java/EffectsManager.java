import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectsManager
{
    // Flags for specific effects indexed by effect id.
    private static byte[] flags = new byte[2];
    /**
     * eff must be 0 or 1; a negative id is ignored, so -1 acts as no effect.
     */
    public static void enable(byte eff)
    {
        if (eff < 0)
            return;
        flags[eff] = 1;
    }
    public static void disable(byte eff)
    {
        if (eff < 0)
            return;
        flags[eff] = 0;
    }
    public static void render(Graphics g)
    {
        // Fireflies are drawn first so clouds cover them.
        if (flags[1] > 0)
        {
            drawFireflies(g);
        }
        if (flags[0] > 0)
        {
            drawClouds(g);
        }
    }
    
    // Data constants and fields for cloud effect.
    private static Image imgClouds = null; // Texture for cloud
    private static int[][] arrCloudPos = new int[2][2]; // Cloud positions
    private static int[] arrCloudSpeed = new int[2]; // Cloud speed
    private static boolean bLoadCloud = false;
    private static int nX = 0;
    private static int nY = 0;  // Temp var at cloud drawing
    // Draw clouds:
    private static void drawClouds(Graphics g)
    {
        // Load data for cloud (first run only).
        if (!bLoadCloud)
        {
            // Set before loading so setup runs once; it is reset below so a later enable retries
            // the texture load.
            bLoadCloud = true;
            imgClouds = Codec.loadImage("cloud");
            // Cloud x is never set here and starts at 0 from default initialisation; speeds are
            // pixels per frame.
            for (int i = 0; i < arrCloudSpeed.length; ++i)
                arrCloudSpeed[i] = Codec.randomInRange(1, 3);
            for (int i = 0; i < arrCloudPos.length; ++i)
                arrCloudPos[i][1] = Codec.randomInRange(GameCanvas.worldBounds[1], GameCanvas.worldBounds[3]);
                
            // Can't load cloud texture, disable
            if (imgClouds == null)
            {
                disable((byte)0);
                bLoadCloud = false;
                return;
            }
        }
        
        // Draw clouds:
        for (int i = 0; i < arrCloudPos.length; ++i)
        {
            nX = arrCloudPos[i][0] - GameCanvas.cameraX;
            nY = arrCloudPos[i][1] - GameCanvas.cameraY;
            // The cloud still advances while outside this window and not drawn.
            if (nX >= -24 && nX <= 264 &&
                    nY >= -36 && nY <= 356)
            {
                g.drawImage(imgClouds, nX, nY,
                            Graphics.VCENTER | Graphics.HCENTER);
            }
            // Update position
            arrCloudPos[i][0] += arrCloudSpeed[i];
            // Auto reset cloud
            if (arrCloudPos[i][0] > GameCanvas.worldBounds[2] + 50)
            {
                // Once x passes worldBounds[2] + 50 the cloud restarts at x 0 on a new random row
                // with a new speed.
                arrCloudPos[i][1] = Codec.randomInRange(GameCanvas.worldBounds[1], GameCanvas.worldBounds[3]);
                arrCloudPos[i][0] = 0;
                arrCloudSpeed[i] = Codec.randomInRange(1, 3);
            }
        }
    }
    
    // Data constants and fields for firefly effect.
    private static Image imgBugs = null; // Texture for firefly
    // Animation frame:
    private static int nFrame = 0;
    // Firefly position:
    private static int[][] arrBugPos = new int[10][2];
    // In fixed point 8, (x, y)
    private static int[][] arrBugSpeed = new int[10][2];
    private static int[][] arrBugRandomPos = new int[10][2];
    private static boolean bLoadBugs = false;
    // Draw fireflies:
    private static void drawFireflies(Graphics g)
    {
        // Load data for fireflies:
        if (!bLoadBugs)
        {
            // imgBugs is loaded only while null and bLoadBugs is never cleared, so this setup runs
            // once.
            bLoadBugs = true;
            // Load texture:
            if (imgBugs == null)
                imgBugs = Codec.loadImage("firefly");
            // Initial position and other vectors:
            for (int i = 0; i < arrBugPos.length; ++i)
            {
                arrBugPos[i][1] = arrBugPos[i][0] = 0;
                arrBugSpeed[i][1] = arrBugSpeed[i][0] = 0;
                arrBugRandomPos[i][1] = arrBugRandomPos[i][0] = 0;
            }
            // Spawn firefly:
            for (int i = 0; i < arrBugPos.length; ++i)
            {
                occupyFirefly(i);
            }
        }
        
        // Draw fireflies:
        for (int i = 0; i < arrBugPos.length; ++i)
        {
            // Draw firefly by frame.
            g.drawRegion(imgBugs, (nFrame % 2) * 12,
                         0,
                         12,
                         13,
                         0,
                         (arrBugPos[i][0] >> 8), (arrBugPos[i][1] >> 8),
                         0);
                         
            // Update position
            arrBugPos[i][0] += arrBugSpeed[i][0];
            // Positions are in 8-bit fixed point: a speed of -512 moves 2 pixels per frame, -2048
            // moves 8.
            arrBugPos[i][1] += arrBugSpeed[i][1];
            
            // Occupy if firefly is out of bounds:
            if (arrBugPos[i][0] < 0 || arrBugPos[i][1] < 0)
                occupyFirefly(i);
        }
        // Alternates between the two 12-pixel frames at source x 0 and 12.
        ++nFrame;
    }
    /**
     * Respawns a firefly on the bottom edge (y 320) or the right edge (x 240); both speeds are
     * negative, so it drifts up and left until x or y drops below 0.
     */
    private static void occupyFirefly(int nBug)
    {
        if (Codec.randomInRange(1, 2) % 2 == 0)
        {
            arrBugPos[nBug][0] = Codec.randomInRange(0, 240) << 8;
            arrBugPos[nBug][1] = 320 << 8;
            arrBugSpeed[nBug][0] = -Codec.randomInRange(512, 2048);
            arrBugSpeed[nBug][1] = -Codec.randomInRange(512, 2048);
        }
        else
        {
            arrBugPos[nBug][0] = 240 << 8;
            arrBugPos[nBug][1] = Codec.randomInRange(0, 320) << 8;
            arrBugSpeed[nBug][0] = -Codec.randomInRange(512, 2048);
            arrBugSpeed[nBug][1] = -Codec.randomInRange(512, 2048);
        }
    }
}
