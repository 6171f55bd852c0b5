package net.neoforged.fml;

final class FMLVersionProperties {
    /**
     * Package-private, so other packages read this only through FMLVersion.getVersion().
     */
    static final String VERSION = "10.0.29";

    private FMLVersionProperties() {}
}
