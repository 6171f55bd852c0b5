package net.neoforged.fml.loading.progress;

/** Text the loading screen shows: a stage label or a message. */
public record Message(String text) {
    public String getText() {
        return text;
    }
}
