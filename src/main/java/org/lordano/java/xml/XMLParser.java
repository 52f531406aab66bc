package org.lordano.java.xml;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Hand-written XML parser: a state machine over a StringTokenizer whose delimiter set changes with
 * the state. Tag, attribute and entity names are lowercased and text whitespace is collapsed. All
 * parse state lives in fields, so one instance cannot run two parses at the same time.
 */
public class XMLParser {

    private boolean bTracing;

    private int stkMax;

    private int kError;
    private int kStart;
    private int kGotLt;
    private int kGotLtSl;
    private int kGotLtSlNm;
    private int kGotLtEx;
    private int kGotLtExEn;
    private int kGotLtExEnNm;
    private int kGotLtExEnNmSt;
    private int kGotLtExDoc;
    private int kGotLtExCmt;
    private int kGotLtNm;
    private int kGotLtNmSl;
    private int kGotAt;
    private int kGotAtEq;
    private int kGotAtEqSt;
    private int kText;
    private int kDone;
    private int kGotLtQu;
    private String aStates[];

    private int kTokEOF;
    private int kTokLt;
    private int kTokGt;
    private int kTokSl;
    private int kTokEx;
    private int kTokEq;
    private int kTokQu;
    private int kTokQt;
    private int kTokAm;
    private int kTokSm;
    private int kTokSp;
    private int kTokTb;
    private int kTokRt;
    private int kTokNl;
    private int kTokTx;
    private int kTokSt;
    private String strTargetChars;

    private StringTokenizer sTok;

    private int iState;
    private int iLastState;
    private int iType;
    private String strToken;
    private String strAttr;
    private String strValue;

    private boolean bStartingObj;

    private String kFullDelims;
    private String kCmtDelims;

    private String kTextDelims;

    private String kStringDelims;
    private String strDelims;

    private Properties prpSubs;
    private XMLObject objCurrent;
    private XMLObject objLast;
    private XMLObject objParent;

    private int iLine;

    private XMLParser.TokenNode ptrStart;

    private XMLParser.TokenNode ptrLast;

    private boolean bLastWasEntity;

    private String[] stkTag;
    private int tagCount;

    private XMLObject[] stkXML;
    private int xmlCount;

    private void init() {
        bTracing = false;

        stkMax = 40;

        // parse uses these state numbers as literals, so changing a value here alone does not
        // change its behaviour. aStates is indexed by state number, so its order must follow these
        // values.
        kError = 0;
        kStart = 1;
        kGotLt = 2;
        kGotLtSl = 3;
        kGotLtSlNm = 4;
        kGotLtEx = 5;
        kGotLtExEn = 6;
        kGotLtExEnNm = 7;
        kGotLtExEnNmSt = 8;
        kGotLtExDoc = 9;
        kGotLtExCmt = 10;
        kGotLtNm = 16;
        kGotLtNmSl = 17;
        kGotAt = 18;
        kGotAtEq = 19;
        kGotAtEqSt = 20;
        kText = 21;
        kDone = 22;
        kGotLtQu = 23;

        aStates = new String[]{
                "Error", "Start", "GotLt", "GotLtSl", "GotLtSlNm",
                "GotLtEx", "GotLtExEn", "GotLtExEnNm", "GotLtExEnNmSt", "GotLtExDoc",
                "GotLtExCmt", "GotLtExSo", "GotLtExSoCdt", "GotLtExSoCdtSo", "GotCdtSc",
                "GotCdtScSc", "GotLtNm", "GotLtNmSl", "GotAt", "GotAtEq",
                "GotAtEqSt", "Text", "Done", "GotLtQu"
        };

        // A single-character token's type is its position in strTargetChars plus one, so kTokLt to
        // kTokNl must keep the same order as that string.
        kTokEOF = 0;
        kTokLt = 1;

        kTokGt = 2;

        kTokSl = 3;

        kTokEx = 4;

        kTokEq = 5;

        kTokQu = 6;

        kTokQt = 7;

        kTokAm = 8;

        kTokSm = 9;

        kTokSp = 10;

        kTokTb = 11;

        kTokRt = 12;

        kTokNl = 13;

        kTokTx = 14;
        kTokSt = 15;

        strTargetChars = new String("<>/!=?\"&; \t\r\n");

        iState = 1;
        iLastState = 1;
        bStartingObj = false;
        // kCmtDelims is kFullDelims without '&', so inside comments and "<?...>" an ampersand is
        // not read as an entity reference.
        kFullDelims = new String(" \t\r\n<>/& !=?\"");
        kCmtDelims = new String(" \t\r\n<>/!=?\"");
        // Only '<' splits text, so whitespace, quotes and '&' stay inside the text token;
        // repeating the character changes nothing.
        kTextDelims = new String("<<<<<<<<<");
        kStringDelims = new String("\"");
        strDelims = kFullDelims;
        prpSubs = new Properties();

        objCurrent = null;
        objLast = null;
        objParent = null;

        iLine = 1;

        ptrStart = null;
        ptrLast = null;

        bLastWasEntity = false;

        // Both stacks must hold at least stkMax entries.
        stkTag = new String[40];
        tagCount = 0;

        stkXML = new XMLObject[40];
        xmlCount = 0;
    }
    private class TokenNode {

