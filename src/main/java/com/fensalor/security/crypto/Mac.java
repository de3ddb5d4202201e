/*
 * Wraps a provider-supplied MAC engine: getInstance gets an engine and its Provider from Helper,
 * init passes the key to the engine, and update and doFinal forward bytes only after an init has
 * succeeded. The state field is the only gate. It moves to INITIALIZED and never back, so reset
 * and repeated doFinal calls leave the Mac usable without a new init.
 */
package com.fensalor.security.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.ShortBufferException;

public class Mac implements Cloneable {
    private MacSpi delegate;
    private Provider provider;
    private String algorithm;

    private static final int UNINITIALIZED = 0;
    private static final int INITIALIZED = 1;
    private int state = UNINITIALIZED;

    protected Mac(MacSpi delegate, Provider provider, String algorithm) {
	this.delegate = delegate;
	this.provider = provider;
	this.algorithm = algorithm;
    }

    public final String getAlgorithm() {
	return algorithm;
    }

    /**
     * Slot 0 of Helper's result is cast to the engine and slot 1 to its Provider; the caller's
     * algorithm string, not the provider's, is what getAlgorithm returns.
     */
    public static final Mac getInstance(String algorithm) throws NoSuchAlgorithmException {
        Object[] impl = Helper.getImpl(algorithm, "Mac");
        return new Mac((MacSpi) impl[0], (Provider) impl[1], algorithm);
    }

    public final Provider getProvider() {
	return provider;
    }

    public final int getMacLength() {
	return delegate.engineGetMacLength();
    }

    /**
     * Passes null parameters. If the engine needs parameters, its
     * InvalidAlgorithmParameterException is rethrown as InvalidKeyException with the original as
     * cause, so this overload throws only one checked type.
     */
    public final void init(Key key) throws InvalidKeyException {
        try {
            init(key, null);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new InvalidKeyException("Key requires algorithm parameters", ex);
        }
    }

    public final void init(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	delegate.engineInit(key, params);
	// Set only after engineInit returns, so a failed first init leaves the Mac unusable.
	state = INITIALIZED;
    }

    public final void update(byte input) throws IllegalStateException {
	if (state != INITIALIZED) {
	    throw new IllegalStateException("Mac has not been initialized");
	}
	delegate.engineUpdate(input);
    }

    public final void update(byte[] input) throws IllegalStateException {
	if (state != INITIALIZED) {
	    throw new IllegalStateException("Mac has not been initialized");
	}
        delegate.engineUpdate(input, 0, input.length);
    }

    public final void update(byte[] input, int offset, int len)
	throws IllegalStateException
    {
	if (state != INITIALIZED) {
	    throw new IllegalStateException("Mac has not been initialized");
	}
	delegate.engineUpdate(input, offset, len);
    }

    public final byte[] doFinal() throws IllegalStateException {
	if (state != INITIALIZED) {
	    throw new IllegalStateException("Mac has not been initialized");
	}
	return delegate.engineDoFinal();
    }

    public final void doFinal(byte[] output, int outOffset)
	throws IllegalStateException, ShortBufferException
    {
	if (state != INITIALIZED) {
	    throw new IllegalStateException("Mac has not been initialized");
	}
        // Checked before the engine finishes, so a failed call does not use up the running MAC.
        // For example, a 32-byte array at offset 20 leaves 12 bytes, and a 20-byte MAC throws.
        if (output.length - outOffset < getMacLength()) {
	    throw new ShortBufferException("buffer too small");
	}
	byte[] result = delegate.engineDoFinal();
        System.arraycopy(result, 0, output, outOffset, result.length);
    }

    public final byte[] doFinal(byte[] input) throws IllegalStateException {
	if (state != INITIALIZED) {
	    throw new IllegalStateException("Mac has not been initialized");
	}
        update(input);
	return delegate.engineDoFinal();
    }

    public final void reset() {
	delegate.engineReset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
	// super.clone copies fields shallowly, so the engine is cloned separately; otherwise both Macs
	// would feed one engine's running MAC.
	Mac that = (Mac) super.clone();
	that.delegate = (MacSpi)this.delegate.clone();
	return that;
    }
}
