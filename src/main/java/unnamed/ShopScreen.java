/*
 * Runs the shop screen. It lists goods to buy, or the player's sellable bag items when the static
 * buyMode is false, along with a two-button confirm menu. ItemList shows group 1 (goods) and group
 * 2 (confirm buttons) and calls paintItem for each row, and update acts on the key result it
 * returns. Buying checks the money, then either runs the item's buy trigger script or adds one
 * unit and charges the price. Selling runs the sell trigger, or else pays half the price and
 * removes one unit. Both drawing and input wait until the script screen's say box is done.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends BaseScreen implements Host {
    public static boolean buyMode = true;

    private Sprite icon; // 金币图标
    private Vector confirmButtons = null;
    public Vector goodsList = new Vector();     // 商品
    private ItemList itemList = null;           // 物品列表UI

    // 出售时列出的物品类型
    private static final short[] sellTypes = {
            0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14
    };

    /**
     * Draws only goods rows (group 1) and returns false for every other group. The name is centred
     * in a 180-pixel row after the indent and scroll bar. Buy mode shows the price next to a coin
     * icon, and sell mode shows the units left.
     */
    public final boolean paintItem(Graphics g, Object item, int x, int y) {
        g.setClip(0, 0, 240, 320);
        // These offsets centre 11- and 12-pixel-high glyphs in a row. For example, with paddedUnit
        // 20 both give (20 - 2 - 11) / 2 = 3 and (20 - 2 - 12) / 2 = 3.
        int textOffsetY1 = Math.abs(GameConstants.paddedUnit - 2 - 11) / 2;
        int textOffsetY2 = Math.abs(GameConstants.paddedUnit - 2 - 12) / 2;
        if (itemList.group == 1) {
            Goods goods = (Goods) item;
            int[] rect = GameUtil.layoutItem(g, x, y, goods);
            int nameIndent = buyMode ? 40 : 21;
            GameUtil.drawText(g, goods.name, x + (180 - (nameIndent + itemList.getBarWidth() - rect[2]) - GameUtil.measureText(goods.name)) / 2, y);

            int countOrPrice = 0;
            int countOffset = 0;
            if (buyMode) {
                countOrPrice = goods.price;
                countOffset = 12;
                icon.drawFrame(g, 0, x + (180 - itemList.getBarWidth() - icon.getWidth() - 1), y + textOffsetY2);
            } else {
                countOrPrice = goods.count - goods.usedCount;
            }
            if (countOrPrice < 0) countOrPrice = 0;
            GameUtil.drawImageFrame(g, "system_11", x + (180 - itemList.getBarWidth() - countOffset), y + textOffsetY1, countOrPrice, !buyMode, false);
            return true;
        } else
            return false;
    }

    /**
     * Rebuilds goodsList from the bag using the sellable types (category 2), then drops fully used
     * items. The i-- makes the loop recheck the element that shifted into the removed slot.
     */
    private void removeEmptyGoods() {// 移除已经使用完的物品
        GameData.collectGoodsByType(sellTypes, goodsList, 2);
        for (int i = 0; i < goodsList.size(); i++) {
            Goods g = (Goods) goodsList.elementAt(i);
            if (g.count == g.usedCount)
                goodsList.removeElementAt(i--);
        }
    }

    public final void render(Graphics g) {
        ((GameMain) (game)).scene.render(g);
        if (!((GameMain) (game)).scriptScreen.sayBox.isDone()) return;
        // The confirm group is drawn with different layout arguments than the goods list.
        if (itemList.group != 2)
            itemList.draw(this, g, 7, 180);
        else
            itemList.draw(this, g, 2, -1);

        GameUtil.drawPanel(g, 141, 5, 96, 18, GameUtil.panelColor);
        GameUtil.drawImageFrame(g, "system_11", 221, 9, ((GameMain) (game)).scriptScreen.money, false, false);
        if (icon != null) {
            icon.drawFrame(g, 0, 223, 7);
        }
    }

    public final void init() {
        try {
            confirmButtons = new Vector();
            // The Vector array gives the group layout: index 1 holds the goods and index 2 the
            // confirm buttons. confirmButtons is filled after ItemList is built, which works
            // because it is the same Vector object.
            itemList = new ItemList(new Vector[]{null, goodsList, confirmButtons});
            itemList.drawPanel = true;
            icon = new Sprite("/system/12.png", 12, 12);
            String[] buttons = new String[]{GameUtil.strings[14], GameUtil.strings[15]};
            GameUtil.buildMenu(confirmButtons, buttons, null, null);

            itemList.reload();
            // In sell mode, goodsList is refilled here from the bag.
            if (!buyMode) removeEmptyGoods();
        } catch (Exception e) {
            GameUtil.logError("S_Shop err:" + e);
        }
    }


    public final void release() {
        confirmButtons = null;
        itemList = null;
        icon = null;
    }

    public final void update() {
        if (!((GameMain) (game)).scriptScreen.sayBox.isDone()) return;
        int n = itemList.handleKeys();

        // In the goods group, a result of 3 switches the script screen to screen 4 and leaves the
        // shop.
        if (itemList.group == 1) {
            if (n == 3) {
                ((GameMain) (game)).scriptScreen.switchScreen(4);
                return;
            }
        } else if (itemList.group == 2 && n == 2) {
            // Only the first confirm button (index 0) acts on the selected goods, which is the
            // last entry in openedEntries. Any other button just sets pendingAction.
            if (itemList.index == 0) {
                Goods g = (Goods) itemList.openedEntries.elementAt(itemList.openedEntries.size() - 1);
                if (buyMode) {
                    // When money is short, a queued script shows a notice and a prompt, and if
                    // result is 1 it sends a message and grants 50000 money.
                    if (((GameMain) (game)).scriptScreen.money >= g.price) {
                        if (triggerItemScript(g, true)) {
                            itemList.pendingAction = 1;
                            return;
                        }
                        // When addGoods returns true, the count has hit 99, and a message is shown
                        // without deducting the price.
                        if (!GameData.addGoods(g.id, 1))
                            ((GameMain) (game)).scriptScreen.money -= g.price;
                        else
                            ((GameMain) (game)).scriptScreen.say(-1, GameUtil.strings[16], null, true);
                    } else {
                        // 金钱不足时，执行通过发送短信换取金钱的脚本
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"info", "金钱不足，请换取！"}, false);
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"ptext", "1", "41"}, false);
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"if", "result=1"}, false);
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"sendmsg", "21", "1", "0"}, false);
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"if", "result=1"}, false);
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"info", "发送成功！\\n得到50000两"}, false);
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"info", "请及时保存游戏。"}, false);
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"money", "50000"}, false);
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"end"}, false);
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"if", "result=0"}, false);
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"info", "短信未发送\\n无法换取！"}, false);
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"end"}, false);
                        ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"end"}, false);
                    }
                } else {
                    // Selling pays half the price using integer division, so a price of 15 gives
                    // 7. It then updates the status panel, removes one unit and refreshes the
                    // list.
                    if (triggerItemScript(g, false)) {
                        itemList.pendingAction = 1;
                        return;
                    }
                    ((GameMain) (game)).scriptScreen.money += g.price / 2;
                    ((GameMain) (game)).statusPanel.checkGroup(1, ((GameMain) (game)).scriptScreen.money);
                    GameData.addGoods(g.id, -1);
                    removeEmptyGoods();
                }
            }
            itemList.pendingAction = 1;
        }
    }

    public final boolean canPaintBackground(Graphics g) {
        return true;
    }

    public final boolean paintCursor(Graphics g) {
        return false;
    }

    /**
     * Triggers are read as (kind, event id) pairs, and only the first pair matching the action is
     * queued. For {65, 12, 66, 30}, buying queues trigger 12 and selling queues trigger 30.
     */
    private boolean triggerItemScript(Goods g, boolean isBuy) {
        if (g.triggers != null)
            for (int i = 0; i < g.triggers.length; i += 2) {
                // 65: 购买时触发, 66: 出售时触发
                if (g.triggers[i] == 65 && isBuy || g.triggers[i] == 66 && !isBuy) {
                    ((GameMain) (game)).scriptScreen.queueCommands(new String[]{"trigger", "" + g.triggers[i + 1]}, true);
                    return true;
                }
            }
        return false;
    }
}
