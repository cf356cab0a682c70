package unnamed;

public final class RandomWalkBehavior extends BaseBehavior {
    public RandomWalkBehavior(GameScriptScreen scriptScreen) {
        super(scriptScreen);
    }

    public final void moveRandomly(Actor a) {
        a.direction = a.direction == 4 ? (byte) GameUtil.randomInt(4) : 4;//空闲or行走
        a.moved = true;
        a.stepSize = (byte) (GameUtil.randomInt(4) + 1);//步长
        if (a.direction == 4) {//空闲不行走
            a.stepSize <<= 1;
            a.setFrame((byte) (0 + a.baseFrame));
        } else {//朝向和帧
            a.face(a.direction);
            int d = 0;
            if (a.direction == 1 || a.direction == 3) {
                d = a.range - Math.abs(a.y + (a.direction == 1 ? a.stepSize : -a.stepSize) - a.centerY);//y到中心的距离
            } else {
                d = a.range - Math.abs(a.x + (a.direction == 0 ? -a.stepSize : a.stepSize) - a.centerX);//x到中心的距离
            }
            if (d < 0) a.stepSize += d;
            a.setFrame((byte) (GameUtil.walkFrame + a.baseFrame));
        }
    }

}
