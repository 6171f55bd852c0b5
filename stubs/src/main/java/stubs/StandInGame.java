package stubs;

import net.neoforged.fml.earlydisplay.DisplayWindow;
import net.neoforged.fml.loading.progress.ProgressMeter;
import net.neoforged.fml.loading.progress.StartupNotificationManager;

/**
 * Stand-in for the game that shows this loading screen; the game itself is not rebuilt. It does only
 * the game's part: starts the window, reports loading one mod per argument, then the game's own
 * meter, holds it at the end and closes the window.
 */
public final class StandInGame {
    private static final long PAUSE_MILLIS = 400;

    private StandInGame() {}

    public static void main(String[] args) throws InterruptedException {
        DisplayWindow window = DisplayWindow.start();
        ProgressMeter mods = StartupNotificationManager.addProgressBar("Loading mods", args.length);
        for (String mod : args) {
            mods.label("Loading " + mod);
            StartupNotificationManager.addModMessage("Loading " + mod);
            Thread.sleep(PAUSE_MILLIS);
            mods.increment();
        }
        mods.complete();
        // The meter AtmLoadingScene.progress() reads; held at its end so the scene reaches the end
        // and saves the load time.
        ProgressMeter game = StartupNotificationManager.addProgressBar("Minecraft Progress", 10);
        for (int i = 0; i < game.steps(); i++) {
            Thread.sleep(PAUSE_MILLIS);
            game.increment();
        }
        Thread.sleep(2500);
        window.close();
    }
}
