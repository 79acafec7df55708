/*
 * Runs a startup sequence for an activity on background threads. start keeps the owner and starts
 * an init thread, whose run path calls initialize: it updates a small numeric table kept in a
 * private file, builds the StartupView and, unless slot 0 holds 1, shows a message until it is
 * acknowledged and then chooses replacement texts by network operator. The same run path then runs
 * the demo path on another thread, or inline when no demo time is left. The demo path waits out
 * the demo delay, may start a thread that downloads a banner, and runs a ConfigScreen handler.
 * handleEvent and waitForCompletion coordinate with these threads only through the shared static
 * flags.
 */
package com.jalrorel.game.robo3.lite;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

class StartupLoader implements Runnable {
	static Object activity;
	static Object view;
	/**
	 * Ten-slot table cached by loadValue and written by storeValue: 1 in slot 0 means activated,
	 * slot 3 holds demo milliseconds already spent, slot 6 is raised by one on each initialize,
	 * and slot 9 keeps the id parsed from a banner response.
	 */
	private static long[] values;
	private static char[] alphabet;
	private static byte[] decodeTable;
	private static String suffix;
	private static String[] texts;
	private static StartupLoader handler;
	private static boolean done;
	private static boolean handlerFinished;
	private static boolean failed;
	private static boolean acknowledged;
	private static boolean finishRequested;
	private static Object banner;
	private static String bannerText;
	private static String bannerUrl;
	private static String requestAgent;
	private static String userAgent;
	/**
	 * Parallel arrays indexed 0 to 2: replacements holds the value chosen for the network operator
	 * and placeholders the text it replaces in substitute. The two flag arrays record why no value
	 * was chosen, so getReplacement can throw the matching message.
	 */
	private static String[] replacements = new String[3];
	private static String[] placeholders = new String[3];
	private static boolean[] noMatch = new boolean[3];
	private static boolean[] noOperator = new boolean[3];
	/**
	 * These pick the branch of run a thread takes; when neither is set, run takes the demo-delay
	 * and handler path.
	 */
	private boolean bannerThread;
	private boolean initThread;

	public StartupLoader() {}

	/**
	 * Rebuilds the reflected CRC-32 table with polynomial 0xEDB88320 on every call, then folds in
	 * each byte, low bits first. The result is masked into 0..2^32-1 as a non-negative long; an
	 * empty array gives 0, since ~(-1) is 0.
	 */
	static long crc32(byte[] data) {
		int[] table = new int[256];

		for (int entry = 0; entry < 256; ++entry) {
			int value = entry;

			for (int bit = 0; bit < 8; ++bit) {
				if ((value & 1) != 0) {
					value = value >>> 1 ^ 0xedb88320;
				} else {
					value >>>= 1;
				}
			}

			table[entry] = value;
		}

		int length = data.length;
		int crc = -1;

		for (int index = 0; index < length; ++index) {
			crc = crc >>> 8 ^ table[(data[index] ^ crc) & 255];
		}

		return ~crc & 4294967295L;
	}

	/**
	 * Returns decode(fallback), passed through substitute when substitute is true. A non-null
	 * primary is decoded as well, but that result does not reach the return value.
	 */
	static String resolveText(String primary, String fallback, boolean expand, boolean substitute) {
		if (primary != null) {
			decode(primary);
		}

		String text = decode(fallback);

		if (substitute) {
			text = substitute(text);
		}

		return text;
	}

	static String decodeDefault(boolean substitute) {
		return resolveText((String) null, "", false, substitute);
	}

