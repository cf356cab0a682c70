package PribeNex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image on a page: one the page carried (imageId counts from 1) or the error image.
 */
final class ImageItem extends LayoutItem {

    int imageId = -1;

    int align = -1;

    int valign = -1;

    /**
     * kind 5 is "img" in LayoutItem.typeNames.
     */
    ImageItem(boolean hasLink, int elementIndex, int lineNumber, int itemIndex) {
        super(hasLink, elementIndex, lineNumber, itemIndex, (byte) 5);
    }

    void draw(int y, int selected, Graphics g) {
        Image image = PageLayout.errorImage;
        // imageId n is images element n-1. An id of 0, -1 or one past the list shows the error
        // image instead.
        if (this.imageId > 0 && this.imageId <= PageLayout.images.size()) {
            image = (Image) PageLayout.images.elementAt(this.imageId - 1);
        }
        // errorImage may be null too; then only the focus frame is drawn.
        if (image != null) {
            g.drawImage(image, this.x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (this.selectable && this.elementIndex == selected) {
            g.setColor(PageController.buttonLightColor);
            // drawRect covers width+1 pixels, so this frame lies one pixel outside the image on
            // every side.
            g.drawRect(this.x - 1, y - 1, this.width + 1, this.height + 1);
        }
    }
}
