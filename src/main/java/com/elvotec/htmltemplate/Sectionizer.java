package com.elvotec.htmltemplate;

import java.util.HashMap;

/**
 * Encapsulates the process of breaking a template file up into variable
 * declarations, variable references, and text.
 *
 */

class Sectionizer {
    /**
     * Attribute map for one open tag. The parser lower-cases the keys, and the Sectionizer is kept
     * to report error locations.
     */
    static class TagProperties extends HashMap {
        private final Sectionizer sectionizer;

        TagProperties(Sectionizer sectionizer) {
            this.sectionizer = sectionizer;
        }

        public String get(String key) {
            return (String) super.get(key);
        }

        /**
         * When the attribute is absent, throws a syntax error naming the key and the current parse
         * position.
         */
        public String getRequired(String key)
            throws InvalidTemplateSyntaxException {
            String result = (String) super.get(key);
            assertSyntax(result != null,
                         "Tag attribute " + key + " is required" +
                             sectionizer.errorContext());
            return result;
        }

        public String getName() throws InvalidTemplateSyntaxException {
            return getRequired("name");
        }
    }

    class Section {
        // The position in wholeText where it starts
        int position;

        String errorContext() { return Sectionizer.this.errorContext(position); }
    }

    class TextSection extends Section {
        String text;
    }

    class OpenTagSection extends Section {
        String tagName; // lower case, looks like "tmpl_var"
        TagProperties props = new TagProperties(Sectionizer.this);
    }

    class ClosedTagSection extends Section {
        String tagName; // lower case, without the slash, looks like "tmpl_loop"
    }


    String wholeText;
    Dispatch dispatch;
    String fileName;            // can be null
    boolean strict;
    int parsePosition;  // current parse position, used for error messages

    Sectionizer(Dispatch dispatch, String fileName) {
        this.dispatch = dispatch;
        this.fileName = fileName;
    }

