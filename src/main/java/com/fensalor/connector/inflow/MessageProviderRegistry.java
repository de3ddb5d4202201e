/*
 * Keeps one shared map from a JNDI name to a set of message providers, and finds the provider
 * whose listener type is exactly a requested class. Registering and unregistering a single
 * provider are synchronized with each other. Lookups and bulk removal are not synchronized; they
 * rely on the concurrent map and on copy-on-write sets, so a lookup iterates over a snapshot of
 * each set. A set left empty by unregistering is dropped from the map.
 */
package com.fensalor.connector.inflow;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The registry can be used to register and match message providers.
 */
public class MessageProviderRegistry {
    /**
     * Created eagerly when the class loads; the private constructor means this is the only
     * instance.
     */
    private static MessageProviderRegistry instance = new MessageProviderRegistry();
    /**
     * Each value is a CopyOnWriteArraySet, so a provider is held at most once per name and a
     * lookup can iterate while registration changes the set.
     */
    private ConcurrentHashMap<String, Set<MessageProvider>> providers = new ConcurrentHashMap<String, Set<MessageProvider>>();

    public static MessageProviderRegistry getInstance() {
        return instance;
    }

    private MessageProviderRegistry() {
    }

    public synchronized void registerMessageProvider(String jndiName, MessageProvider provider) {
        Set<MessageProvider> set = providers.get(jndiName);
        if (set == null) {
            set = new CopyOnWriteArraySet<MessageProvider>();
            // If another set is already mapped to the name, that set is used, so the provider is
            // never added to a set that the map does not hold.
            Set<MessageProvider> oldSet = providers.putIfAbsent(jndiName, set);
            if (oldSet != null)
                set = oldSet;
        }
        set.add(provider);
    }

    public synchronized void unregisterMessageProvider(String jndiName, MessageProvider provider) {
        Set<MessageProvider> set = providers.get(jndiName);
        if (set != null) {
            set.remove(provider);
            // The two-argument remove deletes the entry only while the name still maps to this
            // same set.
            if (set.isEmpty())
                providers.remove(jndiName, set);
        }
    }

    /**
     * Drops every provider under the name at once, without the lock used by the single-provider
     * methods.
     */
    public void unregisterMessageProviders(String jndiName) {
        providers.remove(jndiName);
    }

    /**
     * Types are compared by identity (==), so a provider for a superclass or interface of
     * messageListener does not match. With a null name every set is searched in map iteration
     * order and the first match wins. Returns null when nothing matches.
     */
    public MessageProvider matchMessageProvider(String jndiName, Class messageListener) {
        if (jndiName != null) {
            Set<MessageProvider> set = providers.get(jndiName);
            if (set != null) {
                for (MessageProvider p : set) {
                    if (p.getMessageListenerType() == messageListener)
                        return p;
                }
            }
        } else {
            Iterator<Set<MessageProvider>> iterator = providers.values().iterator();
            while (iterator.hasNext()) {
                for (MessageProvider p : iterator.next()) {
                    if (p.getMessageListenerType() == messageListener)
                        return p;
                }
            }
        }
        return null;
    }
}
