/*
 * Digester rule that, when an element ends, calls the named method on the top of the named stack
 * for a type and passes the main stack's top object. The receiver is found by type rather than by
 * its position on the main stack.
 */
package mirevel.parser;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.digester.Rule;

public class ContextSetNext extends Rule {
	private final Class<?> type;
	private final String methodName;

	public ContextSetNext(Class<?> type, String methodName) {
		super();
		this.type = type;
		this.methodName = methodName;
	}

	@Override
	public void end(String namespace, String name) throws Exception {
		Object target = digester.peek(type.getName());
		Object param = digester.peek();
		MethodUtils.invokeMethod(target, methodName, param);
	}
}