	// Persists the value table to a private file, XOR-chained with the plain bytes.
	static void storeValue(int index, long value) {
		// No write happens when the value equals the cached one; the loadValue call also makes
		// sure values is allocated before it is indexed.
		if (value != loadValue(index)) {
			try {
				values[index] = value;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(buffer);
				// Marker byte that loadValue checks after undoing the chain; it also seeds the
				// chain below.
				output.writeByte(-36);
				boolean empty = true;

				// Only non-zero slots are written, each as a slot byte plus an eight-byte long, so
				// a zero slot takes no space and reads back as zero.
				for (int slot = 0; slot < 10; ++slot) {
					if (values[slot] != 0L) {
						output.writeByte(slot);
						output.writeLong(values[slot]);
						empty = false;
					}
				}

				output.close();
				// When every slot is zero, nothing is written and the existing file stays as it
				// was.
				if (!empty) {
					byte[] bytes = buffer.toByteArray();
					int length = bytes.length;
					byte previous = -36;

					// Each stored byte is the plain byte XOR the plain byte before it, with the
					// marker used for position 0; for example, plain 0x01 after 0x05 is stored as
					// 0x04.
					for (int position = 0; position < length; ++position) {
						byte current = bytes[position];
						bytes[position] = (byte) (previous ^ current);
						previous = current;
					}

					FileOutputStream file = ((AndroidDemoStarter) activity).openFileOutput("", 0);
					file.write(bytes);
					file.close();
				}
			} catch (Exception e) {
				;
			}

		}
	}

	static void setCommandEnabled(int command, boolean enabled) {
		StartupView.setCommandEnabled(command, enabled);
	}

	public static void start(Object owner) {
		// Only the first call has any effect; later calls, even with another owner, are ignored.
		if (activity == null) {
			activity = owner;
			if (!isActivated()) {
				// The result is ignored.
				owner.equals(new Hashtable());
			}

			StartupLoader loader = new StartupLoader();
			loader.initThread = true;
			(new Thread(loader)).start();
		}

	}

	static void showMessage(String message) {
		showMessage(message, (String) null, (String) null);
	}

	static void showMessage(String message, String rightLabel, String leftLabel) {
		StartupView.setCommandLabel(-2, rightLabel);
		StartupView.setCommandLabel(-1, leftLabel);
		((StartupView) view).showMessage(message);
	}

	/**
	 * Cuts the text at each separator and keeps empty parts; null or empty text gives an empty
	 * array. For example, "a:b:" is counted as 3 parts and yields "a", "b" and "".
	 */
	static String[] split(String text, char separator) {
		String[] parts;
		if (text != null && text.length() != 0) {
			int count = 0;
			int index = 0;

			while (index != -1) {
				++index;
				index = text.indexOf(separator, index);
				++count;
			}

			parts = new String[count];
			int next = text.indexOf(separator, 0);
			int start = 0;

			for (int part = 0; part < count; ++part) {
				if (next == -1) {
					parts[part] = text.substring(start);
				} else {
					parts[part] = text.substring(start, next);
				}

				++next;
				int following = text.indexOf(separator, next);
				start = next;
				next = following;
			}
		} else {
			parts = new String[0];
		}

		return parts;
	}

