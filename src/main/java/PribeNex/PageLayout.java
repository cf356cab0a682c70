/*
 * Turns a page described as an array of attribute tables into positioned layout items, then draws
 * a scrolling window over them and moves a selection among the linked ones. explainData parses
 * each table with parseElement and places text, images, inputs, menus and banners left to right on
 * numbered lines, tracking curX and curY and recording each line's top y in lineEnds. Selectable
 * elements are appended to elements, and every item stores the index its element gets there, so
 * selectedIndex ties items to elements. paint sets scrollOffset from startLine and records
 * bottomLine, and scrollUp and scrollDown read both, so they act on the last painted state.
 * explainData empties only images, so positions continue from the previous layout unless reset
 * runs first.
 */
package PribeNex;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Part of its state is static (lineEnds, images, errorImage, infoListener), so every instance
 * shares it, and constructing a new instance replaces the shared line table.
 */
final class PageLayout {
    /**
     * Canvas that supplies minLineHeight and is passed to new items; explainData also calls its
     * refresh and showElement.
     */
    private NetworkManager screen;
    /**
     * Receives an element's notify code when a type 7 element arrives, if a listener is set and
     * the code is not negative.
     */
    protected static InfoListener infoListener;
 
    private int width; 
    /**
     * Height of the page area between the margins; it is copied into viewHeight.
     */
    private int containerHeight; 
    
    private int baseY;
    
    /**
     * Screen y where the page area starts, two pixels below the top margin; item y values are
     * drawn relative to it.
     */
    private int topY;
    
    /**
     * Next x on the current line; 6 is the left margin that newLine and reset restore.
     */
    private int curX = 6;
    
    /**
     * Top y of the current line in page coordinates; after explainData it equals the total content
     * height.
     */
    private int curY; 
    
    /**
     * Page y shown at the top of the view; paint sets it to the top of startLine.
     */
    private int scrollOffset;
 
    /**
     * Line currently being filled; stored into every item created.
     */
    private int lineNumber;
    
    /**
     * Height of the current line, raised by taller images, inputs and banners and by
     * screen.minLineHeight, and set back to the default font height by newLine.
     */
    private int lineHeight = Font.getDefaultFont().getHeight();

    /**
     * Counts elements handled by explainData, including those whose placement threw.
     */
    private int processedCount; 
    
    /**
     * Index into elements of the selected element; items compare it with their elementIndex.
     */
    private int selectedIndex; 
    
    /**
     * Every layout item in creation order; curY only grows during layout, so item y values never
     * decrease along this vector.
     */
    private Vector items;
    /**
     * Only selectable elements: linked text and images, and every input and menu.
     */
    private Vector elements;
    /**
     * Input items created so far, handed to each later menu so it can load them.
     */
    private Vector inputItems;
    /**
     * Top y of each line, indexed by line number, plus a final entry holding the content height
     * after explainData.
     */
    protected static Vector lineEnds;
    /**
     * Decoded images for the page; image id n is stored at index n - 1.
     */
    protected static Vector images = new Vector();
    
    private int scrollBarWidth;
    private int scrollBarHeight;

    private int scrollBarX;
    private int scrollBarY;
    /**
     * Width of the scroll thumb, two less than the bar.
     */
    private int thumbInset;
    /**
     * Thumb length in pixels; stays 0 until explainData finds content taller than the view.
     */
    private int thumbHeight;
    /**
     * Set by explainData when content exceeds viewHeight; only then does paint draw the bar.
     */
    private boolean hasScroll = false;
    /**
     * Right edge for layout; an item that would pass it starts a new line.
     */
    private int rightLimit;
    private int viewHeight;
    /**
     * Last line paint drew an item on; the scroll methods use it to find the view's centre.
     */
    private int bottomLine;
    /**
     * First line drawn; the scroll methods move it one line at a time.
     */
    private int startLine;
    /**
     * Drawn for an image id with no decoded image; if loading the resource fails it keeps its
     * previous value.
     */
    protected static Image errorImage;
 
