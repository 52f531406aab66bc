package org.lordano.java.xml;

import java.util.Properties;
import java.util.Vector;

/**
 * The XMLObject class represents a single node in a tree structure that
 * holds an XML format definition in large or small piece(s).
 *
 * Each node can hold an XML tag name, optional attributes, any data
 * in text form, along with a link to a parent, sibling, or child node.
 * Use these pointers to create a tree representation of XML data.
 *
 * The pointer to the next object refers to the next "sibling" in a chain
 * of items attached to a parent object. To preserve the order of items,
 * add new children to the <u>end</u> of any sibling chain you have
 * created; they can then be found in order by getting the first child
 * and continuing with each sibling's <code>getNextObject()</code>.
 *
 * @see XMLHandler
 **/
public class XMLObject
{
	/**
	 * This type represents a prolog tag.
	 **/
	public static final int PROLOG		= 1;

	/**
	 * This type represents a comment string or some other non standard
	 * XML definition.
	 **/
	public static final int DEFINITION	= 2;

	/**
	 * This represents a regular XML tag.
	 **/
	public static final int ELEMENT		= 3;

	/**
	 * This represents an XML field that has no value, describes empty field.
	 **/
	public static final int EMPTY		= 4;

	/**
	 * This represents an unknown tag type.
	 **/
	public static final int UNKNOWN		= 0;

	// Type of tag; initialized to UNKNOWN, and given a value as
	// an object is loaded by a class that creates them.
	private int iTagType;

	// The tag itself.
	private String strTag;

	// The attributes in XMLText format, first Name, then value.
	private Vector vAttrName;
	/**
	 * vAttrName and vAttrValue are parallel: the value for the name at index i sits at index i.
	 * Every change must touch both vectors at the same index.
	 */
	private Vector vAttrValue;

	// The tag text with no sub tags, if any.
	private String strText;

	// The pointer to the next "sibling" of this one, if any. A chain
	// of siblings has the same parent.
	private XMLObject objSibling;

	// The pointer to the first of n children, if any exist.
	private XMLObject objChild;

	// The pointer to a parent node, if any exists. There are NO parent
	// nodes in an XML object in the standard sense, but class users may
	// find them helpful to navigate a tree.
	private XMLObject objParent;

	//=========================    INITIALIZATION    ========================

	/**
	 * Initializes all fields to empty or <code>null</code> values.
	 **/
	private void initFields()
	{
		iTagType 				= UNKNOWN;
		strTag 						= "";
		vAttrName 			= new Vector(5);
		vAttrValue 			= new Vector(5);
		// Text starts empty rather than null, so getText() can copy it and addText() can append to
		// it.
		strText 					= "";
		objSibling 			= null;
		objChild 					= null;
		objParent 				= null;
	}

	/**
	 * This method constructs a new XMLNode based on a type passed in.
	 * Initially no siblings or children are created or assigned,
	 * and fields are initialized to something other than null.
	 *
	 * @param iType
	 * 	 	type to assign, one of: PROLOG, DEFINITION, ELEMENT, EMPTY, UNKNOWN
	 **/
	public XMLObject(int iType)
	{
		initFields();
		iTagType = iType;
	}

	/**
	 * This method constructs a new XMLNode based on a tag String
	 * and type passed in. Initially no siblings or children are
	 * created or assigned.
	 *
	 * @param tag
	 * 	 	tag String to assign
	 * @param iType
	 * 	 	type to assign, one of: PROLOG, DEFINITION, ELEMENT, EMPTY, UNKNOWN
	 **/
	public XMLObject (String tag, int iType)
	{
		initFields();
		// new String(tag) throws NullPointerException on a null tag, so a tag is required here.
		strTag = new String(tag);
		iTagType = iType;
	}

	//===========================     ACCESS     ===========================

	/**
	 * This method returns a copy of this object's tag.
	 **/
	public final String getTag()
	{
		return (new String(strTag));
	}

	/**
	 * This method returns this object's type, one of: PROLOG, DEFINITION,
	 * ELEMENT, EMPTY. If this object has no type assigned, the return value
	 * is UNKNOWN.
	 *
	 * @return the type assigned
	 **/
	public final int getType()
	{
		return (iTagType);
	}

	/**
	 * This method returns a copy of this object's text - it is
	 * preferable to use this method rather than to access text directly.
	 *
	 * @return the text of this object
	 **/
	public final String getText()
	{
		return (new String(strText));
	}

	/**
	 * This method returns the value of a key passed in, or null if
	 * that key was never defined for this object's tag. A key ending
	 * with "*" is a wildcard: the value of the first attribute whose
	 * name starts with the part before the "*" is returned.
	 *
	 * @param key a key value to test
	 * @return the value attached to that key
	 **/
	public final String getAttr(String key)
	{
		String str = null;
		// key must not be null, since endsWith() is called on it directly.
		if (key.endsWith("*")) {
			str = findAttrWild(key);
		}
		else {
			str = findAttr(key);
		}
		return (str);
	}

