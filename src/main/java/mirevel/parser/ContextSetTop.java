/*
 * Digester rule that, when an element ends, takes the two newest entries of one named stack and
 * calls a method on the newest, passing the entry below it. The parameter type used to look up the
 * method is either a configured class name, loaded through the digester's class loader, or else
 * the argument's runtime class.
 */
package mirevel.parser;

import java.util.EmptyStackException;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.digester.Rule;

import mirevel.engine.context.Log;

/**
 * 使用栈上数据进行调用
 */
public class ContextSetTop extends Rule {
	private String className;
	protected String methodName = null;
	protected String paramType = null;
	protected boolean useExactMatch = false;

	public ContextSetTop(String className, String methodName) {
		this.className = className;
		this.methodName = methodName;
	}

	public ContextSetTop(String className, String methodName, String paramType) {
		this.className = className;
		this.methodName = methodName;
		this.paramType = paramType;
	}

	@Override
	public void end(String namespace, String name) throws Exception {
		Object target = null, top = null;
		try {
			// Index 0 is the newest entry and index 1 the one beneath it. If the named stack holds
			// fewer than two entries, Digester throws EmptyStackException, and this rule then only
			// logs and does nothing.
			target = digester.peek(className, 0);
			top = digester.peek(className, 1);
		} catch (EmptyStackException e) {
			Log.info("stack[%s]为空，忽略ContextSetTopRule", className);
			return;
		}

		if (Log.isInfoEnabled())
			Log.info("[ContextSetTopRule]{ Call " + target.getClass().getName() + "." + methodName + "(" + top + ")");
		Class<?>[] paramTypes = new Class[1];
		if (this.paramType != null) {
			paramTypes[0] = digester.getClassLoader().loadClass(this.paramType);
		} else {
			paramTypes[0] = top.getClass();
		}

		// Exact matching needs a method declared with exactly paramTypes[0]; otherwise MethodUtils
		// also accepts a method whose parameter type is compatible with it.
		if (this.useExactMatch) {

			MethodUtils.invokeExactMethod(target, methodName, new Object[] { top }, paramTypes);

		} else {

			MethodUtils.invokeMethod(target, methodName, new Object[] { top }, paramTypes);

		}
	}
}
