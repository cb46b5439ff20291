package com.solvenix.common.bean

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

open class MultiArrayListMap<T> {
    private val map = ConcurrentHashMap<String, ArrayList<T>>()

    fun add(key: String, t: T) {
        // computeIfAbsent creates a key's list only once, even when adds for that key arrive
        // concurrently.
        map.computeIfAbsent(key) { ArrayList() }.add(t)
    }

    val allValues: Collection<ArrayList<T>>
        /**
         * 获取多值的value
         */
        get() = map.values

    /**
     * Returns null when the key has no list. The list is detached from the map, so a later add for
     * the key starts a new list.
     */
    fun getAndRemove(key: String?): ArrayList<T>? {
        @Suppress("UNCHECKED_CAST")
        return (map as MutableMap<String?, ArrayList<T>>).remove(key)
    }

    fun clear() {
        map.clear()
    }
}
