/*
 * Digester rule that also exposes the main stack's current top object on a named stack while an
 * element is open, pushing it at the start and popping it at the end. Begin rules fire in
 * registration order, so it must be registered after the rule that creates the object.
 */
package mirevel.parser;

import com.google.common.base.Preconditions;

import org.apache.commons.digester.Rule;
import org.xml.sax.Attributes;

public class ContextPushPop extends Rule {
	private String name;

	public ContextPushPop(String name) {
		super();
		Preconditions.checkNotNull(name);
		this.name = name;
	}

	public ContextPushPop(Class<?> type) {
		this(type.getName());
	}

	@Override
	public void begin(String namespace, String name, Attributes attributes) throws Exception {
		Object top = digester.peek();
		digester.push(this.name, top);
	}

	@Override
	public void end(String namespace, String name) throws Exception {
		digester.pop(this.name);
	}

}
