/*
 * Checks that FMLVersion.getVersion returns exactly the version string from FMLVersionProperties.
 */
package net.neoforged.fml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FMLVersionTest {
    @Test
    void givesTheVersion() {
        assertEquals("10.0.36", FMLVersion.getVersion());
    }
}
