/*
 * Drives the real window end to end. It captures the screen's top left 854x480 before any
 * progress, fills a four-step meter, waits, captures again and closes the window. It checks that
 * grass pixels grew past 20,000 and at least tenfold, that purple appears low in the capture only
 * at the end, and that the run wrote a numeric load time and an 854/480 aspect property.
 */
package net.neoforged.fml.earlydisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntPredicate;

import net.neoforged.fml.loading.progress.ProgressMeter;
import net.neoforged.fml.loading.progress.StartupNotificationManager;

import org.junit.jupiter.api.Test;

/** Runs the window as the game does, under Xvfb, and reads its pixels back from the X framebuffer. */
class AtmLoadingSceneTest {
    @Test
    void buildsTheWorldAndFillsTheBarAsTheGameFinishes() throws Exception {
        Path loadTime = Path.of("config", "atmmenu-loadtime.txt");
        // Deleted first, so the later read proves this run wrote the file.
        Files.deleteIfExists(loadTime);
        Robot robot = new Robot();
        Rectangle screen = new Rectangle(0, 0, 854, 480);
        DisplayWindow window = DisplayWindow.start();
        // Lets the window open and draw before the first capture, while no meter exists.
        Thread.sleep(1500);
        BufferedImage early = robot.createScreenCapture(screen);
        ProgressMeter meter = StartupNotificationManager.addProgressBar("Minecraft Progress", 4);
        for (int i = 0; i < meter.steps(); i++) meter.increment();
        Thread.sleep(3000);
        BufferedImage done = robot.createScreenCapture(screen);
        window.close();

        int earlyGrass = count(early, 0, rgb -> rgb == AtmWorld.Mat.GRASS.colour);
        int doneGrass = count(done, 0, rgb -> rgb == AtmWorld.Mat.GRASS.colour);
        // For example, 25,000 grass pixels at the end pass only if the early capture had fewer
        // than 2,500.
        assertTrue(doneGrass > 20000 && earlyGrass * 10 < doneGrass, earlyGrass + " then " + doneGrass);
        // The bar's last third ends in purple (METALS[2]); the empty bar and the night sky have none.
        assertEquals(0, count(early, 360, AtmLoadingSceneTest::purple));
        assertTrue(count(done, 360, AtmLoadingSceneTest::purple) > 100);
        assertTrue(Files.readString(loadTime).matches("\\d+"));
        assertEquals(854.0 / 480.0, Double.parseDouble(System.getProperty("atmmenu.loading.aspect")), 1e-9);
    }

    /**
     * METALS[2], 0xB062FF, gives r 176, g 98, b 255: b is over 180 and over r, and 176 > 138, so
     * it matches; grass 0x5E9C3A fails on b.
     */
    private static boolean purple(int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        return b > 180 && b > r && r > g + 40;
    }

    /**
     * With fromY 360 only the bottom 120 of the 480 rows are counted; alpha is masked off before
     * matching.
     */
    private static int count(BufferedImage image, int fromY, IntPredicate match) {
        int n = 0;
        for (int y = fromY; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) if (match.test(image.getRGB(x, y) & 0xFFFFFF)) n++;
        return n;
    }
}