        String strTok;
        XMLParser.TokenNode ptrNext;

        private void initNode() {
            strTok = "";
            ptrNext = null;
        }

        private TokenNode() {
            initNode();
        }
    }

    public XMLParser() {
        init();
    }

    public final XMLObject parse(String strInput) throws XMLException {
        // Ring of the last ten tokens, shown as context in error messages
        TokenNode ptrNew = null;
        ptrStart = new TokenNode();
        ptrLast = ptrStart;
        // One head node plus nine more gives ten slots.
        for (int i = 1; i <= (3 * 3); i++) {
            ptrNew = new TokenNode();
            ptrLast.ptrNext = ptrNew;
            ptrLast = ptrNew;
        }

        // Closing the ring lets each token overwrite the oldest slot without allocating.
        ptrLast.ptrNext = ptrStart;

        String strErrMsg = "";
        // The delimiter set given here does not matter, because every read passes strDelims
        // explicitly.
        // A CR LF pair is read as one LF, so it counts one line.
        sTok = new StringTokenizer(strInput.replace("\r\n", "\n"), strDelims, true);

        // Every field is reset here, so one instance can parse several inputs in turn.
        iState = 1;
        iLastState = 1;
        bStartingObj = false;

        strDelims = kFullDelims;
        prpSubs = new Properties();

        objCurrent = null;
        objLast = null;
        objParent = null;

        iLine = 1;

        tagCount = 0;
        xmlCount = 0;

        // nextXMLToken can set the error state itself; case 0 then only records a message and the
        // loop ends.
        while (iState != 22 && iState != 0) {
            nextXMLToken();

            switch (iState) {
                case 0: {
                    strErrMsg = "getting next token";
                    break;
                }

                case 1: {
                    if (iType == 1) {
                        setState(2);
                    } else if (iType == 0) {
                        setState(22);
                    } else if (iType == 10) {
                    } else if (iType == 14) {
                        // stackTop returns "???" when no element is open. '?' is a delimiter, so
                        // no real tag name can equal it. Text outside every element is an error.
                        if (!stackTop().equals("???")) {
                            // Chunks are joined with one space unless the previous chunk was an
                            // entity, e.g. "a" then "b" gives "a b".
                            if (!bLastWasEntity && (objCurrent.getText().length() > 0)) {
                                objCurrent.addText(" ");
                            }
                            objCurrent.addText(clean(strToken));
                            bLastWasEntity = false;
                            strDelims = kTextDelims;
                            setState(21);
                        } else {
                            setState(0);
                            strErrMsg = "start";
                        }
                    } else if (iType == 15) {
                        if (stackTop().equals("???")) {
                            setState(0);
                        } else {
                            objCurrent.addText(strToken);
                            bLastWasEntity = true;
                        }
                    } else {
                        setState(0);
                        strErrMsg = "start";
                    }
                    break;
                }

                case 2: {
                    if (iType == 4) {
                        setState(5);
                    } else if (iType == 3) {
                        setState(3);
                    } else if (iType == 6) {
                        setState(23);
                        strDelims = kCmtDelims;
                    } else if (iType == 14) {
                        // Start and end tag names are both lowercased, so they match
                        // case-insensitively.
                        strToken = strToken.toLowerCase();
                        saveTag(strToken);
                        // The enclosing object (null for a top-level element) is saved so that the
                        // end tag can restore it.
                        pushXMLObject(objCurrent);
                        objCurrent = new XMLObject(3);
                        objCurrent.setTag(strToken);
                        if (objLast != null) {
                            // bStartingObj is true right after a start tag's '>', so the new
                            // element becomes objLast's first child. Otherwise it follows objLast
                            // as a sibling and shares its parent. The first element has no objLast
                            // and is linked to nothing.
                            if (bStartingObj) {
                                objLast.setChildObject(objCurrent);
                                objCurrent.setParentObject(objLast);
                            } else {
                                objLast.setNextObject(objCurrent);
                                objCurrent.setParentObject(objLast.getParentObject());
                            }
                        }
                        bStartingObj = false;
                        setState(16);
                    } else if (iType == 10) {
                    } else {
                        setState(0);
                        strErrMsg = "<";
                    }
                    break;
                }

                case 5: {
                    if (iType == 14) {
                        if ("entity".equals(strToken.toLowerCase())) {
                            setState(6);
                        } else if ("doctype".equals(strToken.toLowerCase())) {
                            setState(9);
                        } else if (strToken.startsWith("--")) {
                            setState(10);
                        } else {
                            setState(0);
                            strErrMsg = "<! not ENTITY";
                        }

                    } else if (iType == 10) {
                    } else {
                        setState(0);
                        strErrMsg = "<!";
                    }
                    break;
                }

                case 6: {
                    if (iType == 14) {
                        strAttr = strToken.toLowerCase();
                        setState(7);
                    } else if (iType == 10) {
                    } else {
                        setState(0);
                        strErrMsg = "<!ENTITY";
                    }
                    break;
                }

                case 7: {
                    if (iType == 15) {
                        strValue = strToken;
                        // Values are stored under the lowercased name, and references are
                        // lowercased too, so lookup ignores case. A repeated declaration replaces
                        // the earlier value.
                        prpSubs.put(strAttr, strValue);
                        setState(8);
                    } else if (iType == 10) {
                    } else {
                        setState(0);
                        strErrMsg = "<!ENTITY name";
                    }
                    break;
                }

                case 8: {
                    if (iType == 2) {
                        setState(1);
                    } else {
                        setState(0);
                        strErrMsg = "<!ENTITY name \"str\"";
                    }
                    break;
                }

                case 9: {
                    // Every token up to the next '>' is skipped; only end of input is an error.
                    if (iType == 2) {
                        setState(1);
                    } else if (iType == 0) {
                        setState(0);
                        strErrMsg = "<!DOCTYPE not closed";
                    }
                    break;
                }

                case 10: {
                    // Comment tokens are skipped up to the next '>' token. A quoted string resets
                    // strDelims to full, so the comment set is restored on each token.
                    if (iType == 2) {
                        strDelims = kFullDelims;
                        setState(1);
                    } else if (iType == 0) {
                        setState(0);
                        strErrMsg = "<!--comment not closed";
                    } else {
                        strDelims = kCmtDelims;
                    }
                    break;
                }

                case 16: {
                    if (iType == 14) {
                        strAttr = strToken.toLowerCase();
                        setState(18);
                    } else if (iType == 3) {
                        setState(17);
                    } else if (iType == 2) {
                        // After '>' the element's content is read, so only '<' splits tokens.
                        // objLast becomes the parent of the next element.
                        strDelims = kTextDelims;
                        objLast = objCurrent;
                        bStartingObj = true;
                        setState(21);
                    } else if (iType == 10) {
                    } else {
                        setState(0);
                        strErrMsg = "<tag";
                    }
                    break;
                }

                case 17: {
                    if (iType == 2) {
                        // Self-closing element: the parent is restored and the tag name popped,
                        // keeping both stacks in step.
                        objCurrent.setType(4);
                        objLast = objCurrent;
                        objCurrent = popXMLObject();
                        popTag();

                        strDelims = kTextDelims;
                        setState(21);
                    } else if (iType == 10) {
                    } else {
                        setState(0);
                        strErrMsg = "<tag.../";
                    }
                    break;
                }

                case 18: {
                    if (iType == 5) {
                        setState(19);
                    } else if (iType == 10) {
                    } else if (iType == 14) {
                        objCurrent.setAttr(strAttr, "");
                        strAttr = strToken.toLowerCase();
                    } else if (iType == 3) {
                        // An attribute with no '=' gets an empty value.
                        objCurrent.setAttr(strAttr, "");
                        setState(17);
                    } else if (iType == 2) {
                        objCurrent.setAttr(strAttr, "");
                        bStartingObj = true;
                        objLast = objCurrent;
                        strDelims = kTextDelims;
                        setState(21);
                    } else {
                        setState(0);
                        strErrMsg = "attr";
                    }
                    break;
                }

                case 19: {
                    // A value may be quoted or a bare text token. Values keep their case.
                    if (iType == 15) {
                        strValue = strToken;
                        objCurrent.setAttr(strAttr, strValue);
                        setState(20);
                    } else if (iType == 14) {
                        strValue = strToken;
                        objCurrent.setAttr(strAttr, strValue);
                        setState(20);
                    } else if (iType == 10) {
                    } else {
                        setState(0);
                        strErrMsg = "attr=";
                    }
                    break;
                }

                case 20: {
                    if (iType == 14) {
                        strAttr = strToken.toLowerCase();
                        setState(18);
                    } else if (iType == 2) {
                        bStartingObj = true;
                        objLast = objCurrent;
                        strDelims = kTextDelims;
                        setState(21);
                    } else if (iType == 3) {
                        setState(17);
                    } else if (iType == 10) {
                    } else {
                        setState(0);
                        strErrMsg = "attr=\"str\"";
                    }
                    break;
                }

                case 21: {
                    if (iType == 14) {
                        if (stackTop().equals("???")) {
                            setState(0);
                        } else {
                            if (!bLastWasEntity && (objCurrent.getText().length() > 0)) {
                                objCurrent.addText(" ");
                            }
                            objCurrent.addText(clean(strToken));
                            bLastWasEntity = false;
                        }
                    } else if (iType == 15) {
                        if (stackTop().equals("???")) {
                            setState(0);
                        } else {
                            objCurrent.addText(strToken);
                            bLastWasEntity = true;
                        }
                    } else if (iType == 1) {
                        strDelims = kFullDelims;
                        setState(2);
                        bLastWasEntity = false;
                    } else if (iType == 0) {
                        setState(22);
                    } else if (iType == 10) {
                        // Whitespace after the top-level element's end tag arrives with objCurrent
                        // null. Whitespace adds at most one space and ends an entity run.
                        if (objCurrent != null && objCurrent.getText().length() > 0) {
                            objCurrent.addText(" ");
                        }
                        bLastWasEntity = false;
                        setState(21);
                    } else {
                        setState(0);
                        strErrMsg = ">";
                    }
                    break;
                }

                case 3: {
                    if (iType == 14) {
                        strToken = strToken.toLowerCase();
                        // Only the innermost open tag can match. On a mismatch the stack is
                        // unchanged, so the message names the tag that was expected.
                        if (matchTag(strToken)) {
                            objLast = objCurrent;
                            objCurrent = popXMLObject();
                            setState(4);
                        } else {
                            setState(0);
                            strErrMsg = "</" + stackTop() + " (mismatch)";
                        }
                    } else if (iType == 10) {
                    } else {
                        setState(0);
                        strErrMsg = "</";
                    }
                    break;
                }

                case 4: {
                    if (iType == 2) {
                        strDelims = kTextDelims;
                        // The next element becomes a sibling of the one just closed.
                        bStartingObj = false;
                        setState(21);
                    } else if (iType == 10) {
                    } else {
                        setState(0);
                        strErrMsg = "</tag";
                    }
                    break;
                }

                case 23: {
                    if (iType == 2) {
                        setState(1);
                    } else if (iType == 0) {
                        setState(0);
                        strErrMsg = "<?xml not closed";
                    }
                    break;
                }
            }
        }

        // End of input with an element still open leaves objCurrent non-null. Otherwise objLast is
        // the last top-level element closed. Empty or whitespace-only input returns null.
        if (iState == 22) {
            if (objCurrent != null) {
                throw new XMLException("Parser01: XML Object not complete.");
            } else {
                return objLast;
            }
        } else {
            // ptrStart is the oldest slot, so walking from it lists the last ten tokens in order.
            String strContext = ", Context=\"" + ptrStart.strTok;
            for (TokenNode ptr = ptrStart.ptrNext; ptr != ptrStart; ptr = ptr.ptrNext) {
                strContext += ptr.strTok;
            }
            strContext += "\"";

            // Tabs and line breaks in the delimiter set are shown as the letters t, r and n.
            // aStates[iLastState] names the state before the error.
            throw new XMLException(
                    "Error: Token=\"" + strToken
                            + "\", Type=" + iType + ", LastState=" + aStates[iLastState]
                            + ", \nDelims=\"" + strDelims.replace('\t', 't').replace('\r', 'r').replace('\n', 'n') + "\"" + " \nafter: "
                            + strErrMsg + ", Line=" + iLine + strContext
            );
        }
    }

