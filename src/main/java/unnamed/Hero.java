package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or, in battle, an enemy. Built from the property table entry of its id.
 * Stats: 0 level, 1 exp (enemy: exp reward), 2 max HP, 3 HP, 4 max MP, 5 MP, 6 attack, 7 defence,
 * 8 spell power, 9 spell defence, 10 job, 11 gold reward. Part 0 holds the own value, part 3 the
 * maximum (stats 2 and 4) or the equipment bonus.
 */
public final class Hero {
    public int id;
    public String name;
    public String spriteName;// names the portrait /system/ani/3_<spriteName> and the battle sprite /ani/role_<spriteName>
    public int job;
    public boolean isEnemy;
    public boolean dead = false;
    public boolean active = false;// may still act this round
    public int state = 0;// 0 idle, 1 attacking, 2 casting, 3 hurt, 4 down; also the sprite's action
    public int posX = 0;
    public int posY = 0;
    public short[] skillSlots;// learnt skill ids (0 = free slot); enemies: 0 = attack, else a skill id, in turn
    public int actionStep = 0;
    public short[] dropTable;// pairs: item id, chance in percent
    public short[] equipment = new short[5];// item ids worn, slot = item type - 10
    public SpriteAnimation animation;
    /**
     * Twelve stats of four parts each. The constructor fills parts 0 and 3; parts 1 and 2 stay 0
     * until setStat or readFrom writes them.
     */
    private int[][] stats = new int[12][4];

    public Hero(int id, boolean isEnemy) {
        this.id = id;
        this.isEnemy = isEnemy;
        ItemProperty p = GameData.getProperty(id);
        name = p.description;
        // A table row longer than 12 entries throws here; a shorter one leaves the remaining stats
        // at 0.
        for (int i = 0; i < p.baseStats.length; i++) {
            stats[i][0] = p.baseStats[i];
        }
        for (int i = 0; i < p.maxStats.length; i++) {
            stats[i][3] = p.maxStats[i];
        }
        // Must follow the copy loop, because job is read from stat 10.
        job = stats[10][0];
        skillSlots = new short[p.skills.length];
        // Copied so that changing this hero's slots leaves the property table untouched.
        // dropTable, by contrast, is the table's own array.
        System.arraycopy(p.skills, 0, skillSlots, 0, skillSlots.length);
        dropTable = p.drops;
        spriteName = String.valueOf(id);
        animation = new SpriteAnimation(new StringBuffer().append("/ani/role_").append(spriteName).append(".sp2").toString(), new StringBuffer().append("/ani/role_").append(spriteName).toString(), true);
    }

    public final int getStat(int stat, int part) {
        return stats[stat][part];
    }

    /**
     * Sets (absolute) or adds to a stat; HP and MP stay between 0 and their maximum.
     */
    public final void setStat(int stat, int part, int value, boolean absolute) {
        if (absolute) {
            stats[stat][part] = value;
        } else {
            stats[stat][part] += value;
        }
        // Clamped after every change, including a change to a maximum. HP is capped by part 3 of
        // stat 2: lowering max HP from 100 to 80 cuts HP 95 to 80.
        stats[3][0] = Math.max(0, Math.min(stats[3][0], stats[2][3]));
        stats[5][0] = Math.max(0, Math.min(stats[5][0], stats[4][3]));
    }

    /**
     * Puts on (replacing what the slot holds) or takes off an equipment and applies its stat triples.
     */
    public final void equip(Goods item, boolean on) {
        // Types 10-14 map to slots 0-4; any other type throws here.
        int slot = item.type - 10;
        if (on) {
            // Taking off the old item first removes its bonus and lowers its usedCount before the
            // new item's bonus is added.
            if (equipment[slot] != 0) {
                equip(GameData.getItem(equipment[slot]), false);
            }
            equipment[slot] = (short) item.id;
            item.usedCount++;
        } else {
            equipment[slot] = 0;
            item.usedCount--;
        }
        short[] r = item.requirements;
        // Walks whole triples of the payload. A length of 10 gives one triple at 2; a length of 13
        // gives two, at 2 and 5.
        for (int k = 2; k < r.length - 5; k += 3) {
            // Taking off subtracts exactly the value that putting on added, to the same stat and
            // part.
            setStat(r[k], r[k + 2], on ? r[k + 1] : -r[k + 1], false);
        }
    }

