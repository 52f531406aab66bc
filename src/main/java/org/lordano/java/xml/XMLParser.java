/*
 * Parses XML-like text into a tree of XMLObject elements with a hand-written state machine. parse
 * runs a loop in which nextXMLToken reads one token from a StringTokenizer and sets iType; the
 * switch on iState then moves to the next state and builds elements. The delimiter set strDelims
 * changes with context: markup, comment or element text. Open elements are tracked on two parallel
 * stacks of at most stkMax entries: tag names for matching end tags, and enclosing XMLObjects for
 * returning to the parent. objLast and bStartingObj decide whether a new element becomes a child
 * or the next sibling. ENTITY declarations fill prpSubs for later &name; substitution; comments,
 * DOCTYPE and <? ?> blocks are skipped; failures raise XMLException with the last ten tokens as
 * context.
 */
package org.lordano.java.xml;

import java.util.Properties;
import java.util.StringTokenizer;

public class XMLParser {

    private boolean bTracing;

    /**
     * Maximum nesting depth, set to 40 in init; it sizes both stkTag and stkXML, and saveTag or
     * pushXMLObject throws once a stack holds that many entries.
     */
    private int stkMax;

    /**
     * Parser states for the switch in parse; each name tells what has been read of the current
     * construct, e.g. kGotLtExEnNm means "<!ENTITY name" has been seen and its quoted value is
     * expected.
     */
    private final int kError = 0;
    private final int kStart = 1;
    private final int kGotLt = 2;
    private final int kGotLtSl = 3;
    private final int kGotLtSlNm = 4;
    private final int kGotLtEx = 5;
    private final int kGotLtExEn = 6;
    private final int kGotLtExEnNm = 7;
    private final int kGotLtExEnNmSt = 8;
    private final int kGotLtExDoc = 9;
    private final int kGotLtExCmt = 10;
    private final int kGotLtNm = 16;
    private final int kGotLtNmSl = 17;
    private final int kGotAt = 18;
    private final int kGotAtEq = 19;
    private final int kGotAtEqSt = 20;
    private final int kText = 21;
    private final int kDone = 22;
    private final int kGotLtQu = 23;
    private String aStates[];

    /**
     * Token types written to iType. init gives kTokLt to kTokNl the values 1 to 13, each one more
     * than the position of its character in strTargetChars, so a single-character token is typed
     * by indexOf plus one; kTokTx marks text and kTokSt a quoted string or entity read whole.
     */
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

    /**
     * StringTokenizer keeps the last delimiter set it was given, so a read without an argument
     * reuses whatever set the previous read passed.
     */
    private StringTokenizer sTok;

    /**
     * setState updates both fields, so when parsing fails the message can name the state the
     * parser was in before the failing transition.
     */
    private int iState;
    private int iLastState;
    /**
     * Type and text of the token just read, plus the attribute or entity name and its value while
     * a tag or declaration is being read.
     */
    private int iType;
    private String strToken;
    private String strAttr;
    private String strValue;

    /**
     * True after a start tag's '>' when the next element must become the first child of objLast;
     * false when it must follow objLast as a sibling.
     */
    private boolean bStartingObj;

    /**
     * Full splitting is used inside tags and at top level; the comment set is the same without
     * '&', for comments and <? ?> blocks. strDelims holds the set passed to the next read.
     */
    private String kFullDelims;
    private String kCmtDelims;

    private String kTextDelims;

    private String kStringDelims;
    private String strDelims;

    /**
     * Entity replacements from <!ENTITY name "value"> declarations, keyed by the lowercased name;
     * parse starts each run with an empty table.
     */
    private Properties prpSubs;
    /**
     * objCurrent is the element whose content is being read, and is null outside any element;
     * objLast is the element most recently opened or closed, to which the next new element is
     * linked.
     */
    private XMLObject objCurrent;
    private XMLObject objLast;
    private XMLObject objParent;

    /**
     * Line number for error messages; it starts at 1 and rises for each CR or LF the tokenizer
     * passes.
     */
    private int iLine;

    /**
     * Oldest slot of the ten-token ring; nextXMLToken advances it together with ptrLast, so it is
     * always the node after ptrLast.
     */
    private TokenNode ptrStart;

    /**
     * Newest slot of the ring, holding the token read last.
     */
    private TokenNode ptrLast;

