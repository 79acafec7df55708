/*
 * Serves every path through one handler. serve takes the query string, or for a POST the body
 * instead, and answer decodes its form pairs. answer handles signup before any password check,
 * rejects a wrong password with status 2, and otherwise dispatches on the action. Every reply is a
 * status line and a message line, then a line with the balance and id for a known account, then
 * the payload as text or raw bytes. All state lives in three maps guarded by the synchronized
 * answer, and every signed-in request creates an empty time list for its id, which reads 0 when
 * missing or unparsable.
 */
package com.jalrorel.game.robo3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game's server, the one HighScores talks to: accounts with passwords, online
 * levels stored and listed by rating or newest, ratings, prices and purchases paid with credits,
 * times with their solutions and places, awards. It runs on this machine over HTTP and keeps
 * everything in memory; start() points the client at it through the system property
 * "robo3.server". Its rules: a new account has no credits, publishing a level earns
 * UPLOAD_REWARD, and the solutions of a level cost PRICE once, except to the level's maker.
 * Requests and answers are as HighScores describes them.
 */
public final class OnlineServer {

	public static final int PRICE = 10, UPLOAD_REWARD = 10;

	static final class Account {
		String login, password;
		int id, balance;
		byte[] awards = new byte[31];
		Set<Integer> bought = new HashSet<>();
	}

	static final class Level {
		int id;
		String name, description;
		Account maker;
		byte[] data;
		Map<String, Integer> votes = new HashMap<>();
	}

	static final class Time {
		String login, replay;
		int time;
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<Integer, Level> levels = new HashMap<>();
	private final Map<Integer, List<Time>> times = new HashMap<>();
	/** Online levels come after the game's 40 */
	private int nextId = 41;

	public HttpServer http;

