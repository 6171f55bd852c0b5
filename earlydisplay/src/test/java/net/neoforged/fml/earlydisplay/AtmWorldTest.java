package net.neoforged.fml.earlydisplay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AtmWorldTest {
    private static AtmWorld.Cell at(float x, float y, float z) {
        return AtmWorld.cells().stream().filter(c -> c.x() == x && c.y() == y && c.z() == z).findFirst().orElseThrow();
    }

    @Test
    void isoHiddenMarksCoveredCellsAndAppearanceLiesInTheLoad() {
        // Under the house's back corner wall, with ground beside it: every face the view shows is covered.
        assertTrue(at(18, -1, 6).isoHidden());
        // The back corner of the ground has nothing on top.
        assertFalse(at(0, -1, 0).isoHidden());
        // A side wall under the roof and beside its neighbour still shows its +x face.
        assertFalse(at(22, 1, 8).isoHidden());
        for (AtmWorld.Cell c : AtmWorld.cells()) assertTrue(c.at() >= 0 && c.at() < 1, c.toString());
    }
}
