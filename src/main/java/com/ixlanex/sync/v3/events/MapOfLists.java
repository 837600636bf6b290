package com.ixlanex.sync.v3.events;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Multimap sorted by key; a null key sorts first. A key whose list becomes empty is removed.
 * Listeners are added on one thread while the event thread reads, so every method locks the map
 * and get returns a copy.
 */
public class MapOfLists<K extends Comparable<K>, V>
{
    private final TreeMap<K, List<V>> map = new TreeMap<K, List<V>>(Comparator.nullsFirst(Comparator.<K>naturalOrder()));

    public synchronized void put(K key, V value)
    {
        map.computeIfAbsent(key, k -> new LinkedList<V>()).add(value);
    }

    public synchronized List<V> get(K key)
    {
        List<V> list = map.get(key);
        return list == null ? null : new LinkedList<V>(list);
    }

    public synchronized List<V> removeKey(K key)
    {
        return map.remove(key);
    }

    public synchronized boolean removeKeyValue(K key, V value)
    {
        List<V> list = map.get(key);
        if ((list == null) || !list.remove(value)) return false;
        if (list.isEmpty()) map.remove(key);
        return true;
    }

    public synchronized boolean removeValue(V value)
    {
        Iterator<Map.Entry<K, List<V>>> it = map.entrySet().iterator();
        while (it.hasNext())
        {
            List<V> list = it.next().getValue();
            if (list.remove(value))
            {
                if (list.isEmpty()) it.remove();
                return true;
            }
        }
        return false;
    }

    public synchronized List<V> allValues()
    {
        List<V> out = new LinkedList<V>();
        for (List<V> list : map.values()) out.addAll(list);
        return out;
    }

    public synchronized boolean isEmpty()
    {
        return map.isEmpty();
    }

    public synchronized K firstKey()
    {
        return map.firstKey();
    }

    @Override
    public synchronized String toString()
    {
        return map.toString();
    }
}
