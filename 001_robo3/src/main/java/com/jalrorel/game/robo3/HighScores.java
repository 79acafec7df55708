package com.jalrorel.game.robo3;

/**
 * The game's client of its server: accounts, online levels, ratings and times.
 */
public final class HighScores {

	public static boolean loggedIn;
	public static String login = "", password = "", passwordRepeat = "";
	public static int clientId, sessionId, smsCode, status;
	public static String profileData, response, serverUrl;
	public static String signInText, signUpText, missingFieldsText, mismatchText;

	public static void init() {
	}

	public static String errorText() {
		return "";
	}

	public static String readField(String data, String name) {
		return null;
	}

	public static String[] fetchScores(int[] ids, String fields) {
		return fail();
	}

	public static String[] fetch(int id, String fields) {
		return fail();
	}

	public static String[] fetchList(String fields, String sort, int from, int count) {
		return fail();
	}

	public static void uploadLevel(String name, String description, byte[] data) {
		fail();
	}

	public static void submitTime(int id, int time, String replay) {
		fail();
	}

	public static void rateLevel(int id, int rating) {
		fail();
	}

	public static byte[] downloadLevel(int id) {
		fail();
		return null;
	}

	public static byte[] syncUnlocks(byte[] data) {
		fail();
		return null;
	}

	public static void signIn() {
		fail();
	}

	public static void signUp() {
		fail();
	}

	public boolean showForm() {
		return false;
	}

	public static String hashPassword(String text) {
		return text;
	}

	public static String getDeviceId() {
		return "";
	}

	public static String urlEncode(String text) {
		return text;
	}

	public static String encodeBytes(byte[] data) {
		return new String(data);
	}

	public static String profileUrl() {
		return serverUrl;
	}

	private static String[] fail() {
		status = -1;
		return null;
	}
}
