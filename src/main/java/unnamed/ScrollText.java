/*
 * Horizontal ticker: the text is flattened to one line and measured once. Each paint moves it left
 * across a black strip, and it wraps back to the right edge once it has fully left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    private String sourceText;
    private String wrappedText;
    private int cachedState;
    private int scrollX;
    private int scrollSpeed;
    private int windowWidth;
    private int textWidth;
    private int textHeight;

    public ScrollText(String text) {
        cachedState = 0;
        windowWidth = 240;
        sourceText = text;
        textHeight = Config.textHeight;
        prepareText();
    }

    public ScrollText() {
        this("");
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 2, windowWidth, textHeight + 2 + 1);
        scrollX -= scrollSpeed;
        graphics.setColor(255, 255, 255);
        BaseScreen.drawText(graphics, wrappedText, scrollX, 3, 20);
        // With width 100 and speed 5, scrollX reaches -100 after 68 paints and resets to 240.
        if (scrollX <= -textWidth) {
            scrollX = windowWidth;
        }
    }

    private void prepareText() {
        boolean changed = false;
        int index = 0;
        if (sourceText == null) {
            throw new NullPointerException();
        }
        StringBuffer sb = new StringBuffer(sourceText);
        index = 0;
        // Newlines become spaces so the text draws on a single line.
        while ((index = sourceText.indexOf('\n', index)) != -1) {
            sb.setCharAt(index, ' ');
            changed = true;
            index++;
        }
        wrappedText = changed ? sb.toString() : sourceText;
        // cachedState limits measuring to one pass. Speed is the width capped at 5, so a width of
        // 3 moves 3 pixels per paint and a width of 0 never moves.
        if (cachedState != 5) {
            int state = 5;
            cachedState = state;
            textWidth = BaseScreen.measureText(wrappedText);
            if (textWidth < state) {
                scrollSpeed = textWidth;
            } else {
                scrollSpeed = cachedState;
            }
            scrollX = windowWidth;
        }
    }
}
