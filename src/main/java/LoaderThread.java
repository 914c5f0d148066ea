/**
 * Runs on its own thread and calls GameCanvas.advanceLoad over and over until
 * GameCanvas.getLoadProgress reports 100 or more; an exception ends the loop.
 */
final class LoaderThread extends Thread {
    // run：循环加载直到进度达到 100。
    public final void run() {
        try {
            while (GameCanvas.getLoadProgress() < 100) {
                GameCanvas.advanceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
