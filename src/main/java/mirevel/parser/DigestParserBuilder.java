/*
 * Builds an XML parser by registering Digester rules through a fluent chain. Every rule method
 * attaches its rule to the current pattern, which pattern sets and childPattern extends by one
 * path step, so a pattern must be set before rules are added for it. A ParserConfig can register a
 * batch of rules through config. build fixes the class loader and wraps the builder's single
 * Digester, so every parser it returns shares that Digester, its rules and any rules added
 * afterwards.
 */
package mirevel.parser;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.NodeCreateRule;
import org.apache.commons.digester.ObjectCreationFactory;
import org.apache.commons.digester.Rule;
import org.xml.sax.EntityResolver;

import mirevel.IParser;

public class DigestParserBuilder {
	private final Digester digester = new Digester();
	/**
	 * Current match path for every rule method; for example, pattern("config") followed by
	 * childPattern("item") gives config/item.
	 */
	String pattern;

	public DigestParserBuilder() {
	}

	public DigestParserBuilder config(ParserConfig parserConfig) {
		parserConfig.config(this);
		return this;
	}

	public DigestParserBuilder validate() {
		this.digester.setValidating(true);
		return this;
	}

	public DigestParserBuilder pattern(String pattern) {
		this.pattern = pattern;
		return this;
	}

	public DigestParserBuilder setValidating(boolean b) {
		this.digester.setValidating(b);
		return this;
	}

	public DigestParserBuilder setEntityResolver(EntityResolver entityResolver) {
		this.digester.setEntityResolver(entityResolver);
		return this;
	}

	/**
	 * Appends in place and is never undone, so a sibling element needs a fresh pattern call rather
	 * than another childPattern.
	 */
	public DigestParserBuilder childPattern(String name) {
		this.pattern += "/" + name;
		return this;
	}

	public DigestParserBuilder addRule(Rule rule) {
		digester.addRule(pattern, rule);
		return this;
	}

	public DigestParserBuilder objectCreate(Class<?> clazz) {
		digester.addObjectCreate(pattern, clazz);
		return this;
	}

	public DigestParserBuilder objectCreate(String className) {
		digester.addObjectCreate(pattern, className);
		return this;
	}

	/**
	 * The type serves as its own implementation, so it needs a no-argument constructor.
	 */
	public <T> DigestParserBuilder contextCreate(Class<T> clazz) {
		return this.contextCreate(clazz, clazz);

	}

	public <T> DigestParserBuilder contextCreate(Class<T> clazz, Class<? extends T> implClazz) {
		digester.addRule(pattern, new ContextObjectCreate(clazz, implClazz));
		return this;
	}

	public <T> DigestParserBuilder contextSetNext(Class<T> clazz, String methodName) {
		digester.addRule(pattern, new ContextSetNext(clazz, methodName));
		return this;
	}

	/**
	 * The class name is read from the named attribute of each matching element, with no default
	 * class given.
	 */
	public DigestParserBuilder objectCreateFromAttr(String attrName) {
		digester.addObjectCreate(pattern, null, attrName);
		return this;
	}

	public DigestParserBuilder factoryCreate(ObjectCreationFactory creationFactory) {
		digester.addFactoryCreate(pattern, creationFactory);
		return this;
	}

	public DigestParserBuilder objectCreateAndSet(String className) {
		return objectCreate(className).setProperties();
	}

	public DigestParserBuilder setProperties() {
		digester.addSetProperties(pattern);
		return this;
	}

	public DigestParserBuilder setProperty(String nameAttr, String valueAttr) {
		digester.addSetProperty(pattern, nameAttr, valueAttr);
		return this;
	}

	public DigestParserBuilder setNext(String methodName) {
		digester.addSetNext(pattern, methodName);
		return this;
	}

	public DigestParserBuilder setTop(String methodName) {
		digester.addSetTop(pattern, methodName);
		return this;
	}

