/*
 * Keeps the game's loaded content and saved progress in static tables: images keyed by file name,
 * behaviors by string id, and item, property and event tables keyed by IntKey wrappers around int
 * ids. The three table loaders (properties, events, items) each clear their table, read a
 * count-prefixed record stream and close it. loadEventStates and loadGoods only change entries
 * that are already loaded, so they must run after loadEventTable and loadItems. The bag stores the
 * same Goods objects that getItem returns, so count changes made through addGoods show up in both.
 * Loaders and savers log errors instead of throwing them, so a failed load leaves its table partly
 * filled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameData {
    private static Hashtable images = new Hashtable();// 图片字典，键为文件名
    private static Hashtable scenes = new Hashtable();
    private static Hashtable behaviors = new Hashtable();// 行为脚本字典，键为行为id
    private static Hashtable items = new Hashtable();// 物品字典,IntKey为物品id
    private static Hashtable properties = new Hashtable();// 属性字典，IntKey为id
    private static Hashtable events = new Hashtable();// 事件字典，IntKey为事件id

    public static Sprite getImage(String fileName) {// 获取图片,若Hashtable中没有该文件名,则返回null
        if (fileName == null) return null;
        try {
            return (Sprite) (images.get(fileName));
        } catch (Exception e) {
            GameUtil.logError("get:" + e + " :" + fileName);
            return null;
        }
    }

    /**
     * 加载单张图片
     */
    public static void preloadImage(String fileName) {
        // Only the first request for a name loads anything. A name that is already present keeps
        // its existing Sprite, even if that Sprite was built with other frame settings.
        if (!images.containsKey(fileName)) {
            // The frame index comes from the text after the first underscore in the name, or is -1
            // when the name has none.
            Sprite s = new Sprite(GameUtil.loadFrameBytes(fileName, parseFrameIndex(fileName)));
            images.put(fileName, s);
        }
    }

    /**
     * 加载图集
     */
    public static void loadFramedImage(String fileName, int unitWidth, int unitHeight) {
        try {
            if (!images.containsKey(fileName)) {
                images.put(fileName, new Sprite(GameUtil.loadFrameBytes(fileName, parseFrameIndex(fileName)),
                        unitWidth, unitHeight));
                // A collection is requested right after a new sheet is stored, but not when the
                // name was already present or the load threw.
                System.gc();
            }
        } catch (Exception e) {
            GameUtil.logError("appendImage:" + fileName + " " + e);
        }
    }

    /**
     * 以给定名字放入已有图片
     */
    public static void putImage(Image img, String name) {
        // If the name is already taken, the existing entry is kept and img is ignored.
        if (!images.containsKey(name)) {
            images.put(name, new Sprite(img, 1));
        }
    }

    /**
     * 加载图集
     */
    public static void loadImageWithFrames(String fileName, int tileCount) {
        if (!images.containsKey(fileName)) {
            images.put(fileName, new Sprite(GameUtil.loadFrameBytes(fileName, parseFrameIndex(fileName)), tileCount));
        }
    }

    public static void removeImage(String fileName) {
        if (fileName == null) return;
        images.remove(fileName);
        System.gc();
    }

    /**
     * Only the first underscore counts. For "hero_3", p is 4 and characters 5 to 6 ("3") are
     * parsed. For "a_b_2", the whole tail "b_2" is passed to parseIntRange.
     */
    private static int parseFrameIndex(String s) {
        int p = s.indexOf('_', 0);
        return p < 0 ? -1 : GameUtil.parseIntRange(s, p + 1, s.length());
    }

    public static BaseBehavior getBehavior(String id) {
        return (BaseBehavior) (behaviors.get(id));
    }

    /**
     * 向行为字典中添加一条数据
     */
    public static void putBehavior(String id, BaseBehavior b) {
        // The first registration for an id wins, and later puts under the same id are ignored.
        if (!behaviors.containsKey(id)) behaviors.put(id, b);
    }

    /**
     * 获取物品/对象属性
     */
    public static ItemProperty getProperty(int id) {
        // Returns null when no property was loaded under this id.
        IntKey ik = new IntKey(id);
        return (ItemProperty) properties.get(ik);
    }

    /**
     * 载入所有属性
     */
    public static void loadProperties(DataInputStream dis) {
        // The table is cleared before reading, so after an error it holds only the records read
        // before the failure. The logged index is the number of the failing record.
        properties.clear();
        int i = 0;
        try {
            //读数量，再逐条读id、名字和四组short数组
            int count = dis.readInt();
            for (i = 0; i < count; i++) {
                //id
                int id = dis.readInt();
                IntKey ik = new IntKey(id);
                //名字
                String name = GameUtil.readString(dis);
                //属性
                short[] hp = GameUtil.readShortArray(dis);
                short[] sp = GameUtil.readShortArray(dis);
                short[] exp = GameUtil.readShortArray(dis);
                short[] money = GameUtil.readShortArray(dis);
                properties.put(ik, new ItemProperty(name, hp, sp, exp, money));
            }
            dis.close();
        } catch (Exception e) {
            GameUtil.logError("loadProperty:" + e + " index=" + i);
        }
    }

    /**
     * 读取事件表中各事件的 id,isRepeatable,isTriggered,Args
     */
    public static void loadEventTable(DataInputStream dis) {
        // Each record is an int id, a repeat flag, an initial triggered flag and an object array
        // of commands. The table is cleared first, as in the other loaders.
        events.clear();
        try {
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                int id = dis.readInt();
                IntKey ik = new IntKey(id);
                boolean isRepeatable = dis.readBoolean();
                boolean isTriggered = dis.readBoolean();
                Object[] args = GameUtil.readObjects(dis);
                events.put(ik, new EventEntry(id, isRepeatable, isTriggered, args));
            }
            dis.close();
        } catch (Exception e) {
            GameUtil.logError("loadEventTable:" + e);
        }
    }

    //保存事件
    public static void saveEvents(DataOutputStream dos) {
        try {
            Enumeration e = events.elements();
            // The save format is a count followed by (id, enabled) pairs. Repeat flags and
            // arguments are not saved, because they come back from the event table. Order follows
            // Hashtable enumeration, which is harmless because the reader matches records by id.
            dos.writeInt(events.size()); //写"所有事件"的数量
            while (e.hasMoreElements()) {
                EventEntry event = (EventEntry) e.nextElement();
                dos.writeInt(event.id);//事件的id
                dos.writeBoolean(event.enabled); //事件是否触发
            }
        } catch (Exception e) {
            GameUtil.logError("saveEvent:" + e);
        }
    }

    //加载事件
    public static void loadEventStates(DataInputStream dis) {
        // Only overwrites the enabled flag of entries loadEventTable has already created, so it
        // must run after that loader. Unlike the table loaders, it leaves the stream open.
        try {
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                IntKey ik = new IntKey(dis.readInt()); //将以下数字作为事件id
                //找到事件表中同id的事件，覆盖其状态
                EventEntry event = (EventEntry) events.get(ik);
                event.enabled = dis.readBoolean(); //读enabled
            }
        } catch (Exception e) {
            GameUtil.logError("loadEvent:" + e);
        }
    }

    /**
     * 触发事件：非重复事件置为true，可重复事件取反；返回事件参数
     */
    public static Object[] toggleEvent(int eventId) {
        IntKey ik = new IntKey(eventId);
        EventEntry e = (EventEntry) events.get(ik); //ik索引的事件
        // A one-shot event fires only while it is not yet enabled, and then becomes enabled
        // (!false || … is true). A repeatable event always fires and flips its flag, for example
        // from true to false. An unknown id or a one-shot event that already fired returns null.
        if ((e != null) && (e.repeatable || !e.enabled)) {//对于可重复事件来说,其enabled的值取反
            e.enabled = !(e.repeatable) || !e.enabled;
            return e.args;
        } else return null;
    }

    public static boolean isEventEnabled(int eventId) {
        IntKey ik = new IntKey(eventId);
        EventEntry e = (EventEntry) events.get(ik);
        // An unknown id counts as not enabled.
        return e != null ? e.enabled : false;
    }

    /**
     * 根据id索引物品
     */
    public static Goods getItem(int id) {
        IntKey ik = new IntKey(id);
        return (Goods) (items.get(ik));
    }

    /**
     * Clears the target list, then adds items in the order given. The list stops at the first id
     * that is zero or negative, and ids with no loaded item are skipped. Each added Goods object
     * gets category 0, and since the object is shared, its bag entry changes too.
     */
    public static void fillItemsByIds(short[] itemIds, Vector items, int flag) {
        items.removeAllElements();
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] > 0) {
                Goods g = getItem(itemIds[i]);
                if (g != null) {
                    g.category = 0;
                    items.addElement(g);
                }
            } else
                break;
        }
    }

    /**
     * 读取物品表
     */
    public static void loadItems(DataInputStream dis) {
        // Each record is an int id, a byte type, name and description strings, a short price, and
        // short arrays of requirements and triggers.
        items.clear();
        try {
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                int id = dis.readInt();
                IntKey ik = new IntKey(id);
                byte typeId = dis.readByte();
                String name = GameUtil.readString(dis);
                String descr = GameUtil.readString(dis);
                short price = dis.readShort();
                short[] requirements = GameUtil.readShortArray(dis);
                short[] triggers = GameUtil.readShortArray(dis);
                items.put(ik, new Goods(id, typeId, name, descr, price, requirements, triggers));
            }
            dis.close();
        } catch (Exception e) {
            GameUtil.logError("loadItem:" + e);
        }
    }


    /**
     * 加减指定id道具数量
     */
    public static boolean addGoods(int id, int delta) {
        // Returns true only when the count was capped at 99. A missing item is put into the bag
        // with reset counts, but only when delta is positive. A result below 1, or a delta of 0,
        // sets the count to 0 and takes the item out of the bag. For example, count 97 with delta
        // 5 gives n = 102, which is stored as 99 and returns true. Count 2 with delta -3 gives n =
        // -1, so the item is removed.
        boolean b = false;
        IntKey ik = new IntKey(id);
        Goods item = getItem(id);
        if (item == null) return false;
        if (!bag.containsKey(ik) && delta > 0)//如果背包中没有该道具且要添加的话，把它添加进去
        {
            //初始化物品
            item.count = 0;
            item.usedCount = 0;

            bag.put(ik, item);
        }
        int n = item.count + delta;//已有该id的+delta后的数量
        if (n < 1 || delta == 0)//当数量小于1或者delta为0时，把数量归为0并移出背包
        {
            item.count = 0;
            bag.remove(ik);
        } else if (n >= 99) {//当数量大于等于99时，数量归为99
            item.count = 99;
            b = true;
        } else//其它情况把数量改
            item.count = (byte) n;
        return b;
    }

    /**
     * 判断是否有某个道具
     */
    public static boolean hasGoods(int id, int count) {
        IntKey ik = new IntKey(id);
        // Compares the total count only; usedCount is not subtracted.
        return (bag.containsKey(ik)) && ((Goods) (bag.get(ik))).count >= count;
    }

    /**
     * 收集背包中属于给定类型的物品，按id升序放入list
     */
    public static void collectGoodsByType(short[] typeIds, Vector list, int dragMode)
    {
        //创建临时列表以根据id排序
        Vector sortedGoodsList = new Vector();
        // Matching bag items are gathered first, with category set to dragMode. They are then
        // insertion-sorted by id into list, so whatever list held before is discarded.
        list.removeAllElements();

        Enumeration e = bag.elements();
        while (e.hasMoreElements()) {
            Goods item = (Goods) (e.nextElement());
            for (int i = 0; i < typeIds.length; i++) {
                if (item.type == typeIds[i]) {
                    item.category = (byte) dragMode;
                    sortedGoodsList.addElement(item);
                    break;
                }
            }
        }
        if (sortedGoodsList.size() > 0) {
            list.addElement(sortedGoodsList.elementAt(0));
            // Each item goes before the first list entry with a larger id, or at the end if there
            // is none. For bag ids 5, 2, 8: the list starts as [5], then 2 goes in front to give
            // [2,5], then 8 reaches the last slot and is appended to give [2,5,8].
            for (int i = 1; i < sortedGoodsList.size(); i++) {
                int id = ((Goods) (sortedGoodsList.elementAt(i))).id;
                for (int j = 0; j < list.size(); j++) {
                    if (((Goods) (list.elementAt(j))).id > id) {
                        list.insertElementAt(sortedGoodsList.elementAt(i), j);
                        break;
                    } else if (j == list.size() - 1) {
                        list.addElement(sortedGoodsList.elementAt(i));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 对于背包list，获得所有未用完的特定道具
     */
    public static void collectAvailableGoods(short[] typeIds, Vector list) {
        // Uses the same id sort as collectGoodsByType, but only keeps items with units left (count
        // greater than usedCount) and does not touch category.
        Vector sortedGoodsList = new Vector();
        list.removeAllElements();
        //收集所有>usedCount的指定item
        Enumeration e = bag.elements();
        while (e.hasMoreElements()) //遍历bag对象的所有elm
        {
            Goods item = (Goods) (e.nextElement());
            for (int i = 0; i < typeIds.length; i++) //遍历typeIds
            {
                if ((item.type == typeIds[i]) && (item.count > item.usedCount)) //是指定类型，且数量大于已使用数量
                {
                    sortedGoodsList.addElement(item);
                    break;
                }
            }
        }
        //将指定type的item按id升序添加到参数list
        if (sortedGoodsList.size() > 0) {
            list.addElement(sortedGoodsList.elementAt(0)); //放入第一个物品
            for (int i = 1; i < sortedGoodsList.size(); i++) //对其余物品
            {
                int id = ((Goods) (sortedGoodsList.elementAt(i))).id; //取出i的id
                for (int j = 0; j < list.size(); j++) //遍历参数列表
                {
                    if (((Goods) (list.elementAt(j))).id > id) //当参数列表的元素id大于 取出i的id
                    {
                        list.insertElementAt(sortedGoodsList.elementAt(i), j); //在j位置插入道具i
                        break; //结束当前循环
                    } else if (j == list.size() - 1) //到参数表最后j等于参数表的大小-1
                    {
                        list.addElement(sortedGoodsList.elementAt(i)); //将道具i放入表尾
                        break; //结束
                    }
                }
            }
        }
    }

    /**
     * The bag is what saveGoods writes and loadGoods rebuilds. clearAll empties it, but it keeps
     * the item table.
     */
    private static Hashtable bag = new Hashtable();// 背包，含有玩家拥有的所有物品信息，IntKey为物品id

    /**
     * 存物品
     */
    public static void saveGoods(DataOutputStream dos) {
        try {
            // The per-item format is an int id, byte count, byte usedCount, then for both
            // requirements and triggers a one-byte length followed by that many shorts. A null
            // array is written with length 0.
            dos.writeInt(bag.size());//存入背包中：物品数量、每种物品的数量、已使用数量、要求、触发事件
            Enumeration e = bag.elements();
            while (e.hasMoreElements()) {
                Goods g = (Goods) (e.nextElement());
                dos.writeInt(g.id);
                dos.writeByte(g.count);//存入物品数量、已用数量、物品要求、物品触发事件
                dos.writeByte(g.usedCount);
                int len = 0;
                if (g.requirements != null) {
                    len = g.requirements.length;
                }
                dos.writeByte(len);
                for (int i = 0; i < len; i++) {
                    dos.writeShort(g.requirements[i]);
                }
                len = 0;
                if (g.triggers != null) len = g.triggers.length;
                dos.writeByte(len);
                for (int i = 0; i < len; i++) dos.writeShort(g.triggers[i]);
            }
        } catch (Exception e) {
            GameUtil.logError("saveGoods:" + e);
        }
    }

    /**
     * 载物品
     */
    public static void loadGoods(DataInputStream dis) {
        // Each id is looked up with getItem, so loadItems must have filled the item table first. A
        // saved length of 0 leaves the table's own requirements or triggers array in place instead
        // of clearing it.
        bag.clear();
        try {
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                Goods g = getItem(dis.readInt());
                g.count = dis.readByte();
                g.usedCount = dis.readByte();

                byte len = dis.readByte();
                if (len > 0) {
                    g.requirements = null;
                    g.requirements = new short[len];
                    for (int j = 0; j < len; j++) g.requirements[j] = dis.readShort();
                }
                len = dis.readByte();
                if (len > 0) {
                    g.triggers = null;
                    g.triggers = new short[len];
                    for (int j = 0; j < len; j++) g.triggers[j] = dis.readShort();
                }
                bag.put(new IntKey(g.id), g);
            }
        } catch (Exception e) {
            GameUtil.logError("loadGoods:" + e);
        }
    }

    /**
     * 清空动态资源（物品表与属性表之外的）
     */
    public static void clearAll() {
        // The item and property tables are kept. Their Goods objects keep their old count fields,
        // but addGoods resets those fields when an item goes back into the bag.
        try {
            scenes.clear();
            behaviors.clear();
            events.clear();
            bag.clear();
            images.clear();
            System.gc();
        } catch (Exception e) {
        }
    }
}