    /**
     * True when the last piece appended to objCurrent's text was a quoted string or an entity, so
     * the next text run is joined to it without a separating space.
     */
    private boolean bLastWasEntity;

    /**
     * Names of open elements, innermost last; tagCount is the number in use.
     */
    private String[] stkTag;
    private int tagCount;

    /**
     * Each start tag pushes the enclosing objCurrent (null at top level), and each close pops it
     * back into objCurrent; xmlCount rises and falls in step with tagCount.
     */
    private XMLObject[] stkXML;
    private int xmlCount;

    /**
     * Builds the fixed tables and stack arrays and a fresh parse state; parse repeats the state
     * part, so only the tables and arrays set here carry over between calls.
     */
    private void init() {
        bTracing = false;

        stkMax = 40;

        // aStates is indexed by state number, so its order must follow kError to kGotLtQu.
        aStates = new String[]{
                "Error", "Start", "GotLt", "GotLtSl", "GotLtSlNm",
                "GotLtEx", "GotLtExEn", "GotLtExEnNm", "GotLtExEnNmSt", "GotLtExDoc",
                "GotLtExCmt", "GotLtExSo", "GotLtExSoCdt", "GotLtExSoCdtSo", "GotCdtSc",
                "GotCdtScSc", "GotLtNm", "GotLtNmSl", "GotAt", "GotAtEq",
                "GotAtEqSt", "Text", "Done", "GotLtQu"
        };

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

        // The character order fixes the codes: '<' at position 0 gives kTokLt 1, '&' at position 7
        // gives kTokAm 8, and LF at position 12 gives kTokNl 13.
        strTargetChars = new String("<>/!=?\"&; \t\r\n");

        iState = kStart;
        iLastState = kStart;
        bStartingObj = false;
        kFullDelims = new String(" \t\r\n<>/& !=?\"");
        kCmtDelims = new String(" \t\r\n<>/!=?\"");
        // Only '<' splits element text, so spaces, quotes and '&' stay inside one text token that
        // runs up to the next tag.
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

        stkTag = new String[stkMax];
        tagCount = 0;

        stkXML = new XMLObject[stkMax];
        xmlCount = 0;
    }
    /**
     * One slot of the circular token history; parse links ten of them into a ring.
     */
    private class TokenNode {

        String strTok;
        TokenNode ptrNext;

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

