package PribeNex;

import java.util.Vector;

/**
 * A small XML parser for the pages the server sends: elements and attributes
 * (text between tags, comments, processing instructions and declarations are skipped).
 * parse(String) reads a text, parse() gives the document.
 */
final class XmlParser {

    /** Name of the element to take as the document's root. */
    String rootTag;

    private XmlDocument document;

    /**
     * tops holds elements that had no open parent, and open is the stack of unclosed elements.
     * Elements still unclosed at the end stay in the tree as read.
     */
    void parse(String xml) {
        Vector tops = new Vector();
        Vector open = new Vector();
        int length = xml.length();
        int pos = 0;
        while (pos < length) {
            int lt = xml.indexOf('<', pos);
            // A '<' as the last character ends the parse.
            if (lt < 0 || lt + 1 >= length) {
                break;
            }
            char c = xml.charAt(lt + 1);
            // Comments, CDATA, processing instructions and declarations are dropped whole. An
            // unterminated one swallows the rest of the text.
            if (xml.startsWith("<!--", lt)) {
                pos = skipPast(xml, lt + 4, "-->");
            } else if (xml.startsWith("<![CDATA[", lt)) {
                pos = skipPast(xml, lt + 9, "]]>");
            } else if (c == '?') {
                pos = skipPast(xml, lt + 2, "?>");
            } else if (c == '!') {
                pos = skipPast(xml, lt + 2, ">");
            } else if (c == '/') {
                int gt = xml.indexOf('>', lt);
                if (gt < 0) {
                    break;
                }
                String name = xml.substring(lt + 2, gt).trim();
                // close up to the matching open element
                for (int i = open.size() - 1; i >= 0; i--) {
                    if (((XmlElement) open.elementAt(i)).text.equals(name)) {
                        while (open.size() > i) {
                            open.removeElementAt(open.size() - 1);
                        }
                        break;
                    }
                }
                pos = gt + 1;
            } else {
                pos = readElement(xml, lt + 1, tops, open);
            }
        }
        // Each call replaces the document, and parse() returns the latest one.
        this.document = new XmlDocument();
        this.document.root = findRoot(tops);
    }

    XmlDocument parse() {
        return this.document;
    }

    /**
     * Looks for the first element named rootTag, or any element when rootTag is null. It checks a
     * whole level before descending into each element's children in order. Returns null when none
     * matches.
     */
    private XmlElement findRoot(Vector elements) {
        for (int i = 0; i < elements.size(); i++) {
            XmlElement element = (XmlElement) elements.elementAt(i);
            if (this.rootTag == null || this.rootTag.equals(element.text)) {
                return element;
            }
        }
        for (int i = 0; i < elements.size(); i++) {
            XmlElement found = findRoot(((XmlElement) elements.elementAt(i)).children);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int skipPast(String xml, int from, String end) {
        int at = xml.indexOf(end, from);
        return at < 0 ? xml.length() : at + end.length();
    }

    /** Reads a start tag from pos (just after '<'); returns the position after it. */
    private static int readElement(String xml, int pos, Vector tops, Vector open) {
        int length = xml.length();
        int start = pos;
        // The name ends at space, '>' or '/', so "<br/>" gives "br".
        while (pos < length && !isSpace(xml.charAt(pos)) && xml.charAt(pos) != '>' && xml.charAt(pos) != '/') {
            pos++;
        }
        XmlElement element = new XmlElement(xml.substring(start, pos));
        // The element is attached to its parent before its attributes are read, so a truncated tag
        // still appears in the tree. A self-closing tag is never pushed on open.
        if (open.size() > 0) {
            ((XmlElement) open.elementAt(open.size() - 1)).children.addElement(element);
        } else {
            tops.addElement(element);
        }
        while (pos < length) {
            char c = xml.charAt(pos);
            if (isSpace(c)) {
                pos++;
            } else if (c == '>') {
                open.addElement(element);
                return pos + 1;
            } else if (c == '/') {
                int gt = xml.indexOf('>', pos);
                return gt < 0 ? length : gt + 1;
            } else {
                // The attribute name is everything up to the next '=', trimmed. A name without '='
                // ends the whole parse.
                int eq = xml.indexOf('=', pos);
                if (eq < 0) {
                    return length;
                }
                String name = xml.substring(pos, eq).trim();
                pos = eq + 1;
                while (pos < length && isSpace(xml.charAt(pos))) {
                    pos++;
                }
                if (pos >= length) {
                    return length;
                }
                char quote = xml.charAt(pos);
                int end;
                if (quote == '"' || quote == '\'') {
                    end = xml.indexOf(quote, pos + 1);
                    if (end < 0) {
                        return length;
                    }
                    element.attributes.addAttribute(name, decode(xml.substring(pos + 1, end)));
                    pos = end + 1;
                } else {
                    // An unquoted value ends at whitespace or '>'.
                    end = pos;
                    while (end < length && !isSpace(xml.charAt(end)) && xml.charAt(end) != '>') {
                        end++;
                    }
                    element.attributes.addAttribute(name, decode(xml.substring(pos, end)));
                    pos = end;
                }
            }
        }
        return length;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /** Replaces the character references (&amp; &lt; &gt; &quot; &apos; &#n; &#xn;). */
    private static String decode(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int pos = 0;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            int semi;
            if (c == '&' && (semi = text.indexOf(';', pos)) > pos) {
                String entity = text.substring(pos + 1, semi);
                if (entity.equals("amp")) {
                    out.append('&');
                } else if (entity.equals("lt")) {
                    out.append('<');
                } else if (entity.equals("gt")) {
                    out.append('>');
                } else if (entity.equals("quot")) {
                    out.append('"');
                } else if (entity.equals("apos")) {
                    out.append('\'');
                } else if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    out.append((char) Integer.parseInt(entity.substring(2), 16));
                } else if (entity.startsWith("#")) {
                    out.append((char) Integer.parseInt(entity.substring(1)));
                } else {
                    out.append(text.substring(pos, semi + 1));
                }
                pos = semi + 1;
            } else {
                out.append(c);
                pos++;
            }
        }
        return out.toString();
    }
}
