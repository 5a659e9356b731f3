/*
 * Digester rule that creates an instance of the implementation class through its no-argument
 * constructor when an element starts. It pushes that instance onto a named stack keyed by the
 * declared type's full name and pops it when the element ends, so nested rules can find it by
 * type.
 */
package mirevel.parser;

import org.apache.commons.digester.Rule;
import org.xml.sax.Attributes;

public class ContextObjectCreate extends Rule {

	private final Class<?> type;
	private final Class<?> implType;

	public <T> ContextObjectCreate(Class<T> type, Class<? extends T> implType) {
		super();
		this.type = type;
		this.implType = implType;
	}

	@Override
	public void begin(String namespace, String name, Attributes attributes) throws Exception {
		Object obj = implType.newInstance();
		digester.push(type.getName(), obj);
	}

	@Override
	public void end(String namespace, String name) throws Exception {
		digester.pop(type.getName());
	}
}
