/*
 * Builds parsers with DigestParserBuilder by chaining pattern rules, parses small XML strings and
 * asserts on the resulting Item objects. Item offers the setters, add and the no-argument mark
 * that the rules name as strings. Leaf is a distinct subclass to create, and Numbering is a
 * counter used as a context object. Each test builds its own parser from scratch.
 */
package mirevel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.SetNextRule;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

import mirevel.IParser;

public class DigestParserBuilderTest {

	/**
	 * Rules reach these methods by name as strings, so renaming one breaks the tests at parse
	 * time, not at compile time.
	 */
	public static class Item {
		public String name;
		public int size;
		public boolean marked;
		public Item parent;
		public Element node;
		public final List<Item> children = new ArrayList<Item>();

		public void setName(String name) {
			this.name = name;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public void setParent(Item parent) {
			this.parent = parent;
		}

		public void setNode(Element node) {
			this.node = node;
		}

		public void add(Item child) {
			this.children.add(child);
		}

		public void mark() {
			this.marked = true;
		}
	}

	public static class Leaf extends Item {
	}

	/**
	 * Numbers each item it receives from 1 upward; a fresh instance restarts at 1, which shows
	 * which context object an item reached.
	 */
	public static class Numbering {
		private int count;

		public void add(Item item) {
			item.size = ++this.count;
		}
	}

