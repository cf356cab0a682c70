/*
 * Holds randomly chosen position, size and count values for one owning Sprite; configure redraws
 * them, choosing a horizontal or vertical start from TitleScreen.titleXOffset.
 */
package unnamed;

public final class Placement {
    // 位置坐标
    int offsetX;
    int offsetY;
    int width;
    int height;
    int count;
    int orientation;
    int limit;
    int length;
    Sprite owner;
    boolean visible;

    public Placement(Sprite owner) {
        // 构造函数：初始化位置对象
        this.owner = owner;
    }

    /**
     * Only offsets 0 and 1 set orientation and position; any other value keeps the earlier ones,
     * while visibility, length, size and count are always redrawn.
     */
    public final void configure(int limit) {
        // 按布局模式随机设置位置和参数
        switch (TitleScreen.titleXOffset) {
            case 0:
                this.orientation = 0;
                this.offsetY = 0;
                this.offsetX = GameUtil.randomInt(480) + 10;
                break;
            case 1:
                this.orientation = 1;
                this.offsetX = 0;
                this.offsetY = GameUtil.randomInt(320);
                break;
            default:
                break;
        }
        this.visible = true;
        this.length = GameUtil.randomInt(80) + 50;
        this.limit = limit;
        this.width = GameUtil.randomInt(5) + 2;
        this.height = GameUtil.randomInt(5) + 2;
        this.count = GameUtil.randomInt(this.limit);
    }
}
