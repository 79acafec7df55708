package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jalrorel.game.robo3.ActivationServer;
import com.jalrorel.game.robo3.GameThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

	@Test
	public void gameExitOffersActivationAndARefusedServerPaysNothing() throws Exception {
		Vector<Integer> exits = TrialTest.trapExit();
		try {
			ActivationServer.start();
			Driver d = MainMenuTest.start(null);
			// The game's own exit, well inside the demo time: the offer (state 10) shows first.
			GameThread.instance.stop();
			assertTrue(d.waitFor(() -> TrialTest.state() == 10, 10000));
			assertTrue(exits.isEmpty());
			TrialActivation offer = (TrialActivation) Peek.get(StartupLoader.class.getName(), "handler");
			// The operator choices come from blank entries: none is found, so no SMS number.
			for (int i = 0; i < 3; ++i) {
				try {
					StartupLoader.getReplacement(i);
					fail();
				} catch (Exception e) {
				}
			}
			assertFalse(offer.usesSms());
			// A network operator under the blank service name; and, as ConfigScreen's own address
			// comes back from its decoder unchanged (no URL), the test's own address, which the
			// proxy settings route to the stand-in.
			AndroidDemoStarter a = d.controller.get();
			((ShadowContextImpl) Shadow.extract(a.getBaseContext())).setSystemService("", a.getSystemService(Context.TELEPHONY_SERVICE));
			Field url = ConfigScreen.class.getDeclaredField("baseUrl");
			url.setAccessible(true);
			url.set(offer, "http://licence.invalid/");
			d.softkey(-1);
			assertTrue(d.waitFor(() -> TrialTest.state() == 3, 10000));
			assertFalse(ShadowLog.getLogsForTag("ActivationServer").isEmpty());
			d.softkey(-1);
			assertTrue(d.waitFor(() -> TrialTest.state() == 1, 5000));
			d.softkey(-2);
			assertTrue(d.waitFor(() -> !exits.isEmpty(), 10000));
			assertEquals(5, TrialTest.state());
			// Were there an SMS number, an unpaid SMS offers again (4, 6) and never activates.
			ConfigScreen sms = new ConfigScreen();
			sms.smsAddress = "1";
			sms.state = 1;
			sms.keyPressed(-1);
			assertEquals(4, sms.state);
			sms.keyPressed(-1);
			assertEquals(6, sms.state);
			sms.keyPressed(-1);
			assertEquals(4, sms.state);
			assertEquals(0L, StartupLoader.loadValue(0));
		} finally {
			System.setSecurityManager(null);
		}
	}
}
