package net.neoforged.fml;

/**
 * A small helper to get the version of the FML runtime and loader.
 * Static-only holder; the private constructor prevents instances.
 */
public final class FMLVersion {
    private FMLVersion() {}

    /**
     * @return the FML version.
     */
    public static String getVersion() {
        // Exposes the package-private constant so callers outside this package have one public
        // accessor.
        return FMLVersionProperties.VERSION;
    }
}
