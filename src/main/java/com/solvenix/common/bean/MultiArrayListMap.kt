package com.solvenix.common.bean

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

open class MultiArrayListMap<T> {
    private val map = ConcurrentHashMap<String, ArrayList<T>>()

    fun add(key: String, t: T) {
        // compute runs under the key's lock, so adds for that key arrive one at a time, and an add
        // never lands in a list that getAndRemove has just detached.
        map.compute(key) { _, list -> (list ?: ArrayList()).apply { add(t) } }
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
        return if (key == null) null else map.remove(key)
    }

    fun clear() {
        map.clear()
    }
}