    /**
     * Derives geometry from NetworkManager: a 176 pixel wide screen puts the bar at x 170 and the
     * layout limit at 169, and height 208 with both margins 20 gives a page area starting at y 22
     * and 166 high.
     */
    PageLayout(NetworkManager canvas) {
        screen = canvas;
        elements = new Vector();
        items = new Vector();
        inputItems = new Vector();
        lineEnds = new Vector();
        baseY = 0;
        topY = NetworkManager.topMargin + 2;
        width = NetworkManager.screenWidth;
        containerHeight = NetworkManager.screenHeight
                - NetworkManager.bottomMargin - topY;
        scrollBarWidth = 5;
        scrollBarX = width - scrollBarWidth - 1;
        scrollBarY = topY + 1;
        scrollBarHeight = containerHeight - 2;
        thumbInset = scrollBarWidth - 2;
        thumbHeight = 0;
        rightLimit = width - scrollBarWidth - 2;
        viewHeight = containerHeight;
        try {
            errorImage = Image.createImage("/PribeNex/error.png");
        } catch (Exception exception) {
        }
    }

    /**
     * Creates one text item at the current position and advances curX by xOffset plus the width
     * argument, not by the measured text width, so a caller passing 0 leaves curX where the text
     * starts. The link index is elements.size() before the caller appends the element, so it
     * points at that element. type 1 to 7 becomes the font style, and size 1, 2 or anything else
     * becomes the MIDP large, medium or small size value (16, 0, 8).
     */
    private void addText(String text, boolean hasLink, int xOffset,
            int yOffset, int width, int color, int type, int size) {
        TextItem item = new TextItem(text, hasLink,
                hasLink ? elements.size() : -1, lineNumber, items.size(),
                screen);
        curX += xOffset;
        item.x = curX;
        item.y = curY;
        item.color = color;
        switch (type) {
        case 1:
            item.fontStyle = 1;
            break;
        case 2:
            item.fontStyle = 2;
            break;
        case 3:
            item.fontStyle = 3;
            break;
        case 4:
            item.fontStyle = 4;
            break;
        case 5:
            item.fontStyle = 5;
            break;
        case 6:
            item.fontStyle = 6;
            break;
        case 7:
            item.fontStyle = 7;
            break;
        default:
            item.fontStyle = 0;
        }
        switch (size) {
        case 1:
            item.fontSize = 16;
            break;
        case 2:
            item.fontSize = 0;
            break;
        case 0:
        default:
            item.fontSize = 8;
            break;
        }
        // Face 0 is the system face; measuring with the chosen font gives the item's drawn size.
        Font font = Font.getFont(0, item.fontStyle, item.fontSize);
        item.width = font.stringWidth(item.text);
        item.height = font.getHeight();
        curX += width;
        // Every line holding text is at least minLineHeight tall.
        if (lineHeight < screen.minLineHeight) {
            lineHeight = screen.minLineHeight;
        }
        addItem(item);
        Util.logDebug("Morgan", " Add, Txt, content = " + text + " x = "
                + curX + " y=" + curY);
    }
 
    private void addItem(LayoutItem item) {
        if (items == null) {
            items = new Vector();
        }
        items.addElement(item);
    }
 
    /**
     * Returns null for an index out of range or when items is null, instead of throwing.
     */
    private LayoutItem itemAt(int index) {
        if (items == null) {
            return null;
        }
        if (index >= 0
                && index < items.size()) {
            return (LayoutItem) items.elementAt(index);
        }
        return null;
    }

    private void addElement(ElementData element) {
        if (elements == null) {
            elements = new Vector();
        }
        elements.addElement(element);
    }
 
    /**
     * Returns null when nothing is selectable; otherwise selectedIndex must lie inside elements.
     */
    final ElementData selectedElement() {
        if (elements == null || elements.size() == 0) {
            return null;
        }
        return (ElementData) elements.elementAt(selectedIndex);
    }
 
    private int findLine(int itemIndex, int mode) {
        int result = -1;
        for (int i = 0; i < items.size(); i++) {
            LayoutItem item;
            if ((item = itemAt(i)).selectable
                    && item.lineNumber == itemIndex) {
                result = item.elementIndex;
                break;
            }
        }
        return result;
    }
 
