/*
 * Lifecycle hooks: startApp builds one GameCanvas, shows it and starts ForumController each call;
 * pauseApp sets paused unless gameState is 15; destroyApp drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
    private static GameCanvas canvas;

    public void startApp()
    {
        if (canvas == null)
            canvas = new GameCanvas(this);

        Display.getDisplay(this).setCurrent(canvas);

        ForumController.start(this, canvas);
    }

    public void pauseApp()
    {
        if (GameCanvas.gameState != 15)
            GameCanvas.paused = true;
    }

    public void destroyApp(boolean unconditional)
    {
        canvas = null;
    }
}
