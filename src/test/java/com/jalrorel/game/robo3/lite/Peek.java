package com.jalrorel.game.robo3.lite;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reads, sets and calls the private static members of a game class, for the tests. */
final class Peek {

	static final String GAME = "com.jalrorel.game.robo3.GameController";

	static Object get(String field) {
		return get(GAME, field);
	}

	static Object get(String type, String field) {
		try {
			Field f = Class.forName(type).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String field, Object value) {
		set(GAME, field, value);
	}

	static void set(String type, String field, Object value) {
		try {
			Field f = Class.forName(type).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the static method of that name and argument count */
	static Object call(String method, Object... args) throws Exception {
		for (Method m : Class.forName(GAME).getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new AssertionError("no " + method);
	}
}