    /**
     * Finds the line to move to from the selected element. Odd directions scan forward: 5 gives
     * the first line of the selected element, 3 the line of the next selectable element, and 1 the
     * first line past the selected element's last line that holds a later selectable element. Even
     * directions scan backward: 2 gives the line of any earlier selectable element found first, 0
     * one on a line above the selected one. Returns -1 when nothing qualifies, including an empty
     * page.
     */
    private int findNeighborLine(int direction) {
        int resultLine = 0;
        if (direction % 2 == 1) { 
            for (int i = 0; i < items.size(); i++) {
                LayoutItem item;
                if ((item = itemAt(i)).elementIndex == selectedIndex) {
                    resultLine = item.lineNumber;
                    if (direction == 5) {
                        return resultLine; 
                    }
                }
                if (item.elementIndex > selectedIndex && item.selectable) {
                    if (direction == 1 && item.lineNumber > resultLine) {
                        return item.lineNumber;
                    } else if (direction == 3) {
                        return item.lineNumber; 
                    }
                }
            }
        } else { 
            for (int i = items.size() - 1; i >= 0; i--) {
                LayoutItem item;
                if ((item = itemAt(i)).elementIndex == selectedIndex) {
                    resultLine = item.lineNumber;
                }
                // When the next line's first selectable item belongs to the selected element,
                // resultLine moves down one, so an element wrapped over several lines is measured
                // from its lower lines.
                if (findLine(resultLine + 1, 0) == selectedIndex) {
                    resultLine++;
                }
                if (item.elementIndex < selectedIndex && item.selectable) {
                    if (direction == 0 && item.lineNumber < resultLine) {
                        return item.lineNumber;
                    } else if (direction == 2) {
                        return item.lineNumber; 
                    }
                }
            }
        }
        return -1;
    }
 
    /**
     * Moves the selection up and may scroll one line. Direction 0 selects the first element on the
     * target line; 2 steps back one element only if the target line is not above startLine. When
     * startLine is above 0, the view moves up if there is no target, if moving by line from a line
     * at or above the centre, if the current line is below the target and at or above the centre,
     * or, for direction 3, if the line after the target starts above the view.
     */
    final void scrollUp(int direction) { 
        int nextLine = findNeighborLine(direction);
        int curLine = findNeighborLine(5);
        boolean goBack = false;
        new StringBuffer().append("nextLine = ").append(nextLine).toString();
        new StringBuffer().append("curLine = ").append(curLine).toString();
        new StringBuffer().append("startDrawLine = ").append(startLine)
                .toString();
        if (nextLine != -1) {
            if (direction == 0) { 
                selectedIndex = findLine(nextLine, 0);
            } else if (direction == 2) { 
                if (nextLine >= startLine && selectedIndex > 0) {
                    selectedIndex--;
                }
            }
        }
        // Centre of the drawn lines: startLine 4 and bottomLine 12 give 4 + 8 / 2 + 1 = 9.
        int center = startLine + (bottomLine - startLine) / 2 + 1;
        if (startLine > 0) {
            if (nextLine == -1) {
                goBack = true;
            } else if (direction == 0 && curLine <= center) {
                goBack = true;
            } else if (curLine > nextLine & curLine <= center) {
                goBack = true;
            } else if (direction == 3 && lineEndAt(nextLine, 1) < scrollOffset) {
                goBack = true;
            }
            if (goBack) {
                startLine--;
            }
        }
    }
 
    /**
     * Moves the selection down and may scroll one line. Direction 1 selects the first element of
     * the target line and 3 steps forward one element, each only when the target line is not below
     * bottomLine and, for 3, not past the last element, so a target beyond the view is reached
     * after the view scrolls toward it.
     */
    final void scrollDown(int direction) { 
        int nextLine = findNeighborLine(direction);
        int curLine = findNeighborLine(5);
        boolean goForward = false;
        if (nextLine != -1) {
            if (direction == 1) { 
                if (nextLine <= bottomLine) {
                    selectedIndex = findLine(nextLine, 0);
                }
            } else if (direction == 3) { 
                if (nextLine <= bottomLine && selectedIndex < elements.size() - 1) {
                    selectedIndex++;
                }
            }
        }
        int center = startLine + (bottomLine - startLine) / 2 + 1;
        // Holds while content continues to or below the view bottom; with curY 500 and viewHeight
        // 200 it holds until scrollOffset passes 300. startLine then grows with no target, when
        // the current line is at or past the centre, or when the target line starts below the
        // view.
        if (curY - scrollOffset >= viewHeight) {
            if (nextLine == -1) {
                goForward = true;
            } else if (direction == 1 && curLine >= center) {
                goForward = true;
            } else if (direction == 3 && curLine < nextLine && curLine >= center) {
                goForward = true;
            } else if (lineEndAt(nextLine, 0) > scrollOffset + viewHeight) {
                goForward = true;
            }
            if (goForward) {
                startLine++;
            }
        }
    }
 
