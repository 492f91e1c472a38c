/*
 * Checks that AStats logs under its tag only when Init is given true or a .gludebug file exists in
 * external storage, and that enabling it writes the version line first; the count of 2 in the last
 * step is that line plus "shown".
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AStatsTest {
	@Test
	public void debugLoggingFollowsTheFlagOrTheGludebugFile() throws Exception {
		AStats.Init(false);
		AStats.LogError("hidden");
		assertEquals(0, ShadowLog.getLogsForTag("AStats").size());

		AStats.Init(true);
		assertEquals("AStats Version: 2.4.2", ShadowLog.getLogsForTag("AStats").get(0).msg);

		ShadowLog.clear();
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".gludebug").createNewFile());
		AStats.Init(false);
		AStats.LogError("shown");
		assertEquals(2, ShadowLog.getLogsForTag("AStats").size());
	}
}
