/*
 * Holds the constant version string that FMLVersion.getVersion returns unchanged.
 */
package net.neoforged.fml;

final class FMLVersionProperties {
    static final String VERSION = "10.0.36";

    private FMLVersionProperties() {}
}
