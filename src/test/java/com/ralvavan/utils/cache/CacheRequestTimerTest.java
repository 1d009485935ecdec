/*
 * Checks when CacheRequestTimer counts a key as up to date: after add, but not before it, after
 * remove, or once its time to live runs out.
 */
package com.ralvavan.utils.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheRequestTimerTest {

    @Test
    public void requestStaysUpToDateUntilItsTimeToLiveRunsOutOrItIsRemoved() throws Exception {
        CacheRequestTimer<String> timer = new CacheRequestTimer<String>();
        assertFalse(timer.isUpToDate("titles"));
        timer.add("titles");
        assertTrue(timer.isUpToDate("titles"));
        timer.remove("titles");
        assertFalse(timer.isUpToDate("titles"));

        CacheRequestTimer<String> shortTimer = new CacheRequestTimer<String>(50);
        shortTimer.add("issues");
        // 80 ms is past the 50 given to the constructor; the second add then starts the time over.
        Thread.sleep(80);
        assertFalse(shortTimer.isUpToDate("issues"));
        shortTimer.add("issues");
        assertTrue(shortTimer.isUpToDate("issues"));
    }
}
