package unnamed;

/**
 * Main game loop thread.
 * <p>
 * While the game is running, it updates the game screen with the elapsed time
 * and requests a repaint whenever the screen is neither paused nor still
 * painting, then sleeps for 15 ms. When the game stops running, the MIDlet is
 * destroyed.
 * </p>
 *
 * @see GameScreen
 */
final class GameLoop extends Thread {
    private long lastTickMillis;
    private GameScreen game;

    GameLoop(GameScreen game) {
        this.game = game;
        lastTickMillis = System.currentTimeMillis();
    }

    public final synchronized void run() {
        while (GameScreen.isRunning()) {
            if (!GameScreen.isPausedOf(game) && !GameScreen.isPainting(game)) {
                long currentTime = System.currentTimeMillis();

                // after a long stall in load step 12, cycle hide/show notifications
                if (GameScreen.isRunning() && GameScreen.getLoadStepOf(game) == 12) {
                    // Load step 12 gets a hide/show cycle when more than 1500 ms passed since the
                    // last update.
                    long gap = currentTime - lastTickMillis;
                    if ((int) gap > 1500) {
                        game.hideNotify();
                        game.showNotify();
                    }
                }

                // The first delta includes the time since construction.
                game.update((int) (currentTime - lastTickMillis));
                // The time is taken only when an update runs, so time spent paused is added to the
                // next delta.
                lastTickMillis = currentTime;
                // The flag is set before repaint, so no further update runs until it is cleared.
                GameScreen.markPainting(game, true);
                game.repaint();
            }

            try {
                Thread.sleep(15L);
            } catch (InterruptedException ignored) {
            }
        }

        if (!GameScreen.isRunning()) {
            GameScreen.getAppOf(game).destroyApp(true);
        }

    }
}