    /**
     * Returns objLast at the end, which for a document with one top-level element is that element,
     * or null when the input holds no element. Throws XMLException on a syntax error, a mismatched
     * or surplus end tag, or nesting deeper than stkMax.
     */
    public final XMLObject parse(String strInput) throws XMLException {
        // Ring of the last ten tokens, shown as context in error messages
        TokenNode ptrNew = null;
        ptrStart = new TokenNode();
        ptrLast = ptrStart;
        for (int i = 1; i <= 9; i++) {
            ptrNew = new TokenNode();
            ptrLast.ptrNext = ptrNew;
            ptrLast = ptrNew;
        }

        // Closing the ring makes the tenth node point back to the first, so the oldest slot
        // follows the newest.
        ptrLast.ptrNext = ptrStart;

        String strErrMsg = "";
        // The delimiter set given here does not matter, because every read passes strDelims
        // explicitly.
        // A CR LF pair is read as one LF, so it counts one line.
        sTok = new StringTokenizer(strInput.replace("\r\n", "\n"), strDelims, true);

        // Resetting the state here lets one instance parse several inputs in turn.
        iState = kStart;
        iLastState = kStart;
        bStartingObj = false;

        strDelims = kFullDelims;
        prpSubs = new Properties();

        objCurrent = null;
        objLast = null;
        objParent = null;

        iLine = 1;

        tagCount = 0;
        xmlCount = 0;

        // nextXMLToken can set the error state itself; case kError then only records a message and
        // the loop ends.
        while (iState != kDone && iState != kError) {
            nextXMLToken();

            switch (iState) {
                case kError: {
                    strErrMsg = "getting next token";
                    break;
                }

                case kStart: {
                    if (iType == kTokLt) {
                        setState(kGotLt);
                    } else if (iType == kTokEOF) {
                        setState(kDone);
                    } else if (iType == kTokSp) {
                    } else if (iType == kTokTx) {
                        // Text is rejected outside any element. Inside one it is collapsed by
                        // clean and appended, and reading switches to element-text delimiters;
                        // this happens, for example, after a comment within an element.
                        if (!stackTop().equals("???")) {
                            if (!bLastWasEntity && (objCurrent.getText().length() > 0)) {
                                objCurrent.addText(" ");
                            }
                            objCurrent.addText(clean(strToken));
                            bLastWasEntity = false;
                            strDelims = kTextDelims;
                            setState(kText);
                        } else {
                            setState(kError);
                            strErrMsg = "start";
                        }
                    } else if (iType == kTokSt) {
                        // A quoted string or resolved entity here is appended as it is, with
                        // bLastWasEntity set so the text that follows joins it directly.
                        if (stackTop().equals("???")) {
                            setState(kError);
                        } else {
                            objCurrent.addText(strToken);
                            bLastWasEntity = true;
                        }
                    } else {
                        setState(kError);
                        strErrMsg = "start";
                    }
                    break;
                }

                case kGotLt: {
                    if (iType == kTokEx) {
                        setState(kGotLtEx);
                    } else if (iType == kTokSl) {
                        setState(kGotLtSl);
                    } else if (iType == kTokQu) {
                        setState(kGotLtQu);
                        strDelims = kCmtDelims;
                    } else if (iType == kTokTx) {
                        // Tag names are lowercased, so <Item> and </ITEM> match.
                        strToken = strToken.toLowerCase();
                        saveTag(strToken);
                        // The enclosing element is saved before objCurrent is replaced; the
                        // matching end tag or "/>" pops it back.
                        pushXMLObject(objCurrent);
                        objCurrent = new XMLObject(XMLObject.ELEMENT);
                        objCurrent.setTag(strToken);
                        // objLast is null only for the first element of the input, which gets no
                        // links.
                        if (objLast != null) {
                            // After a parent's start tag, the new element is its first child;
                            // after a closed element, it is the next sibling and shares that
                            // element's parent.
                            if (bStartingObj) {
                                objLast.setChildObject(objCurrent);
                                objCurrent.setParentObject(objLast);
                            } else {
                                objLast.setNextObject(objCurrent);
                                objCurrent.setParentObject(objLast.getParentObject());
                            }
                        }
                        bStartingObj = false;
                        setState(kGotLtNm);
                    } else if (iType == kTokSp) {
                    } else {
                        setState(kError);
                        strErrMsg = "<";
                    }
                    break;
                }

                case kGotLtEx: {
                    if (iType == kTokTx) {
                        // The keyword after "<!" picks the construct. Full delimiters do not split
                        // on '-', so "<!--note" arrives as "--note" and is taken as a comment.
                        if ("entity".equals(strToken.toLowerCase())) {
                            setState(kGotLtExEn);
                        } else if ("doctype".equals(strToken.toLowerCase())) {
                            setState(kGotLtExDoc);
                        } else if (strToken.startsWith("--")) {
                            setState(kGotLtExCmt);
                        } else {
                            setState(kError);
                            strErrMsg = "<! not ENTITY";
                        }

                    } else if (iType == kTokSp) {
                    } else {
                        setState(kError);
                        strErrMsg = "<!";
                    }
                    break;
                }

                case kGotLtExEn: {
                    if (iType == kTokTx) {
                        strAttr = strToken.toLowerCase();
                        setState(kGotLtExEnNm);
                    } else if (iType == kTokSp) {
                    } else {
                        setState(kError);
                        strErrMsg = "<!ENTITY";
                    }
                    break;
                }

                case kGotLtExEnNm: {
                    // Only a quoted value is accepted; declaring the same lowercased name again
                    // replaces the earlier value.
                    if (iType == kTokSt) {
                        strValue = strToken;
                        prpSubs.put(strAttr, strValue);
                        setState(kGotLtExEnNmSt);
                    } else if (iType == kTokSp) {
                    } else {
                        setState(kError);
                        strErrMsg = "<!ENTITY name";
                    }
                    break;
                }

                case kGotLtExEnNmSt: {
                    // The '>' must come directly after the closing quote; a space token here falls
                    // into the error branch.
                    if (iType == kTokGt) {
                        setState(kStart);
                    } else {
                        setState(kError);
                        strErrMsg = "<!ENTITY name \"str\"";
                    }
                    break;
                }

                case kGotLtExDoc: {
                    // DOCTYPE content is skipped up to the first '>' token. A quoted string is
                    // read as one token, so a '>' inside quotes does not end it.
                    if (iType == kTokGt) {
                        setState(kStart);
                    } else if (iType == kTokEOF) {
                        setState(kError);
                        strErrMsg = "<!DOCTYPE not closed";
                    }
                    break;
                }

                case kGotLtExCmt: {
                    // Comment tokens are dropped, and the first '>' token ends the comment;
                    // switching to kCmtDelims stops '&' from starting an entity read for the rest
                    // of it.
                    if (iType == kTokGt) {
                        strDelims = kFullDelims;
                        setState(kStart);
                    } else if (iType == kTokEOF) {
                        setState(kError);
                        strErrMsg = "<!--comment not closed";
                    } else {
                        strDelims = kCmtDelims;
                    }
                    break;
                }

                case kGotLtNm: {
                    if (iType == kTokTx) {
                        strAttr = strToken.toLowerCase();
                        setState(kGotAt);
                    } else if (iType == kTokSl) {
                        setState(kGotLtNmSl);
                    } else if (iType == kTokGt) {
                        // '>' ends the start tag: later text belongs to objCurrent, and
                        // bStartingObj makes the next element its first child.
                        strDelims = kTextDelims;
                        objLast = objCurrent;
                        bStartingObj = true;
                        setState(kText);
                    } else if (iType == kTokSp) {
                    } else {
                        setState(kError);
                        strErrMsg = "<tag";
                    }
                    break;
                }

                case kGotLtNmSl: {
                    if (iType == kTokGt) {
                        // A self-closing tag is marked EMPTY and closed at once. It becomes
                        // objLast, so a following element is its sibling, and both stacks are
                        // popped.
                        objCurrent.setType(XMLObject.EMPTY);
                        objLast = objCurrent;
                        objCurrent = popXMLObject();
                        popTag();

                        strDelims = kTextDelims;
                        setState(kText);
                    } else if (iType == kTokSp) {
                    } else {
                        setState(kError);
                        strErrMsg = "<tag.../";
                    }
                    break;
                }

                case kGotAt: {
                    if (iType == kTokEq) {
                        setState(kGotAtEq);
                    } else if (iType == kTokSp) {
                    } else if (iType == kTokTx) {
                        objCurrent.setAttr(strAttr, "");
                        strAttr = strToken.toLowerCase();
                    } else if (iType == kTokSl) {
                        objCurrent.setAttr(strAttr, "");
                        setState(kGotLtNmSl);
                    } else if (iType == kTokGt) {
                        objCurrent.setAttr(strAttr, "");
                        bStartingObj = true;
                        objLast = objCurrent;
                        strDelims = kTextDelims;
                        setState(kText);
                    } else {
                        setState(kError);
                        strErrMsg = "attr";
                    }
                    break;
                }

                case kGotAtEq: {
                    // Values may be quoted or bare, e.g. width=10; a quoted value keeps its case
                    // and inner spaces.
                    if (iType == kTokSt) {
                        strValue = strToken;
                        objCurrent.setAttr(strAttr, strValue);
                        setState(kGotAtEqSt);
                    } else if (iType == kTokTx) {
                        strValue = strToken;
                        objCurrent.setAttr(strAttr, strValue);
                        setState(kGotAtEqSt);
                    } else if (iType == kTokSp) {
                    } else {
                        setState(kError);
                        strErrMsg = "attr=";
                    }
                    break;
                }

                case kGotAtEqSt: {
                    if (iType == kTokTx) {
                        strAttr = strToken.toLowerCase();
                        setState(kGotAt);
                    } else if (iType == kTokGt) {
                        bStartingObj = true;
                        objLast = objCurrent;
                        strDelims = kTextDelims;
                        setState(kText);
                    } else if (iType == kTokSl) {
                        setState(kGotLtNmSl);
                    } else if (iType == kTokSp) {
                    } else {
                        setState(kError);
                        strErrMsg = "attr=\"str\"";
                    }
                    break;
                }

                case kText: {
                    // Each text run is collapsed by clean; runs are joined with one space unless
                    // the previous piece was a string or entity.
                    if (iType == kTokTx) {
                        if (stackTop().equals("???")) {
                            setState(kError);
                        } else {
                            if (!bLastWasEntity && (objCurrent.getText().length() > 0)) {
                                objCurrent.addText(" ");
                            }
                            objCurrent.addText(clean(strToken));
                            bLastWasEntity = false;
                        }
                    } else if (iType == kTokSt) {
                        if (stackTop().equals("???")) {
                            setState(kError);
                        } else {
                            objCurrent.addText(strToken);
                            bLastWasEntity = true;
                        }
                    } else if (iType == kTokLt) {
                        // Full delimiters are needed again to split the tag that follows '<'.
                        strDelims = kFullDelims;
                        setState(kGotLt);
                        bLastWasEntity = false;
                    } else if (iType == kTokEOF) {
                        // EOF is accepted here even inside an open element; the check after the
                        // loop then throws Parser01, because objCurrent is still set.
                        setState(kDone);
                    } else if (iType == kTokSp) {
                        // A run of only whitespace arrives as one space; objCurrent is null
                        // between top-level elements, hence the null check.
                        if (objCurrent != null && objCurrent.getText().length() > 0) {
                            objCurrent.addText(" ");
                        }
                        bLastWasEntity = false;
                        setState(kText);
                    } else {
                        setState(kError);
                        strErrMsg = ">";
                    }
                    break;
                }

                case kGotLtSl: {
                    if (iType == kTokTx) {
                        strToken = strToken.toLowerCase();
                        // matchTag pops the tag stack only on a match; popping the element stack
                        // here returns objCurrent to the parent and sets objLast to the element
                        // just closed.
                        if (matchTag(strToken)) {
                            objLast = objCurrent;
                            objCurrent = popXMLObject();
                            setState(kGotLtSlNm);
                        } else {
                            setState(kError);
                            // After a failed match the tag stack is unchanged, so stackTop names
                            // the open tag that was expected.
                            strErrMsg = "</" + stackTop() + " (mismatch)";
                        }
                    } else if (iType == kTokSp) {
                    } else {
                        setState(kError);
                        strErrMsg = "</";
                    }
                    break;
                }

                case kGotLtSlNm: {
                    if (iType == kTokGt) {
                        strDelims = kTextDelims;
                        // After an end tag, the next element is a sibling of the one just closed.
                        bStartingObj = false;
                        setState(kText);
                    } else if (iType == kTokSp) {
                    } else {
                        setState(kError);
                        strErrMsg = "</tag";
                    }
                    break;
                }

                case kGotLtQu: {
                    // A <? ?> block is skipped up to the first '>' token. kCmtDelims stays in
                    // force until a start tag's '>' switches to text delimiters.
                    if (iType == kTokGt) {
                        setState(kStart);
                    } else if (iType == kTokEOF) {
                        setState(kError);
                        strErrMsg = "<?xml not closed";
                    }
                    break;
                }
            }
        }

        // Finishing needs every element closed: while any element is open, objCurrent is not null.
        if (iState == kDone) {
            if (objCurrent != null) {
                throw new XMLException("Parser01: XML Object not complete.");
            } else {
                return objLast;
            }
        } else {
            // The context runs through the ring from the oldest to the newest token, with quoted
            // strings shown without quotes and entities as replaced.
            String strContext = ", Context=\"" + ptrStart.strTok;
            for (TokenNode ptr = ptrStart.ptrNext; ptr != ptrStart; ptr = ptr.ptrNext) {
                strContext += ptr.strTok;
            }
            strContext += "\"";

            // LastState is the state before the error transition, so it names the construct being
            // read; tab, CR and LF in the delimiter set are shown as the letters t, r and n.
            throw new XMLException(
                    "Error: Token=\"" + strToken
                            + "\", Type=" + iType + ", LastState=" + aStates[iLastState]
                            + ", \nDelims=\"" + strDelims.replace('\t', 't').replace('\r', 'r').replace('\n', 'n') + "\"" + " \nafter: "
                            + strErrMsg + ", Line=" + iLine + strContext
            );
        }
    }

