/*
 * Checks under Robolectric that ids from the core module resolve in the app's resources: the
 * drawable is named me_default, black matches the app's own id, and it is opaque black.
 */
package com.mivefen.juliet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.res.Resources;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void pinnedCoreIdsResolveToTheirResources() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals("me_default", res.getResourceEntryName(com.mivefen.juliet.core.R.drawable.me_default));
		assertEquals(com.mivefen.juliet.R.color.black, com.mivefen.juliet.core.R.color.black);
		// 0xff000000 is ARGB with full alpha and zero red, green and blue.
		assertEquals(0xff000000, res.getColor(com.mivefen.juliet.core.R.color.black, null));
	}
}
