package com.ixlanex.sync.v3.events;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Multimap sorted by key; a null key sorts first. A key whose list becomes empty is removed.
 */
public class MapOfLists<K extends Comparable<K>, V> {

    private final TreeMap<K, List<V>> map = new TreeMap<K, List<V>>(Comparator.nullsFirst(Comparator.<K>naturalOrder()));

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new LinkedList<V>()).add(value);
    }

    public List<V> get(K key) {
        return map.get(key);
    }

    public List<V> removeKey(K key) {
        return map.remove(key);
    }

    public boolean removeKeyValue(K key, V value) {
        List<V> list = map.get(key);
        if ((list == null) || !list.remove(value)) return false;
        if (list.isEmpty()) map.remove(key);
        return true;
    }

    public boolean removeValue(V value) {
        Iterator<Map.Entry<K, List<V>>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            List<V> list = it.next().getValue();
            if (list.remove(value)) {
                if (list.isEmpty()) it.remove();
                return true;
            }
        }
        return false;
    }

    public List<V> allValues() {
        List<V> out = new LinkedList<V>();
        for (List<V> list : map.values()) out.addAll(list);
        return out;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public K firstKey() {
        return map.firstKey();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
