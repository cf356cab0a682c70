package PribeNex;

/**
 * The attributes of one XML element, five slots each as SAX keeps them:
 * namespace, local name, qualified name, type and value.
 */
final class XmlAttributes {

    int count = 0;

    /**
     * Room for four attributes at first; the array doubles when the next one would not fit.
     */
    String[] entries = new String[5 * 4];

    void addAttribute(String name, String value) {
        if ((this.count + 1) * 5 > this.entries.length) {
            String[] grown = new String[this.entries.length * 2];
            System.arraycopy(this.entries, 0, grown, 0, this.entries.length);
            this.entries = grown;
        }
        // The namespace is empty, the local and qualified names are both name, and the type is
        // always "CDATA".
        int base = this.count * 5;
        this.entries[base] = "";
        this.entries[base + 1] = name;
        this.entries[base + 2] = name;
        this.entries[base + 3] = "CDATA";
        this.entries[base + 4] = value;
        this.count++;
    }
}
