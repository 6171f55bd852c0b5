package net.neoforged.fml.loading.progress;

import java.util.concurrent.atomic.AtomicInteger;

/** One loading stage: the game steps and relabels it while the render thread reads it. */
public final class ProgressMeter {
    private final String name;
    private final int steps;
    private final AtomicInteger current = new AtomicInteger();
    private volatile Message label;

    ProgressMeter(String name, int steps) {
        this.name = name;
        this.steps = steps;
        this.label = new Message(name);
    }

    public String name() {
        return name;
    }

    public int steps() {
        return steps;
    }

    public int current() {
        return current.get();
    }

    /** current/steps from 0 to 1; 0 without steps, so an estimate built on it never turns NaN. */
    public float progress() {
        return steps <= 0 ? 0 : Math.min(1f, (float) current.get() / steps);
    }

    public Message label() {
        return label;
    }

    public void increment() {
        current.incrementAndGet();
    }

    public void label(String text) {
        label = new Message(text);
    }

    /** The stage is over: it leaves StartupNotificationManager's current progress. */
    public void complete() {
        StartupNotificationManager.METERS.remove(this);
    }
}
