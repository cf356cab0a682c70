/*
 * Holds one event's id, repeat flag, triggered state and command arguments. Equality and hashing
 * use only the id, so entries with the same id compare equal.
 */
package unnamed;

public final class EventEntry {
    public int id;//事件id
    public boolean repeatable; //可重复触发；为false时只能触发一次
    public boolean enabled; //是否已触发
    public Object[] args; //指令集合

    public EventEntry(int id, boolean repeat, boolean enabled, Object[] args) {
        this.id = id;
        repeatable = repeat;
        this.enabled = enabled;
        this.args = args;
    }

    public final int hashCode() {
        return id;
    }

    public final boolean equals(Object o) {
        if (o instanceof EventEntry) return ((EventEntry) o).id == id;
        return false;
    }
}
