/*
 * Runs the XMLFiles sample program with standard output captured and checks the printed text. The
 * full run must print the fetched fields and an indented copy of the parsed test file. A run
 * pointed at a missing folder must report the unread file and skip the fetch step.
 */
package org.lordano.java.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class XMLFilesTest {

  /**
   * Swaps System.out for an in-memory stream and puts the old stream back in the finally block.
   * Without that, a throwing run would leave later output redirected.
   */
  private static String printed(Runnable r) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream prev = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      r.run();
    }
    finally {
      System.setOut(prev);
    }
    return out.toString();
  }

  @Test
  public void bothRunsPrintFromTheProjectRoot() {
    // The expected text is built with the platform line separator because the program's output
    // uses it.
    String n = System.getProperty("line.separator");
    String strOut = printed(() -> XMLFiles.main(new String[0]));
    assertFalse(strOut, strOut.contains("Cannot"));
    assertTrue(strOut, strOut.contains("Last name: Doe" + n + "Work phone: 555-0101" + n));
    // Each nesting level is indented three spaces, and an element with no content prints in the
    // self-closing form.
    assertTrue(strOut, strOut.endsWith("Run 2: parse and print a test file:" + n
        + "<tests version=\"1.0\" kind=\"plain\" checked=\"\">" + n
        + "   <test id=\"1\">" + n
        + "      <name>Nested elements</name>" + n
        + "      <author name=\"Jane Doe\"/>" + n
        + "   </test>" + n
        + "   <test id=\"2\">" + n
        + "      <name>Runs of whitespace collapsed</name>" + n
        + "      <empty/>" + n
        + "   </test>" + n
        + "   <test note=\"Mixed Case\" id=\"3\">" + n
        + "      <name>Bare and valueless attributes</name>" + n
        + "      <flag e=\"1\" d=\"\" c=\"\"/>" + n
        + "   </test>" + n
        + "</tests>" + n + n));
  }

  @Test
  public void aMissingFileIsReportedNotCrashed() {
    XMLFiles prog = new XMLFiles();
    // Only the data folder is changed, so the file name parsetests.xml still appears in the error
    // line.
    prog.kDataLocation = "no/such/folder/";
    String strOut = printed(() -> { prog.run(); prog.run2(); });
    assertTrue(strOut, strOut.contains("Cannot read from no/such/folder/parsetests.xml"));
    assertFalse(strOut, strOut.contains("Fetch some data:"));
  }
}