	/**
	 * This method returns the value of a key passed in, or a
	 * default value if that key was never defined for this
	 * object's tag! If you think you'll need to know if that
	 * key is present, use a null value for the default, and test
	 * with a null value yourself when you use this method.
	 * Key values can be wildcard values.
	 *
	 * @param key a key value to test
	 * @param strDef the default value
	 * @return the value attached to that key, or the default value
	 **/
	public String getAttr(String key, String strDef)
	{
		String str = getAttr(key);
		if (str == null) {
			return (strDef);
		}
		return (str);
	}

	/**
	 * Returns a value that goes with an attribute name. Assumes
	 * complete attribute name passed in.
	 **/
	private String findAttr(String key)
	{
		boolean bFound = false;
		int i = 0;
		String strValue = null;
		while (i < vAttrName.size() && bFound == false) {
			// Names match case-sensitively and the first hit wins. insertAttr() keeps names
			// unique, so there is at most one hit.
			if (key.equals((String)vAttrName.elementAt(i))) {
				strValue = (String)vAttrValue.elementAt(i);
				bFound = true;
			}
			i++;
		}
		return (strValue);
	}

	/**
	 * Returns a value that goes with an attribute name only 
	 * up to the "*" char in an attribute name. Allows wildcards
	 * at the end of attribute names searched for.
	 **/
	private String findAttrWild(String key)
	{
		boolean bFound = false;
		int i = 0;
		String strValue = null;
		// Only the text before the first '*' is compared as a prefix; "data*" matches "data-id".
		// With several matches, the one set earliest wins.
		String strKey = key.substring(0, key.indexOf("*"));
		while (i < vAttrName.size() && bFound == false) {
			if (((String)vAttrName.elementAt(i)).startsWith(strKey)) {
				strValue = (String)vAttrValue.elementAt(i);
				bFound = true;
			}
			i++;
		}
		return (strValue);
	}

	/**
	 * Sends back <i>all</i> attributes(!) of the object in question.
	 * The Properties object is filled with Name, Value pairs in it's
	 * String properties. If none exist, no values are added, and an
	 * empty Properties object is returned.
	 *
	 * @return all attributes in a Properties collection
	 **/
	public final Properties getAttrs()
	{
		// A new Properties object is built on each call, so changing it does not change this
		// node's attributes.
		Properties prpAttr = new Properties();
		int i = 0;
		while (i < vAttrName.size()) {
			prpAttr.put((String)vAttrName.elementAt(i),
									(String)vAttrValue.elementAt(i));
			i++;
		}
		return (prpAttr);
	}

	// Send back this object's next object in a sibling chain, if
	// one was previously set. If none was set, sends null.
	public final XMLObject getNextObject()
	{
		return(objSibling);
	}

	// Send back this object's first child, if
	// one was previously set. If none was set, sends null.
	public final XMLObject getChildObject()
	{
		return (objChild);
	}

	// Send back this object's parent, if one was previously set.
	// If none was set, sends null.
	public final XMLObject getParentObject()
	{
		return(objParent);
	}

	//========================     SETUP METHODS     ========================

	/**
	 * This method sets the type of object. Values are constants defined
	 * in this class, and are PROLOG, DEFINITION, ELEMENT, EMPTY, UNKNOWN.
	 * Note that only ELEMENT objects accept text and children.
	 *
	 * @param iType
	 * 	 	value to assign to this object's type field.
	 **/
	public final void setType(int iType)
	{
		iTagType = iType;
	}

	/**
	 * This method sets the tag value of the object. The tag must
	 * not be null.
	 *
	 * @param str
	 * 	 	value to assign to this object's tag field.
	 **/
	public final void setTag(String str)
	{
		strTag = new String(str);
	}

	/**
	 * This method adds to the object's text. Does not delete any text.
	 * No modifications can take place if this object is not of type
	 * ELEMENT, and attempts to set this object's text where type is not
	 * ELEMENT type will be silently ignored.
	 *
	 * @param str
	 * 	 	value to add to this object's text field.
	 **/
	public final void addText(String str)
	{
		// Only text from ELEMENT objects is kept.
		if (iTagType == XMLObject.ELEMENT) {
			// Repeated calls concatenate: "ab" followed by "c" gives "abc".
			strText += str;
		}
	}

	/**
	 * This method sets/changes the object's text. Does not add to text.
	 * No modifications can take place if this object is not of type
	 * ELEMENT, and attempts to set this object's text where type is not
	 * ELEMENT type will be silently ignored.
	 *
	 * @param str
	 * 	 	value to assign to this object's text field.
	 **/
	public final void setText(String str)
	{
		if (iTagType == XMLObject.ELEMENT) {
			strText = str;
		}
	}

