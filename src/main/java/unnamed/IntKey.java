/*
 * Wraps an int for use as a key in hash-based collections: hashCode returns the value itself, and
 * two keys are equal exactly when their values match.
 */
package unnamed;

public final class IntKey {
    private int value;

    public IntKey() {
        // 构造函数：初始化整数键
        // 作用：创建空的整数键对象
    }

    public IntKey(int value) {
        // 构造函数：初始化整数键
        // 作用：创建指定值的整数键对象
        this.value = value;
    }

    public final int hashCode() {
        // 获取哈希码
        // 作用：返回用于集合操作的哈希值
        return this.value;
    }

    public final boolean equals(Object obj) {
        // 比较对象
        // 作用：判断是否与指定对象相等
        if (obj instanceof IntKey) {
            return ((IntKey) obj).value == this.value;
        }
        return false;
    }
}
