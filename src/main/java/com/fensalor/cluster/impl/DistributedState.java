package com.fensalor.cluster.impl;

import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;
import java.util.concurrent.ConcurrentHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

class DistributedState<K,V> extends ConcurrentHashMap<K,V>
{
    private transient DistributedStateService service;
    private transient String category;
    private transient CallMode mode;

    DistributedState(DistributedStateService service,
	             String category,
                     CallMode mode) 
    {
        this.service = service;
        this.category = category;
        this.mode = mode;
    }

    CallMode getCallMode() {
        return mode;
    }

    void setCallMode(CallMode mode) {
        this.mode = mode;
    }

    @Override
    public V put(K key, V value) {
        try {
            service.put(category, key, value, mode);
        } catch (ClusterException e) {
            throw new RuntimeException("put failed", e);
        }

        return super.put(key, value);
    }

    // Puts an object represented by the given key and data
    // without replicating to other nodes (called internally)
    void _put(K key, V value) {
        super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        try {
            service.putAll(category, map, mode);
        } catch (ClusterException e) {
            throw new RuntimeException("putAll failed", e);
        }

        super.putAll(map);
    }

    // Puts a mapping of objects without replicating to other nodes
    // (called internally)
    void _putAll(Map<? extends K, ? extends V> map) {
        super.putAll(map);
    }

    @Override
    public V remove(Object key) {
        try {
            service.remove(category, key, mode);
        } catch (ClusterException e) {
            throw new RuntimeException("remove failed", e);
        }

        return super.remove(key);
    }

    // Removes an object associated with the given key
    // without replicating to other nodes (called internally)
    void _remove(Object key) {
        super.remove(key);
    }

    @Override
    public void clear() {
        try {
            service.clear(category, mode);
        } catch (ClusterException e) {
            throw new RuntimeException("clear failed", e);
        }

        super.clear();
    }

    // Removes all objects without replicating to other nodes
    // (called internally)
    void _clear() {
        super.clear();
    }

    @Override
    public Collection<V> values() {
        return Collections.unmodifiableCollection(super.values());
    }

    @Override
    public Set<Map.Entry<K,V>> entrySet() {
        return Collections.unmodifiableSet(super.entrySet());
    }
}
