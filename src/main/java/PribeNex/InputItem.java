package PribeNex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A text input on a page. Its text is typed in place with the keypad (state 0, through the
 * NetworkManager's edit boxes) or in the phone's own editor (state 1).
 */
final class InputItem extends LayoutItem {

    String name = "";

    /** Shown while the input is empty. */
    String prompt = "";

    /** The text typed. */
    String value = "";

    /** The text as shown: the value, or stars for a password. */
    String displayText = "";

    /** Width of the input box. */
    int length;

    /** Most characters the input takes. */
    int size;

    /** The group of the button that sends this input. */
    int groupId;

    /** 0 typed in place, 1 typed in the phone's editor. */
    int state;

    /** True while the input has the focus. */
    boolean selected = false;

    /** TextField constraints: NUMERIC, PASSWORD or ANY. */
    private int contentType;

    /**
     * Inputs always take the focus. inputMode 0 types in place; any other value opens the phone's
     * editor. The height fits one small-font line with 2 px above and below, matching the text
     * drawn at y + 2.
     */
    InputItem(int elementIndex, int lineNumber, int itemIndex, byte type, int inputMode, int contentType,
            int typeCode, NetworkManager screen) {
        super(true, elementIndex, lineNumber, itemIndex, (byte) 1);
        this.contentType = contentType;
        this.state = inputMode == 0 ? 0 : 1;
        this.height = Util.smallFont.getHeight() + 4;
    }

    int getInputType() {
        return this.contentType;
    }

    void setValue(String value) {
        // null becomes "", so value is never null and the edit boxes can take its length.
        this.value = value == null ? "" : value;
        // displayText is rebuilt on every change. A password shows one star per character, so
        // "ab1" shows as "***".
        if (this.contentType == TextField.PASSWORD) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < this.value.length(); i++) {
                stars.append('*');
            }
            this.displayText = stars.toString();
        } else {
            this.displayText = this.value;
        }
    }

    int getWidth() {
        return this.length;
    }

    void draw(int y, int selected, Graphics g) {
        g.setFont(Util.smallFont);
        g.setColor(PageController.listLightColor);
        g.fillRect(this.x, y, this.length, this.height);
        g.setColor(this.elementIndex == selected ? PageController.listSelectColor : PageController.listBorderColor);
        // drawRect covers length pixels when given length - 1, so the border stays inside the
        // filled box.
        g.drawRect(this.x, y, this.length - 1, this.height - 1);
        // The prompt shows only while the input is empty and not being typed in place. A focused
        // in-place input shows its empty text, so the caret stands alone.
        if (this.value.length() == 0 && !(this.elementIndex == selected && this.state == 0)) {
            g.setColor(PageController.listShadowColor);
            g.drawString(this.prompt, this.x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(PageController.listColor);
            g.drawString(this.displayText, this.x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
