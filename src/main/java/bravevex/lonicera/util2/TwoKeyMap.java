/*
 * Stores values under a pair of keys as a map of row maps, creating a row's inner map on its first
 * put with the configured capacity. Lookups that miss a row return null or false without creating
 * anything.
 */
package bravevex.lonicera.util2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 简单存放双key的映射表
 */
public class TwoKeyMap<R, C, V> implements Serializable {

    /**
     * A value of 0 or less, such as the -1 from the no-argument constructor, means inner maps use
     * the HashMap default capacity.
     */
    private final int innerCapacity;

    private Map<R, Map<C, V>> rows;

    public TwoKeyMap() {
        innerCapacity = -1;
        rows = new HashMap<>();
    }

    public TwoKeyMap(int rowCapacity, int innerCapacity) {
        this.innerCapacity = innerCapacity;
        rows = new HashMap<>(rowCapacity);
    }

    public V get(R keya, C keyb) {
        Map<C, V> inner = rows.get(keya);
        if (inner == null) {
            return null;
        }
        return inner.get(keyb);
    }

    /**
     * Returns the stored inner map itself, so changes made through it change this map; returns
     * null when the row is absent.
     */
    public Map<C, V> getRow(R keya) {
        return rows.get(keya);
    }

    public void put(R keya, C keyb, V value) {
        Map<C, V> inner = rows.get(keya);
        if (inner == null) {
            if (innerCapacity > 0) {
                inner = new HashMap<>(innerCapacity);
            } else {
                inner = new HashMap<>();
            }
            rows.put(keya, inner);
        }
        inner.put(keyb, value);
    }

    /**
     * Checks rows only, so a row emptied through getRow still makes this false.
     */
    public boolean isEmpty() {
        return this.rows.isEmpty();
    }

    public Set<R> rowKeys() {
        return rows.keySet();
    }

    public boolean containsKey(R keya, C keyb) {
        Map<C, V> inner = rows.get(keya);
        if (inner == null) {
            return false;
        }
        return inner.containsKey(keyb);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TwoKeyMap<?, ?, ?> that = (TwoKeyMap<?, ?, ?>) o;
        return rows.equals(that.rows);
    }

    @Override
    public int hashCode() {
        return rows.hashCode();
    }
}