    /**
     * Closes the current line: records its top y, moves curY down by the line's height and starts
     * the next line at the margin with the default font height, so a line's number is also its
     * index in lineEnds.
     */
    private void newLine() {
        curX = 6;
        if (lineEnds == null) {
            lineEnds = new Vector();
        }
        lineEnds.addElement(new Integer(curY));
        curY += lineHeight;
        lineHeight = Font.getDefaultFont().getHeight();
        lineNumber++;
        new StringBuffer().append("new line curPageHeight = ").append(curY)
                .toString();
    }
 
    /**
     * With ifNextLine 0 returns the top y of line index, otherwise the top of line index + 1; an
     * index outside lineEnds, or the one after the last entry, gives 0.
     */
    private int lineEndAt(int index, int ifNextLine) {
        if (index < 0 || index >= lineEnds.size()) {
            return 0;
        }
        try {
            if (ifNextLine == 0) {
                return (Integer) lineEnds.elementAt(index);
            } else {
                return lineEndAt((index + 1), 0);
            }
        } catch (Exception e) {
            return 0;
        }
    }
 
    /**
     * Returns "" rather than null for a missing table or key, so callers can use equals and length
     * directly.
     */
    protected static String getString(Hashtable attrs, String key) {
        String result = "";
        if (attrs == null || attrs.get(key) == null) {
            return result;
        }
        result = (String) attrs.get(key);
        return result;
    }
 
    /**
     * Returns -1 for text that is not an integer, including the "" given for a missing key.
     */
    private static int parseIntOrDefault(String value) {
        int result;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }
 
    /**
     * Builds one ElementData from its attribute table. The type is the index of tpp in
     * LayoutItem.typeNames, with pwdinput read as txtinput; if several names match, the last wins.
     * A href or url longer than one character marks it linked. Type-specific attributes are read
     * only for their type, and types 18 and 19 take effect here: 18 moves curX and 19 hands the
     * table to PageController.
     */
    private ElementData parseElement(Hashtable attrs) {
        ElementData element = new ElementData();
        String elementType = getString(attrs, "tpp");
        element.message = getString(attrs, "msg");
        getString(attrs, "picurl");
        getString(attrs, "qbsid");
        if (elementType.equals("pwdinput")) {
            elementType = "txtinput";
        }
        for (int i = 0; i < LayoutItem.typeNames.length; i++) {
            if (elementType.equals(LayoutItem.typeNames[i])) {
                element.type = (byte) i;
            }
        }
        element.url = getString(attrs, "url");
        element.href = getString(attrs, "href");
        if (element.href.length() > 1 || element.url.length() > 1) {
            element.hasLink = true;
        } else {
            element.hasLink = false;
        }
        // Written for every element, so after a page it holds the last element's vsturl, or ""
        // when that element has none.
        NetworkManager.vstUrl = getString(attrs, "vsturl");
        parseIntOrDefault(getString(attrs, "pi"));
        element.offset = getInt(attrs, "xo", 0);
        element.name = getString(attrs, "nm");
        element.value = getString(attrs, "va");
        element.groupId = parseIntOrDefault(getString(attrs, "bi"));
        element.background = getString(attrs, "ba");
        Vector v = null;
        String listStr;
        // la splits on '&': "a&b" gives a and b, and a trailing '&' adds an empty last entry.
        if ((listStr = getString(attrs, "la")) != null && !listStr.equals("")) {
            v = new Vector();
            int end;
            while ((end = listStr.indexOf("&")) != -1) {
                v.addElement(listStr.substring(0, end));
                listStr = listStr.substring(end + 1);
            }
            v.addElement(listStr);
        }
        element.list = v;
        element.cmd = (short) getInt(attrs, "cmd", 1);
        element.action = getInt(attrs, "ac", 0);
        switch (element.type) {
        case 0:
            element.color = getInt(attrs, "color", 0xff000000);
            element.size = getInt(attrs, "size", 0);
            element.style = getInt(attrs, "style", 0);
            break;
        case 7:
            element.notify = getInt(attrs, "notify", 1);
            break;
        case 5:
            element.imageId = getInt(attrs, "id", -1);
            element.align = getInt(attrs, "align", -1);
            element.valign = getInt(attrs, "valign", -1);
            // Decodes and appends the image only when its id is beyond those loaded, so ids
            // arriving as 1, 2, 3 land at index id - 1; an id already loaded reuses that image and
            // keeps the encoded value.
            if (element.imageId > images.size()) {
                byte[] src = Util.toBytes(element.value);
                element.value = null;
                Image image = Image.createImage(src, 0, src.length);
                images.addElement(image);
            }
            break;
        case 1:
            element.len = getInt(attrs, "len", 90);
            element.inputMode = getInt(attrs, "inp", 0);
            element.contentType = getInt(attrs, "ct", 0);
            element.maxSize = getInt(attrs, "sz", 100);
            element.typeCode = getInt(attrs, "typ", 0);
            element.prompt = getString(attrs, "pro");
            break;
        case 17:
            element.color = getInt(attrs, "color", 0xff000000);
            element.space = getInt(attrs, "space", 0);
            element.height = getInt(attrs, "height", 0);
            // An empty banner text becomes null.
            if (element.value.length() <= 0) {
                element.value = null;
            }
            break;
        case 18:
            int pixel = getInt(attrs, "pixel", 0);
            curX += pixel;
            // A spacer that pushes curX past rightLimit ends the line.
            if (curX > rightLimit) {
                newLine();
            }
            break;
        case 19:
            Hashtable playersInfo = attrs;
            String name = getString(attrs, "nm");
            // nm picks which PageController store receives the whole table; other names are
            // ignored.
            if (name.equals("UserInfo")) {
                Util.logDebug("mo", "add UserInfo");
                PageController.updateUserInfo(playersInfo);
            } else if (name.equals("OppUserInfo")) {
                Util.logDebug("mo", "add OppUserInfo");
                PageController.updateOppUserInfo(playersInfo);
            } else if (name.equals("FeedInfo")) {
                Util.logDebug("mo", "add FeedInfo");
                PageController.saveFeedInfo(playersInfo);
                Util.logDebug("mo", "FeedInfoData size = "
                        + PageController.getPlayersInfo().length);
            }
            break;
        }
        return element;
    }
 