	static InputStream openStream(Object connection) {
		try {
			return ((URLConnection) connection).getInputStream();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the body one byte at a time and turns each byte into one char, so multi-byte
	 * characters are not joined. A read error keeps what was read so far. Returns null when no
	 * stream can be opened, and otherwise the trimmed text.
	 */
	static String download(String address) {
		Object connection = openConnection(address);
		InputStream stream = openStream(connection);
		if (stream == null) {
			disconnect(connection);
			return null;
		} else {
			StringBuffer buffer = new StringBuffer();

			try {
				while (true) {
					int read = stream.read();
					if (read == -1) {
						break;
					}

					buffer.append((char) read);
				}
			} catch (Exception e) {
				;
			}

			try {
				stream.close();
			} catch (Exception e) {
				;
			}

			disconnect(connection);
			return buffer.toString().trim();
		}
	}

	/**
	 * Replaces the leftmost match, then searches again from the start of the new string, until no
	 * match is left.
	 */
	static String replaceAll(String text, String target, String replacement) {
		String result = text;

		while (true) {
			int index = result.indexOf(target);
			if (index == -1) {
				return result;
			}

			result = (new StringBuffer()).append(result.substring(0, index)).append(replacement).append(result.substring(index + target.length())).toString();
		}
	}

	/**
	 * Branches are tried in order. The first event after acknowledged is cleared only acknowledges
	 * the message. After that, an error screen ends the run. Once the handler has finished, the
	 * left command (-1) starts an activity with bannerUrl as its data and any other command ends
	 * the run. Until then, each command goes to the handler.
	 */
	static void handleEvent(int command) {
		if (!acknowledged) {
			acknowledged = true;
		} else if (failed) {
			failed = false;
			done = true;
		} else if (handlerFinished) {
			if (command == -1) {
				String url = bannerUrl;
				showView();
				Intent intent = new Intent();
				intent.setAction("");
				intent.setData(Uri.parse(url));
				((AndroidDemoStarter) activity).startActivity(intent);
			} else {
				done = true;
			}
		} else {
			handler.keyPressed(command);
		}

	}

	static String getText(int index) {
		return texts[index];
	}

	static String decodeText(String text) {
		return resolveText((String) null, text, false, false);
	}

	/**
	 * Returns the text between the first start marker and the next end marker after it. A missing
	 * start marker throws, and a missing end marker makes substring throw because indexOf returns
	 * -1.
	 */
	private static String extract(String text, String start, String end) throws Exception {
		int index = text.indexOf(start);
		if (index == -1) {
			throw new Exception();
		} else {
			int from = index + start.length();
			return replaceAll(text.substring(from, text.indexOf(end, from)), "", "");
		}
	}

	/**
	 * A null or non-HTTP connection throws inside the cast or the call, and the exception is
	 * swallowed.
	 */
	static void disconnect(Object connection) {
		try {
			((HttpURLConnection) connection).disconnect();
		} catch (Exception e) {
			;
		}

	}

	/**
	 * A header is added only while requestAgent is set, which run does for the banner thread; a
	 * malformed address gives null.
	 */
	static Object openConnection(String address) {
		URLConnection connection;
		try {
			connection = (new URL(address)).openConnection();
			if (requestAgent != null) {
				connection.setRequestProperty(resolveText((String) null, "", false, false), requestAgent);
			}
		} catch (Exception e) {
			connection = null;
		}

		return connection;
	}

	/**
	 * Throws when initialize found no operator or no matching key for this index, or when the
	 * chosen value is blank; substitute catches this and leaves that placeholder as it is. Index 1
	 * may be swapped for a time-limited value while its parsed limit lies in the future; a parse
	 * failure keeps the stored value. Index 1 then gets suffix appended, or becomes suffix alone
	 * when blank.
	 */
	static String getReplacement(int index) throws Exception {
		if (noMatch[index]) {
			throw new Exception(resolveText((String) null, "", false, false));
		} else if (noOperator[index]) {
			throw new Exception(resolveText((String) null, "", false, false));
		} else {
			String value = replacements[index];
			if (index == 1) {
				try {
					long until = Long.parseLong(resolveText("", (String) null, false, false));
					if (System.currentTimeMillis() < until) {
						value = resolveText("", (String) null, false, false);
					}
				} catch (Exception e) {
					;
				}

				if (isNotBlank(value)) {
					value = new StringBuffer().append(value).append(suffix).toString();
				} else {
					value = suffix;
				}
			}

			if (isNotBlank(value)) {
				return value;
			} else {
				throw new Exception(resolveText((String) null, "", false, false));
			}
		}
	}

	static void showView() {
		((StartupView) view).show();
	}

	// Lazily reads the value table from the private file written by storeValue.
	static long loadValue(int index) {
		// The file is read once per process; after that the cached array is served, and only
		// storeValue changes it.
		if (values == null) {
			values = new long[10];

			try {
				FileInputStream file = ((AndroidDemoStarter) activity).openFileInput("");
				DataInputStream input = new DataInputStream(file);
				byte[] bytes = new byte[input.available()];
				input.readFully(bytes);
				input.close();
				int length = bytes.length;
				byte previous = -36;

				// Undoes the chain: each stored byte XOR the plain byte restored just before it
				// gives back the plain byte.
				for (int position = 0; position < length; ++position) {
					bytes[position] = (byte) (previous ^ bytes[position]);
					previous = bytes[position];
				}

				DataInputStream reader = new DataInputStream(new ByteArrayInputStream(bytes));
				// A wrong marker, as in a corrupt file, leaves every slot at zero.
				if (reader.readByte() == -36) {
					while (true) {
						int slot = reader.read();
						if (slot == -1) {
							break;
						}

						// A slot byte outside 0..9 throws out of the loop, and the slots read
						// before it are kept.
						values[slot] = reader.readLong();
					}
				}
			} catch (Exception e) {
				;
			}
		}

		return values[index];
	}

	/**
	 * Applies the three placeholders in index order; a failure at one index skips only that index.
	 */
	private static String substitute(String text) {
		String result = text;

		for (int index = 0; index < 3; ++index) {
			try {
				result = replaceAll(result, placeholders[index], getReplacement(index));
			} catch (Exception e) {
				;
			}
		}

		return result;
	}

	/**
	 * waitDemoDelay counts down in steps of this 200 ms pause.
	 */
	static void pause() {
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			;
		}

	}

	/**
	 * The result may be null or empty, which initialize treats as having no operator.
	 */
	static String getNetworkOperator() {
		return ((TelephonyManager) ((AndroidDemoStarter) activity).getSystemService("")).getNetworkOperator();
	}

	// Decodes Base64, undoes the XOR chain and reads a UTF string; returns the input on failure.
	static String decode(String text) {
		if (text != null && text.length() != 0) {
			String result = null;
			try {
				// Builds the standard Base64 alphabet and its reverse table once. Because
				// decodeTable is indexed by char, any character above 127 throws, and the input
				// text is returned.
				if (decodeTable == null) {
					alphabet = new char[64];
					decodeTable = new byte[128];
					int position = 0;

					for (char letter = 'A'; letter <= 'Z'; ++letter) {
						alphabet[position++] = letter;
					}

					for (char letter = 'a'; letter <= 'z'; ++letter) {
						alphabet[position++] = letter;
					}

					for (char digit = '0'; digit <= '9'; ++digit) {
						alphabet[position++] = digit;
					}

					alphabet[position] = '+';
					alphabet[position + 1] = '/';

					for (int index = 0; index < 64; ++index) {
						decodeTable[alphabet[index]] = (byte) index;
					}
				}

				char[] chars = text.toCharArray();
				int length = chars.length;

				// Padding is dropped so that size counts only real bytes: 8 characters ending in
				// one '=' leave 7, and 7*3/4 gives 5 bytes.
				while (length > 0 && chars[length - 1] == '=') {
					--length;
				}

				int size = length * 3 / 4;
				byte[] bytes = new byte[size];
				int in = 0;
				int out = 0;

				while (in < length) {
					char first = chars[in++];
					char second = chars[in++];
					char third;
					// A short final group is filled with 'A', which is value 0, and the size
					// checks below drop the bytes that filler would add.
					if (in < length) {
						third = chars[in++];
					} else {
						third = 'A';
					}

					char fourth;
					if (in < length) {
						fourth = chars[in++];
					} else {
						fourth = 'A';
					}

					byte value0 = decodeTable[first];
					byte value1 = decodeTable[second];
					byte value2 = decodeTable[third];
					byte value3 = decodeTable[fourth];
					int middle = (value1 & 0xf) << 4 | value2 >>> 2;
					int last = (value2 & 3) << 6 | value3;
					bytes[out++] = (byte) (value0 << 2 | value1 >>> 4);
					if (out < size) {
						bytes[out++] = (byte) middle;
					}

					if (out < size) {
						bytes[out++] = (byte) last;
					}
				}

				// Each byte is XORed with the Base64 byte that came before it, and the first with
				// the same marker the value file uses.
				byte previous = -36;

				for (int index = 0; index < size; ++index) {
					byte current = bytes[index];
					bytes[index] = (byte) (previous ^ current);
					previous = current;
				}

				DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
				// readUTF expects a two-byte length followed by modified UTF-8; any mismatch
				// throws, and the input text is returned unchanged.
				result = input.readUTF();
				input.close();
			} catch (Exception e) {
				;
			}

			if (result == null) {
				result = text;
			}

			return result;
		} else {
			return text;
		}
	}

	/**
	 * Setting finishRequested also makes waitDemoDelay stop early. Only the first call blocks,
	 * checking done every 200 ms; later calls return at once.
	 */
	public static void waitForCompletion() {
		if (!finishRequested) {
			finishRequested = true;

			while (!done) {
				pause();
			}
		}

	}

	/**
	 * True only for non-null text that still has characters after trimming.
	 */
	private static boolean isNotBlank(String text) {
		return text != null && !"".equals(text.trim()) && !"".equals(text.trim());
	}

	/**
	 * Runs on the init thread. It raises slot 6 on each run and creates the view. When activated
	 * it sets done at once. Otherwise it shows a message, polls events until handleEvent sets
	 * acknowledged, and then resolves the three operator-dependent replacements and the suffix.
	 */
	private static void initialize() {
		storeValue(6, loadValue(6) + 1L);
		texts = new String[2];
		texts[0] = resolveText((String) null, "", false, false);
		texts[1] = resolveText((String) null, "", false, false);
		view = new StartupView(resolveText((String) null, "", false, false));
		if (isActivated()) {
			done = true;
		} else {
			acknowledged = false;
			StartupView.setCommandEnabled(-1, true);
			showMessage(resolveText((String) null, "", false, false), (String) null, (String) null);
			showView();

			while (!acknowledged) {
				StartupView.processEvents();
				pause();
			}

			replacements[1] = resolveText("", "", false, false);
			placeholders[1] = resolveText((String) null, "", false, false);
			replacements[2] = resolveText("", "", false, false);
			placeholders[2] = resolveText((String) null, "", false, false);
			replacements[0] = resolveText("", "", false, false);
			placeholders[0] = resolveText((String) null, "", false, false);

			// Each entry is "prefix:value:...[:default]", matched against the network operator.
			for (int index = 0; index < 3; ++index) {
				String[] targets = replacements;
				String entry = replacements[index];
				String value;
				if (isNotBlank(entry)) {
					String[] parts = split(entry, ':');
					String operator = getNetworkOperator();
					boolean hasOperator = operator != null && operator.length() > 0;

					int best = -1;
					if (hasOperator) {
						int bestLength = -1;

						// Keys sit at even positions, and the longest non-blank key that prefixes
						// the operator code wins; for example, keys 310 and 3102 checked against
						// operator 310260 pick 3102.
						for (int part = 0; part < parts.length; part += 2) {
							if (operator.startsWith(parts[part]) && parts[part].length() > bestLength && !"".equals(parts[part].trim())) {
								bestLength = parts[part].length();
								best = part;
							}
						}
					}

					if (best >= 0) {
						value = parts[best + 1];
					} else if ((parts.length & 1) != 0) {
						value = parts[parts.length - 1];
					} else {
						if (!hasOperator) {
							noOperator[index] = true;
						} else {
							noMatch[index] = true;
						}

						value = null;
					}
				} else {
					value = null;
				}

				targets[index] = value;
			}

			suffix = resolveText("", "", false, false).trim();
			// A non-empty suffix gets leading separator text, and which text depends on whether it
			// starts with a digit.
			if (suffix.length() > 0) {
				if (suffix.charAt(0) >= '0' && suffix.charAt(0) <= '9') {
					suffix = new StringBuffer().append("").append(suffix).toString();
				} else {
					suffix = new StringBuffer().append(" ").append(suffix).toString();
				}
			}

			closeView();
		}

	}

	/**
	 * Runs the handler until done is set or the handler reports finished. An exception switches to
	 * an error screen and then waits for done. Afterwards, unless activated, a downloaded banner
	 * is shown with both commands enabled until done.
	 */
	private static void runHandler() {
		if (handler == null) {
			handler = new ConfigScreen();
		}

		try {
			handler.init();
			handler.cancel();
			showView();

			while (!done) {
				StartupView.processEvents();
				// handlerFinished is assigned inside the condition, so isFinished is polled only
				// until it first returns true, and handleEvent then stops passing keys to the
				// handler.
				if (!handlerFinished && (handlerFinished = handler.isFinished())) {
					break;
				}

				pause();
			}
		} catch (Exception e) {
			// With handlerFinished and failed both set, and only the right command (-2) enabled,
			// the next event in handleEvent takes the failed branch and sets done.
			handlerFinished = true;
			failed = true;
			StartupView.setCommandEnabled(-1, false);
			StartupView.setCommandEnabled(-2, true);
			showMessage(e.getMessage(), (String) null, (String) null);
			showView();

			while (!done) {
				StartupView.processEvents();
				pause();
			}
		}

		if (isActivated()) {
			done = true;
			closeView();
		} else {
			if (banner != null) {
				StartupView.setCommandEnabled(-2, true);
				StartupView.setCommandEnabled(-1, true);
				StartupView.setCommandLabel(-1, resolveText((String) null, "", false, false));
				((StartupView) view).showBanner((Drawable) banner, bannerText);

				while (!done) {
					StartupView.processEvents();
					pause();
				}
			}

			done = true;
		}

	}

	// Waits out the remaining demo time in one-minute steps, persisting the elapsed time.
	private static void waitDemoDelay() {
		try {
			// Because slot 3 keeps the time already spent, a restart resumes the wait: with 120000
			// ms stored, 180000 ms remain, waited as three 60000 ms steps.
			long remaining = 300000L - loadValue(3);
			if (remaining > 0L) {
				while (remaining > 0L) {
					long step;
					if (60000L > remaining) {
						step = remaining;
					} else {
						step = 60000L;
					}

					long wait = step;

					// Sleeping in 200 ms pauses means finishRequested is noticed within one pause.
					while (wait > 0L) {
						pause();
						wait -= 200L;
						if (finishRequested) {
							break;
						}
					}

					remaining -= step;
					// An interrupted step is not saved, so only completed steps move slot 3
					// forward.
					if (finishRequested) {
						break;
					}

					storeValue(3, 300000L - remaining);
				}
			}
		} catch (Exception e) {
			;
		}

	}

	private static void closeView() {
		((StartupView) view).close();
	}

	private static boolean isActivated() {
		return loadValue(0) == 1L;
	}

	/**
	 * Hooks that runHandler and handleEvent call on handler; in this class they do nothing, and
	 * isFinished reports finished at once.
	 */
	void init() throws Exception {}

	void keyPressed(int command) {}

	void cancel() {}

	boolean isFinished() {
		return true;
	}

	public void run() {
		if (this.bannerThread) {
			// Slot 9 holds the id from an earlier response and is appended to the address; when it
			// is zero, the id is parsed from this response and stored instead.
			long id = loadValue(9);

			try {
				// requestAgent is static, so any connection opened on another thread before it is
				// cleared below also sends the header.
				requestAgent = userAgent;
				String address = resolveText((String) null, "", false, false);
				if (id != 0L) {
					StringBuffer buffer = new StringBuffer();
					address = buffer.append(address).append("").append(id).toString();
				}

				String response = download(address);
				if (response == null || response.length() == 0) {
					throw new Exception();
				}

				if (id == 0L) {
					storeValue(9, Long.parseLong(extract(response, resolveText((String) null, "", false, false), "")));
				}

				// Any non-empty value in this field stops the banner download.
				if (!"".equals(extract(response, resolveText((String) null, "", false, false), ""))) {
					throw new Exception();
				}

				Object connection = openConnection(extract(response, resolveText((String) null, "", false, false), ""));
				InputStream stream = openStream(connection);
				if (stream != null) {
					try {
						banner = Drawable.createFromStream(stream, (String) null);
						stream.close();
						bannerUrl = extract(response, resolveText((String) null, "", false, false), "");
						bannerText = extract(response, resolveText((String) null, "", false, false), "");
					} catch (Exception e) {
						;
					}
				}

				disconnect(connection);
			} catch (Exception e) {
				;
			}

			requestAgent = null;
		} else if (this.initThread) {
			// When both the activity field and the system property are null, the banner thread is
			// never started.
			userAgent = ((AndroidDemoStarter) activity).userAgent;
			if (userAgent == null) {
				userAgent = System.getProperty(resolveText((String) null, "", false, false));
			}

			initialize();
			// When demo time is left, the demo path runs on a new thread so that
			// onLoaderInitialized is called at once; when none is left, it runs inline first.
			if (isActivated()) {
				done = true;
			} else if (300000L - loadValue(3) > 0L) {
				(new Thread(new StartupLoader())).start();
			} else {
				(new StartupLoader()).run();
			}

			((AndroidDemoStarter) activity).onLoaderInitialized();
		} else {
			waitDemoDelay();
			if (userAgent != null) {
				StartupLoader loader = new StartupLoader();
				loader.bannerThread = true;
				(new Thread(loader)).start();
			}

			runHandler();
			// When not activated, done is set before the owner's onDestroy is called, which
			// releases any waitForCompletion caller.
			if (isActivated()) {
				if (view != null) {
					closeView();
				}
			} else {
				done = true;
				((AndroidDemoStarter) activity).onDestroy();
			}
		}

	}

}
