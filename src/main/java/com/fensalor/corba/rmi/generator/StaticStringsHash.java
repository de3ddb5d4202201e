package com.fensalor.corba.rmi.generator;

import com.fensalor.util.asm.Label;
import com.fensalor.util.asm.MethodAssembly;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Groups a set of strings by their hash codes, so generated code can switch on
 * String.hashCode() and then compare only the strings of one bucket.
 */
public class StaticStringsHash {

    private static final Method STRING_HASHCODE;
    static {
        try {
            STRING_HASHCODE = String.class.getMethod("hashCode");
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(e.getMessage());
        }
    }

    /** Indices into the given strings, one array per distinct hash code. */
    public int[][] buckets;

    /** The hash code of each bucket, ascending. */
    public int[] keys;

    public StaticStringsHash(String[] strings) {
        Map<Integer, List<Integer>> map = new TreeMap<Integer, List<Integer>>();
        for (int i = 0; i < strings.length; i++) {
            Integer key = Integer.valueOf(strings[i].hashCode());
            List<Integer> list = map.get(key);
            if (list == null)
                map.put(key, list = new ArrayList<Integer>());
            list.add(Integer.valueOf(i));
        }
        keys = new int[map.size()];
        buckets = new int[map.size()][];
        int n = 0;
        for (Map.Entry<Integer, List<Integer>> e : map.entrySet()) {
            keys[n] = e.getKey().intValue();
            List<Integer> list = e.getValue();
            buckets[n] = new int[list.size()];
            for (int i = 0; i < buckets[n].length; i++)
                buckets[n][i] = list.get(i).intValue();
            n++;
        }
    }

    /**
     * Emits: load the string in slot, take its hash code and jump to labels[i] for bucket i, or
     * to dflt when no bucket has that hash code.
     */
    public void createSwitch(MethodAssembly assembly, int slot, Label[] labels, Label dflt) {
        assembly.ALOAD(slot)
                .INVOKE(STRING_HASHCODE)
                .LOOKUPSWITCH(dflt, keys, labels);
    }
}