    /**
     * Splits the text into plain-text runs and tmpl_ tags and passes each to dispatch in document
     * order. Tags may be written <tmpl_x ...>, </tmpl_x> or "<!-- tmpl_x ... -->", and tag names
     * match without regard to case.
     */
    void sectionize(String wholeText) throws TemplateException {

        // One object of each section kind is reused for every dispatch, so handlers must copy
        // anything they keep after the call returns.
        TextSection textSection = new TextSection();
        OpenTagSection openSection = new OpenTagSection();
        ClosedTagSection closedSection = new ClosedTagSection();

        this.wholeText = wholeText;

        // Everything before copiedPos has already been dispatched, as text or as a tag.
        int copiedPos = 0;  // position at which the "safe" area begins.

        boolean brokenTag = false;
        int pos = 0;
        tagLoop:
        while (true) {
            this.parsePosition = pos;

            // A tag that began with tmpl_ but was abandoned is an error only in strict mode.
            // Otherwise its chars stay in the next text run.
            if (brokenTag) {
                if (strict) {
                    getLineNumber(wholeText, pos);
                    throw new InvalidTemplateSyntaxException(
                                   "Unrecognized or malformed TMPL tag" +
                                                       errorContext());
                }
                else {
                    brokenTag = false;
                }
            }
            // tagPos == -1 means no more tags we can process.
            int tagPos = wholeText.indexOf('<',pos);
            if (tagPos == -1) {
                break;
            }

            // Resumes just past the '<', so a '<' that does not start a tag stays part of the
            // text.
            pos = tagPos + 1;

            // check for a comment-style tag.
            boolean commentStyle = false;
            // Comment style needs exactly "!-- " with one space, and the tag must then close with
            // " -->".
            if (wholeText.startsWith("!-- ", pos)) {
                commentStyle = true;
                pos += 4;
            }

            // look for a slash.
            boolean openTag = true;
            if (pos < wholeText.length() && wholeText.charAt(pos) == '/') {
                openTag = false;
                ++ pos;
            }

            int tagNameStart = pos;

            // look for "tmpl_"
            if (!startsWithNoCase(wholeText, "tmpl_", pos)) {
                // try again?
                continue;
            }

            // At this point, we're on a brokenTag.
            brokenTag = true;
            // From here on, each bail-out by continue leaves brokenTag set, and strict mode
            // reports it on the next pass.
            pos += 5;

            // look for the end of this tag.
            int endTagPos;  // the position of the '>' that ends this tag.
            if (commentStyle) {
                endTagPos = wholeText.indexOf(" -->", pos);
            }
            else {
                endTagPos = wholeText.indexOf('>', pos);
            }

            // With no closer, the tag is abandoned and scanning resumes just after "tmpl_".
            if (endTagPos == -1) {
                continue;
            }

            // Parse out the tag name
            int tagNameEnd = pos;
            // The tag name is the run of ASCII letters after "tmpl_". Example: "tmpl_var2" gives
            // "tmpl_var" and leaves "2" to the attribute parser.
            while ((tagNameEnd < endTagPos) &&
                   isLetter(wholeText.charAt(tagNameEnd))) {
                ++ tagNameEnd;
            }

            // Parse name-value pairs within.  For a closing tag, we have
            // to verify that no values are specified.

            openSection.props.clear();

            pos = tagNameEnd;
            // A closing tag may hold only whitespace before its end; anything else abandons it.
            if (!openTag) {
                pos = skipWs(wholeText, pos, endTagPos);
                if (pos < endTagPos) {
                    continue;
                }
            }

            // Each attribute is name=value, name='value', name="value", or a bare word taken as
            // the value of "name". Example: <tmpl_var foo escape=html> gives name=foo and
            // escape=html.
            while (openTag && (pos < endTagPos)) {
                pos = skipWs(wholeText, pos, endTagPos);
                parsePosition = pos;

                if (pos < endTagPos) {
                    // Parse a word: up to whitespace or '='.
                    int wordStart = pos;
                    while ( (pos < endTagPos) &&
                            (!isWhitespace(wholeText.charAt(pos)) &&
                             (wholeText.charAt(pos) != '=')) ) {
                        ++ pos;
                    }
                    int wordEnd = pos;

                    pos = skipWs(wholeText, pos, endTagPos);

                    // If I see an '=', I'll parse a value and use the word as
                    // the name.  Otherwise I'll use the word as a value.

                    String name;
                    String value;

                    if ( (pos < endTagPos) &&
                         (wholeText.charAt(pos) == '=') ) {
                        name = wholeText.substring(wordStart, wordEnd)
                                        .toLowerCase();
                        int quote = 0;

                        // skip the equal sign.
                        if (pos < endTagPos) {
                            ++ pos;
                            pos = skipWs(wholeText, pos, endTagPos);
                        }

                        if ( (wholeText.charAt(pos) == '\'') ||
                             (wholeText.charAt(pos) == '"') ) {
                            quote = wholeText.charAt(pos);
                            ++ pos;
                        }

                        int valPos = pos;
                        int valEndPos;
                        // If a non-zero quote was identified, scan to the next
                        // occurrence of that quote.
                        if (quote != 0) {
                            // An unterminated quote abandons the whole tag through continue
                            // tagLoop.
                            while ( (pos < endTagPos) &&
                                    (wholeText.charAt(pos) != quote) ) {
                                ++ pos;
                            }

                            if (pos >= endTagPos) {
                                // there was no close quote.  Ignore this tag.
                                continue tagLoop;
                            }
                            else {
                                valEndPos = pos;
                                ++ pos;
                            }
                        }
                        else {
                            // An unquoted value runs to the next whitespace or the tag end; with
                            // nothing after '=' it is empty.
                            pos = skipNonWs(wholeText, pos, endTagPos);
                            valEndPos = pos;
                        }

                        value = wholeText.substring(valPos, valEndPos);
                    }
                    else {
                        // The case of a word but no '='
                        name = "name";
                        value = wholeText.substring(wordStart, wordEnd);
                    }

                    // If an attribute name repeats, the last value wins.
                    openSection.props.put(name, value);
                }
            }

            // At this point, we have read the tag, and the data is
            // all in openSection.props.  We still need to dispatch
            // the text first.  After that, we can dispatch the
            // tag itself.
            if (tagPos > copiedPos) {
                textSection.text = wholeText.substring(copiedPos, tagPos);
                textSection.position = copiedPos;
                dispatch.handleText(textSection);
            }

            if (openTag) {
                // The stored name keeps the "tmpl_" prefix and is lower-cased whatever case the
                // template used.
                openSection.tagName = wholeText.substring(tagNameStart,
                                                          tagNameEnd)
                                               .toLowerCase();
                openSection.position = tagPos;
                dispatch.handleOpenTag(openSection);
            }
            else {
                closedSection.tagName = wholeText.substring(tagNameStart,
                                                            tagNameEnd)
                                                 .toLowerCase();
                closedSection.position = tagPos;
                dispatch.handleClosedTag(closedSection);
            }

            if (commentStyle) {
                // Skips the 4-char " -->" or the single '>'. The tag's own chars are never
                // dispatched as text.
                copiedPos = (pos = endTagPos + 4);
            }
            else {
                copiedPos = (pos = endTagPos + 1);
            }

            // if all that went well, the tag is fine.  Reset brokenTag.
            brokenTag = false;
        }

        // If there is text following the last found tag, we handle that.
        this.parsePosition = wholeText.length();
        // This is the text after the last tag, or the whole input when no tag was found.
        if (wholeText.length() > copiedPos) {
            textSection.text = wholeText.substring(copiedPos, wholeText.length());
            textSection.position = copiedPos;
            dispatch.handleText(textSection);
        }
    }

