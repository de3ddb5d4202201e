/*
 * IDL enum of four load-balancing policies, each a single shared instance that from_int looks up
 * by its integer value.
 */
package com.fensalor.corba.cluster.idl;

import org.omg.CORBA.BAD_PARAM;

public class LoadBalancePolicyValue implements org.omg.CORBA.portable.IDLEntity {
	private        int __value;
	private static int __size = 4;
	/**
	 * These two fields must stay declared before the constants: each constant's constructor stores
	 * itself in this array, and Java initializes statics in textual order, so a later declaration
	 * would leave the array null.
	 */
	private static LoadBalancePolicyValue[] __array = new LoadBalancePolicyValue[__size];

	public static final int _STICKY = 0;
	public static final LoadBalancePolicyValue STICKY = new LoadBalancePolicyValue(_STICKY);

	public static final int _ROUND_ROBIN = 1;
	public static final LoadBalancePolicyValue ROUND_ROBIN = new LoadBalancePolicyValue(_ROUND_ROBIN);

	public static final int _RANDOM = 2;
	public static final LoadBalancePolicyValue RANDOM = new LoadBalancePolicyValue(_RANDOM);

	public static final int _WEIGHTED = 3;
	public static final LoadBalancePolicyValue WEIGHTED = new LoadBalancePolicyValue(_WEIGHTED);

	public int value() {
		return __value;
	}

	public static LoadBalancePolicyValue from_int(int value) {
		// Values 0 to 3 map to the constants, so 2 gives RANDOM; anything else, such as 4 or -1,
		// raises BAD_PARAM.
		if (value >= 0 && value < __size)
			return __array[value];
		else
			throw new BAD_PARAM();
	}

	protected LoadBalancePolicyValue(int value) {
		__value = value;
		__array[__value] = this;
	}
}