	/**
	 * This method sets an attribute value for the object. If the
	 * attribute does not exist, one will be added. If the value
	 * is null, an empty value is stored for that attribute. A null
	 * key is ignored.
	 *
	 * @param key
	 *            a keyholder value, must be same as original case
	 * @param val
	 *            the value that goes along with the key
	 **/
	public final void setAttr(String key, String val)
	{
		if (key != null) {
			if (val == null) {
				// A null value is stored as an empty string, so getAttr() never returns null for a
				// name that was set.
				insertAttr(key, "");
			}
			else {
				insertAttr(key, val);
			}
		}
	}

	/**
	 * Used internally to store an attribute value and it's name.
	 * If you wish to influence these attributes, use them only
	 * through the methods getAttr(), setAttr().
	 **/
	private void insertAttr(String key, String val)
	{
		// The IMPORTANT data here is not the name, it's
		// the index it appears at in the vector, and the
		// matching index there is a name <--> value pair.
		int i = vAttrName.indexOf(key);
		if (i < 0) {
			// Insert new name/value pair.
			vAttrName.addElement(key);
			vAttrValue.addElement(val);
		}
		else {
			// Insert changed name/value pair.
			vAttrValue.setElementAt(val, i);
		}
	}

	// This method establishes the "next sibling" of this object,
	// whatever it may be.
	public final void setNextObject(XMLObject obj)
	{
		objSibling = obj;
		// Only the immediate sibling gets this node's parent, not the rest of its chain. This
		// node's parent must already be set for it to be passed on.
		if (objSibling != null) {
			// The new sibling shares this object's parent.
			objSibling.setParentObject(getParentObject());
		}
	}

	/**
	 * This method establishes the "first child" of this object,
	 * whatever it may be, replacing any previous first child.
	 * If the object passed in is null, a pointer which was
	 * previously valid is removed, e.g., you may use this method
	 * to remove all the children of this node if that is desired.
	 * You probably ought to consider using a call to
	 * <code>dropChildObject()</code> to more specifically target
	 * a child item you wish deleted.
	 *<br><br>
	 * Only objects of type ELEMENT accept children; otherwise
	 * the call is ignored.
	 **/
	public final void setChildObject(XMLObject obj)
	{
		if (iTagType == XMLObject.ELEMENT) {
			// Only the new first child gets this node as parent; any siblings already linked
			// behind it keep their own parent links.
			objChild = obj;
			if (objChild != null) {
				// Assign this object as the parent of
				// the child object.
				objChild.setParentObject(this);
			}
		}
	}

	/**
	 * This method adds a child to this object as its <i>first</i>
	 * child; any previous children become its siblings. It is up
	 * to the caller to ensure that no duplicates etc., are added
	 * where they might do harm.
	 *
	 * @param obj an XMLObject to add a parent's child branch
	 **/
	public final void addChildObject(XMLObject obj)
	{
		addChildObject(obj, false);
	}

	/**
	 * This method adds a child to this object. If no children
	 * previously existed it becomes the first child. Otherwise,
	 * this new XMLObject is added to the <u>end</u> of the list
	 * of sibling children if bAfter is true, or to the beginning
	 * if it is false. If the param passed in is <code>null</code>,
	 * or this object is not an ELEMENT, then no action will be taken.
	 *
	 * @param obj an XMLObject to add a parent's child branch
	 * @param bAfter true append to end of list, false prepend to beginning
	 **/
	public final void addChildObject(XMLObject obj, boolean bAfter)
	{
		// The current first child is read before any change, because the prepend branch replaces
		// it and then links it behind the new node. Without this copy the old children would be
		// lost.
		XMLObject objChild = getChildObject();

		if (iTagType != XMLObject.ELEMENT) {
			// Don't add objects to items that aren't full XML tags!
			return;
		}

		if (obj == null) {
			// Do NOT allow null's through this barrier...
			return;
		}

		if (bAfter) {
			if (objChild != null) {
				// First search for the end of the line. Get
				// next object, until null...
				XMLObject xmlPrev = null;
				// The walk ends with xmlPrev on the last child. setNextObject() then gives obj
				// that child's parent, and any chain obj already has is appended along with it.
				XMLObject xmlLast = objChild;
				while (xmlLast != null) {
					xmlPrev = xmlLast;
					xmlLast =  xmlLast.getNextObject();
				}
				// Ok, stuff it in at the end.
				xmlPrev.setNextObject(obj);
			}
			else {
				// No child, simply add this object as this node's child.
				setChildObject(obj);
			}
		} // End, add to end of list.
		else {
			// Ok, if there was no previous child
			// this becomes the first one, if there was
			// anything else there, it becomes the sibling
			// of this object.
			setChildObject(obj);
			// setChildObject() runs first so obj already has this node as parent when
			// setNextObject() passes that parent on to the old first child. Any chain obj had of
			// its own is cut off, so only obj itself is prepended.
			obj.setNextObject(objChild);
		} // End, stick in at front of list.
	}