	public static OnlineServer start() throws IOException {
		OnlineServer server = new OnlineServer();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.http.createContext("/", server::serve);
		server.http.start();
		System.setProperty("robo3.server", "http://127.0.0.1:" + server.http.getAddress().getPort() + "/");
		return server;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (exchange.getRequestMethod().equals("POST")) {
			InputStream in = exchange.getRequestBody();
			query = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		byte[] answer = answer(query == null ? "" : query);
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** Answers one form-encoded request */
	public synchronized byte[] answer(String query) {
		Map<String, String> p = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String action = p.getOrDefault("action", ""), login = p.getOrDefault("login", "");
		Account me = accounts.get(login);
		if (action.equals("signup")) {
			if (login.isEmpty() || me != null) {
				return reply(3, "This login is taken.", null, "");
			}
			me = new Account();
			me.login = login;
			me.password = p.getOrDefault("password", "");
			me.id = accounts.size() + 1;
			accounts.put(login, me);
			return reply(0, "Welcome.", me, "");
		}
		if (me == null || !me.password.equals(p.get("password"))) {
			return reply(2, "Wrong login or password.", null, "");
		}
		int id = number(p.get("id"));
		Level level = levels.get(id);
		List<Time> list = times.computeIfAbsent(id, k -> new ArrayList<>());
		list.sort((a, b) -> a.time - b.time);
		String[] fields = p.getOrDefault("fields", "").split(";");
		StringBuilder rows = new StringBuilder();
		switch (action) {
		case "signin":
		case "profile":
			return reply(0, "Welcome.", me, "");
		case "upload": {
			byte[] data = bytes(p.getOrDefault("data", ""));
			if (data.length == 0 || p.getOrDefault("name", "").isEmpty()) {
				return reply(1, "The level has no name or no data.", me, "");
			}
			level = new Level();
			level.id = nextId++;
			level.name = p.get("name");
			level.description = p.getOrDefault("description", "");
			level.maker = me;
			level.data = data;
			levels.put(level.id, level);
			me.balance += UPLOAD_REWARD;
			return reply(0, "Published.", me, "");
		}
		case "list": {
			List<Level> sorted = new ArrayList<>(levels.values());
			sorted.sort((a, b) -> b.id - a.id);
			if (p.getOrDefault("sort", "").equals("rating")) {
				sorted.sort((a, b) -> rating(b) - rating(a));
			}
			int from = number(p.get("from")), count = number(p.get("count"));
			for (int i = from; i < sorted.size() && i < from + count; ++i) {
				row(rows, fields, sorted.get(i).id, me, null);
			}
			return reply(0, "", me, rows.toString());
		}
		case "scores":
			for (String each : p.getOrDefault("ids", "").split(",")) {
				if (!times.getOrDefault(number(each), List.of()).isEmpty()) {
					row(rows, fields, number(each), me, null);
				}
			}
			return reply(0, "", me, rows.toString());
		case "solutions":
			if (!list.isEmpty() && !me.bought.contains(id)) {
				int price = price(id, me);
				if (me.balance < price) {
					return reply(4, "Not enough credits.", me, "");
				}
				me.balance -= price;
				me.bought.add(id);
			}
			for (Time time : list) {
				row(rows, fields, id, me, time);
				rows.append('\t').append(time.replay);
			}
			return reply(0, "", me, rows.toString());
		case "time": {
			int time = number(p.get("time"));
			if (time <= 0) {
				return reply(1, "No time.", me, "");
			}
			Time mine = find(list, login);
			if (mine == null) {
				mine = new Time();
				mine.login = login;
				list.add(mine);
			} else if (mine.time <= time) {
				return reply(0, "", me, time + "|" + place(list, mine) + "|" + list.get(0).time);
			}
			mine.time = time;
			mine.replay = p.getOrDefault("replay", "");
			list.sort((a, b) -> a.time - b.time);
			return reply(0, "", me, time + "|" + place(list, mine) + "|" + list.get(0).time);
		}
		case "rate": {
			int stars = number(p.get("rating"));
			if (level == null || stars < 0 || stars > 5) {
				return reply(1, "No such level or rating.", me, "");
			}
			level.votes.put(login, stars);
			return reply(0, "Thank you.", me, "");
		}
		case "download":
			if (level == null) {
				return reply(1, "No such level.", me, "");
			}
			return reply(0, "", me, level.data);
		case "awards": {
			byte[] sent = bytes(p.getOrDefault("data", ""));
			for (int i = 0; i < sent.length && i < me.awards.length; ++i) {
				me.awards[i] |= sent[i];
			}
			return reply(0, "Your awards are kept.", me, me.awards);
		}
		default:
			return reply(1, "Unknown request.", me, "");
		}
	}

	/** The values of fields for a level, or for one of its times, tab-separated */
	private void row(StringBuilder rows, String[] fields, int id, Account me, Time time) {
		Level level = levels.get(id);
		List<Time> list = times.getOrDefault(id, List.of());
		rows.append(rows.length() == 0 ? "" : "\n");
		for (int i = 0; i < fields.length; ++i) {
			Object value;
			switch (fields[i]) {
			case "id": value = id; break;
			case "name": value = level == null ? "" : level.name; break;
			case "rating": value = level == null ? 0 : rating(level); break;
			case "price": value = price(id, me); break;
			case "is_purchased": value = me.bought.contains(id) ? 1 : 0; break;
			case "is_my": value = level != null && level.maker == me ? 1 : 0; break;
			case "login": value = time != null ? time.login : level == null ? "" : level.maker.login; break;
			case "time": value = time != null ? time.time : list.isEmpty() ? 0 : list.get(0).time; break;
			case "pos": value = place(list, find(list, me.login)); break;
			default: value = "";
			}
			rows.append(i == 0 ? "" : "\t").append(value);
		}
	}

	private int price(int id, Account me) {
		Level level = levels.get(id);
		return level != null && level.maker == me ? 0 : PRICE;
	}

	/** The mean of the votes, times 10 (0 to 50) */
	private static int rating(Level level) {
		int sum = 0;
		for (int stars : level.votes.values()) {
			sum += stars;
		}
		return level.votes.isEmpty() ? 0 : sum * 10 / level.votes.size();
	}

	/** 1 for the best time; 0 without a time */
	private static int place(List<Time> list, Time time) {
		int place = 1;
		for (Time other : list) {
			place += time != null && other.time < time.time ? 1 : 0;
		}
		return time == null ? 0 : place;
	}

	private static Time find(List<Time> list, String login) {
		for (Time time : list) {
			if (time.login.equals(login)) {
				return time;
			}
		}
		return null;
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return 0;
		}
	}

	private static byte[] bytes(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; ++i) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	private static byte[] reply(int status, String message, Account me, Object payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String profile = me == null ? "" : "account=" + me.balance + "&session=" + me.id + "&sms=" + me.id;
		out.writeBytes((status + "\n" + message + "\n" + profile + "\n").getBytes(StandardCharsets.UTF_8));
		out.writeBytes(payload instanceof byte[] ? (byte[]) payload : payload.toString().getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}
}
