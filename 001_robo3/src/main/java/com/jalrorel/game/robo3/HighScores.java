package com.jalrorel.game.robo3;

import android.view.View;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * The game's client of its server: accounts, online levels, ratings and times.
 *
 * A call sends "action", the account (login, password hash, client, session) and its own values,
 * form-encoded: by POST to serverUrl, or by GET when the HTTPGET setting is on. The answer is
 * three lines, status (0 is ok), message and profile ("account=..&session=..&sms=.."), then the
 * payload: rows, one a line, their columns tab-separated in the order asked, or the bytes asked
 * for. The code sets serverUrl from a blank key; the system property "robo3.server" sets it.
 *
 * As a form (showForm) it asks for the login and the password, and the password again to sign up.
 */
public final class HighScores extends Screen2 {

	public static boolean loggedIn;
	public static String login = "", password = "", passwordRepeat = "";
	public static int clientId, sessionId, smsCode, status;
	public static String profileData, response, serverUrl;
	public static String signInText, signUpText, missingFieldsText, mismatchText;

	private static String message = "";
	private static byte[] payload;

	private final InputField[] fields = new InputField[3];
	private volatile int choice = -1;

	public static void init() {
		serverUrl = System.getProperty("robo3.server", serverUrl);
		signInText = "You are signed in.";
		signUpText = "Your account is ready.";
		missingFieldsText = "Fill in every field.";
		mismatchText = "The passwords differ.";
	}

	public static String errorText() {
		return message;
	}

	/** The value of name in "name=value&name=value", or null */
	public static String readField(String data, String name) {
		String[] pairs = MathUtil.split(data, '&');
		for (int i = 0; i < pairs.length; ++i) {
			if (pairs[i].startsWith(name + "=")) {
				return pairs[i].substring(name.length() + 1);
			}
		}
		return null;
	}

	/** For each level of ids that has times: id;pos;time;price;is_purchased and the like */
	public static String[] fetchScores(int[] ids, String fields) {
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < ids.length; ++i) {
			list.append(i == 0 ? "" : ",").append(ids[i]);
		}
		call("scores", "&ids=" + list + "&fields=" + urlEncode(fields));
		return rows();
	}

	/** The solutions sent for the level, the fields asked then the solution; buys them first */
	public static String[] fetch(int id, String fields) {
		call("solutions", "&id=" + id + "&fields=" + urlEncode(fields));
		return rows();
	}

	/** The online levels sorted by "rating" or "create" (newest first) */
	public static String[] fetchList(String fields, String sort, int from, int count) {
		call("list", "&fields=" + urlEncode(fields) + "&sort=" + sort + "&from=" + from + "&count=" + count);
		return rows();
	}

	public static void uploadLevel(String name, String description, byte[] data) {
		call("upload", "&name=" + urlEncode(name) + "&description=" + urlEncode(description) + "&data="
				+ (data == null ? "" : encodeBytes(data)));
	}

	/** response is "time|place|best time" */
	public static void submitTime(int id, int time, String replay) {
		call("time", "&id=" + id + "&time=" + time + "&replay=" + urlEncode(replay));
	}

	public static void rateLevel(int id, int rating) {
		call("rate", "&id=" + id + "&rating=" + rating);
	}

	/** The level's bytes as the level reader reads them, or null */
	public static byte[] downloadLevel(int id) {
		call("download", "&id=" + id);
		return status == 0 ? payload : null;
	}

	/** Sends the award bytes (1 for won), and gets back those the account holds */
	public static byte[] syncUnlocks(byte[] data) {
		call("awards", "&data=" + encodeBytes(data));
		return status == 0 ? payload : null;
	}

	public static void signIn() {
		account("signin");
	}

	public static void signUp() {
		account("signup");
	}

	private static void account(String action) {
		call(action, "");
		loggedIn = status == 0;
		if (loggedIn) {
			sessionId = MathUtil.parseInt(readField(profileData, "session"), 0, 0);
			smsCode = MathUtil.parseInt(readField(profileData, "sms"), 0, 0);
		}
	}

	/**
	 * Shows the form until a button is pressed. Sign in leaves passwordRepeat null; false when
	 * cancelled.
	 */
	public boolean showForm() {
		String[] labels = { "Login", "Password", "Password again (to sign up)" };
		for (int i = 0; i < fields.length; ++i) {
			fields[i] = new InputField(labels[i], i == 0 ? login : "", 30, i == 0 ? 0 : 0x10000);
			container.addView(fields[i].getContainer());
		}
		addButton("Sign in", 0);
		addButton("Sign up", 1);
		addButton("Cancel", 2);
		Codec.getInstance().setCurrent(this);
		while (choice < 0) {
			GameThread.sleepMillis(50L);
		}
		Codec.getInstance().setCurrent(GameThread.screen);
		if (choice == 2) {
			return false;
		}
		login = fields[0].getText().trim();
		password = fields[1].getText();
		passwordRepeat = choice == 0 ? null : fields[2].getText();
		return true;
	}

	private void addButton(String label, final int value) {
		Button button = new Button(AppCtrl.activity);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				choice = value;
			}
		});
		container.addView(button);
	}

	public static String hashPassword(String text) {
		try {
			return encodeBytes(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return text;
		}
	}

	public static String getClientId() {
		return Integer.toString(clientId);
	}

	public static String urlEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/** Hex, two digits a byte */
	public static String encodeBytes(byte[] data) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < data.length; ++i) {
			text.append(Character.forDigit(data[i] >> 4 & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
		}
		return text.toString();
	}

	public static String profileUrl() {
		return serverUrl + "?action=profile&login=" + urlEncode(login);
	}

	private static String[] rows() {
		return status == 0 ? MathUtil.split(response, '\n') : null;
	}

	private static void call(String action, String values) {
		status = -1;
		message = "The server does not answer.";
		response = null;
		payload = null;
		String query = "action=" + action + "&login=" + urlEncode(login) + "&password=" + hashPassword(password)
				+ "&client=" + clientId + "&session=" + sessionId + values;
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(GameController.useHttpGet ? serverUrl + "?" + query
					: serverUrl).openConnection();
			Connection connection = new HttpUrlConnector(http);
			http.setConnectTimeout(10000);
			http.setReadTimeout(20000);
			connection.setMethod(GameController.useHttpGet ? "GET" : "POST");
			if (!GameController.useHttpGet) {
				connection.setHeader("Content-Type", "application/x-www-form-urlencoded");
				http.setDoOutput(true);
				OutputStream out = http.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return;
			}
			InputStream in = http.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			connection.disconnect();
			message = "The server's answer could not be read.";
			byte[] b = body.toByteArray();
			String[] head = new String[3];
			int start = 0;
			for (int i = 0; i < head.length; ++i) {
				int end = start;
				while (b[end] != '\n') {
					++end;
				}
				head[i] = new String(b, start, end - start, "UTF-8");
				start = end + 1;
			}
			int code = Integer.parseInt(head[0]);
			payload = new byte[b.length - start];
			System.arraycopy(b, start, payload, 0, payload.length);
			response = new String(payload, "UTF-8");
			if (head[2].length() > 0) {
				profileData = head[2];
			}
			message = head[1];
			status = code;
		} catch (Exception e) {
		}
	}
}
