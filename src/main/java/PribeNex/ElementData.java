package PribeNex;

import java.util.Vector;

/**
 * One element of a page as PageLayout read it from the server's record.
 */
final class ElementData {

    /** Index of the tag name in LayoutItem.typeNames. */
    byte type;

    String message;

    /** Address to open outside the client (the phone's browser). */
    String url;

    /** Address of the page the element leads to. */
    String href;

    /**
     * NetworkManager.select follows the element's href or url only when this is set and the
     * element is no button or input.
     */
    boolean hasLink;

    /** Set when the element was followed by itself (a goto). */
    boolean flag;

    int offset;

    String name;

    String value;

    /** The group of inputs a button sends. */
    int groupId;

    String background;

    /**
     * May be null.
     */
    Vector list;

    short cmd;

    /** 1 centres the element on its line. */
    int action;

    int color;

    int size;

    int style;

    /** The message a result element gives the InfoListener. */
    int notify;

    int imageId;

    int align;

    int valign;

    int len;

    int inputMode;

    int contentType;

    int maxSize;

    int typeCode;

    String prompt;

    int space;

    int height;

    /** The item laid out for an input or button. */
    LayoutItem item;
}