	/**
	 * This method establishes the parent of this object.
	 *
	 * Note that the <i>only</i> allowable types for parents
	 * are of type ELEMENT (or null). Anything else
	 * is ignored.
	 **/
	public final void setParentObject(XMLObject obj)
	{
		// Only an ELEMENT can be a parent.
		if (obj == null || obj.getType() == XMLObject.ELEMENT) {
			// A parent that is not an ELEMENT is ignored, and the earlier parent link stays in
			// place.
			objParent = obj;
		}
	}

	/**
	 * This method removes the given object from this object's
	 * chain of children and clears its sibling link. The user
	 * will decide if the removed node is referenced anywhere else.
	 * If the object is not one of the children, nothing happens.
	 *
	 * @param obj the child to remove
	 * @see #getChildObject()
	 **/
	public final void dropChildObject(XMLObject obj)
	{
		XMLObject last = null;
		// Children are compared by identity, not equals(), so only the very node passed in is
		// removed.
		XMLObject next = getChildObject();
		if (next == null) {
			return;
		}
		// Keep looking until one of the children down
		// the list matches this object, remembering the
		// child just before it.
		while (next != null && next != obj) {
			// Continue search...
			last = next;
			next = next.getNextObject();
		}
		if (next != null) {
			// This code can't be executed unless
			// this was a valid search...
			if (last == null) {
				// The first child is removed; its
				// sibling becomes the first child.
				setChildObject(next.getNextObject());
				// Here next is obj itself, since the loop stopped on identity. Clearing its link
				// detaches it from the rest of the chain.
				obj.setNextObject(null);
			}
			else {
				// Link the previous node past the
				// removed child, and clear the removed
				// child's "next" pointer.
				last.setNextObject(next.getNextObject());
				obj.setNextObject(null);
			}
		}
	}
	
	//==================     METHODS FOR MODIFYING CONTENT     ================

	/**
	 * This method removes an attribute name/value pair from this
	 * object, given the name of the attribute, with no change to
	 * any other alignment of objects in a tree structure.
	 **/
	public final void dropAttr(String strAttr)
	{
		int i = vAttrName.indexOf(strAttr);
		if (i >= 0) {
			// gets the attr and value itself...
			vAttrName.remove(i);
			// Removing at the same index from both vectors keeps names and values paired.
			vAttrValue.remove(i);
		}
	}

	//======================      TEXT DISPLAY METHODS      ======================

	/**
	 * This method returns the display name value from the attributes
	 * assigned to this object. If that value is null or empty,
	 * this method will return the value "unknown".
	 **/
	@Override
	public String toString()
	{
		String str = getAttr("display");

		// When the "embedded" prefix is trimmed below, nine characters are cut: the eight of
		// "embedded" and one separator. So "embedded:Main" shows as "Main", and "embedded" as "".
		if (str == null || str.equals(""))
			str = "unknown";
		// Trim off the "embedded" prefix and its separator.
		if (str.startsWith("embedded"))
			str = str.substring(Math.min(9, str.length()));
		return (str);
	}

	/**
	 * This method builds and returns a description of this object's
	 * type, tag, text, links and attributes in text format.
	 **/
	public String toString(boolean testing)
	{
		int i;
		String strSep = System.getProperty("line.separator");
		boolean bForeSibs = false;

		// for ease of reading output...
		String str = new String("Type=" + iTagType + ", " +
		                        "Tag=\"" + strTag + "\", " +
		                        "Text=\"" + strText + "\", " +
		                        strSep);
		// A node that is not its parent's first child must have earlier siblings, so it counts as
		// having siblings even when objSibling is null.
		if (getParentObject() != null)
			bForeSibs = (getParentObject().getChildObject() != this);
		if (bForeSibs || objSibling != null)
			str += "has siblings, " + strSep;
		else
			str += "no siblings, " + strSep;
		if (objChild == null)
			str += "no children, " + strSep;
		else
			str += "has children, " + strSep;
		str += "attributes: " + strSep;
		// Attributes are listed in the order they were first set.
		for (i = 0; i < vAttrName.size(); i++) {
			String strName = (String)vAttrName.elementAt(i);
			String strValue = (String)vAttrValue.elementAt(i);
			str += strName + "=\"" + strValue + "\"" + strSep;
		}

		return (str);
	}
}
