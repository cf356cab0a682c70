package PribeNex;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class MenuItem extends LayoutItem {

    private String label;
    int groupId;
    Vector children;

    MenuItem(int elementIndex, int lineNumber, int itemIndex, NetworkManager networkmanager) {
        super(true, elementIndex, lineNumber, itemIndex, (byte)2);
        this.groupId = -1;
        this.height = Util.smallFont.getHeight();
        this.width = 48;
    }

    final void setLabel(String label) {
        this.label = label;
        int w = Util.smallFont.stringWidth(label);
        if (this.width < w) {
            this.width = w;
        }
    }

    final void loadChildren(Vector children) {
        this.children = new Vector();
        int i = 0;
        while (i < children.size()) {
            if (((InputItem)children.elementAt(i)).groupId == this.groupId) {
                this.children.addElement((InputItem)children.elementAt(i));
            }
            ++i;
        }
    }


    final void draw(int y, int index, Graphics g) {
        if (this.elementIndex == index) {
             PageController.drawColorBars(g, this.x, y, this.width, this.height, PageController.selectedButtonGradient);
            g.setColor(80737);
            g.drawRoundRect(this.x, y, this.width, this.height, 3, 3);
             g.setColor(PageController.backgroundColor);
        }
        else {
           PageController.drawColorBars(g, this.x, y, this.width, this.height, PageController.buttonGradient);
            g.setColor(PageController.highlightColor);
            g.setColor(80737);
            g.drawRoundRect(this.x, y, this.width, this.height, 3, 3);
            g.setColor(PageController.shadowColor);
        }
        if (this.label != null) {
            g.drawString(this.label, this.x + (this.width >> 1), y + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
