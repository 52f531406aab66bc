package org.lordano.java.xml;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class is designed to deal with XML text. Is can be instantiated
 * from a String containing XML text, or from an XMLObject, and is used
 * to represent, and to work with, data in XML format.
 *
 * The methods defined in this class allow access to data stored in
 * XMLObject objects by path.
 *
 * See each method for details.
 **/
public class XMLHandler
{
	// The head node of all data - initialized with either the 1st node
	// of the XMLObject passed in, or with the 1st node generated from
	// parsing data in a String passed in.
	protected XMLObject objObj;

	// Spaces used to indent XML in getXML().
	static final String spaces = "                                                                                                                        ";

	//=========================    INITIALIZATION    ========================

	/**
	 * Initializes all fields to <code>null</code>.
	 **/
	private void initFields()
	{
		objObj = null;
	}

	/**
	 * Constructs a class where all fields are set to null.
	 **/
	public XMLHandler()
	{
		initFields();
	}

	/**
	 * Constructs a class from text in a String. The text passed in must
	 * be proper XML text; otherwise, an XMLException will be thrown.
	 * 
	 * @param strXML
	 *        <code>String</code> containing XML text
	 * @exception XMLException
	 * @see XMLException
	 **/
	public XMLHandler(String strXML) throws XMLException
	{
		// The no-argument constructor runs first so objObj starts null; if parsing then throws,
		// the constructor fails and no handler is returned.
		this();
		setXMLText(strXML);
	}


	/**
	 * Creates a new XMLHandler and adds the XMLObject passed in as member 
	 * data. Strictly there is no check being done to ensure that the object
	 * is valid XML, although of course it should be.
	 * 
	 * @param obj
	 * 	     XMLObject to load the XMLHandler with
	 */
	public XMLHandler(XMLObject obj) 
	{
		this();
		setXMLObject(obj);
	}

	//=========================    CONFIGURATION    =========================

	public final void setXMLObject(XMLObject obj)
	{
		// The node is kept by reference, so later changes to that tree show up in this handler.
		// Passing null makes getObject() return null and getXMLText() return <null/>.
		objObj = obj;
	}

	/**
	 * Sets this object as if it were just constructed with this XML text.
	 * The text passed in must be proper XML text; otherwise, an XMLException
	 * will be thrown.
	 * 
	 * @param strXML
	 *        <code>String</code> containing XML text
	 * @exception XMLException
	 * @see XMLException
	 **/
	public final void setXMLText(String strXML) throws XMLException
	{
		XMLParser parser = new XMLParser();

		if (strXML == null) {
			throw new XMLException ("Handler02: "
							+ "Given XML text is null.");
		}
		// Anything shorter than the shortest document, "<a/>" of four characters, is rejected
		// before parsing.
		if (strXML.length() < 4) {
			throw new XMLException ("Handler03: "
							+ "Given XML text is impossibly short, "
							+ "or empty.");
		}
		try {
			// The head node is replaced only when parse() returns. On an XMLException the
			// assignment is skipped, so the handler keeps whatever tree it held before.
			objObj = parser.parse(strXML);
		}
		catch (XMLException e) {
			// Cleanup and throw to caller.
			throw e;
		}
		finally {
			parser = null;
		}
	}

	//===========================     ACCESS     ===========================

	/**
	 * @return the XML object (partial)
	 */
	public final XMLObject getXMLObject()
	{
		return objObj;
	}
	
	/**
	 * This method returns a String containing all XML data associated with
	 * this object, following siblings of the root node only if requested,
	 * with line separators and indents.
	 * 
	 * @param bShowSibs
	 *        <code>true</code> to include siblings of the root node
	 * @return XML text
	 * @see #getXMLText(boolean, boolean)
	 **/
	public final String getXMLText(boolean bShowSibs)
	{
		return getXMLText(0, bShowSibs, true);
	}

	/**
	 * Same as getXMLText(boolean), but the caller may drop line separators and indents. With
	 * bUseEOL false the whole tree comes back on one line.
	 */
	public final String getXMLText(boolean bShowSibs, boolean bUseEOL)
	{
		return getXMLText(0, bShowSibs, bUseEOL);
	}

	//=========================     MORE ACCESS     ========================

	/**
	 * This method returns a String containing all XML data associated with
	 * this object, starting at the given indent level.
	 * 
	 * @param iLevel
	 *        the indent level to start at
	 * @param bShowSibs
	 *        <code>boolean</code> to flag following sibling links
	 * @param bUseEOL
	 *        <code>boolean</code> to flag use of line separators and indents
	 *
	 * @return XML text
	 * @see #getXMLText
	 **/
	private final String getXMLText(int iLevel, boolean bShowSibs, 
			boolean bUseEOL)
	{
		// Call the recursive routine.
		return getXML(objObj, iLevel, bShowSibs, bUseEOL);
	}