    /**
     * The previous state is kept only for error messages.
     */
    private final void setState(int iNewState) {
        iLastState = iState;
        iState = iNewState;
    }

    // Reads the next token and classifies it into iType; quoted strings and
    // &entity; references are read whole and reported as kTokSt.
    private final void nextXMLToken() {
        // The tokenizer keeps the delimiters of its last nextToken call. Each read passes
        // strDelims again, so the quote and ';' sets used below last for only one token.
        String strSaveDelims = null;

        if (sTok.hasMoreTokens()) {
            strToken = sTok.nextToken(strDelims);
            if (strToken.length() == 1) {
                // indexOf gives -1 for characters outside strTargetChars, so they become text; so do
                // marks that strDelims does not split on, e.g. "/" in element text or ";" anywhere.
                iType = strTargetChars.indexOf(strToken) + 1;
                if (iType < kTokSp && strDelims.indexOf(strToken) < 0) {
                    iType = 0;
                }
                if (iType <= 0) {
                    iType = kTokTx;
                    if (" \r\n\t".indexOf(strToken) >= 0) {
                        iType = kTokSp;
                        strToken = " ";
                    }
                } else if (iType >= kTokQt) {
                    if (iType == kTokQt) {
                        // In text mode '"' is not a delimiter, so it stays ordinary text.
                        if (strDelims.indexOf(strToken) < 0) {
                            iType = kTokTx;
                        } else {
                            if (sTok.hasMoreTokens()) {
                                strToken = sTok.nextToken("\"");
                                // Delimiters are returned as tokens, so an empty string "" yields
                                // the closing quote at once.
                                if (strToken.equals("\"")) {
                                    strToken = "";
                                    iType = kTokSt;
                                } else {
                                    if (sTok.hasMoreTokens()) {
                                        String eq = sTok.nextToken();
                                        if (eq.equals("\"")) {
                                            iType = kTokSt;
                                        } else {
                                            setState(kError);
                                        }
                                    } else {
                                        setState(kError);
                                    }
                                }
                                // After a quoted string the delimiters are always full, whatever
                                // they were before.
                                strDelims = kFullDelims;
                            } else {
                                setState(kError);
                            }
                        }
                    } else if (iType == kTokAm) {
                        if (strDelims.indexOf(strToken) < 0) {
                            iType = kTokTx;
                        } else {
                            if (sTok.hasMoreTokens()) {
                                strSaveDelims = strDelims;
                                // An undeclared name is kept bare, e.g. "&AMP;" with no
                                // declaration gives "amp".
                                strToken = sTok.nextToken(";").toLowerCase();
                                if (sTok.hasMoreTokens()) {
                                    String semi = sTok.nextToken();
                                    if (semi.equals(";")) {
                                        if (prpSubs.containsKey(strToken)) {
                                            strToken = prpSubs.getProperty(strToken);
                                        }
                                        iType = kTokSt;
                                    } else {
                                        setState(kError);
                                    }
                                } else {
                                    setState(kError);
                                }
                                strDelims = strSaveDelims;
                            } else {
                                setState(kError);
                            }
                        }
                    } else if (iType >= kTokSp) {
                        // All whitespace maps to kTokSp. A CR or LF also counts a line and is
                        // returned as "\n".
                        iType = kTokSp;
                        if ("\r\n".indexOf(strToken) >= 0) {
                            iLine++;
                            strToken = "\n";
                        }
                    } else {
                        // Only ';' could reach this branch, but no strDelims holds it, so it is
                        // text above.
                        setState(kError);
                    }
                }
            } else {
                iType = kTokTx;
                // Leading whitespace is dropped while counting line breaks, e.g. "\n  hi" becomes
                // "hi" and adds one line.
                while (strToken.length() > 1 && " \r\n\t".indexOf(strToken.substring(0, 1)) >= 0) {
                    if ("\r\n".indexOf(strToken.substring(0, 1)) >= 0) {
                        iLine++;
                    }
                    strToken = strToken.substring(1);
                }
                // A token made only of whitespace has been cut to one character by the loop and
                // becomes a single space token.
                if (" \r\n\t".indexOf(strToken) >= 0) {
                    if ("\r\n".indexOf(strToken) >= 0) {
                        iLine++;
                    }

                    iType = kTokSp;
                    strToken = " ";
                }
                // Line breaks within or after the text count too, e.g. "hi\nthere\n" adds two.
                for (int i = 0; i < strToken.length(); i++) {
                    if ("\r\n".indexOf(strToken.charAt(i)) >= 0) {
                        iLine++;
                    }
                }
            }
        } else {
            strToken = "";
            iType = kTokEOF;
        }

        // Both pointers advance, so ptrStart stays one slot ahead of ptrLast, at the oldest token.
        ptrLast = ptrLast.ptrNext;
        ptrLast.strTok = strToken;
        ptrStart = ptrStart.ptrNext;
    }

