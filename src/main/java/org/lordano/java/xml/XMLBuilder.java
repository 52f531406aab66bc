package org.lordano.java.xml;

/***
 * An XMLBuilder knows how to insert, delete, and change data and metadata
 *  in an XMLObject by way of a simple path language.
 */
public class XMLBuilder extends XMLHandler
{
 //...................... Private fields
  private String[] aMsg;
  /**
   * Set by every public mutator: aMsg[0] ("") on success, an error text on failure. It holds only
   * the last call's outcome.
   */
  private String strMsg;

 //...................... Private methods
  private void initFields()
  {
   // Code refers to these by index and index n holds En, so the order must stay; index 0 is the
   // success message.
   aMsg = new String[]
   {
    "",
    "E01 XML syntax error.",
    "E02 There is no record defined yet.",
    "E03 A path was not given.",
    "E04 An attribute was not given.",
    "E05 The given path does not exist.",
    "E06 The given field does not exist.",
    "E07 The given attribute does not exist.",
    "E08 The given attribute already exists.",
    "E09 The path implies a new record, but one already exists.",
    "E10 The given field cannot hold a value (empty field).",
    "E11 The record cannot be an empty field."
   };
   strMsg = "";
  }

 //...................... Constructor(s)

  public XMLBuilder()
  {
    super();
    // Must run after super so aMsg exists before any mutator is called.
    initFields();
  }

  public XMLBuilder(String strXML) throws XMLException {
    super(strXML);
    initFields();
  }

  public XMLBuilder(XMLObject obj) {
    super(obj);
    initFields();
  }

 //...................... Other methods
  /***
   * getMessage provides access to the last success or error message.
   *
   * @return the message in a String
   */
  public String getMessage()
  {
    return strMsg;
  }

  public boolean insertEmptyField(String strFullPath) {
    // An EMPTY field later refuses text (setField, appendText) and children (insertField).
    return insertField(strFullPath, null, XMLObject.EMPTY);
  }

  public boolean insertField(String strFullPath) {
    return insertField(strFullPath, null, XMLObject.ELEMENT);
  }

  public boolean insertField(String strFullPath, String strValue) {
    return insertField(strFullPath, strValue, XMLObject.ELEMENT);
  }

 /***
  * insertField insert a field at the specified path. This could be a simple field, a data record, or a
  * field inside the XML record. An attempt to add an element that an object cannon hold will be disregarded
  * and false will be returned. In fact, only a non-empty field (an ELEMENT) can hold child fields.
  *
  *    @param strFullPath the path, expressed as a String.
  *
  *    @param strValue if null, ignore, else add text to the field being created.
  *
  *    @param iType the object type, XMLObject.ELEMENT for a field, XMLObject.EMPTY for an empty field.
  *     The record itself must be an ELEMENT.
  *
  */
  public boolean insertField(String strFullPath, String strValue, int iType)
  {
    String strPath = "";
    String strField = "";
    XMLObject obj, child;
    boolean bOKSoFar = true; // Innocent until proven guilty.
   //.... Test if necessary args are present.
    if (strFullPath == null || strFullPath.length() == 0)
    {
     strMsg = aMsg[3];
     bOKSoFar = false;
    }
    if (bOKSoFar)
    {
     int iLoc = strFullPath.lastIndexOf("/");
     // Repeated trailing slashes are stripped one at a time: "a/b//" becomes "a/b", with iLoc then
     // 1.
     while (strFullPath.endsWith("/")) // Trailing slash? Chop it off.
     {
      strFullPath = strFullPath.substring(0, iLoc);
      iLoc = strFullPath.lastIndexOf("/");
     }
     if (strFullPath.length() == 0) // Slashes only?
     {
      strMsg = aMsg[3];
      bOKSoFar = false;
     }
     else
      if (iLoc == -1) // No slashes?
     {
      strPath = "";
      strField = strFullPath;
     }
     else
      if (iLoc == 0) // Only one slash at the beginning?
     {
      // A single leading slash, as in "/person", is read as the root field "person".
      strPath = "";
      strField = strFullPath.substring(iLoc + 1);
     }
     else
     {
      // "person/name/last" splits into parent path "person/name" and new tag "last"; only the
      // parent part goes through getObject.
      strField = strFullPath.substring(iLoc + 1);
      strPath = strFullPath.substring(0, iLoc);
     }
    }

    if (bOKSoFar)
    {
     // An empty parent path means the root: only one may exist and it must be an ELEMENT.
     if (strPath.equals(""))
      {
      if (objObj == null)  // No record created yet? Create it!
      {
       if (iType == XMLObject.ELEMENT)
       {
        objObj = new XMLObject(strField, iType);
        if (strValue != null)
         objObj.setText(strValue);
        strMsg = aMsg[0];
       }
       else
       {  // Rule 1: The record cannot be an empty field.
        strMsg = aMsg[11];
        bOKSoFar = false;
       }
      }
      else // Record already created. Complain. No multiple roots.
      {   // Rule 2:
       strMsg = aMsg[9];
       bOKSoFar = false;
      }
     }
    else // strPath is not empty.
    {
     if (objObj == null) // No record created yet?
     {
      strMsg = aMsg[2];
      bOKSoFar = false;
     }
     else // Record already exists.
     {
       obj = getObject(strPath);
       // Children are added only under an ELEMENT parent; an empty-field parent gives E10, a
       // missing one E05.
       if (obj != null && obj.getType() == XMLObject.ELEMENT) {
         child = new XMLObject(strField, iType);
         obj.addChildObject(child, true);
         if (strValue != null)
           child.setText(strValue);

         strMsg = aMsg[0];
       }
       else {
         if (obj != null) { // Rule 3: The given field cannot hold a value (empty field).
           strMsg = aMsg[10];
           bOKSoFar = false;
         }
         else {
           strMsg = aMsg[5]; // Rule 4: path does not exist.
           bOKSoFar = false;
         }
       }
     }
    }
    }
    return bOKSoFar;
  }

