/*
 * Picks an actor's next turn at random, as either an idle pause or a walk. Idle pauses are doubled
 * in length, and a walk is cut short so the actor ends no more than range tiles from home.
 */
package unnamed;

public final class RandomWalkBehavior extends BaseBehavior {
    public RandomWalkBehavior(GameScriptScreen scriptScreen) {
        super(scriptScreen);
    }

    public final void runScript(Actor a) {
        // Turns alternate: after an idle turn (direction 4) a random direction 0–3 is chosen, and
        // after any walk the actor idles.
        a.direction = a.direction == 4 ? (byte) GameUtil.randomInt(4) : 4;//空闲or行走
        a.moving = true;
        a.stepCount = (byte) (GameUtil.randomInt(4) + 1);//步长
        if (a.direction == 4) {//空闲不行走
            a.stepCount <<= 1;
            a.setAnimBase((byte) (0 + a.facing));
        } else {//朝向和帧
            a.setFrameOffset(a.direction);
            int d = 0;
            if (a.direction == 1 || a.direction == 3) {
                d = a.range - Math.abs(a.tileX + (a.direction == 1 ? a.stepCount : -a.stepCount) - a.homeX);//y到中心的距离
            } else {
                d = a.range - Math.abs(a.tileY + (a.direction == 0 ? -a.stepCount : a.stepCount) - a.homeY);//x到中心的距离
            }
            // With range 3, tileX 5, homeX 4 and a 4-step walk in direction 1, d = 3 - |9 - 4| =
            // -2, so stepCount drops to 2.
            if (d < 0) a.stepCount += d;
            a.setAnimBase((byte) (GameUtil.walkFrame + a.facing));
        }
    }

}