	/**
	 * This internal routine is used to format, and return, an
	 * XMLObject structure in XML text form. Children are always
	 * included recursively; the calling code decides whether the
	 * siblings of the given node are included.
	 *
	 * The level is used to indent all lines for a given level in
	 * the XML text. The level passed in should be the root node,
	 * when called from getXMLText().
	 *
	 * If siblings are to be shown, they will be show at the same
	 * level as this node.
	 * 
	 * @param obj
	 *        must not be <code>null</code>
	 * @param iLevel
	 *        the level to start execution at
	 * @param bShowSibs
	 *        indicate a sibling chain is to be included in the text
	 * @param bUseEOL
	 *        indicate line separators and indents are to be used
	 * @return the resulting XML text
	 **/
	private final String getXML(XMLObject obj, int iLevel, boolean bShowSibs, 
			boolean bUseEOL)
	{
		StringBuffer buf = new StringBuffer(4096);
		// Each level indents by three spaces, so level 2 gives six. The depth is bounded by the
		// length of spaces, since substring() throws once iLevel * 3 exceeds it.
		String indent = spaces.substring(0, iLevel * 3);
		Properties prp = null;
		String strSep = System.getProperty("line.separator");
		String strGap = "   ";

		// The test is on the head node, so an empty handler prints <null/> instead of any tag.
		if (objObj == null) {
			return ("<null/>");
		}
		prp = obj.getAttrs();
		// If no EOL, use no indents or separators.
		if (!bUseEOL) {
			strSep = "";
			indent = "";
			strGap = "";
		}
		// Display the opening tag.
		buf.append(indent);
		buf.append("<");
		buf.append(obj.getTag());

		// Display attributes, if any.
		Enumeration enm = prp.propertyNames();
		while (enm.hasMoreElements()) {
			String name = (String) enm.nextElement();
			buf.append(" ");
			buf.append(name);
			buf.append("=\"");
			buf.append(prp.getProperty(name));
			buf.append("\"");
		}
		//  Wrap up this XML tag.
		if (obj.getType() == XMLObject.EMPTY) {
			// The easy way - it's just an empty token.
			buf.append("/>");
			buf.append(strSep);
			// If showing siblings, go get the next object.
			if (bShowSibs && obj.getNextObject() != null) {
				// A sibling is written at the same level as this node. The recursive call passes
				// true, so the rest of the chain follows too.
				buf.append(getXML(obj.getNextObject(), iLevel, true, bUseEOL));
			}
		}
		else {
			buf.append(">");

			// If this object has children, insert separators;
			// otherwise, append text at the end of this tag.
			if (obj.getChildObject() != null) {
				buf.append(strSep);
			}
			// If there is text, add it to the output.
			if (obj.getText() != null && obj.getText().length() > 0) {
				// If there are children, it looks better to
				// indent the text so it aligns with them.
				if (obj.getChildObject() != null) {
					buf.append(indent);
					buf.append(strGap);
				}
				buf.append(obj.getText());
				if (obj.getChildObject() != null) {
					buf.append(strSep);
				}
			}
			if (obj.getChildObject() != null) {
				// Children go one level deeper and always bring their whole sibling chain.
				// bShowSibs only decides whether siblings of the starting node are written.
				buf.append(getXML(obj.getChildObject(), iLevel + 1, 
						true, bUseEOL));
			}
			// If this object has children, append an <indent> and
			// the closing tag; otherwise just add the closing tag.
			if (obj.getChildObject() != null) {
				buf.append(indent);
			}
			// Stick on the closing tag.
			buf.append("</");
			buf.append(obj.getTag());
			buf.append(">");
			buf.append(strSep);

			// If showing siblings, find and display any. The deal
			// is to get the next object, the start the whole routine
			// again at this level.
			if (bShowSibs && obj.getNextObject() != null) {
				buf.append(getXML(obj.getNextObject(), iLevel, 
						true, bUseEOL));
			}
		}

		return (buf.toString());
	}

	/**
	 * True when the path resolves to a node, under the same path rules as getObject().
	 */
	public boolean hasField(String strPath)
	{
		return (getObject(strPath) != null);
		
	}
	
