/**
 * A run of the machine in play. While it is open the objects move; closing it stops the run and
 * puts every object back where it was placed. The canvas reads resumeTalkStep, bubbleShown and
 * resumeFlag when play goes on after a pause: with resumeFlag 1 the goal talk is shown again from
 * page resumeTalkStep.
 */
public final class Session {
    public static boolean active = false;
    public static int resumeTalkStep = 0;
    public static boolean bubbleShown = true;
    public static int resumeFlag = 0;

    public static void open() {
        active = true;
    }

    public static void close() {
        // Holds the lock the game loop, painting and keys hold, so no frame sees the run stopped
        // while objects are only partly put back.
        synchronized (GameCanvas.lock) {
            active = false;
            GameCanvas.speedMode = 0;
            GameCanvas.stepCount = 0;
            Game.resetLevel(false);
        }
    }
}
