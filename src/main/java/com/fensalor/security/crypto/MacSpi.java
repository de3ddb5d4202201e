/*
 * Declares the operations a MAC implementation supplies: setup from a key and parameters, input as
 * single bytes or array ranges, a final call returning the MAC bytes, a length query and a reset.
 */
package com.fensalor.security.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The service provider interface of a {@link Mac}.
 */
public abstract class MacSpi implements Cloneable {

    protected abstract int engineGetMacLength();

    protected abstract void engineInit(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException;

    protected abstract void engineUpdate(byte input);

    protected abstract void engineUpdate(byte[] input, int offset, int len);

    protected abstract byte[] engineDoFinal();

    protected abstract void engineReset();

    /**
     * Object.clone copies fields shallowly, so a subclass whose state lives in mutable objects
     * shares them with the copy unless it overrides this.
     */
    public Object clone() throws CloneNotSupportedException {
	return super.clone();
    }
}
