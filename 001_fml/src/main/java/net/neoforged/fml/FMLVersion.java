package net.neoforged.fml;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class FMLVersion {
    private FMLVersion() {}

    public static String getVersion() {
        return FMLVersionProperties.VERSION;
    }
}
