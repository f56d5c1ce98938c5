/*
 * Each InvokeExecutor holds one class name and resolves it with Class.forName on every call, then
 * calls public static methods or reads public static fields by reflection. Any failure, such as a
 * class missing from the build or a wrong signature, is caught: invoke logs it and answers null,
 * and field answers null. AppStreamUtils wraps one executor and turns the field values it reads
 * into strings or ints.
 */
package io.dcloud.common.adapter.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Bridges to classes reached by name: outside SDKs that a build may carry, and the download
 * contract of AppStreamUtils. A call to a class or method that isn't there answers null.
 */
public class InvokeExecutorHelper {

	public static class InvokeExecutor {
		private final String className;

		InvokeExecutor(String className) {
			this.className = className;
		}

		/** Calls the static method, with parameter types taken from the arguments. */
		public Object invoke(String method, Object... args) {
			// Parameter types come from the runtime classes of the arguments, so every argument
			// must be non-null, and the target's declared types must match those classes.
			Class<?>[] types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) {
				// Boolean, Integer and Long map to their primitives, so an Integer argument finds
				// a method that takes int rather than Integer; other wrappers stay boxed.
				types[i] = primitive(args[i].getClass());
			}
			return invoke(method, types, args);
		}

		public Object invoke(String method, Class<?>[] types, Object... args) {
			try {
				Method m = Class.forName(className).getMethod(method, types);
				// The null receiver makes this a static call.
				return m.invoke(null, args);
			} catch (Exception e) {
				Logger.e("InvokeExecutor", className + "." + method + ": " + e);
				return null;
			}
		}

		Object field(String name) {
			try {
				Field f = Class.forName(className).getField(name);
				return f.get(null);
			} catch (Exception e) {
				return null;
			}
		}

		private static Class<?> primitive(Class<?> c) {
			if (c == Boolean.class) return boolean.class;
			if (c == Integer.class) return int.class;
			if (c == Long.class) return long.class;
			return c;
		}
	}

	/** The push SDK. */
	public static final InvokeExecutor QHPushHelper = new InvokeExecutor("io.dcloud.sdk.push.QHPushHelper");
	/** The statistics SDK. */
	public static final InvokeExecutor QihooInnerStatisticUtil = new InvokeExecutor("io.dcloud.sdk.statistics.QihooInnerStatisticUtil");

	/** The download service's broadcast contract and completion flag. */
	public static class AppStreamUtils {
		private static final InvokeExecutor sExecutor = new InvokeExecutor("io.dcloud.streamdownload.utils.AppStreamUtils");

		public static String getString(String name) {
			Object value = sExecutor.field(name);
			// Null when the field can't be read; any other value comes back through toString.
			return value == null ? null : value.toString();
		}

		public static int getInt(String name) {
			Object value = sExecutor.field(name);
			// A field that is missing or isn't an Integer gives -1.
			return value instanceof Integer ? (Integer) value : -1;
		}

		public static Object invoke(String method, Object... args) {
			return sExecutor.invoke(method, args);
		}
	}
}