    /**
     * Uses a consumable on this hero: adds requirements[2] HP and [3] MP; types 2 and 3 revive.
     */
    public final void applyGoods(Goods item) {
        // A dead hero takes only the revive types. Other items are refused without touching HP or
        // MP.
        if (dead) {
            if (item.type != 2 && item.type != 3) {
                return;
            }
            dead = false;
            setState(0);
        }
        // HP rises from its current value and is then clamped to the maximum.
        setStat(3, 0, item.requirements[2], false);
        setStat(5, 0, item.requirements[3], false);
    }

    /**
     * A plain hit by the attacker; returns the damage.
     */
    public final int takeAttack(Hero attacker) {
        // Attack and defence both include the equipment part. Attack 10+2 against defence 5+1
        // gives 6 before the random addition.
        int damage = attacker.getStat(6, 0) + attacker.getStat(6, 3) - getStat(7, 0) - getStat(7, 3);
        if (damage < 1) {
            damage = 1;
        }
        damage += GameUtil.randomInt(damage / 10 + 1);
        // Unlike takeSkill, this neither marks the hero dead nor changes its state.
        setStat(3, 0, -damage, false);
        return damage;
    }

    /**
     * A skill cast on this hero: types 24-27 hurt, the others heal, 22 also revives; returns the amount.
     */
    public final int takeSkill(Hero caster, Goods skill) {
        // Power is the skill's requirements[3] plus both parts of the caster's spell power.
        int amount = skill.requirements[3] + caster.getStat(8, 0) + caster.getStat(8, 3);
        // Every type from 24 up hurts; only lower types reach the healing branch.
        if (skill.type >= 24) {
            amount -= getStat(9, 0) + getStat(9, 3);
            if (amount < 1) {
                amount = 1;
            }
            setStat(3, 0, -amount, false);
            // setStat never lets HP go below 0, so this test is true exactly at 0.
            if (getStat(3, 0) <= 0) {
                dead = true;
                setState(4);
            } else {
                setState(3);
            }
            return amount;
        }
        // Only type 22 brings a dead target back. Other heals on the dead return 0 and change
        // nothing.
        if (dead) {
            if (skill.type != 22) {
                return 0;
            }
            dead = false;
            setState(0);
        }
        setStat(3, 0, amount, false);
        return amount;
    }

    public final void setState(int state) {
        this.state = state;
        // The state number doubles as the sprite's action index, so role sprites need actions 0-4.
        animation.setActionIndex(state);
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void paint(Graphics g) {
        animation.drawCurrentFrame(g, posX, posY);
    }

    /**
     * Draws the sprite; true once its action has played to the end.
     */
    public final boolean updateAndPaint(Graphics g) {
        return animation.drawPartsAndCheckEnd(g, new int[]{posX, posY});
    }

    /**
     * Save layout: 48 ints of stats, 5 shorts of equipment, a byte slot count, the slots, then
     * dead. readFrom must read the same order.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < 4; j++) {
                out.writeInt(stats[i][j]);
            }
        }
        for (int i = 0; i < equipment.length; i++) {
            out.writeShort(equipment[i]);
        }
        out.writeByte(skillSlots.length);
        for (int i = 0; i < skillSlots.length; i++) {
            out.writeShort(skillSlots[i]);
        }
        out.writeBoolean(dead);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < 4; j++) {
                stats[i][j] = in.readInt();
            }
        }
        for (int i = 0; i < equipment.length; i++) {
            equipment[i] = in.readShort();
        }
        // readByte is signed, so a slot count above 127 comes back negative and fails here.
        skillSlots = new short[in.readByte()];
        for (int i = 0; i < skillSlots.length; i++) {
            skillSlots[i] = in.readShort();
        }
        dead = in.readBoolean();
        // job is not stored; it is derived from stat 10. state, active and position are not
        // restored.
        job = stats[10][0];
    }
}
