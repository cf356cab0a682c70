package unnamed;

public final class MoveBehavior extends BaseBehavior {

    public MoveBehavior(GameScriptScreen scriptScreen) {
        super(scriptScreen);
    }

    public final void updateMovement(Actor actor) {
        Actor player = ((GameMain) screen.game).actors.getActor(0);
        actor.direction = (byte) (actor.direction == 4 ? GameUtil.random(4) : 4);
        actor.moving = true;
        actor.distance = (byte) (GameUtil.random(4) + 1);
        if (actor.direction == 4) {
            actor.distance = (byte) actor.distance;
            actor.setAction((byte) (0 + actor.actionBase));
        } else {
            actor.face(actor.direction);
            int offset;
            if (actor.direction == 1 || actor.direction == 3) {
                offset = actor.direction == 1 ? 1 : -1;
                offset = actor.range - Math.abs(actor.tileX + offset * actor.distance - actor.homeX);
            } else {
                offset = actor.direction == 0 ? -1 : 1;
                offset = actor.range - Math.abs(actor.tileY + offset * actor.distance - actor.targetY);
            }
            if (offset < 0) {
                actor.distance += offset;
            }
            actor.setAction((byte) ((int) GameUtil.walkAction + actor.actionBase));
        }
        if ((actor.tileX == player.tileX && actor.tileY - 1 == player.tileY)
                || (actor.tileX + 1 == player.tileX && actor.tileY == player.tileY)
                || (actor.tileX == player.tileX && actor.tileY + 1 == player.tileY)
                || (actor.tileX - 1 == player.tileX && actor.tileY == player.tileY)) {
            screen.applyItemValue(actor.id, 0);
        }
    }

    public final boolean onTouch(Actor actor, int playerActorId) {
        actor.handled = true;
        actor.setAction((byte) (0 + actor.actionBase));
        if (playerActorId == 0) {
            Actor player = ((GameMain) screen.game).actors.getActor(playerActorId);
            if ((actor.tileX == player.tileX && actor.tileY - 1 == player.tileY)
                    || (actor.tileX + 1 == player.tileX && actor.tileY == player.tileY)
                    || (actor.tileX == player.tileX && actor.tileY + 1 == player.tileY)
                    || (actor.tileX - 1 == player.tileX && actor.tileY == player.tileY)) {
                screen.applyItemValue(actor.id, 0);
            }
        }
        return false;
    }
}
