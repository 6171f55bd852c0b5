package net.neoforged.fml.earlydisplay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The small world AtmLoadingScene builds: a grass ground, trees, a cobble house, two fires and a
 * pedestal, in build order. Each cell appears once the shown progress reaches its at.
 */
final class AtmWorld {
    /** Keys of the atlas manifest's rows; colour and glow are 0xRRGGBB, glow -1 for none. */
    enum Mat {
        GRASS(0x5E9C3A, -1, true),
        LOG(0x6B4A2B, -1, true),
        LEAVES(0x3E7A2C, -1, true),
        FLOWER(0xE8D44A, -1, true),
        COBBLE(0x7C7C80, -1, false),
        PLANKS(0xB08A52, -1, false),
        FIRE(0xFF8A30, 0xFFD45A, false),
        CRYSTAL(0xB062FF, 0xEED8FF, false);

        final int colour, glow;
        final boolean natural;

        Mat(int colour, int glow, boolean natural) {
            this.colour = colour;
            this.glow = glow;
            this.natural = natural;
        }
    }

    /** Onset animation: DROP for placed blocks, GROW for what grows from the ground, RISE for small things. */
    enum Mode { DROP, GROW, RISE }

    /** group 0 is the main build, 2 the small details; group 1 is left out of the scene and has no cells. */
    record Cell(float x, float y, float z, float sx, float sy, float sz, Mat mat, Mode mode, double at, int group,
                boolean isoHidden) {
        boolean unit() {
            return sx == 1 && sy == 1 && sz == 1;
        }
    }

    /** The progress bar's gradient, left to right: copper, gold, purple. */
    static final int[] METALS = {0xB87333, 0xFFD45A, 0xB062FF};
    /** FIRES[0] is the corner of the camp fire block; FIRES[1] the flame on the brazier. */
    static final double[][] FIRES = {{14, 0, 15}, {24.5, 1.25, 12.5}};
    static final double[][] SMOKE = {{14.5, 1, 15.5}, {24.5, 1.75, 12.5}};
    static final double[][] SPARKS = {{14.5, 0.6, 15.5}, {24.5, 1.5, 12.5}};

    private static final List<Cell> CELLS = build();

    private AtmWorld() {}

    /** The world in build order, the same list on every call. */
    static List<Cell> cells() {
        return CELLS;
    }

    private static List<Cell> build() {
        List<Cell> w = new ArrayList<>();
        // Ground with its top at y = 0, growing in a sweep from the back corner.
        for (int x = 0; x <= 32; x++)
            for (int z = 0; z <= 25; z++) add(w, x, -1, z, 1, 1, 1, Mat.GRASS, Mode.GROW, 0.3 * (x + z) / 57, 0);
        // Trees: a trunk of three logs, a 3x3 crown of two layers and a top leaf.
        int[][] trees = {{6, 5}, {27, 20}, {4, 19}, {29, 4}};
        for (int i = 0; i < trees.length; i++) {
            int tx = trees[i][0], tz = trees[i][1];
            double at = 0.32 + 0.06 * i;
            for (int y = 0; y < 3; y++) add(w, tx, y, tz, 1, 1, 1, Mat.LOG, Mode.GROW, at + 0.005 * y, 0);
            for (int y = 3; y < 5; y++)
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        add(w, tx + dx, y, tz + dz, 1, 1, 1, Mat.LEAVES, Mode.GROW, at + 0.02 + 0.01 * (y - 3), 0);
            add(w, tx, 5, tz, 1, 1, 1, Mat.LEAVES, Mode.GROW, at + 0.04, 0);
        }
        // A 5x5 cobble house, three high with a door in its front (z 10) wall, under a plank roof.
        for (int y = 0; y <= 3; y++)
            for (int z = 6; z <= 10; z++)
                for (int x = 18; x <= 22; x++) {
                    boolean wall = x == 18 || x == 22 || z == 6 || z == 10;
                    if (y < 3 && (!wall || x == 20 && z == 10 && y < 2)) continue;
                    add(w, x, y, z, 1, 1, 1, y < 3 ? Mat.COBBLE : Mat.PLANKS, Mode.DROP,
                            0.56 + 0.075 * y + 0.0025 * (x - 18 + 5 * (z - 6)), 0);
                }
        // The camp fire, the brazier pillar with its flame, and the pedestal the gold diamonds orbit.
        add(w, 14, 0, 15, 1, 1, 1, Mat.FIRE, Mode.RISE, 0.86, 2);
        add(w, 24, 0, 12, 1, 1, 1, Mat.COBBLE, Mode.DROP, 0.87, 0);
        add(w, 24.2f, 1, 12.2f, 0.6f, 0.5f, 0.6f, Mat.FIRE, Mode.RISE, 0.88, 2);
        add(w, 10.45f, 0, 16.8f, 0.8f, 1.1f, 0.8f, Mat.COBBLE, Mode.DROP, 0.89, 0);
        // Flowers scattered over the open ground, then the crystal on the pedestal last.
        for (int i = 0; i < 10; i++)
            add(w, 2.35f + (i * 13) % 29, 0, 1.35f + (i * i * 7 + 3) % 23, 0.3f, 0.4f, 0.3f, Mat.FLOWER, Mode.RISE, 0.9 + 0.007 * i, 2);
        add(w, 10.6f, 1.1f, 16.95f, 0.5f, 0.35f, 0.5f, Mat.CRYSTAL, Mode.RISE, 0.98, 2);

        // A unit cell is hidden when the three faces the view shows (+y, +x, +z) touch solid unit cells.
        Set<List<Float>> solid = new HashSet<>();
        for (Cell c : w) if (c.unit()) solid.add(List.of(c.x(), c.y(), c.z()));
        List<Cell> cells = new ArrayList<>(w.size());
        for (Cell c : w) {
            boolean hidden = c.unit() && solid.contains(List.of(c.x(), c.y() + 1, c.z()))
                    && solid.contains(List.of(c.x() + 1, c.y(), c.z())) && solid.contains(List.of(c.x(), c.y(), c.z() + 1));
            cells.add(new Cell(c.x(), c.y(), c.z(), c.sx(), c.sy(), c.sz(), c.mat(), c.mode(), c.at(), c.group(), hidden));
        }
        return List.copyOf(cells);
    }

    private static void add(List<Cell> w, float x, float y, float z, float sx, float sy, float sz, Mat mat, Mode mode,
                            double at, int group) {
        w.add(new Cell(x, y, z, sx, sy, sz, mat, mode, at, group, false));
    }
}
