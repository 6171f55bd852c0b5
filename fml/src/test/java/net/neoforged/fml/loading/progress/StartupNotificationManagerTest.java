/*
 * Tests the static notification lists: meters come back newest first and leave on complete(),
 * progress is current over steps and zero without steps, and messages come back newest first. The
 * lists are static and never cleared between tests, so the assertions look only at the head or at
 * membership.
 */
package net.neoforged.fml.loading.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class StartupNotificationManagerTest {
    @Test
    void newestMeterFirstAndCompletedOnesLeave() {
        ProgressMeter older = StartupNotificationManager.addProgressBar("older", 2);
        ProgressMeter newer = StartupNotificationManager.addProgressBar("newer", 2);
        assertSame(newer, StartupNotificationManager.getCurrentProgress().get(0));
        assertEquals("newer", newer.label().getText());
        newer.complete();
        assertFalse(StartupNotificationManager.getCurrentProgress().contains(newer));
        // Older was added after any meters other tests left behind, so it is the head once newer
        // leaves.
        assertSame(older, StartupNotificationManager.getCurrentProgress().get(0));
    }

    @Test
    void progressIsTheFractionOfStepsAndZeroWithoutSteps() {
        ProgressMeter meter = StartupNotificationManager.addProgressBar("steps", 4);
        meter.increment();
        assertEquals(0.25f, meter.progress());
        // Zero steps takes the guard branch instead of dividing 0 by 0.
        assertEquals(0f, StartupNotificationManager.addProgressBar("none", 0).progress());
    }

    @Test
    void newestMessageFirst() {
        StartupNotificationManager.addModMessage("first");
        StartupNotificationManager.addModMessage("second");
        assertEquals("second", StartupNotificationManager.getMessages().get(0).message().getText());
    }
}
