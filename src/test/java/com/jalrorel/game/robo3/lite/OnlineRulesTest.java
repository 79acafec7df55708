package com.jalrorel.game.robo3.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrorel.game.robo3.GameController;
import com.jalrorel.game.robo3.HighScores;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** HighScores' requests and how it reads the answers, against a server that answers what a test sets */
@RunWith(RobolectricTestRunner.class)
public class OnlineRulesTest {

	String request;
	byte[] answer;

	@Test
	public void requestsAndAnswers() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			request = exchange.getRequestMethod() + " " + (exchange.getRequestMethod().equals("GET")
					? exchange.getRequestURI().getRawQuery() : new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		HighScores.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		HighScores.login = "al ice";
		HighScores.password = "secret";
		HighScores.clientId = 7;
		HighScores.sessionId = 3;

		// Rows: one a line, columns tab-separated in the order asked; the profile line is kept
		answer = "0\n\naccount=25&session=3&sms=3\n41\t2\t5230\t10\t0\n9\t1\t900\t10\t1".getBytes();
		String[] rows = HighScores.fetchScores(new int[] { 41, 9 }, "id;pos;time;price;is_purchased");
		assertEquals("POST action=scores&login=al+ice&password=5ebe2294ecd0e0f08eab7690d2a6ee69&client=7&session=3"
				+ "&ids=41,9&fields=id%3Bpos%3Btime%3Bprice%3Bis_purchased", request);
		assertEquals(Arrays.asList("41\t2\t5230\t10\t0", "9\t1\t900\t10\t1"), Arrays.asList(rows));
		assertEquals("25", HighScores.readField(HighScores.profileData, "account"));

		// With the HTTPGET setting the same goes as a GET; no rows is an empty list
		GameController.useHttpGet = true;
		answer = "0\n\n\n".getBytes();
		assertEquals(0, HighScores.fetchList("name;rating;price;is_purchased;id;is_my", "create", 0, 1000).length);
		assertEquals("GET action=list&login=al+ice&password=5ebe2294ecd0e0f08eab7690d2a6ee69&client=7&session=3"
				+ "&fields=name%3Brating%3Bprice%3Bis_purchased%3Bid%3Bis_my&sort=create&from=0&count=1000", request);
		GameController.useHttpGet = false;

		// A level comes back as its bytes, newlines and all; a time as "time|place|best"
		answer = new byte[] { '0', '\n', '\n', '\n', 3, 10, 0, 1 };
		assertArrayEquals(new byte[] { 3, 10, 0, 1 }, HighScores.downloadLevel(41));
		answer = "0\n\n\n5230|2|900".getBytes();
		HighScores.submitTime(41, 5230, "3R2D+5230");
		assertEquals("POST action=time&login=al+ice&password=5ebe2294ecd0e0f08eab7690d2a6ee69&client=7&session=3"
				+ "&id=41&time=5230&replay=3R2D%2B5230", request);
		assertEquals("5230|2|900", HighScores.response);

		// Sign-in keeps the session and the SMS code; a refusal is the server's message
		answer = "0\nWelcome.\naccount=25&session=12&sms=34\n".getBytes(StandardCharsets.UTF_8);
		HighScores.signIn();
		assertEquals(12, HighScores.sessionId);
		assertEquals(34, HighScores.smsCode);
		answer = "4\nNot enough credits.\naccount=25&session=12&sms=34\n".getBytes();
		assertNull(HighScores.fetch(41, "login;time"));
		assertEquals(4, HighScores.status);
		assertEquals("Not enough credits.", HighScores.errorText());

		// An answer without the three head lines
		answer = "OK".getBytes();
		assertNull(HighScores.syncUnlocks(new byte[31]));
		assertEquals("The server's answer could not be read.", HighScores.errorText());
		server.stop(0);
	}
}
