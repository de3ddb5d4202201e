package com.fensalor.deploy.runtime;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

/*
 * The utility class to convert DispatcherType enum to int 
 * constant, and vice versa.
 *
 */
public final class DispatcherTypeEnumUtil {
    private DispatcherTypeEnumUtil() {}

    /**
     * Convert int value to DispatcherType enum.
     * Value supported is:
     * DISPATCH_FORWARD = 1;
     * DISPATCH_REQUEST = 2;
     * DISPATCH_INCLUDE = 4;
     * DISPATCH_ERROR = 8;
     * DISPATCH_ASYNC = 16;
     *
     * @param value int 
     * @return DispatcherType 
     */
    public static DispatcherType int2Enum(int value) {
        // Accepts exactly one bit; 0 or a combined mask such as 3 throws, so use int2EnumSet for
        // masks.
        switch(value) {
            case FilterMapping.ASYNC:
                return DispatcherType.ASYNC;
            case FilterMapping.FORWARD:
                return DispatcherType.FORWARD;
            case FilterMapping.INCLUDE:
                return DispatcherType.INCLUDE;
            case FilterMapping.REQUEST:
                return DispatcherType.REQUEST;
            case FilterMapping.ERROR:
                return DispatcherType.ERROR;
            default:
                throw new IllegalArgumentException("Dispatcher Type Constant error: " + value);
       }
    }
    
    /**
     * Convert int to EnumSet.
     * Value supported is:
     * DISPATCH_FORWARD = 1;
     * DISPATCH_REQUEST = 2;
     * DISPATCH_INCLUDE = 4;
     * DISPATCH_ERROR = 8;
     * DISPATCH_ASYNC = 16;
     *
     * @param value int
     * @return EnumSet<DispatcherType>
     */
    public static EnumSet<DispatcherType> int2EnumSet(int value) {
        // Each bit is tested on its own and bits above 16 are ignored, so 35 (32+2+1) gives
        // FORWARD and REQUEST, and 0 gives an empty set.
        EnumSet<DispatcherType> dispatchers = EnumSet.noneOf(DispatcherType.class);
        
        if ((value & FilterMapping.FORWARD) == FilterMapping.FORWARD) {
            dispatchers.add(DispatcherType.FORWARD);
        }
        if ((value & FilterMapping.REQUEST) == FilterMapping.REQUEST) {
            dispatchers.add(DispatcherType.REQUEST);
        }
        if ((value & FilterMapping.INCLUDE) == FilterMapping.INCLUDE) {
            dispatchers.add(DispatcherType.INCLUDE);
        }
        if ((value & FilterMapping.ERROR) == FilterMapping.ERROR) {
            dispatchers.add(DispatcherType.ERROR);
        }
        if ((value & FilterMapping.ASYNC) == FilterMapping.ASYNC) {
            dispatchers.add(DispatcherType.ASYNC);
        }
        
        return dispatchers;
    }
    
    /**
     * Convert int value to a array of DispatcherType enums.
     * Value supported is:
     * DISPATCH_FORWARD = 1;
     * DISPATCH_REQUEST = 2;
     * DISPATCH_INCLUDE = 4;
     * DISPATCH_ERROR = 8;
     * DISPATCH_ASYNC = 16;
     * 
     * @param value int 
     * @return DispatcherType[] 
     */
    public static DispatcherType[] int2Enums(int value) {
        EnumSet<DispatcherType> dispatchers = int2EnumSet(value);
        // The array follows EnumSet iteration, which is enum declaration order, not bit order.
        return dispatchers.toArray(new DispatcherType[dispatchers.size()]);
    }
    
    /**
     * Convert DispatcherType enum to int value.
     * Value supported is:
     * DISPATCH_FORWARD = 1;
     * DISPATCH_REQUEST = 2;
     * DISPATCH_INCLUDE = 4;
     * DISPATCH_ERROR = 8;
     * DISPATCH_ASYNC = 16;
     * 
     * @param e DispatcherType 
     * @return int 
     */
    public static int enum2int(DispatcherType e) { 
        // A null argument throws NullPointerException from the switch, not the
        // IllegalArgumentException below.
        switch(e) {
            case FORWARD:
                return FilterMapping.FORWARD;
            case REQUEST:
                return FilterMapping.REQUEST;
            case INCLUDE:
                return FilterMapping.INCLUDE;
            case ERROR:
                return FilterMapping.ERROR;
            case ASYNC:
                return FilterMapping.ASYNC;
            default: 
                    throw new IllegalArgumentException("Dispatcher Type Constant error.");
        }
    }
    
    /**
     * Convert a array of DispatcherType enum to int.
     * Value supported is:
     * DISPATCH_FORWARD = 1;
     * DISPATCH_REQUEST = 2;
     * DISPATCH_INCLUDE = 4;
     * DISPATCH_ERROR = 8;
     * DISPATCH_ASYNC = 16;
     * 
     * @param enums DispatcherType[]
     * @return int 
     */
    public static int enums2int(DispatcherType[] enums) {
        // Duplicates are harmless because OR is idempotent, and null elements match no branch; an
        // empty array gives 0 and {FORWARD, ERROR} gives 9.
        int value = 0;
        for (DispatcherType e: enums) {
            if (e == DispatcherType.FORWARD) 
                value = value | FilterMapping.FORWARD;
            if (e == DispatcherType.REQUEST) 
                value = value | FilterMapping.REQUEST;
            if (e == DispatcherType.INCLUDE) 
                value = value | FilterMapping.INCLUDE;
            if (e == DispatcherType.ERROR) 
                value = value | FilterMapping.ERROR;
            if (e == DispatcherType.ASYNC) 
                value = value | FilterMapping.ASYNC;
        }
        
        return value;
    }
    
    /**
     * Convert a EnumSet of DispatcherType enum to int.
     * Value supported is:
     * DISPATCH_FORWARD = 1;
     * DISPATCH_REQUEST = 2;
     * DISPATCH_INCLUDE = 4;
     * DISPATCH_ERROR = 8;
     * DISPATCH_ASYNC = 16;
     * 
     * @param enums EnumSet<DispatcherType>
     * @return int 
     */
    public static int enumSet2int(EnumSet<DispatcherType> enums) {
        // For any value from 0 to 31, enumSet2int(int2EnumSet(value)) returns value unchanged;
        // higher bits are lost on the way in.
        int value = 0;
        for (DispatcherType e: enums) {
            if (e == DispatcherType.FORWARD) 
                value = value | FilterMapping.FORWARD;
            if (e == DispatcherType.REQUEST) 
                value = value | FilterMapping.REQUEST;
            if (e == DispatcherType.INCLUDE) 
                value = value | FilterMapping.INCLUDE;
            if (e == DispatcherType.ERROR) 
                value = value | FilterMapping.ERROR;
            if (e == DispatcherType.ASYNC) 
                value = value | FilterMapping.ASYNC;
        }
        
        return value;
    }
}