	/**
	 * True only when the path resolves and that node holds the attribute. A name ending in '*' is
	 * matched as a prefix by XMLObject.getAttr().
	 */
	public boolean hasAttr(String strPath, String attr)
	{
		boolean bOKSoFar = false;
		
		XMLObject obj = getObject(strPath);
		if ((obj != null) && (obj.getAttr(attr) != null))
			bOKSoFar = true;
		
		return (bOKSoFar);
	}
	
	/**
	 * Returns -1 when the handler holds no tree, and 0 when the path finds nothing or contains no
	 * '/'. Otherwise it counts the found node and its following siblings whose tag equals the last
	 * path segment, ignoring case.
	 */
	public int countFields(String strPath)
	{
		if (objObj == null)
			return (-1);
		
		// Number of objects of the required name.
		int iCount = 0;
		
		// Used to search for objects...
		XMLObject objNext = null;
		
		// Search for the required object, using the path standard
		// used to find stuff generally...
		objNext = getObject(strPath);
		if (objNext != null)
		{
			// If found, track down the siblings of the argument.
			int iLoc = strPath.lastIndexOf("/");
			if (iLoc >= 0)
			{
				// Found the tag - now find all other such tags,
				// and count...
				String strTag = strPath.substring(iLoc + 1);
				for (; objNext != null; objNext =
					objNext.getNextObject())
				{
					// Check the tag of the object...
					if (objNext.getTag().equalsIgnoreCase(strTag))
						// Matches - increment.
						iCount++;
				}
			}
		}
		
		return (iCount);
	}

	/**
	 * The format to access an <code>XMLObject</code> is as follows:
	 * <code>
	 * <br>   ROOT/field#1/field.attr=value/...
	 * </code>
	 * Path elements are separated by '/'. A "#n" suffix selects the
	 * n-th (zero based) sibling with that tag name, and a ".attr" or
	 * ".attr=value" suffix selects the first sibling with that tag
	 * having the given attribute (and value). An escaped "%2F" in the
	 * attribute part stands for '/'. A leading '/' moves to the child
	 * of the root object first; "+" moves to the child and "-" to the
	 * parent of the current object. Tag names are matched case
	 * insensitively.
	 * 
	 * 
	 * @param strPath
	 * @return the object found at that path, or <code>null</code>
	 **/
	public final XMLObject getObject(String strPath)
	{
		if (objObj == null)
			return (null);
		if (strPath == null)
			return (null);
		strPath = strPath.trim();			// Do a global trim...
		// A lone "/" finds nothing, while an empty or all-blank path returns the head node itself.
		if (strPath.equals("/"))
			return (null);
		// No path means the root object is what they
		// wanted all along...
		if (strPath.length() == 0)
			return (objObj);

		//   ROOT/field[opt]/field[opt]/...
		
		// StringTokenizer skips empty tokens, so "a//b" reads as "a/b" and a leading '/' yields no
		// token. The leading slash is handled below by inserting a "+" step.
		StringTokenizer sTok = new StringTokenizer(strPath, "/");
		int iTokNum = sTok.countTokens();

		int iStart = 0;
		String[] aTok = null;
		int[] aCount = null;
		String[] aAttr = null;
		// The charAt(0) test below is reached only with a non-empty path, because the empty case
		// returned above.
		// Allow child +, parent - and sibling * ref's.
		if (strPath.charAt(0) == '/') {
			// Pretend there is a leading + from the parent...
			iTokNum++;
			aTok = new String[iTokNum];
			aCount = new int[iTokNum];
			aAttr = new String[iTokNum];
			// The extra "+" step moves the search to the children of the head node first. That is
			// how "/item" finds item among the root's children without naming the root; the loop
			// then fills from index 1.
			aTok[0] = "+";
			aCount[0] = 0;
			iStart = 1;
		}
		else {
			// No leading token value, use arrays with no added
			// element.
			aTok = new String[iTokNum];
			aCount = new int[iTokNum];
			aAttr = new String[iTokNum];
		}

		// Get each token in turn and create a tag path for
		// the search to follow. Tokens are separated by '/',
	    // so the search wants to follow the XML tag structure
	    // down/through a search (kinda like a database, where
	    // tag.subtag ... tag.subtag.subtag). Each one of these
	    // tags is searched with the whole family tree passed
	    // in, with the list of tag names created here...
		int i;
		int iLoc;
		for (i = iStart;i < iTokNum; i++)
		{
			// Now clean the tag after indexing, if any.
			aTok[i] = sTok.nextToken();
			aCount[i] = 0;			// Start with 0 index...
			aAttr[i] = "";			// Default no attribute...
			// The index is cut off before the attribute is looked at. In "item.id=7#2" the index
			// is 2 and the attribute part is "id=7"; in "item#2.id" the text after '#' is not a
			// number, so the index falls back to 0.
			iLoc = aTok[i].indexOf("#");
			if (iLoc >= 0) {
				// Found one of these. Parse the index...
				int iCount = 0;
				try {
					iCount = Integer.parseInt(aTok[i].substring(iLoc + 1));
				}
				catch (NumberFormatException e) {
					// A non-numeric index becomes 0, the first match. A negative one such as "#-1"
					// parses and then finds nothing.
					iCount = 0;
				}
				aCount[i] = iCount;
				// Now chop the index off...
				aTok[i] = aTok[i].substring(0, iLoc);
			}
			// Locate the attribute part of the token...
			iLoc = aTok[i].indexOf(".");
			// Only the first '.' splits tag from attribute, so the attribute part may itself
			// contain dots. A tag name containing '.' cannot be addressed.
			if (iLoc >= 0) {
				// Yes Virginia, there is an attribute reference...
				aAttr[i] = aTok[i].substring(iLoc + 1);
				// Now strip the attr reference off the token...
				aTok[i] = aTok[i].substring(0, iLoc);
				// Convert escaped forward slashes back...
				iLoc = Math.max(aAttr[i].indexOf("%2F"), 
						aAttr[i].indexOf("%2f"));
				while (iLoc >= 0)
				{
					aAttr[i] = aAttr[i].substring(0, iLoc) + 
							"/" + aAttr[i].substring(iLoc + 3);
					iLoc = Math.max(aAttr[i].indexOf("%2F"), 
							aAttr[i].indexOf("%2f"));
				}
			}
		}

		// The search starts at the head node and its siblings, so the first step is matched
		// against the root tag itself, not its children.
		return (searchPath(objObj, aTok, aCount, aAttr, 0));
	}
	
	
	//====================   PATH SEARCH - WORKER METHODS   =================

