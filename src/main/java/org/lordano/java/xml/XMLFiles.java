package org.lordano.java.xml;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JFileChooser;

public class XMLFiles {
//...................... Private fields
  String kDataLocation;
  JFileChooser chooser;
  int returnVal;
//...................... Private methods
  private void initFields()
  {
    // Both runs read and write files only under this directory, relative to the project root.
    kDataLocation = "src/main/java/org/lordano/java/xml/";
    chooser = null;
  }

//...................... Other methods
  public void run()
  {
    System.out.println("Run 1: build XML, output it, parse it, query it:");
    XMLBuilder b = new XMLBuilder();
    String strData = null;
   //.... Build a record.
    b.insertField("person");
    b.insertField("person/name");
    b.insertField("person/name/last", "Doe");
    b.insertField("person/name/first", "Jane");
    b.insertField("person/phone", "555-0100");
    b.insertField("person/phone", "555-0101");
    // Three inserts on one path add three sibling phone fields, which the attribute calls below
    // address as phone, phone#1 and phone#2.
    b.insertField("person/phone", "555-0102");
    b.insertAttr("person/phone", "place", "home");
    b.insertAttr("person/phone#1", "place", "work");
    b.insertAttr("person/phone#2", "place", "cell");
   //.... Write the record to a file.
    putXMLFile(kDataLocation + "example.xml", b.getXMLText(false, true));
   //.... Read the record from a file for testing.
    XMLAccessor a = null;
    try {
     a = new XMLAccessor(getXMLFile(kDataLocation + "example.xml"));
    }
    catch (XMLException e)
    {
     System.out.println(e);
     return;
    }
    System.out.println("Fetch some data:");
    strData = a.getField("person/name/last", "???");
    System.out.println("Last name: " + strData);
    strData = a.getField("person/phone.place=work", "???");
    System.out.println("Work phone: " + strData);
  }

  public void run2()
  {
    System.out.println("Run 2: parse and print a test file:");
    XMLAccessor a = null;
    try {
     a = new XMLAccessor(getXMLFile(kDataLocation + "parsetests.xml"));
   }
    catch (XMLException e)
    {
     System.out.println(e);
     return;
    }
    System.out.println(a.getXMLText(false, true));
  }

  public static void main(String[] args) {
    XMLFiles prog = new XMLFiles();
    prog.run();
    prog.run2();
  }

  public XMLFiles() {
    initFields();
  }
//...................... Other methods
  /***
   * getXMLFile reads an XML file from disk and puts it into a String.

   *
   *    @param strName as String, the name of the file.
   *
   *  @return a String. If the name is bad, you will
   *   get an empty string.
   */
  private String getXMLFile(String strName)
  {
   StringBuffer buf = new StringBuffer(1024);
   try {
   BufferedReader brData = new BufferedReader(new FileReader(strName));
   String strLine = brData.readLine();
   while (strLine != null)
   {
    // Line breaks are dropped, so text spanning lines is joined with nothing between.
    buf.append(strLine);
    strLine = brData.readLine();
   }
   brData.close();
  }
  catch (IOException e)
  {
   // On failure the text read so far is returned, possibly empty, and no exception reaches the
   // caller.
   System.out.println("getXMLFile: Cannot read from " + strName);
  }
  return buf.toString();
 }
  /***
   * putXMLFile writes an XML file to disk from a String.
   *
   *    @param strName as String, the name of the file.
   *
   *    @param strXML as String, the XML text to write to disk.
   *
   */
  private void putXMLFile(String strName, String strXML)
  {
    try {
      // FileWriter replaces any existing file and writes in the platform default encoding.
      PrintWriter brData = new PrintWriter(new FileWriter(strName));
      // println adds a line separator after the XML text.
      brData.println(strXML);
      brData.close();
    }
    catch(IOException e) {
      System.out.println("\u00dfputXMLFile: Cannot write to " + strName);
    }
  }
}
