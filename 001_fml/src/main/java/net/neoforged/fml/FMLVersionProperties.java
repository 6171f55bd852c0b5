package net.neoforged.fml;

/**
 * Package-private, so other packages read the version only through FMLVersion.
 */
final class FMLVersionProperties {
    static final String VERSION = "10.0.36";

    private FMLVersionProperties() {}
}
