package PribeNex;

/**
 * A parsed XML document.
 */
final class XmlDocument {

    /** The root element (the one named by XmlParser.rootTag). */
    XmlElement root;
}