 /***
  * insertAttr inserts an attribute, with an empty value, into the field at the end of a specified path.
  *
  *     @param strPath as String, the path, expressed as text.
  *
  *     @param strAttr as String, the name of the attribute.
  *
  *  @return a boolean, returns false if any of your args are unusable.

  * */
  public boolean insertAttr(String strPath, String strAttr)
  {
    return insertAttr(strPath, strAttr, null);
  }

 /***
  * insertAttr inserts an attribute into the field at the end of a specified path.
  *
  *     @param strPath as String, the path, expressed as text.
  *
  *     @param strAttr as String, the name of the attribute.
  *
  *     @param strValue as String, you may provide a value. If you wish, put null here.
  *
  *  @return a boolean, returns false if any of your args are unusable.

  * */
  public boolean insertAttr(String strPath, String strAttr, String strValue)
  {
    XMLObject obj;
    String attrValue;
    boolean bOKSoFar = true; // Innocent until proven guilty.
   //.... Test if necessary args are present.
    if (objObj == null) // No record created yet? Complain.
    {
     strMsg = aMsg[2];
     bOKSoFar = false;
    }
    else
     if (strPath == null || strPath.length() == 0)
     {
      strMsg = aMsg[3];
      bOKSoFar = false;
     }
     else
      if (strAttr == null || strAttr.length() == 0)
    {
     strMsg = aMsg[4];
     bOKSoFar = false;
    }

    if (bOKSoFar)
    {
     obj = getObject(strPath);
     if (obj != null)
     {
      attrValue = obj.getAttr(strAttr);
      // An existing attribute is kept when strValue is null and replaced otherwise; either way the
      // call succeeds.
      if (attrValue != null) // Test if attribute exists. Old value will be replaced.
      {
          // Rule 6: The attr already exists.
          if (strValue != null) {
            obj.setAttr(strAttr, strValue);
          }
          strMsg = aMsg[0];
      }
      else
      {
          // A new attribute given a null value is stored as "".
          if (strValue != null)
               obj.setAttr(strAttr, strValue);
          else
               obj.setAttr(strAttr, "");
         strMsg = aMsg[0];
      }
    }
    else
    {
     strMsg = aMsg[5]; // Rule 4: path does not exist.
     bOKSoFar = false;
    }
   }
   return bOKSoFar;
  }

  /***
   * This one changes the value of a field as addressed by a path.
   */
  public boolean setField(String strPath, String strValue)
  {
    XMLObject obj;
    boolean bOKSoFar = true; // Innocent until proven guilty.
    if (objObj == null) // No record created yet? Complain.
    {
      strMsg = aMsg[2];
      bOKSoFar = false;
    }
    else if (strPath == null || strPath.length() == 0)
    {
      strMsg = aMsg[3];
      bOKSoFar = false;
    }
    if (bOKSoFar) {
      obj = getObject(strPath);
      if (obj != null) {
        if (obj.getType() == XMLObject.EMPTY) {
          // Rule 3: The given field cannot hold a value (empty field).
          strMsg = aMsg[10];
          bOKSoFar = false;
        }
        else {
          // Change value.
          if (strValue == null)
            obj.setText("");
          else
            obj.setText(strValue);

          strMsg = aMsg[0];
        }
      }
      else {
        // Rule 4: path does not exist.
        strMsg = aMsg[5];
        bOKSoFar = false;
      }
    }
    return bOKSoFar;
  }