	/**
	 * NodeCreateRule's constructor declares ParserConfigurationException, which is rethrown
	 * unchecked so the chain needs no throws clause.
	 */
	public DigestParserBuilder nodeCreate() {
		try {
			digester.addRule(pattern, new NodeCreateRule());
		} catch (ParserConfigurationException e) {
			throw Throwables.propagate(e);
		}
		return this;
	}

	/**
	 * If this is registered after an object-creating rule at the same pattern, the created object
	 * is already on the main stack when this rule begins, so it becomes reachable by the class
	 * name.
	 */
	public DigestParserBuilder contextStack(Class<?> clazz) {
		digester.addRule(pattern, new ContextPushPop(clazz.getName()));
		return this;
	}

	/**
	 * The two-argument ContextSetTop is used, so the method lookup takes the argument's runtime
	 * class as the parameter type.
	 */
	public DigestParserBuilder contextSetTop(Class<?> clazz, String method) {
		digester.addRule(pattern, new ContextSetTop(clazz.getName(), method));
		return this;
	}

	public DigestParserBuilder setRoot(String methodName) {
		digester.addSetRoot(pattern, methodName);
		return this;
	}

	public DigestParserBuilder callMethod(String methodName) {
		digester.addCallMethod(pattern, methodName);
		return this;
	}

	/**
	 * Registers one String parameter that is filled from the element's body text.
	 */
	public DigestParserBuilder callTextMethod(String methodName) {
		return withTextParam().callMethod(methodName);
	}

	/**
	 * Collects parameters in two parallel lists, where index i of each describes argument i and a
	 * null name marks body text. It registers on the outer builder's Digester under the pattern
	 * that is current when callMethod runs.
	 */
	public class CallMethodBuilder {
		List<Class<?>> paramTypes = Lists.newArrayList();
		List<String> paramNames = Lists.newArrayList();

		/**
		 * For example, withParam("id", Integer.class).withTextParam().callMethod("add") gives size
		 * 2 and types Integer and String. Argument 0 comes from attribute id and argument 1 from
		 * the body text, so add(id, text) is called when the element ends.
		 */
		public DigestParserBuilder callMethod(String methodName) {

			int size = paramNames.size();
			Class<?>[] types = paramTypes.toArray(new Class<?>[size]);

			digester.addCallMethod(pattern, methodName, size, types);
			String[] names = paramNames.toArray(new String[size]);
			for (int i = 0; i < size; i++) {
				// a null name means the element body text is the parameter
				if (names[i] == null)
					digester.addCallParam(pattern, i);
				else
					digester.addCallParam(pattern, i, names[i]);
			}
			return DigestParserBuilder.this;
		}

		public CallMethodBuilder withParam(String name, Class<?> type) {
			paramTypes.add(type);
			paramNames.add(name);
			return this;
		}

		public CallMethodBuilder withTextParam() {
			paramTypes.add(String.class);
			paramNames.add(null);
			return this;
		}

	}

	/**
	 * Each of these entry points starts a new, empty parameter list.
	 */
	public CallMethodBuilder withParam(String name, Class<?> type) {
		return new CallMethodBuilder().withParam(name, type);
	}

	public CallMethodBuilder withTextParam() {
		return new CallMethodBuilder().withTextParam();
	}

	/**
	 * Uses the class loader that loaded this builder to resolve class names given as strings, such
	 * as in objectCreate(String).
	 */
	public IParser build() {
		return build(DigestParserBuilder.class.getClassLoader());
	}

	public IParser build(ClassLoader loader) {
		digester.setClassLoader(loader);
		return wrap(digester);
	}

	private static IParser wrap(final Digester digester) {
		return new IParser() {
			@Override
			public Object parse(InputStream is) throws Exception {
				try {
					return digester.parse(is);
				} catch (Exception ex) {
					// Resets the shared Digester's stacks and parse state so the next parse starts
					// empty; the original exception is then rethrown unchanged.
					digester.clear();
					throw ex;
				}
			}
		};
	}
}
