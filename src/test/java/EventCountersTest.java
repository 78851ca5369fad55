/*
 * Checks EventCounters' key bookkeeping without a phone: a press of key code 56 as DOWN counts
 * once, sets downFlag and sets counted, and resetCounts clears the count but not the flag, which
 * only clearFlag drops.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EventCountersTest {
    @Test
    public void aPressCountsItsFlagHoldsUntilReleaseAndNothingCountsWhileDisabled() {
        EventCounters.resetCounts();
        EventCounters.resetFlags();
        EventCounters.setFlag(56, Canvas.DOWN);
        assertTrue(EventCounters.counted);
        assertEquals(1, EventCounters.downCount);
        assertEquals(1, EventCounters.downFlag);
        EventCounters.resetCounts();
        assertEquals(0, EventCounters.downCount);
        assertEquals(1, EventCounters.downFlag);
        EventCounters.clearFlag(56, Canvas.DOWN);
        assertEquals(0, EventCounters.downFlag);

        // While countingDisabled is set, the -7 soft key still raises specialFlag but adds to no
        // count and leaves counted false. The final resets undo these static changes for the other
        // tests.
        EventCounters.countingDisabled = true;
        EventCounters.setFlag(-7, Canvas.FIRE);
        assertEquals(1, EventCounters.specialFlag);
        assertEquals(0, EventCounters.specialCount);
        assertEquals(0, EventCounters.fireCount);
        assertFalse(EventCounters.counted);
        EventCounters.resetCounts();
        EventCounters.resetFlags();
    }
}
