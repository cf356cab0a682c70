package unnamed;

/**
 * An entry of the property table: the data a hero or an enemy is built from.
 */
public final class ItemProperty {
    public String description;// the name
    public short[] baseStats;// part 0 of stats 0-11 (stat 10 is the job)
    public short[] maxStats;// part 3 of stats 0-11 (2 max HP, 4 max MP)
    public short[] skills;// skill slots (0 = empty) or, for enemies, the action pattern
    public short[] drops;// pairs: item id, chance in percent

    /**
     * Stores the arrays as given. Hero copies skills but keeps drops as this very array.
     */
    public ItemProperty(String description, short[] baseStats, short[] maxStats, short[] skills, short[] drops) {
        this.description = description;
        this.baseStats = baseStats;
        this.maxStats = maxStats;
        this.skills = skills;
        this.drops = drops;
    }
}