    /**
     * Falls back to def whenever parsing gives -1, so a stored "-1" also yields def: a missing len
     * and a len of "-1" both give 90.
     */
    protected static int getInt(Hashtable attrs, String key, int def) {
        String value;
        int result;
        if ((result = parseIntOrDefault((value = getString(attrs, key)))) == -1) {
            result = def;
        }
        return result;
    }
 
    /**
     * Lays the elements out after the current content and returns false only when something
     * outside one element's placement throws, such as a null array or a failure in parseElement,
     * which abandons the rest of the page. A failure while placing one element is printed and that
     * element skipped. Afterwards the last line is closed, the content height appended to lineEnds
     * and, when content is taller than the view, the scroll thumb sized.
     */
    final boolean explainData(Hashtable[] elementsArr) {
        try {
            if (images == null) { 
                images = new Vector();
            }
            // Image ids count from 1 for each page, so the table starts empty.
            images.removeAllElements();
            Util.logDebug("Morgan", "===>explainData, elements szie :"
                    + elementsArr.length);
            for (int i = 0; i < elementsArr.length; i++) {
                Util.logDebug("Morgan", "explainData, elements[" + i + "]:"
                        + elementsArr[i]);
                // Parsed outside the inner try, so an exception here ends the whole call.
                ElementData element = parseElement(elementsArr[i]);
                try {
                    switch (element.type) {
                    case 0:
                        addTextElement(element);
                        break;
                    case 5:
                        ElementData pelement = element;
                        // The link index is the position this image will take in elements if it is
                        // linked.
                        ImageItem item = new ImageItem(pelement.hasLink,
                                pelement.hasLink ? elements.size() : -1,
                                lineNumber, items.size());
                        if (pelement.action == 1) {
                            if (curX != 0) {
                                newLine();
                            }
                            curX = (rightLimit - item.getWidth()) / 2;
                        }
                        Image img;
                        // Only ids 1 to images.size() select a decoded image; any other id shows
                        // errorImage and is recorded as -1.
                        if (images.size() > 0 && pelement.imageId > 0
                                && pelement.imageId <= images.size()) {
                            img = (Image) images.elementAt(pelement.imageId - 1);
                        } else {
                            img = errorImage;
                            pelement.imageId = -1;
                        }
                        int id = pelement.imageId;
                        int w = img.getWidth();
                        int h = img.getHeight();
                        int hori = pelement.align;
                        int veri = pelement.valign;
                        item.imageId = id;
                        item.width = w;
                        item.height = h;
                        item.align = hori;
                        item.valign = veri;
                        if (curX + img.getWidth() > rightLimit) {
                            newLine();
                        }
                        item.x = curX;
                        item.y = curY;
                        curX += img.getWidth();
                        // The tallest item on a line sets its height.
                        if (img.getHeight() > lineHeight) {
                            lineHeight = img.getHeight();
                        }
                        new StringBuffer().append("Image, coordinationY = ")
                                .append(curY).append(" hori = ")
                                .append(pelement.align).append(" verti = ")
                                .append(pelement.valign).toString();
                        if (pelement.hasLink) {
                            addElement(pelement);
                        }
                        addItem(item);
                        break;
                    case 7:
                        // Stores the message and response code for other code to read, then
                        // notifies the listener and repaints.
                        PageController.responseMap.put("msg", element.message);
                        PageController.responseMap.put("respCode", element.value);
                        if (infoListener != null && element.notify >= 0) {
                            infoListener.notifyInfo(element.notify);
                        }
                        screen.refresh();
                        break;
                    case 1:
                    case 2:
                        ElementData pel = element;
                        String name = pel.name;
                        LayoutItem item2 = null;
                        int line = lineNumber;
                        if (pel.type == 1) {
                            InputItem inputItem = new InputItem(
                                    elements.size(),
                                    line,
                                    items.size(),
                                    pel.type,
                                    pel.inputMode,
                                    pel.contentType,
                                    pel.typeCode,
                                    screen);
                            // A new input in state 0 puts the shared keypad in password mode for
                            // input type 65536 and in normal mode otherwise.
                            if (inputItem.state == 0) {
                                if (inputItem.getInputType() == 65536) {
                                    NetworkManager.resetKeypadPassword();
                                } else {
                                    NetworkManager.resetKeypadNormal();
                                }
                            }
                            inputItem.name = pel.name;
                            inputItem.prompt = pel.prompt;
                            inputItem.length = pel.len;
                            inputItem.size = pel.maxSize;
                            inputItem.setValue(pel.value);
                            if (pel.type == 1) {
                                // _uin replaces va with the value stored in responseMap; each
                                // input sets the index of its own shared box, uinBox, pwdBox or
                                // txtBox, to maxSize.
                                if (name.equals("_uin")) {
                                    inputItem
                                            .setValue((String) PageController.responseMap
                                                    .get(name));
                                    NetworkManager.uinBox
                                            .setIndex(pel.maxSize);
                                } else if (name.equals("_pwd")) {
                                    NetworkManager.pwdBox
                                            .setIndex(pel.maxSize);
                                } else {
                                    NetworkManager.txtBox.setIndex(pel.maxSize);
                                    NetworkManager.txtBox.cursor = 0;
                                }
                            }
                            inputItem.groupId = pel.groupId;
                            item2 = inputItem;
                            pel.item = inputItem;
                            // Kept so menus later in this page can load these inputs.
                            inputItems.addElement(item2);
                        } else if (pel.type == 2) {
                            MenuItem menuItem = new MenuItem(
                                    elements.size(),
                                    line,
                                    items.size(),
                                    screen);
                            menuItem.setLabel(pel.value);
                            menuItem.groupId = pel.groupId;
                            // Loads only the inputs that came before this menu in the array.
                            menuItem.loadChildren(inputItems);
                            item2 = menuItem;
                            pel.item = menuItem;
                        }
                        if (item2 != null) {
                            // action 1 centres the item within rightLimit.
                            if (pel.action == 1) {
                                curX = (rightLimit - item2
                                        .getWidth()) / 2;
                            }
                            if (curX + item2.getWidth() > rightLimit) {
                                newLine();
                            }
                            if (item2.getHeight() > lineHeight) {
                                lineHeight = item2.getHeight();
                            }
                            // Placed one pixel right of curX; an input or menu always reaches this
                            // point, so it is always appended to elements.
                            item2.x = curX + 1;
                            item2.y = curY;
                            curX += item2.getWidth();
                            addItem(item2);
                            addElement(pel);
                        }
                        break;
                    case 3:
                        // Type 3 only stores a name and value in responseMap and draws nothing.
                        PageController.responseMap.put(element.name,
                                element.value);
                        break;
                    case 9:
                        // Type 9 keeps the element as the pending one and passes it, with its
                        // value as href, to screen.showElement.
                        NetworkManager.pendingState = 0;
                        NetworkManager.pendingElement = element;
                        element.flag = true;
                        element.href = element.value;
                        screen.showElement(element);
                        break;
                    case 6:
                        // Type 6 sets the title paint draws centred at the top.
                        NetworkManager.title = element.value;
                        break;
                    case 4:
                        newLine();
                        break;
                    case 17:
                        // A banner gets a link index but is never appended to elements.
                        TextBanner banner = new TextBanner(
                                element.hasLink,
                                element.hasLink ? elements.size() : -1,
                                lineNumber, items.size(), element.type);
                        banner.setContent(element.value, element.space, element.height,
                                element.color);
                        banner.y = curY;
                        new StringBuffer()
                                .append("part line, curPageHeight = ")
                                .append(curY)
                                .append(" coordinationY = ")
                                .append(
                                        banner.y
                                                + ((element.height - banner.textHeight) >> 1))
                                .append(" H = ").append(element.height).append(
                                        " size = ").append(banner.textHeight)
                                .toString();
                        // curX moves to PageController.width less the banner's space value.
                        curX = PageController.width - element.space;
                        if (element.height > lineHeight) {
                            lineHeight = element.height;
                        }
                        addItem(banner);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Counted even when placing the element threw.
                processedCount++;
            }
            // Closes the last line; the entry added after it is the content height, the bottom of
            // that line.
            newLine();
            lineEnds.addElement(new Integer(curY));
            if (curY > viewHeight) {
                hasScroll = true;
                // Integer math scaled by 10000 keeps the ratio's fraction: viewHeight 200, curY
                // 500 and scrollBarHeight 198 give 200 * 10000 / 500 = 4000, times 196 over 10000
                // = 78 pixels.
                thumbHeight = viewHeight * 10000 / curY * (scrollBarHeight - 2)
                        / 10000;
                if (thumbHeight < screen.minLineHeight) {
                    thumbHeight = screen.minLineHeight;
                }
            }
            return true;
        } catch (Exception e7) {
            e7.printStackTrace();
            return false;
        }
    }
 
    /**
     * Places a text element, wrapping it over lines. Text that fits the room left on the line
     * becomes one item. Otherwise the head Util.clipHead returns for that room is placed on the
     * current line without advancing curX, and the rest is wrapped to rightLimit as one item per
     * piece, each on a new line. Every piece carries the same link index, and a linked element is
     * appended once afterwards.
     */
    private void addTextElement(ElementData el) {
        int xOffset = el.offset;
        String line = el.value;
        String partLine = "";
        int width0 = Util.smallFont.stringWidth(line);
        int width1 = rightLimit - curX;
        // action 1 starts a new line and centres the text when it fits the whole line width.
        if (el.action == 1) {
            if (curX != 0) {
                newLine();
            }
            width1 = rightLimit;
            if (width0 <= width1) {
                curX = (rightLimit - width0) / 2;
            }
        }
        if (width0 <= width1) {
            addText(line, el.hasLink, xOffset, 0, width0, el.color, el.size, el.style);
        } else {
            String[] lines = null;
            if ((partLine = Util.clipHead(line, width1)) != null) {
                int lineBreak = partLine.indexOf(10);
                // a clipped head containing a line break is drawn without its last character
                addText(lineBreak == -1 ? partLine : partLine.substring(0,
                        partLine.length() - 1), el.hasLink, xOffset, 0, 0,
                        el.color, el.size, el.style);
            }
            if (!partLine.equals("")) {
                // Drops the placed head; an empty head leaves the whole text for wrapping.
                line = line.substring(partLine.length());
            }
            
            if (!line.equals("")) {
                lines = Util.wrapText(line, Util.smallFont, rightLimit);
                for (int j = 0; j < lines.length; j++) {
                    // Each piece starts a new line unless curX is exactly 0, which newLine never
                    // leaves since it resets curX to 6.
                    if (curX != 0) {
                        newLine();
                    }
                    String lineText = lines[j];
                    width0 = Util.smallFont.stringWidth(lineText);
                    addText(lineText, el.hasLink, xOffset, 0, width0, el.color,
                            el.size, el.style);
                }
            }
        }
        if (el.hasLink) {
            items.size();
            addElement(el);
        }
    }
 
    /**
     * Draws the title bar, then each item from startLine on until the first whose top is below the
     * view, shifted up by the top of startLine, then the scroll bar. It updates scrollOffset and
     * bottomLine, which the scroll methods read afterwards.
     */
    final void paint(Graphics g) {
        boolean hasInput = false;
        NetworkManager.showBackground(g, 0, 0, width,
                NetworkManager.topMargin);
        PageController.drawTiles(g, 1);
        g.setColor(PageController.buttonColor);
        g.drawString(NetworkManager.title, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
        // Clips items to the page area left of the scroll bar.
        g.setClip(0, topY, scrollBarX - 2, viewHeight);
        if (lineEnds.size() > 0) {
            scrollOffset = lineEndAt(startLine, 0);
        } else {
            scrollOffset = 0;
        }
        bottomLine = 0;
        for (int i = 0; i < items.size(); i++) {
            LayoutItem item = null;
            if ((item = itemAt(i)) == null
                    || item.lineNumber < startLine) {
                continue;
            }
            // Item y never decreases along items, so the first item below the view ends the loop.
            if (item.y - scrollOffset > viewHeight) {
                break;
            }
            item.draw(item.y - scrollOffset + topY, selectedIndex, g);
            // For the selected input in state 0, the shared edit box of its input type is drawn
            // after its display text; type 2 draws uinBox only for the _uin element.
            if (selectedIndex == item.elementIndex && item.kind == 1) {
                InputItem inputItem;
                if ((inputItem = (InputItem) item).state == 0) {
                    if (((InputItem) item).getInputType() == 2) {
                        if (selectedElement().name.equals("_uin")
                                && ((InputItem) item).selected) {
                            NetworkManager.uinBox
                                    .setInput((InputItem) item);
                            NetworkManager.uinBox.draw(g, item.x + 3
                                    + g.getFont().stringWidth(inputItem.displayText),
                                    item.y - scrollOffset + topY + 2, item.getWidth());
                        }
                    } else if (((InputItem) item).getInputType() == 65536) {
                        if (((InputItem) item).selected) {
                            NetworkManager.pwdBox
                                    .setInput((InputItem) item);
                            NetworkManager.pwdBox.draw(g, item.x + 3
                                    + g.getFont().stringWidth(inputItem.displayText),
                                    item.y - scrollOffset + topY + 2, item.getWidth());
                            hasInput = true;
                        }
                    } else if (((InputItem) item).getInputType() == 0) {
                        if (((InputItem) item).selected) {
                            NetworkManager.txtBox
                                    .setInput((InputItem) item);
                            NetworkManager.txtBox.draw(g, item.x + 3
                                    + g.getFont().stringWidth(inputItem.displayText),
                                    item.y - scrollOffset + topY + 2, item.getWidth());
                            hasInput = true;
                        }
                    }
                }
            }
            bottomLine = item.lineNumber;
        }
        // Only the password and plain boxes set hasInput.
        if (hasInput) {
            NetworkManager.pwdBox.draw(g);
        }
        if (hasScroll) {
            g.setClip(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            // Thumb offset in the track: scrollOffset 150, curY 500, viewHeight 200, track 198 and
            // thumb 78 give 150 * 10000 / 300 = 5000, times 120 over 10000 = 60 pixels; hasScroll
            // guarantees curY exceeds viewHeight.
            int downOffset = scrollOffset * 10000
                    / (curY - viewHeight)
                    * (scrollBarHeight - thumbHeight) / 10000;
            g.setColor(PageController.scrollTrackColor);
            g.fillRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            g.setColor(PageController.scrollFrameColor);
            g.drawRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            g.setColor(PageController.scrollThumbColor);
            g.fillRect(scrollBarX + 2, scrollBarY + 1 + downOffset,
                    thumbInset, thumbHeight);
        }
    }
 
    /**
     * Empties the page and returns layout, selection and scroll to the start. lineHeight becomes 0
     * rather than the font height, so the first line's height comes from its items and
     * screen.minLineHeight.
     */
    final void reset() {
        clear();
        curX = 6;
        curY = 0;
        scrollOffset = 0;
        lineNumber = 0;
        processedCount = 0;
        selectedIndex = 0;
        startLine = 0;
        bottomLine = 0;
        hasScroll = false;
        lineHeight = 0;
        NetworkManager.title = "";
    }
 
    /**
     * Also empties the static lineEnds and images that every instance shares; an exception stops
     * the remaining clears without notice.
     */
    final void clear() {
        try {
            elements.removeAllElements();
            items.removeAllElements();
            lineEnds.removeAllElements();
            inputItems.removeAllElements();
            images.removeAllElements();
        } catch (Exception e) {
        }
    }
}
