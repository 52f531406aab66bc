/*
 * Checks that XMLAccessor reads single values, attributes, repeated values and column tables from
 * a small card document. A missing path or an empty element gives back the caller's default. An
 * accessor built with no document returns null from every read.
 */
package org.lordano.java.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class XMLAccessorTest {

  /**
   * The note element has an empty kind attribute and no text, and the second of the three phones
   * is empty, so these reads can tell "absent" apart from "present but empty".
   */
  private static final String kCard = "<card><name>Jane</name><note kind=\"\"></note>"
      + "<phone place=\"home\">a</phone><fax>f</fax><phone></phone><phone>c</phone></card>";

  @Test
  public void readsFieldsAndAttributesWithDefaults() throws XMLException {
    XMLAccessor a = new XMLAccessor(kCard);
    assertEquals("Jane", a.getField("card/name", "?"));
    assertEquals("?", a.getField("card/none", "?"));
    assertNull(a.getField("card/none", null));
    // An element that exists but holds no text falls back to the default, just as a missing path
    // does.
    assertEquals("?", a.getField("card/note", "?"));
    assertEquals("home", a.getAttr("card/phone", "place", "?"));
    // An attribute that exists with an empty value gives back "" and not the default.
    assertEquals("", a.getAttr("card/note", "kind", "?"));
    assertEquals("?", a.getAttr("card/name", "kind", "?"));
    assertEquals("?", a.getAttr("card/none", "kind", "?"));
    assertNull(new XMLAccessor().getField("card/name", "?"));
    assertNull(new XMLAccessor().getAttr("card/phone", "place", "?"));
  }

  @Test
  public void readsRepeatedFields() throws XMLException {
    XMLAccessor a = new XMLAccessor(kCard);
    // The values are joined in document order, and the fax element between the phones does not
    // break the run. The empty second phone becomes "?", so the result is "a,?,c".
    assertEquals("a,?,c", a.getFields("card/phone", ",", "?"));
    assertArrayEquals(new String[] {"a", "?", "c"}, a.getFieldList("card/phone", "?"));
    assertEquals("Jane", a.getFields("card/name", ",", "?"));
    assertEquals("", a.getFields("card/none", ",", "?"));
    // The root holds only child elements, so it gives an empty join and an empty list rather than
    // one default entry.
    assertEquals("", a.getFields("card", ",", "?"));
    assertEquals(0, a.getFieldList("card/none", "?").length);
    assertEquals(0, a.getFieldList("card", "?").length);
    assertNull(new XMLAccessor().getFields("card/phone", ",", "?"));
    assertNull(new XMLAccessor().getFieldList("card/phone", "?"));
  }

  @Test
  public void tabulatesColumnsIntoRows() throws XMLException {
    XMLAccessor a = new XMLAccessor("<t><n>1</n><v>x</v><n>2</n><v></v><n>3</n></t>");
    // There are three n values and only two v values, the second of them empty. Row 2 takes the
    // default for the empty v and row 3 takes it for the missing one.
    assertArrayEquals(new String[] {"1|x", "2|-", "3|-"},
        a.tabulate(new String[] {"t/n", "t/v"}, "|", "-"));
    assertEquals(0, a.tabulate(new String[] {"t/none"}, "|", "-").length);
    assertNull(new XMLAccessor().tabulate(new String[] {"t/n"}, "|", "-"));
  }
}
