/*
 * Checks XMLObject, the tree node: its attribute store, the links to parent, first child and next
 * sibling, the text and child rules tied to its type, and its two string forms.
 */
package org.lordano.java.xml;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

public class XMLObjectTest {

  @Test
  public void keepsAttributes() {
    XMLObject obj = new XMLObject("a", XMLObject.ELEMENT);
    obj.setAttr("data-id", "7");
    obj.setAttr("name", null);
    // A trailing "*" matches the first attribute whose name starts with the given prefix.
    assertEquals("7", obj.getAttr("data*"));
    // A null attribute value is stored as "", so the default is not used.
    assertEquals("", obj.getAttr("name", "def"));
    assertEquals("def", obj.getAttr("none", "def"));
    obj.setAttr("data-id", "8");
    Properties prp = obj.getAttrs();
    assertEquals(2, prp.size());
    assertEquals("8", prp.getProperty("data-id"));
    // The Properties returned by getAttrs is detached from the object, so adding to it does not
    // change the object's attributes.
    prp.setProperty("other", "x");
    assertNull(obj.getAttr("other"));
    obj.dropAttr("data-id");
    assertNull(obj.getAttr("data*"));
    assertEquals("", obj.getAttr("name"));
  }

  @Test
  public void linksAndDropsChildren() {
    XMLObject obj = new XMLObject("p", XMLObject.ELEMENT);
    XMLObject a = new XMLObject("a", XMLObject.ELEMENT);
    XMLObject b = new XMLObject("b", XMLObject.ELEMENT);
    XMLObject c = new XMLObject("c", XMLObject.ELEMENT);
    obj.addChildObject(b);
    // A plain add puts the child first, and true puts it last. Adding b, then c with true, then a
    // gives the order a, b, c.
    obj.addChildObject(c, true);
    obj.addChildObject(a);
    assertEquals("<p><a></a><b></b><c></c></p>", new XMLHandler(obj).getXMLText(false, false));
    assertSame(obj, a.getParentObject());
    assertSame(obj, b.getParentObject());
    assertSame(obj, c.getParentObject());
    // Dropping a child relinks its neighbours and clears the dropped node's next link. Dropping
    // the first child moves the parent's child link to the next node.
    obj.dropChildObject(b);
    assertSame(c, a.getNextObject());
    assertNull(b.getNextObject());
    obj.dropChildObject(a);
    assertSame(c, obj.getChildObject());
    assertNull(a.getNextObject());
  }

  @Test
  public void onlyAnElementTakesTextAndChildren() {
    XMLObject obj = new XMLObject("e", XMLObject.EMPTY);
    // An EMPTY node ignores both text and children.
    obj.addText("x");
    obj.addChildObject(new XMLObject("a", XMLObject.ELEMENT));
    assertEquals("", obj.getText());
    assertNull(obj.getChildObject());
    obj = new XMLObject("e", XMLObject.ELEMENT);
    obj.addText("ab");
    // Successive text is joined with no separator, so "ab" and "c" become "abc".
    obj.addText("c");
    assertEquals("abc", obj.getText());
  }

  @Test
  public void describesItself() {
    XMLObject obj = new XMLObject("a", XMLObject.ELEMENT);
    // The short form comes from the display attribute. When it is missing or empty the result is
    // "unknown", "embedded" alone gives "", and "embedded:Main" gives the part after the colon.
    assertEquals("unknown", obj.toString());
    obj.setAttr("display", "");
    assertEquals("unknown", obj.toString());
    obj.setAttr("display", "Main");
    assertEquals("Main", obj.toString());
    obj.setAttr("display", "embedded");
    assertEquals("", obj.toString());
    obj.setAttr("display", "embedded:Main");
    assertEquals("Main", obj.toString());
    String n = System.getProperty("line.separator");
    XMLObject child = new XMLObject("b", XMLObject.ELEMENT);
    obj.addChildObject(child);
    obj.addChildObject(new XMLObject("c", XMLObject.EMPTY));
    // The detailed form prints the numeric type (3 for ELEMENT), then the tag and text, then the
    // sibling and child flags and the attributes, each followed by the line separator.
    assertEquals("Type=3, Tag=\"a\", Text=\"\", " + n + "no siblings, " + n + "has children, " + n
        + "attributes: " + n + "display=\"embedded:Main\"" + n, obj.toString(true));
    assertTrue(child.toString(true).contains("has siblings, " + n + "no children, "));
  }
}
