/*
 * Checks XMLParser through XMLParser, XMLHandler and XMLAccessor. It covers declarations, comments
 * and entities, lowercase tag and attribute names, collapsed whitespace, valueless attributes,
 * error codes for malformed input and the nesting limit.
 */
package org.lordano.java.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class XMLParserTest {

  /**
   * Returns the message of the XMLException thrown while building a handler. If no exception is
   * thrown, the test fails.
   */
  private static String failure(String strXML) {
    try {
      new XMLHandler(strXML);
    }
    catch (XMLException e) {
      return e.getMessage();
    }
    fail("No XMLException for " + strXML);
    return null;
  }

  @Test
  public void parsesAWholeDocument() throws XMLException {
    // The declaration, DOCTYPE and comment are skipped. The entity defined as Who is substituted
    // for &WHO; despite the case difference, and the unquoted value n=3 is accepted.
    XMLObject obj = new XMLParser().parse("<?xml version=\"1.0\"?>\n<!DOCTYPE Doc>"
        + "<!ENTITY Who \"Jane Doe\"><!-- a comment -->\n<Doc Kind=\"Test\" n=3>"
        + "<Item>  a  lot \n of\t text </Item><By name=&WHO;/><Empty/></Doc>");
    assertEquals("doc", obj.getTag());
    assertEquals("Test", obj.getAttr("kind"));
    assertEquals("3", obj.getAttr("n"));
    XMLObject item = obj.getChildObject();
    assertEquals("item", item.getTag());
    // Runs of spaces, tabs and newlines shrink to one space and the ends are trimmed.
    assertEquals("a lot of text", item.getText());
    assertSame(obj, item.getParentObject());
    XMLObject by = item.getNextObject();
    assertEquals("Jane Doe", by.getAttr("name"));
    assertEquals(XMLObject.EMPTY, by.getType());
    assertEquals("empty", by.getNextObject().getTag());
    assertSame(obj, by.getNextObject().getParentObject());
  }

  @Test
  public void textAroundChildrenJoinsWithOneSpace() throws XMLException {
    XMLHandler h = new XMLHandler("<b>old</b>");
    // Setting new text replaces the earlier tree, and text on both sides of a child element is
    // joined with a single space.
    h.setXMLText("<a>x<b/>  y</a>");
    assertEquals("a", h.getXMLObject().getTag());
    assertEquals("x y", h.getXMLObject().getText());
  }

  @Test
  public void valuelessAttributesAreAllKept() throws XMLException {
    XMLObject obj = new XMLAccessor("<flag c d e=\"1\"/>").getXMLObject();
    assertEquals("", obj.getAttr("c"));
    assertEquals("", obj.getAttr("d"));
    assertEquals("1", obj.getAttr("e"));
    obj = new XMLAccessor("<r a b/>").getXMLObject();
    assertEquals("", obj.getAttr("a"));
    assertEquals("", obj.getAttr("b"));
  }

  @Test
  public void aLoneMarkInTextOrCommentIsText() throws XMLException {
    // A lone slash or semicolon inside element text or a comment is read as ordinary text.
    XMLAccessor a = new XMLAccessor("<a><b>/</b><!-- x ; y --><c>;</c></a>");
    assertEquals("/", a.getField("a/b", "?"));
    assertEquals(";", a.getField("a/c", "?"));
  }

  @Test
  public void shortestDocumentIsAccepted() throws XMLException {
    assertEquals("<a/>", new XMLAccessor("<a/>").getXMLText(false, false));
    // An unclosed root gives a Handler03 message and null input gives Handler02.
    assertTrue(failure("<a>").startsWith("Handler03"));
    assertTrue(failure(null).startsWith("Handler02"));
  }

  @Test
  public void badInputIsReported() {
    // A mismatched close names the closing tag, a document ending with an element still open gives
    // Parser01, and a close with no matching open gives Parser04. Stray text before or after the
    // root is reported with its token, and the message for leading text also says which parse
    // state came before it.
    assertTrue(failure("<a><b></a>").contains("</b (mismatch)"));
    assertTrue(failure("<a><b></b>").startsWith("Parser01"));
    assertTrue(failure("</a>").startsWith("Parser04"));
    String strMsg = failure("stray <a/>");
    assertTrue(strMsg.contains("Token=\"stray\"") && strMsg.contains("after: start"));
    assertTrue(failure("<a/>stray").contains("Token=\"stray\""));
  }

  @Test
  public void nestingStopsAtForty() throws XMLException {
    String strOpen = "", strClose = "";
    // Forty nested levels parse, and one more level fails with Parser03.
    for (int i = 0; i < 40; i++) {
      strOpen += "<a>";
      strClose += "</a>";
    }
    new XMLHandler(strOpen + strClose);
    assertTrue(failure(strOpen + "<a></a>" + strClose).startsWith("Parser03"));
  }
}