    /**
     * State changes during a parse go through here, so iLastState holds the state before the
     * latest change.
     */
    private final void setState(int iNewState) {
        iLastState = iState;
        iState = iNewState;
    }

    // Reads the next token and classifies it into iType; quoted strings and
    // &entity; references are read whole and reported as kTokSt.
    private final void nextXMLToken() {
        String strSaveDelims = null;

        // Once the input is used up, every call yields an empty token typed kTokEOF.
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
                        if (strDelims.indexOf(strToken) < 0) {
                            iType = kTokTx;
                        } else {
                            // The body up to the next quote is read with '"' as the only
                            // delimiter, and a quote returned at once means an empty string. For
                            // "ab" the reads give ab and then the closing quote, which must be
                            // present.
                            if (sTok.hasMoreTokens()) {
                                strToken = sTok.nextToken("\"");
                                if (strToken.equals("\"")) {
                                    strToken = "";
                                    iType = kTokSt;
                                } else {
                                    if (sTok.hasMoreTokens()) {
                                        // This read reuses the quote-only set from the call above,
                                        // so it returns the closing quote when one exists.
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
                                // After a string body the set becomes full delimiters whatever was
                                // active before, unlike the entity branch below, which restores
                                // the saved set.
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
                                // Saved so that the set in force before '&' is used again after
                                // the entity name.
                                strSaveDelims = strDelims;
                                // An undeclared name is kept bare, e.g. "&AMP;" with no
                                // declaration gives "amp".
                                strToken = sTok.nextToken(";").toLowerCase();
                                if (sTok.hasMoreTokens()) {
                                    // This read uses the ';' set from the call above and must
                                    // return the semicolon; "&lt" with no ';' before the end of
                                    // input ends in the error state.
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
                        // Single whitespace characters become kTokSp; CR and LF also advance the
                        // line count and are stored as a line feed.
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
                // A longer token is text. Its leading whitespace is stripped while lines are
                // counted, and a run that is only whitespace becomes a single-space kTokSp; for
                // "\n\n  hi" two lines are counted and the token becomes hi.
                iType = kTokTx;
                while (strToken.length() > 1 && " \r\n\t".indexOf(strToken.substring(0, 1)) >= 0) {
                    if ("\r\n".indexOf(strToken.substring(0, 1)) >= 0) {
                        iLine++;
                    }
                    strToken = strToken.substring(1);
                }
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

        // Records the token in the ring: the oldest slot is overwritten and becomes the newest,
        // and ptrStart moves on to the next oldest.
        ptrLast = ptrLast.ptrNext;
        ptrLast.strTok = strToken;
        ptrStart = ptrStart.ptrNext;
    }

    /**
     * Collapses each run of spaces, tabs and line breaks to one space and trims the ends, e.g. "
     * a   b " becomes "a b"; input that is only whitespace gives an empty string.
     */
    private final String clean(String strIn) {
        StringTokenizer stk = new StringTokenizer(strIn, " \t\n\r");
        String strOut = new String("");
        while (stk.hasMoreTokens()) {
            strOut += stk.nextToken() + " ";
        }
        return strOut.trim();
    }

    /**
     * Pushes a tag name when its start tag is read; it runs before pushXMLObject, so at depth
     * stkMax this Parser03 check is the one that fires.
     */
    private final void saveTag(String strTag) throws XMLException {
        if (tagCount == stkMax) {
            throw new XMLException("Parser03: XML Object nesting too deep. Max=" + stkMax);
        }
        stkTag[tagCount] = strTag;
        tagCount++;
    }

    /**
     * Returns the innermost open tag, or the marker "???" when none is open; callers compare
     * against that marker to reject text outside elements.
     */
    private final String stackTop() {

        if (tagCount > 0) {
            return stkTag[tagCount - 1];
        }
        return "???";
    }

    /**
     * Pops only on a match, so a mismatch leaves the stack as it was for the error message; an end
     * tag with nothing open throws at once.
     */
    private final boolean matchTag(String strTag) throws XMLException {

        if (tagCount == 0) {
            throw new XMLException("Parser04: Unmatched end tag \"" + strTag + "\"");
        } else if (stkTag[tagCount - 1].equals(strTag)) {
            tagCount--;
            return true;
        }
        return false;
    }

    /**
     * Drops the tag of a self-closing element, which saveTag pushed when its name was read.
     */
    private final void popTag() throws XMLException {

        if (tagCount == 0) {
            throw new XMLException("Parser05: \"Empty\" tag without \"/\"?");
        } else {
            tagCount--;
        }
    }

    /**
     * Stores the element that encloses a new one, or null for a top-level element.
     */
    private final void pushXMLObject(XMLObject obj) throws XMLException {
        if (xmlCount == stkMax) {
            throw new XMLException("Parser06: Nesting too deep at \""
                    + obj.getTag() + "\". Max=" + stkMax);
        }
        stkXML[xmlCount] = obj;
        xmlCount++;
    }

    /**
     * Returns the enclosing element saved at the matching start tag, which is null when that tag
     * was at top level.
     */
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
