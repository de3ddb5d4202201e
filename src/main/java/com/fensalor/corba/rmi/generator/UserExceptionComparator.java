package com.fensalor.corba.rmi.generator;

import java.util.Comparator;

/**
 * Orders exception types so that a subclass comes before its superclasses: deeper classes first,
 * then by name, so the first matching test of a chain of catches is the most specific one.
 */
public class UserExceptionComparator implements Comparator<CompoundType> {

    public int compare(CompoundType t1, CompoundType t2) {
        int d1 = depth(t1.getClassDef()), d2 = depth(t2.getClassDef());
        if (d1 != d2)
            return d1 > d2 ? -1 : 1;
        return t1.getName().compareTo(t2.getName());
    }

    private static int depth(Class c) {
        int depth = 0;
        for (; c != null; c = c.getSuperclass())
            depth++;
        return depth;
    }
}
