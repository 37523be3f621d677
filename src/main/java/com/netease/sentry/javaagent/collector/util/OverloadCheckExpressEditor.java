package com.netease.sentry.javaagent.collector.util;

import com.netease.sentry.javaagent.thirdparty.javassist.expr.ExprEditor;
import com.netease.sentry.javaagent.thirdparty.javassist.expr.MethodCall;

/**
 * Finds whether a method body calls another overload of itself: a method of the same class with
 * the same name and another descriptor. Such a method only delegates, so wrapping it too would
 * count one call twice.
 */
public class OverloadCheckExpressEditor extends ExprEditor {

	private final String className;
	private final String methodName;
	private final String descriptor;
	private boolean overloadCall = false;

	public OverloadCheckExpressEditor(String className, String methodName, String descriptor) {
		this.className = className;
		this.methodName = methodName;
		this.descriptor = descriptor;
	}

	@Override
	public void edit(MethodCall m) {
		if (className.equals(m.getClassName()) && methodName.equals(m.getMethodName())
				&& !descriptor.equals(m.getSignature())) {
			overloadCall = true;
		}
	}

	public boolean isOverrloadCall() {
		return overloadCall;
	}
}
