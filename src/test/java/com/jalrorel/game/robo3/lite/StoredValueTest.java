/*
 * Stores two values through StartupLoader, with a Robolectric activity set as its activity, and
 * reads both back, reading a key never stored as 0. It then checks that the files directory stays
 * empty and that, with the static values field cleared, key 3 reads 0.
 */
package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredValueTest {

	@Test
	public void valuesAreReadBackButTheBlankFileNameKeepsNone() {
		AndroidDemoStarter a = Robolectric.buildActivity(AndroidDemoStarter.class).get();
		StartupLoader.activity = a;
		StartupLoader.storeValue(3, 297000L);
		StartupLoader.storeValue(6, 2L);
		assertEquals(297000L, StartupLoader.loadValue(3));
		assertEquals(2L, StartupLoader.loadValue(6));
		assertEquals(0L, StartupLoader.loadValue(0));
		// The value file's name is blank, so the write fails and the next launch's read finds nothing.
		assertEquals(0, a.getFilesDir().list().length);
		Peek.set(StartupLoader.class.getName(), "values", null);
		assertEquals(0L, StartupLoader.loadValue(3));
	}
}
