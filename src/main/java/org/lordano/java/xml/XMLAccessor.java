package org.lordano.java.xml;

import java.util.Vector;

/***
 * An XMLAccessor knows how to retrieve data and metadata from an XMLObject by
 *  way of a simple path language.
 */
public class XMLAccessor extends XMLHandler
{
 //...................... Constructor(s)
  public XMLAccessor()
  {
  }

  /**
   * XMLException from the superclass constructor passes straight through, so a caller gets either
   * a built accessor or no object at all.
   */
  public XMLAccessor(String strXML) throws XMLException
  {
    super(strXML);
  }

  public XMLAccessor(XMLObject obj)
  {
    super(obj);
  }

 //...................... Private methods
  /***
   * This is the get code for a single field.
   * The logic is straightforward: try to get the object, return its text.
   * If there is no object, return the default.
   *
   * @param path as String
   * @param strDefault as String
   * @return the text of the object (as String) OR the default value.
   */
  private final String getTextFrom(String path, String strDefault)
  {
   //.... Access data via the path.
    XMLObject obj = getObject(path);
    // Only an unresolved path gives the default here; a found element with empty text returns that
    // empty text, and getField then swaps it.
    if (obj != null)
      return obj.getText();

   //.... No value. Return the default value.
    return strDefault;
  }
 
 //...................... Other methods
  /***
   * Get the value of a field (addressed by path) or provide the default.
   *
   * @param strPath as String
   * @param strDefault as String
   * @return the value of the field as String
   *
   *
   **/
  public String getField(String strPath, String strDefault)
  {
    // With no record the result is null, not strDefault, so callers can tell "no record" from "no
    // field".
    if (objObj == null) return null;
    String strToGo = getTextFrom(strPath, strDefault);
    // Both a missing element and one with empty text end up as strDefault.
    if (strToGo == null || strToGo.length() == 0)
        strToGo = strDefault;
    return strToGo;
  }

  /***
   * Get the value of an attribute of a field (addressed by path) or provide the default. 
   *
   * @param strPathToField as String
   * @param strAttrName as String
   * @param strDefault as String
   * @return the value of the attribute as String
   */
  public String getAttr(String strPathToField, String strAttrName, String strDefault)
  {
    // As in getField, no record gives null instead of the default.
    if (objObj == null) return null;
    String strValue = null;
   //.... Access object via the path using getObject so ProtoPaths are processed.
   XMLObject obj = getObject(strPathToField);
   // Only an absent attribute falls back to strDefault; an attribute present with an empty value
   // is returned as "", unlike getField.
   if (obj != null)
    strValue = obj.getAttr(strAttrName);
 
   //.... Return the default value.
   if (strValue == null)
    strValue = strDefault;
   return strValue;
  }

  /***
   * getFields gets the values of a repeated field (addressed by path).
   *  It is like getFieldList (which returns an array), but
   *  it returns a delimited String instead.
   * If the path leads to more than one element, then the text of each element is collected.
   * If there is only one, then we return that.
   * If a given path element is empty, then we return the default value.
   * If the path does not lead to any element, we return an empty string.
   * No filling is done; i.e., the gaps are not filled with the default.
   * We provide a separator string (strDelim) to separate the elements.
   *
   * @param strPath as String
   * @param strDelim as String
   * @param strDefault
   * @return the data as a single string
   *
   *
   */
  public String getFields(String strPath, String strDelim, String strDefault)
  {
   // No record gives null; a path that resolves to nothing gives "".
   if (objObj == null) return null;
   StringBuffer bufToGo = new StringBuffer(1024);
   XMLObject objNext = null;
   int iLoc = 0;
   objNext = getObject(strPath);
   if (objNext != null)
   {
    //.... We could have a repeated element. Look for the last slash and start there.
     iLoc = strPath.lastIndexOf("/");
     // A path without any slash gives "" even when it resolved, so top-level elements are never
     // listed this way.
     if (iLoc < 0) return bufToGo.toString();
     // The tag after the last slash picks which following siblings count, compared ignoring case;
     // "person/phone" gives "phone".
     String strTag = strPath.substring(iLoc + 1);
     String strData = objNext.getText();
     if (strData.length() > 0)
      bufToGo.append(strData);
     else
      bufToGo.append(strDefault);
    //Get next repeating element
     objNext = objNext.getNextObject();
     // Siblings with other tags are skipped, not treated as the end. Three phone elements with
     // texts "a", "" and "c", delimiter "," and default "?" give "a,?,c".
     while (objNext != null)
     {
      if ((objNext.getTag()).equalsIgnoreCase(strTag))
      {
       // The delimiter goes only before the second and later items, so there is none at either
       // end.
       bufToGo.append(strDelim);
       strData = objNext.getText();
       if (strData.length() > 0)
        bufToGo.append(strData);
       else
        bufToGo.append(strDefault);
      }
     //Get next repeating element
      objNext = objNext.getNextObject();
     }
   }
   return bufToGo.toString();
  }

