package PribeNex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Types into the focused input of a page with the phone keypad: digits, or letters by
 * pressing a key again within a second (multi-tap); '#' changes the mode, '*' deletes.
 * Draws the caret and the mode.
 */
final class EditBox {

    /** Keypad mode of the boxes: 0 digits, 1 small letters, 2 capitals. */
    static int mode = 0;

    /**
     * Letters of keys 0 to 9, picked by keyCode - '0'. Each key's own digit comes last, so tapping
     * "2" runs a, b, c, 2, then a again.
     */
    private static final String[] KEY_LETTERS = {" 0", ".,?!@1", "abc2", "def3", "ghi4", "jkl5", "mno6",
            "pqrs7", "tuv8", "wxyz9"};

    /** Position in the letters of the key being tapped. */
    int cursor = 0;

    /**
     * The box takes 100 characters until setIndex sets another limit.
     */
    private int limit = 100;

    private InputItem input;

    /**
     * Key of the tap in progress. 0 makes the next letter key start a new character instead of
     * changing the last one.
     */
    private int lastKey = 0;

    /** When the last key was tapped (ms). */
    private long lastTime = 0;

    /** Sets the most characters the box takes. */
    void setIndex(int max) {
        this.limit = max;
    }

    /** Makes the box type into item. */
    void setInput(InputItem item) {
        // A new input drops the tap in progress, so a letter key never rewrites the last character
        // of another input.
        if (item != this.input) {
            this.input = item;
            this.lastKey = 0;
            this.cursor = 0;
        }
    }

    /** Types the key; false when the key is no typing key. */
    boolean keyPressed(int keyCode) {
        if (this.input == null) {
            return false;
        }
        boolean numeric = this.input.getInputType() == TextField.NUMERIC;
        if (keyCode == '*') {
            deleteChar();
            return true;
        }
        if (keyCode == '#') {
            if (!numeric) {
                // mode is static and shared by all boxes; it cycles 0, 1, 2, 0. In a numeric input
                // '#' is still taken but changes nothing.
                mode = (mode + 1) % 3;
                this.lastKey = 0;
            }
            return true;
        }
        if (keyCode >= '0' && keyCode <= '9') {
            if (numeric || mode == 0) {
                append((char) keyCode);
                this.lastKey = 0;
                return true;
            }
            String letters = KEY_LETTERS[keyCode - '0'];
            String value = this.input.value;
            // The same key within 1000 ms replaces the last character with the key's next letter,
            // so "2" tapped twice types "b". The length check keeps substring from failing on an
            // emptied value.
            if (keyCode == this.lastKey && System.currentTimeMillis() - this.lastTime <= 1000 && value.length() > 0) {
                this.cursor = (this.cursor + 1) % letters.length();
                this.input.setValue(value.substring(0, value.length() - 1) + letter(letters, this.cursor));
            } else {
                this.cursor = 0;
                append(letter(letters, 0));
                if (this.input.value.length() == value.length()) { // full: the tap is refused
                    this.lastKey = 0;
                    return true;
                }
            }
            this.lastKey = keyCode;
            this.lastTime = System.currentTimeMillis();
            return true;
        }
        // A numeric input takes only keypad digits; control codes at or below space are never
        // typed.
        if (keyCode > ' ' && !numeric) {
            // a phone with a full keyboard sends the character itself
            append((char) keyCode);
            this.lastKey = 0;
            return true;
        }
        return false;
    }

    /** Deletes the last character; false when the input is empty. */
    boolean deleteChar() {
        if (this.input == null || this.input.value.length() == 0) {
            return false;
        }
        this.input.setValue(this.input.value.substring(0, this.input.value.length() - 1));
        this.lastKey = 0;
        return true;
    }

    /** Ends the tapping of a key after a pause. */
    void update() {
        // Uses the same 1000 ms window as keyPressed. After it, the next tap of the same key
        // starts a new character.
        if (this.lastKey != 0 && System.currentTimeMillis() - this.lastTime > 1000) {
            this.lastKey = 0;
            this.cursor = 0;
        }
    }

    private void append(char c) {
        if (this.input.value.length() < this.limit) {
            this.input.setValue(this.input.value + c);
        }
    }

    private static char letter(String letters, int index) {
        char c = letters.charAt(index);
        // Mode 2 gives capitals; digits and punctuation come out unchanged.
        return mode == 2 ? Character.toUpperCase(c) : c;
    }

    /** Draws the blinking caret at x, y (after the input's text). */
    void draw(Graphics g, int x, int y, int width) {
        // The caret is hidden in frames 4 to 7 of every 8, so it blinks. It is also hidden once it
        // would pass the box's right edge.
        if (this.input == null || (Config.frameCount / 4) % 2 == 1 || x > this.input.x + width - 2) {
            return;
        }
        g.setColor(PageController.listMarkColor);
        g.drawLine(x, y, x, y + Util.smallFont.getHeight() - 2);
    }

    /** Draws the keypad mode in the middle of the soft key bar. */
    void draw(Graphics g) {
        g.setClip(0, 0, NetworkManager.screenWidth, NetworkManager.screenHeight);
        g.setFont(Util.smallFont);
        g.setColor(PageController.buttonTextColor);
        g.drawString(mode == 0 ? "123" : (mode == 1 ? "abc" : "ABC"), NetworkManager.screenWidth / 2,
                NetworkManager.screenHeight - NetworkManager.bottomBarHeight + 3, Graphics.TOP | Graphics.HCENTER);
    }
}
