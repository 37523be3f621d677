/*
 * Reads one JVM parameter descriptor such as "I" or "[Ljava/lang/String;", counting leading '['
 * characters as array depth and reading the type letter after them. getClassTypeString yields the
 * dotted class name for object types. toDisplayString yields a short name with "[]" per dimension.
 * Both catch failures, log the descriptor and fall back to null or the raw descriptor.
 */
package com.netease.sentry.javaagent.collector.util;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;

import java.util.logging.Logger;

public class MethodParameterSignature {
	private static final Logger LOGGER = CollectorLogFactory.getLogger(MethodParameterSignature.class);

	private String paramSignature;

	public MethodParameterSignature(String paramSignature) {
		this.paramSignature = paramSignature;
	}

	// 获取对象classname
	public String getClassTypeString() {
		try {
			// For "[[Ljava/lang/String;" the dimension is 2 and index 2 holds 'L'. The text
			// between it and the trailing ';' becomes "java.lang.String", and the array depth is
			// not part of the result.
			int arrayDimension = computeArrayDimension(paramSignature);

			// Primitive descriptors have no class name, so they give null.
			if (paramSignature.charAt(arrayDimension) != 'L') {
				return null;
			}

			String type = paramSignature.substring(arrayDimension + 1,
					paramSignature.length() - 1);

			return type.replaceAll("/", ".");
		} catch (final Exception ex) {
			LOGGER.severe("compute param sign display name failed->" + paramSignature);
		}
		return null;
	}

	public String toDisplayString() {
		try {
			int arrayDimension = computeArrayDimension(paramSignature);

			String type;
			if (paramSignature.charAt(arrayDimension) == 'L') {
				type = getDisplay(paramSignature.substring(arrayDimension + 1,
						paramSignature.length() - 1));
			} else {
				type = getTypeString(paramSignature.charAt(arrayDimension));
			}

			// "[Ljava/util/Map;" gives "Map[]" and "[[I" gives "int[][]".
			return arrayDimension == 0 ? type : type
					+ makeArrayDisplayText(arrayDimension);
		} catch (final Exception ex) {
			LOGGER.severe("compute param sign display name failed->" + paramSignature);
			// An empty descriptor fails at charAt(0) and lands here, as does any letter outside
			// the eight primitives.
			return paramSignature;
		}
	}

	private String makeArrayDisplayText(int arrayDimension) {
		StringBuilder builder = new StringBuilder(arrayDimension * 2);
		for (int i = 0; i < arrayDimension; i++) {
			builder.append("[]");
		}
		return builder.toString();
	}

	private int computeArrayDimension(String signature) {
		int i = 0;
		// Stops at the first character that is not '[' or at the end, so an all-'[' string returns
		// its length and the following charAt throws.
		while (i < signature.length() && signature.charAt(i) == '[') {
			i++;
		}
		return i;
	}

	private String getDisplay(String className) {
		className = className.replaceAll("/", ".");
		int idx = className.lastIndexOf(".");
		if (idx < 0) {
			return className;
		}
		// Keeps only the part after the last dot, so "java.util.Map" becomes "Map".
		return className.substring(idx + 1, className.length());
	}

	private String getTypeString(char c) {
		if (c == 'Z') {
			return "boolean";
		}
		if (c == 'C') {
			return "char";
		}
		if (c == 'B') {
			return "byte";
		}
		if (c == 'I') {
			return "int";
		}
		if (c == 'F') {
			return "float";
		}
		if (c == 'J') {
			return "long";
		}
		if (c == 'D') {
			return "double";
		}
		if (c == 'S') {
			return "short";
		}
		// Any other letter, including 'V', throws here, and toDisplayString catches it.
		throw new RuntimeException("wrong type:" + c);
	}

}
