package PribeNex;

import java.util.Vector;

/**
 * One element of a parsed XML document: its tag name, attributes and child elements.
 */
final class XmlElement {

    /** The tag name. */
    String text;

    XmlAttributes attributes = new XmlAttributes();

    /**
     * Child elements only, in document order; text between tags is not kept.
     */
    Vector children = new Vector();

    XmlElement(String name) {
        this.text = name;
    }

    XmlElement getChild(int index) {
        return (XmlElement) this.children.elementAt(index);
    }
}
