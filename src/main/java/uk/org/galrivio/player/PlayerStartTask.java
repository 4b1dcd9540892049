/*
 * Sets uiHidden, calls setSystemUiHidden(false) and marks Xibo active. It then posts the player's
 * refreshRunnable on its handler to run after refreshIntervalMs.
 */
package uk.org.galrivio.player;

class PlayerStartTask implements Runnable {
    final Player player;
    PlayerStartTask(Player player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.uiHidden = true;
        player.setSystemUiHidden(false);

        Xibo.setActive(true);

        // Start the auto refresh task
        player.handler.postDelayed(player.refreshRunnable, player.refreshIntervalMs);
    }
}
