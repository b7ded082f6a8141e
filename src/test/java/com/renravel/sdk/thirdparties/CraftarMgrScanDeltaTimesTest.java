/*
 * Checks how CraftarMgr.buildScanDeltaTimes turns TimesMgr stamps into the seconds between the
 * steps of one snap. setUp clears every stamp before each test. stamp() writes chosen millisecond
 * values straight into TimesMgr's static times map, so the expected text can be worked out by hand
 * instead of depending on the clock.
 */
package com.renravel.sdk.thirdparties;

import static org.junit.Assert.assertEquals;

import com.renravel.sdk.core.TimesMgr;
import com.renravel.sdk.core.TimesMgr.TimeKeysEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/** The admin scan details' timings (J24): seconds between the stamps of one snap. */
@RunWith(RobolectricTestRunner.class)
public class CraftarMgrScanDeltaTimesTest {

    @Before
    public void setUp() {
        // Stamps live in a static map shared by every test in the JVM, so without this clear,
        // stamps left by another test would show up in these results.
        TimesMgr.cleanAllTimes();
    }

    /** TimesMgr stamps the clock; these tests need stamps of chosen times. */
    @SuppressWarnings("unchecked")
    private static void stamp(TimeKeysEnum key, long millis) throws Exception {
        Field times = TimesMgr.class.getDeclaredField("times");
        // The field is private to TimesMgr, so setAccessible is needed to write into it.
        // times.get(null) works only because the field is static.
        times.setAccessible(true);
        ((Map<TimeKeysEnum, Long>) times.get(null)).put(key, millis);
    }

    @Test
    public void noSnapStartGivesNoDetails() throws Exception {
        stamp(TimeKeysEnum.getSnapImage, 1500);
        // A getSnapImage stamp without a startSnap stamp gives the empty string, not a partial
        // list of steps.
        assertEquals("", CraftarMgr.buildScanDeltaTimes());
    }

    @Test
    public void stepsAreMeasuredFromThePreviousStepInSeconds() throws Exception {
        stamp(TimeKeysEnum.startSnap, 1000);
        stamp(TimeKeysEnum.getSnapImage, 1500);
        stamp(TimeKeysEnum.getCraftarAnswer, 3200);
        // Get image is (1500 - 1000) / 1000 = 0.5 s and Craftar answer is (3200 - 1500) / 1000 =
        // 1.7 s. getProductOrStore is not stamped yet, so the last step prints 0.0.
        assertEquals("Get image: 0.5\nCraftar answer: 1.7\nOur server answer: 0.0", CraftarMgr.buildScanDeltaTimes());

        stamp(TimeKeysEnum.getProductOrStore, 3750);
        // With getProductOrStore at 3750, the last step becomes (3750 - 3200) / 1000 = 0.55 s.
        // This shows that each step is measured from the step before it, not from startSnap.
        assertEquals("Get image: 0.5\nCraftar answer: 1.7\nOur server answer: 0.55", CraftarMgr.buildScanDeltaTimes());
    }
}
