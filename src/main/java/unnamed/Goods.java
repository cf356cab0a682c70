package unnamed;

/**
 * An entry of the item table: consumables (types 0-7), equipment (10-14), skills (20-27) and others.
 */
public final class Goods {
    public int id;
    public byte type;
    public String name;
    public String description;
    public int price;
    public byte count;// number in the bag
    public byte usedCount;// number worn by the party
    public byte category;// menu group the entry opens
    /**
     * [0] unused, [1] job (equipment) or animation id, [2..len-5) payload: equipment triples
     * (stat, value, part), consumables HP and MP, skills MP cost and power; [len-5] required level,
     * [len-4] skill level, [len-3] top level, [len-2] next skill id, [len-1] upgrade cost
     */
    public short[] requirements;
    public short[] triggers;// pairs: 65 buy / 66 sell, event id

    /**
     * Price arrives as a short and is widened. count, usedCount and category are not set here and
     * start at 0, so a new entry is neither in the bag nor worn and opens no group.
     */
    public Goods(int id, byte type, String name, String description, short price, short[] requirements, short[] triggers) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.price = price;
        this.requirements = requirements;
        this.triggers = triggers;
    }
}