    private final String clean(String strIn) {
        // Collapses each whitespace run to one space and trims, e.g. "  a \n b " gives "a b".
        // Blank input gives "".
        StringTokenizer stk = new StringTokenizer(strIn, " \t\n\r");
        String strOut = new String("");
        while (stk.hasMoreTokens()) {
            strOut += stk.nextToken() + " ";
        }
        return strOut.trim();
    }

    private final void saveTag(String strTag) throws XMLException {
        // tagCount and xmlCount rise and fall together, and this check runs before pushXMLObject,
        // so the depth limit of stkMax is reported here.
        if (tagCount == stkMax) {
            throw new XMLException("Parser03: XML Object nesting too deep. Max=" + stkMax);
        }
        stkTag[tagCount] = strTag;
        tagCount++;
    }

    private final String stackTop() {

        if (tagCount > 0) {
            return stkTag[tagCount - 1];
        }
        return "???";
    }

    private final boolean matchTag(String strTag) throws XMLException {

        // An end tag with nothing open throws instead of returning false.
        if (tagCount == 0) {
            throw new XMLException("Parser04: Unmatched end tag \"" + strTag + "\"");
        } else if (stkTag[tagCount - 1].equals(strTag)) {
            tagCount--;
            return true;
        }
        return false;
    }

    private final void popTag() throws XMLException {

        if (tagCount == 0) {
            throw new XMLException("Parser05: \"Empty\" tag without \"/\"?");
        } else {
            tagCount--;
        }
    }

    private final void pushXMLObject(XMLObject obj) throws XMLException {
        if (xmlCount == stkMax) {
            throw new XMLException("Parser06: Nesting too deep at \""
                    + obj.getTag() + "\". Max=" + stkMax);
        }
        stkXML[xmlCount] = obj;
        xmlCount++;
    }

    private final XMLObject popXMLObject() throws XMLException {
        XMLObject obj;

        if (xmlCount > 0) {
            obj = stkXML[xmlCount - 1];
            xmlCount--;
            return obj;
        } else {
            throw new XMLException("Parser07: Too many end tags.");
        }
    }
}
