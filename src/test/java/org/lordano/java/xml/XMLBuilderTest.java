/*
 * Checks that XMLBuilder grows a tree from slash paths, edits and deletes fields and attributes,
 * and renders the tree as XML. Every refused call returns false and leaves a message whose first
 * three characters are an error code. A successful call leaves the message empty.
 */
package org.lordano.java.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class XMLBuilderTest {

  /**
   * Keeps only the code prefix of the builder's last message, such as "E02", so a test does not
   * depend on the wording after it.
   */
  private static String code(XMLBuilder b) {
    return b.getMessage().substring(0, 3);
  }

  /**
   * Builds one root with a text field, an empty field and a tel field that carries a place
   * attribute. Each change test starts from this record.
   */
  private static XMLBuilder person() {
    XMLBuilder b = new XMLBuilder();
    b.insertField("person");
    b.insertField("person/name", "Doe");
    b.insertEmptyField("person/flag");
    b.insertField("person/tel", "1", 3);
    b.insertAttr("person/tel", "place", "home");
    return b;
  }

  @Test
  public void buildsARecord() {
    XMLBuilder b = person();
    assertTrue(b.insertAttr("person", "id"));
    assertEquals("", b.getMessage());
    assertEquals("<person id=\"\"><name>Doe</name><flag/><tel place=\"home\">1</tel></person>",
        b.getXMLText(false, false));
    // Trailing slashes after an existing path add a second tel sibling rather than failing, so the
    // count becomes 2.
    assertTrue(b.insertField("person/tel//", "2"));
    assertEquals(2, b.countFields("person/tel"));
    // Inserting an attribute that already exists still reports success and keeps the stored value
    // "home".
    assertTrue(b.insertAttr("person/tel", "place"));
    assertEquals("home", b.getObject("person/tel").getAttr("place"));
  }

  @Test
  public void refusesWithACode() {
    XMLBuilder b = new XMLBuilder();
    // Until a root exists, a nested path or an attribute is refused with E02. An empty field at
    // the root is refused with its own code, E11.
    assertFalse(b.insertField("rec/a"));
    assertEquals("E02", code(b));
    assertFalse(b.insertAttr("rec", "a"));
    assertEquals("E02", code(b));
    assertFalse(b.insertEmptyField("rec"));
    assertEquals("E11", code(b));
    assertFalse(b.insertField(""));
    assertEquals("E03", code(b));
    assertFalse(b.insertField("//"));
    assertEquals("E03", code(b));
    assertTrue(b.insertField("rec"));
    // Only one root is allowed, so a second top-level field gets E09.
    assertFalse(b.insertField("other"));
    assertEquals("E09", code(b));
    assertFalse(b.insertField("rec/none/a"));
    assertEquals("E05", code(b));
    assertTrue(b.insertEmptyField("rec/e"));
    // An empty field cannot take a child, text or an appended value, and each attempt is refused
    // with E10.
    assertFalse(b.insertField("rec/e/a", "x"));
    assertEquals("E10", code(b));
    assertFalse(b.insertAttr("rec", ""));
    assertEquals("E04", code(b));
    assertFalse(b.insertAttr("", "a"));
    assertEquals("E03", code(b));
    assertFalse(b.insertAttr("rec/none", "a"));
    assertEquals("E05", code(b));
  }

  @Test
  public void changesARecord() {
    XMLBuilder b = person();
    assertTrue(b.setField("person/name", "Roe"));
    assertTrue(b.appendText("person/name", "s"));
    assertEquals("Roes", b.getObject("person/name").getText());
    assertTrue(b.setAttr("person/tel", "place", "work"));
    assertEquals("work", b.getObject("person/tel").getAttr("place"));
    // setAttr only changes an attribute that already exists. A new name gets E07, and deleting an
    // attribute twice gets E07 as well.
    assertFalse(b.setAttr("person/tel", "kind", "x"));
    assertEquals("E07", code(b));
    assertFalse(b.setField("person/flag", "x"));
    assertEquals("E10", code(b));
    assertFalse(b.appendText("person/flag", "x"));
    assertEquals("E10", code(b));
    assertFalse(b.setField("person/none", "x"));
    assertEquals("E05", code(b));
  }

  @Test
  public void deletesFromARecord() {
    XMLBuilder b = person();
    assertTrue(b.deleteAttr("person/tel", "place"));
    assertNull(b.getObject("person/tel").getAttr("place"));
    assertFalse(b.deleteAttr("person/tel", "place"));
    assertEquals("E07", code(b));
    assertTrue(b.deleteField("person/flag"));
    assertEquals("<person><name>Doe</name><tel>1</tel></person>", b.getXMLText(false, false));
    assertTrue(b.deleteField("person/name"));
    // After name is deleted, tel becomes the root's first child.
    assertEquals("tel", b.getXMLObject().getChildObject().getTag());
    assertFalse(b.deleteField("person/none"));
    assertEquals("E05", code(b));
    // Deleting the root empties the builder, so a second delete gets E02 and a new root can then
    // be inserted.
    assertTrue(b.deleteField("person"));
    assertFalse(b.deleteField("person"));
    assertEquals("E02", code(b));
    assertTrue(b.insertField("other"));
  }
}