  /***
   * This one changes the value of an attribute as addressed by a path.
   */
  public boolean setAttr(String strPath, String strAttr, String strValue)
  {
    XMLObject obj;
    String attrValue;
    boolean bOKSoFar = true; // Innocent until proven guilty.
    if (objObj == null) // No record created yet? Complain.
    {
     strMsg = aMsg[2];
     bOKSoFar = false;
    }
    else
     if (strPath == null || strPath.length() == 0)
     {
      strMsg = aMsg[3];
      bOKSoFar = false;
     }
     else
      if (strAttr == null || strAttr.length() == 0)
    {
     strMsg = aMsg[4];
     bOKSoFar = false;
    }
    if (bOKSoFar)
    {
     obj = getObject(strPath);
     if (obj != null)
     {
      attrValue = obj.getAttr(strAttr);
      // Only existing attributes are changed; insertAttr is needed to create one, and a missing
      // one gives E07.
      if (attrValue != null) // Test if attribute exists.
      {
        // Change value of attribute.
        obj.setAttr(strAttr, strValue);
        strMsg = aMsg[0];
      }
        else // Attribute does not exist.
      {  // Rule 6: The attr does not exist.
       strMsg = aMsg[7];
       bOKSoFar = false;
      }
     }
     else
     {
      strMsg = aMsg[5]; // Rule 4: path does not exist.
      bOKSoFar = false;
     }
    }
    return bOKSoFar;
   }

  public boolean appendText(String strPath, String strValue) {
    XMLObject obj;
    boolean bOKSoFar = true;

    if (objObj == null) // Does a record exist?
    {
      strMsg = aMsg[2];
      bOKSoFar = false;
    }
    else if (strPath == null || strPath.length() == 0) {
      strMsg = aMsg[3]; // Invalid path?
      bOKSoFar = false;
    }
    if (bOKSoFar) {
      // Test if path is valid.
      obj = getObject(strPath);
      if (obj != null) {
        if (obj.getType() == XMLObject.EMPTY) {
          // Rule 3: The given field cannot hold a value (empty field).
          strMsg = aMsg[10];
          bOKSoFar = false;
        }
        else {
          // Add text to field.
          if (strValue != null) {
            obj.addText(strValue);
          }
          strMsg = aMsg[0];
        }
      }

      else {
        strMsg = aMsg[5]; // Rule 4: path does not exist.
        bOKSoFar = false;
      }
    }
    return bOKSoFar;
  }

  /***
   * Delete a field as addressed by a path.
   */
  public boolean deleteField(String strPath) {
    XMLObject obj, par;
    int iLoc = 0;
    boolean bOKSoFar = true; // Innocent until proven guilty.

    if (objObj == null) {
      // No record created yet? Complain.
      strMsg = aMsg[2];
      bOKSoFar = false;
    }
    else if (strPath == null || strPath.length() == 0) {

      strMsg = aMsg[3];
      bOKSoFar = false;
    }
    if (bOKSoFar) {
      obj = getObject(strPath);
      if (obj != null) {
        // deletes the last field on the path.
        par = obj.getParentObject();

        // Only the root has no parent. Clearing objObj makes later calls report E02 and lets
        // insertField create a new root.
        if (par == null) {
          objObj = null; // Field is the record itself; drop the whole record.
          strMsg = aMsg[0];
        }
        else {
          par.dropChildObject(obj);
          strMsg = aMsg[0];
        }

      }
      else {
        // Path does not exist. Complain.
        strMsg = aMsg[5];
        bOKSoFar = false;
      }
    }
    return bOKSoFar;
  }

  /***
   * Delete an attribute of the field addressed by a path.
   */
  public boolean deleteAttr(String strPath, String strAttr)
  {
    XMLObject obj;
    String attrValue;
    boolean bOKSoFar = true; // Innocent until proven guilty.
   //.... Test if necessary args are present.
    if (objObj == null) // No record created yet? Complain.
    {
     strMsg = aMsg[2];
     bOKSoFar = false;
    }
    else
     if (strPath == null || strPath.length() == 0)
     {
      strMsg = aMsg[3];
      bOKSoFar = false;
     }
     else
      if (strAttr == null || strAttr.length() == 0)
    {
     strMsg = aMsg[4];
     bOKSoFar = false;
    }

    if (bOKSoFar)
    {
     obj = getObject(strPath);
     if (obj != null)
     {
      attrValue = obj.getAttr(strAttr);
      // Only an existing attribute is dropped; a missing one gives E07.
      if (attrValue != null) // Test if attribute exists.
      {
        // Delete attribute.
        obj.dropAttr(strAttr);
        strMsg = aMsg[0];
      }
        else // Attribute does not exist.
      {  // Rule 7: The attr does not exist.
       strMsg = aMsg[7];
       bOKSoFar = false;
      }
     }
     else
     {
      strMsg = aMsg[5]; // Rule 3: path does not exist.
      bOKSoFar = false;
     }
    }
    return bOKSoFar;
  }
}