	/**
	 * Used to search a tag path. Returns the object at that path
	 * end point, or null if not found. Walks the object chain in
	 * a twisty little maze recursively looking for tag names in 
	 * the path by following siblings and children.
	 * 
	 * @param obj
	 *            the first object searched with this call
	 * @param aTok
	 *            an array of target tag names
	 * @param aCount
	 *            each tag index in the search
	 * @param aAttr
	 *            each attribute in the search
	 * @param iIndex
	 *            the start point of the tag search in the arrays
	 * @return the XMLobject that contains the target data
	 **/
	private final XMLObject searchPath(XMLObject obj, 
			String[] aTok, int[] aCount, String[] aAttr, int iIndex)
	{
		XMLObject objFound = null;
		XMLObject objThis = null;
		XMLObject objNext = null;

		// Return the found object if there is no more.
		// This could be the WHOLE thing! Account for that.
		if (iIndex == aTok.length) {
			return (obj);
		}

		// Tags are compared in lower case on both sides, so "Item" and "ITEM" match the same
		// nodes.
		String strTarget = aTok[iIndex].toLowerCase();
		if (strTarget.equals("+")) {
			// This is an order to move to the CHILD of
			// this object. An error (null) will be 
			// generated if there are no children...
			iIndex++;
			if (obj.getChildObject() == null) {
				return (null);
			}
			// After a tag match the search is already among that node's children, so a "+" step
			// goes one level further. For example, "ROOT/+" gives the first child of ROOT's first
			// child.
			return (searchPath(obj.getChildObject(), 
					aTok, aCount, aAttr, iIndex));
		}
		if (strTarget.equals("-")) {
			// This is an order to move to the PARENT of
			// this object. An error (null) will be 
			// generated if there is no parent.
			iIndex++;
			if (obj.getParentObject() == null) {
				return (null);
			}
			// A "-" step needs a parent link. Nodes whose parent was never set end the search with
			// null.
			return (searchPath(obj.getParentObject(), 
					aTok, aCount, aAttr, iIndex));
		}
		if (strTarget.equals("*")) {
			// Sibling references are not supported; nothing is found.
			return (objFound);
		}

		// Search for the tag with that index... Name
		// search is ALWAYS case insensitive.
		if (aAttr[iIndex].length() == 0) {

			// Just tag name and index - search siblings
			// first with the index provided.
			objNext = obj;
			int i = 0;
			// The loop runs aCount + 1 times, each pass finding the next sibling with the tag
			// after the previous hit. "#1" thus yields the second match; with fewer matches
			// objThis ends null.
			for (i = 0; i <= aCount[iIndex]; i++) {
				// Now find the next sibling with that tag name.
				objThis = objNext;
				while (objThis != null && 
						!objThis.getTag().toLowerCase().equals(strTarget)) {
					objThis = objThis.getNextObject();
				}
				// If null, quit the search here!
				if (objThis == null) {
					objNext = null;
				}
				else {
					// continue with next sibling!
					objNext = objThis.getNextObject();
				}
			}

			// Ok, we've found the last object in the list of
			// siblings with this name. Keep following tags in
			// order of the search sequence.
			objFound = objThis;
			iIndex++;
			if (objFound != null) {
				if (iIndex < aTok.length) {
					// A match with path steps still left but no children ends the whole search
					// with null rather than returning the match.
					if (objFound.getChildObject() != null) {
						return (searchPath(objFound.getChildObject(), 
							aTok, aCount, aAttr, iIndex));
					}
					else {
						return (null);
					}
				} // End, traverse search.
				return (objFound);
			} // End, object found.
			return (objFound);
		}

		// Ok we're searching against tag names AND
		// attributes. Aim for the first object with
		// the right attribute value, then continue
		// as if there had been no attr search at
		// all.
		boolean bFoundAttr = false;
		// The attribute part takes four forms: "name" needs the attribute to exist, "name=" needs
		// it to be empty, "name=value" needs that value, and "=value" never matches. The '#' index
		// is not used in this branch; the first sibling that fits wins.
		int iEqual = aAttr[iIndex].indexOf("=");
		String strAttr = null;
		String strValue = null;
		if (iEqual == -1) {
			// No ='s in there, check for optional
			// attribute *just* to exist.
			strAttr = aAttr[iIndex].toLowerCase();
			strValue = "";
		}
		else if (iEqual > 0) {
			// Attribute name followed by = and an optional value.
			strAttr = aAttr[iIndex].substring(0, iEqual).toLowerCase();
			if (iEqual + 1 == aAttr[iIndex].length()) {
				// nothing after the =, please, that's not a 
				// value use this value as a special case...
				strValue = "=$&=$&";
			}
			else {
				// Both this value and the stored value are lower-cased before comparing, so values
				// match ignoring case.
				strValue = aAttr[iIndex].substring(iEqual + 1).toLowerCase();
			}
		}
		else {
			// We do NOT accept names with = before
			// the first char of the name. That's junk
			// in the search and probably a mistake.
			strAttr = aAttr[iIndex].toLowerCase();
			strValue = null;
		}
		// This is what we can look for to get a match.
		objNext = obj;
		// Each pass checks the next sibling with the right tag. On a miss the search resumes after
		// it, and it stops at the first fit or at the end of the chain.
		while (bFoundAttr == false && objNext != null) {
			objThis = objNext;
			// First find next item with matching tag...
			while (objThis != null && 
					!objThis.getTag().toLowerCase().equals(strTarget)) {
				objThis = objThis.getNextObject();
			}
			// Then check it's attributes...
			if (objThis != null) {
				if (objThis.getAttr(strAttr) != null) {
					// Ok the tag is the same and the attribute
					// name is the same - what about the value?
					if (strValue == null) {
						// A search starting with = is junk,
						// so this isn't a match!
						bFoundAttr = false;
					}
					else if (strValue.equals("=$&=$&")) {
						// Special case for a search with an = sign
						// but no value: only an attribute with an
						// EMPTY value is a match.
						if (objThis.getAttr(strAttr).length() == 0) {
							bFoundAttr = true;
						}
						else {
							// no match!
							bFoundAttr = false;
						}
					}
					else if (strValue.length() > 0) {
						// Ok, we're looking for specific values
						// to match with a given child tag. See
						// if this one has a matching value...
						if (objThis.getAttr(strAttr).toLowerCase().equals(strValue)) {
							bFoundAttr = true;
						}
					}
					else {
						// If no value, the name match is enough,
						// so the answer is now "we found it!"
						bFoundAttr = true;
					}
				}
			} // End, if matched previous.
			// Now find the sibling passing on the search if we
			// were unsuccessful so far...
			if (objThis != null) {
				objNext = objThis.getNextObject();
			}
			else {
				objNext = null;
			}
		}
		if (bFoundAttr == false) {
			objFound = null;
		}
		else {
			objFound = objThis;
		}

		iIndex++;
		if (objFound != null) {
			// As in the tag-only branch, any remaining steps are searched among the match's
			// children.
			if (iIndex < aTok.length) {
				if (objFound.getChildObject() != null) {
					return (searchPath(objFound.getChildObject(), 
						aTok, aCount, aAttr, iIndex));
				}
				else {
					return (null);
				}
			} // End, traverse search.
			return (objFound);
		} // End, object found.
		return (objFound);
	}
}
