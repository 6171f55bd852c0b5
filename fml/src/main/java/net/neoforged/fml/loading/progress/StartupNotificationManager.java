package net.neoforged.fml.loading.progress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the game reports while it loads, read by the loading screen every frame. The game's thread
 * writes and the render thread reads, so both lists are copy-on-write and readers get snapshots.
 */
public final class StartupNotificationManager {
    // Newest first: the screen shows element 0 as the current stage and the latest message.
    static final List<ProgressMeter> METERS = new CopyOnWriteArrayList<>();
    private static final List<ModMessage> MESSAGES = new CopyOnWriteArrayList<>();

    public record ModMessage(Message message) {}

    private StartupNotificationManager() {}

    public static ProgressMeter addProgressBar(String name, int steps) {
        ProgressMeter meter = new ProgressMeter(name, steps);
        METERS.add(0, meter);
        return meter;
    }

    /** The meters not yet complete, newest first; a snapshot, so isEmpty() then get(0) holds. */
    public static List<ProgressMeter> getCurrentProgress() {
        return List.copyOf(METERS);
    }

    public static void addModMessage(String text) {
        MESSAGES.add(0, new ModMessage(new Message(text)));
    }

    public static List<ModMessage> getMessages() {
        return List.copyOf(MESSAGES);
    }
}