    /**
     * Case-insensitive prefix test at pos. Returns false, not an exception, when too few chars
     * remain. Example: ("<TMPL_VAR", "tmpl_", 1) is true.
     */
    static boolean startsWithNoCase(String big, String small, int pos) {
        int ll = small.length();

        if ( ll > (big.length() - pos) ) {
            return false;
        }

        for (int i = 0; i < ll; ++i) {
            char bc = big.charAt(i + pos);
            char sc = small.charAt(i);

            // Lower-cases only when the chars differ exactly.
            if ( (bc != sc) &&
                 (Character.toLowerCase(bc) != Character.toLowerCase(sc)) ) {
                return false;
            }
        }

        return true;
    }

    private final static int skipWs(String text, int pos, int endPos) {
        while ( (pos < endPos) &&
                isWhitespace(text.charAt(pos)) ) {
            ++ pos;
        }

        return pos;
    }

    private final static int skipNonWs(String text, int pos, int endPos) {
        while ( (pos < endPos) &&
                !isWhitespace(text.charAt(pos)) ) {
            ++ pos;
        }

        return pos;
    }

    String errorContext(int position) {
        int line = getLineNumber(this.wholeText, position);
        if (fileName != null) {
            return " at " + this.fileName + " : " + line;
        }
        else {
            return " at <NO-FILE> : " + line;
        }
    }

    String errorContext() { return errorContext(this.parsePosition); }

    /**
     * Counts from 1, and each '\n' before position adds one; a lone '\r' does not. Example: a
     * position just after "a\nb\n" gives line 3. The cost grows with position on every call.
     */
    static final int getLineNumber(String wholeText, int position) {
        int line = 1;       // count from 1, not zero
        for (int i = 0; i < position; ++i) {
            if (wholeText.charAt(i) == '\n') {
                ++line;
            }
        }

        return line;
    }

    /**
     * ASCII letters only, so digits and '_' end a tag name.
     */
    private final static boolean isLetter(char c) {
        return ( ((c >= 'a') && (c <= 'z')) ||
                 ((c >= 'A') && (c <= 'Z')) );
    }

    /**
     * Other Unicode spaces count as word chars here.
     */
    private final static boolean isWhitespace(char c) {
        return ( (c == ' ') || (c == '\t') ||
                 (c == '\n') || (c == '\r') ||
                 // Form Feed isn't valid for XML, but be lenient.
                 (c == '\f')
               );
    }

    /**
     * Checks a boolean condition, and if it is false, throws an
     * InvalidTemplateSyntaxException whose message is "what".
     * Otherwise returns silently.
     */
    static void assertSyntax(boolean b, String what)
        throws InvalidTemplateSyntaxException {
        TemplateLoader.assertSyntax(b, what);
    }


    /**
     * A TemplateException thrown by any handler stops sectionize and propagates to its caller.
     */
    interface Dispatch {
        void handleText(TextSection section) throws TemplateException;
        void handleOpenTag(OpenTagSection section) throws TemplateException;
        void handleClosedTag(ClosedTagSection section)
            throws TemplateException;
    }
}