	/**
	 * The XML has no declaration, so UTF-8 bytes suit every string used here.
	 */
	private static InputStream in(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void buildsObjectGraph() throws Exception {
		AbstractObjectCreationFactory factory = new AbstractObjectCreationFactory() {
			@Override
			public Object createObject(Attributes attributes) {
				Item item = new Item();
				item.name = attributes.getValue("name");
				return item;
			}
		};
		// Set-next and set-root rules fire when their element ends, so c is added to root before
		// d, and the children come out as a, b, c, d.
		Item root = (Item) new DigestParserBuilder()
				.config(b -> b.pattern("root").objectCreate(Item.class).setProperties())
				.pattern("root/a").objectCreateAndSet(Item.class.getName()).setNext("add")
				.pattern("root/b").objectCreateFromAttr("class").setProperty("key", "value").setNext("add").setTop("setParent")
				.pattern("root/d").objectCreate(Item.class.getName()).setProperties().addRule(new SetNextRule("add"))
				.childPattern("c").factoryCreate(factory).setRoot("add")
				.pattern("root/d/node").nodeCreate().setNext("setNode")
				.build().parse(in("<root name='r'><a name='A' size='2'/><b class='" + Item.class.getName()
						+ "' key='name' value='B'/><d name='D'><c name='C'/><node id='n'/></d></root>"));
		assertEquals("r", root.name);
		assertEquals(4, root.children.size());
		Item a = root.children.get(0), b = root.children.get(1), c = root.children.get(2), d = root.children.get(3);
		assertEquals("A", a.name);
		// The size attribute '2' arrives through the int setter as 2.
		assertEquals(2, a.size);
		// b's class comes from its class attribute, and setProperty takes the property name from
		// key and the value from value, giving name B.
		assertEquals("B", b.name);
		assertSame(root, b.parent);
		assertEquals("C", c.name);
		assertEquals("D", d.name);
		// nodeCreate hands d a DOM Element for the node element, keeping its id attribute.
		assertEquals("n", d.node.getAttribute("id"));
	}

	@Test
	public void callsMethodsFromContent() throws Exception {
		// withParam turns attribute n into the int 7 for setSize, the name child's body text goes
		// to setName, and the empty mark element calls mark.
		Item item = (Item) new DigestParserBuilder()
				.pattern("item").objectCreate(Item.class).withParam("n", int.class).callMethod("setSize")
				.childPattern("name").callTextMethod("setName")
				.pattern("item/mark").callMethod("mark")
				.build().parse(in("<item n='7'><name>text</name><mark/></item>"));
		assertEquals(7, item.size);
		assertEquals("text", item.name);
		assertTrue(item.marked);
	}

	/**
	 * Each list gets its own Numbering, so the first list numbers its items 1 and 2 and the second
	 * restarts at 1. root.children then holds three items and the group, and the deep Leaf reaches
	 * the group only through the Item context stack.
	 */
	@Test
	public void handsChildrenToContextObjects() throws Exception {
		Item root = (Item) new DigestParserBuilder()
				.pattern("root").objectCreate(Item.class)
				.childPattern("list").contextCreate(Numbering.class)
				.childPattern("item").objectCreate(Item.class).setNext("add").contextSetNext(Numbering.class, "add")
				.pattern("root/group").objectCreate(Item.class).setNext("add").contextStack(Item.class)
				.childPattern("deep/item").objectCreate(Leaf.class).contextSetNext(Item.class, "add")
				.build().parse(in("<root><list><item/><item/></list><list><item/></list>"
						+ "<group><deep><item/></deep></group></root>"));
		assertEquals(1, root.children.get(0).size);
		assertEquals(2, root.children.get(1).size);
		assertEquals(1, root.children.get(2).size);
		assertEquals(1, root.children.get(3).children.size());
	}

	/**
	 * Only node elements are pushed on the Item context stack, so the outer node gets no parent
	 * and each deeper node gets the node that encloses it.
	 */
	@Test
	public void handsEachNestedChildItsParent() throws Exception {
		Item tree = (Item) new DigestParserBuilder()
				.pattern("tree").objectCreate(Item.class)
				.pattern("*/node").objectCreate(Item.class).setNext("add")
				.contextStack(Item.class).contextSetTop(Item.class, "setParent")
				.build().parse(in("<tree><node><node><node/></node></node></tree>"));
		Item outer = tree.children.get(0), middle = outer.children.get(0), inner = middle.children.get(0);
		assertNull(outer.parent);
		assertSame(outer, middle.parent);
		assertSame(middle, inner.parent);
	}

	@Test
	public void validatesAgainstResolvedDtd() throws Exception {
		final String dtd = "<!ELEMENT item EMPTY><!ATTLIST item name CDATA #REQUIRED><!ENTITY who 'World'>";
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Logger logger = Logger.getLogger("org.apache.commons.digester.Digester");
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// The resolver returns the inline DTD for any system id, so the URL in the doctype is
		// never fetched.
		IParser parser = new DigestParserBuilder().validate()
				.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader(dtd)))
				.pattern("item").objectCreate(Item.class).setProperties().build();
		String doctype = "<!DOCTYPE item SYSTEM 'http://dtd.invalid/item.dtd'>";
		// The entity who from the DTD expands inside the attribute value.
		assertEquals("Hello World", ((Item) parser.parse(in(doctype + "<item name='Hello &who;'/>"))).name);
		assertTrue(records.isEmpty());
		// The missing required attribute is logged as a validation error, not thrown, so exactly
		// one record is expected.
		parser.parse(in(doctype + "<item/>"));
		assertEquals(1, records.size());
	}

	/**
	 * A class named by string must be loaded through the loader passed to build, which records
	 * each name it is asked for.
	 */
	@Test
	public void loadsNamedClassesThroughGivenLoader() throws Exception {
		final List<String> asked = new ArrayList<String>();
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			@Override
			public Class<?> loadClass(String name) throws ClassNotFoundException {
				asked.add(name);
				return super.loadClass(name);
			}
		};
		Object item = new DigestParserBuilder().pattern("item").objectCreate(Item.class.getName())
				.build(loader).parse(in("<item/>"));
		assertTrue(item instanceof Item);
		assertTrue(asked.contains(Item.class.getName()));
	}

	/**
	 * After a parse fails on an unclosed element, the same parser must still return a fresh result
	 * for the next document.
	 */
	@Test
	public void parsesAgainAfterMalformedDocument() throws Exception {
		IParser parser = new DigestParserBuilder().pattern("item").objectCreate(Item.class).setProperties().build();
		try {
			parser.parse(in("<item name='x'>"));
			fail();
		} catch (Exception expected) {
		}
		assertEquals("y", ((Item) parser.parse(in("<item name='y'/>"))).name);
	}
}
