/*
 * Checks XMLHandler's two jobs: writing a tree back as XML, indented or compact, and finding nodes
 * by slash paths. Paths match tags, attribute names and attribute values without regard to case. A
 * step can pick the nth match with "#", filter on an attribute with ".", or move to a child with
 * "+". Fields can also be tested for and counted.
 */
package org.lordano.java.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class XMLHandlerTest {

  private static final String n = System.getProperty("line.separator");

  /**
   * Item, item and ITEM differ only in case, so all three match the path step "item". The second
   * item's id contains a slash, which is used for the escaped lookup below.
   */
  private static final String kShop = "<Shop><Item id=\"A1\" Kind=\"Book\"><Name>One</Name></Item>"
      + "<item id=\"a/2\" kind=\"\"><name>Two</name></item><ITEM><name>Three</name></ITEM><Note/></Shop>";

  @Test
  public void writesTheTreeBack() throws XMLException {
    XMLHandler h = new XMLHandler("<r x=\"1\"><a><b>t</b></a><e/>text</r>");
    // In the indented form the root's own text is printed before its child elements, each level is
    // indented three spaces, and every line ends with the separator.
    assertEquals("<r x=\"1\">" + n + "   text" + n + "   <a>" + n + "      <b>t</b>" + n
        + "   </a>" + n + "   <e/>" + n + "</r>" + n, h.getXMLText(false));
    assertEquals("<r x=\"1\">text<a><b>t</b></a><e/></r>", h.getXMLText(false, false));
    // A handler with no tree prints a placeholder element instead of failing.
    assertEquals("<null/>", new XMLHandler().getXMLText(true));
  }

  @Test
  public void rootSiblingsOnlyWhenAsked() {
    XMLObject obj = new XMLObject("a", XMLObject.ELEMENT);
    obj.setNextObject(new XMLObject("b", XMLObject.EMPTY));
    XMLHandler h = new XMLHandler(obj);
    // Siblings of the root are left out unless the first flag asks for them.
    assertEquals("<a></a>", h.getXMLText(false, false));
    assertEquals("<a></a><b/>", h.getXMLText(true, false));
  }

  @Test
  public void findsNodesByPath() throws XMLException {
    XMLHandler h = new XMLHandler(kShop);
    assertEquals("One", h.getObject("shop/item/name").getText());
    // The index after "#" counts from zero, so #2 picks the third item and #3 is out of range.
    assertEquals("Three", h.getObject("SHOP/Item#2/NAME").getText());
    assertNull(h.getObject("shop/item#3"));
    assertEquals("One", h.getObject("/item/name").getText());
    // An empty path gives back the root itself, while "/" alone finds nothing.
    assertSame(h.getXMLObject(), h.getObject(""));
    assertNull(h.getObject("/"));
  }

  @Test
  public void findsNodesByAttribute() throws XMLException {
    XMLHandler h = new XMLHandler(kShop);
    // ".id" matches an element that has the attribute at all, "=" also compares the value without
    // regard to case, an empty value after "=" matches an empty attribute, and "%2f" stands for a
    // slash.
    assertEquals("One", h.getObject("shop/item.id/name").getText());
    assertEquals("One", h.getObject("shop/item.KIND=book/name").getText());
    assertEquals("Two", h.getObject("shop/item.kind=/name").getText());
    assertEquals("Two", h.getObject("shop/item.id=A%2f2/name").getText());
    assertNull(h.getObject("shop/item.kind=film"));
    assertNull(h.getObject("shop/item.=book"));
  }

  @Test
  public void stepsToChildAndParent() throws XMLException {
    XMLHandler h = new XMLHandler(kShop);
    assertEquals("One", h.getObject("shop/+").getText());
    assertEquals("a/2", h.getObject("shop/item#1/-").getAttr("id"));
    assertEquals("shop", h.getObject("shop/item/-/-").getTag());
    // Note is empty and has no children, so the "+" step finds nothing.
    assertNull(h.getObject("shop/note/+"));
  }

  @Test
  public void testsAndCountsFields() throws XMLException {
    XMLHandler h = new XMLHandler(kShop);
    assertTrue(h.hasField("shop/note"));
    assertFalse(h.hasField("shop/none"));
    assertTrue(h.hasAttr("shop/item#1", "kind"));
    assertFalse(h.hasAttr("shop/item#2", "id"));
    assertEquals(3, h.countFields("shop/item"));
    // The root path counts 0, not 1, and a handler with no tree returns -1.
    assertEquals(0, h.countFields("shop"));
    assertEquals(0, h.countFields("shop/none"));
    assertEquals(-1, new XMLHandler().countFields("shop/item"));
  }
}