  /***
   * getFieldList is like getFields, but not like getField.
   *  It gets the values of a repeated field (addressed by path).
   *  If the path leads to more than one element, then the text of each element is collected.
   *  If there is only one, then we return that.
   *  If a given path element is empty, then we return the default value.
   *  If the path does not lead to any element, we return an empty array.
   *  No filling is done; i.e., the gaps are not filled with the default.
   *  This data is returned as an array of strings.
   *
   * @param strPath as String
   * @param strDefault as String
   * @return the data as a String array (possibly empty)
   *
   *
   */
   public String[] getFieldList(String strPath, String strDefault)
   {
    String[] aToGo = new String[0];
    // No record gives null, while an unresolved path gives the empty array set up above.
    if (objObj == null) return null;
    Vector vToGo = new Vector(3);
    XMLObject objNext = null;
    int iLoc = 0;
    objNext = getObject(strPath);
    if (objNext != null)
    {
    //.... We could have a repeated element. Look for the last slash and start there.
     iLoc = strPath.lastIndexOf("/");
     // As in getFields, a path without a slash gives an empty result.
     if (iLoc < 0) return aToGo;
     String strTag = strPath.substring(iLoc + 1);
     
     //Loop to get repeating elements
     while (objNext != null)
     {
      // Unlike getFields, the first element is tested too, so it is listed only when its tag
      // matches the text after the last slash.
      if ((objNext.getTag()).equalsIgnoreCase(strTag))
      {
       String strData = objNext.getText();
       if (strData.length() > 0)
        vToGo.addElement(strData);
       else
        vToGo.addElement(strDefault);
       }
      
      //Get next repeating element
       objNext = objNext.getNextObject();
     }
    
    //We have all the repeating elements in a vector.
    // Copy them over to a String array.
     aToGo = new String[vToGo.size()];
     vToGo.toArray(aToGo);
   }
   return aToGo;
 }

  /***
   * tabulate builds a table from the data in this accessor.
   * Each path gives one column (see getFieldList); the result is an array of rows,
   *  each row being the cells of all columns tacked together with a delimiter.
   *
   * For example, if you want a table of the batter, position and hit by for each player in a team,
   *  you might use the following paths:
   * <ul>
   *  <li>
   * team/player/name
   *  </li>
   *  <li>
   * team/player/position
   *  </li>
   *  <li>
   * team/player/hit_by
   *  </li>
   * </ul>
   * You would then get one string per player.
   *  Each string would contain the cells of that row, separated by strItemDelim,
   *  which could be "\t" for creating a TSV.
   *  Columns shorter than the longest one are filled with the default.
   *
   * @param aPaths
   * @param strItemDelim
   * @param strDefault
   * @return the rows of the table (possibly empty)
   *
   */
  public String[] tabulate(String[] aPaths, String strItemDelim, String strDefault)
  {
    if (objObj == null) return null;
    String[] aRows = new String[0];
    String[] aList = null;
   String[][] aCols;
   aCols = new String[aPaths.length][0];
   int iMax = 0,   iRow = 0,   iCol = 0;
   boolean b1stCol = true;
   for (int i = 0; i < aPaths.length; i++)
   {
    // getFieldList returns null only without a record, which was ruled out above, so every column
    // is an array.
    aCols[i] = getFieldList(aPaths[i], strDefault);
    if (aCols[i].length > iMax) iMax = aCols[i].length;
   }
   // Also reached when aPaths is empty or no path resolves.
   if (iMax == 0) return aRows;
   // Row count is the longest column: columns of 3, 2 and 3 cells give 3 rows, with strDefault as
   // the second cell of row three.
   aRows = new String[iMax];
   for (iRow = 0; iRow < iMax; iRow++)
   {
    b1stCol = true;
    aRows[iRow] = "";
    for (iCol = 0; iCol < aPaths.length; iCol++)
    {
     if (!b1stCol)
      aRows[iRow] += strItemDelim;
     b1stCol = false;
     aList = aCols[iCol];
     // Cells are matched by position only, so an element missing mid-column moves later cells of
     // that column up a row; only the short tail gets strDefault.
     if (aList.length > iRow)
      aRows[iRow] += aList[iRow];
     else
      aRows[iRow] += strDefault;
    }
   }
   return aRows;
  }
}
