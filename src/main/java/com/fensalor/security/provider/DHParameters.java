/*
 * Holds Diffie-Hellman domain parameters p, g and l for AlgorithmParameters. They are filled from
 * a DHParameterSpec or from a DER SEQUENCE of INTEGERs. They are returned as a new spec, in that
 * same DER form, or as text.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.BigInt;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

public class DHParameters extends AlgorithmParametersSpi {

    private BigInteger p;
    private BigInteger g;
    /**
     * Private-value length; it stays 0 when the encoding carries none.
     */
    private int l;
   
    protected void engineInit(AlgorithmParameterSpec params)
        throws InvalidParameterSpecException
    {
	if (!(params instanceof DHParameterSpec)) {
	    throw new InvalidParameterSpecException("not a Diffie-Hellman parameter specification");
	}
	p = ((DHParameterSpec)params).getP();
	g = ((DHParameterSpec)params).getG();
	l = ((DHParameterSpec)params).getL();
    }


    protected void engineInit(byte[] params) throws IOException {
        DerValue seq = new DerValue(params);
	if (seq.tag != DerValue.tag_Sequence) {
	    throw new IOException("DH params parsing error");
	}
	// The sequence contents are read from the start in order: p, then g, then an optional l.
	seq.data.reset();
	p = seq.data.getInteger().toBigInteger();
	g = seq.data.getInteger().toBigInteger();
	if (seq.data.available() > 0) {
	    l = seq.data.getInteger().toInt();
	}
	// Any bytes left after the optional third INTEGER make the whole encoding invalid.
	if (seq.data.available() != 0) {
	    throw new IOException("encoded params have "+ seq.data.available() +
				  " extra bytes");
	}
    }


    protected void engineInit(byte[] params, String decodingMethod)
	    throws IOException {
	// The decoding method name is ignored; only the DER form is understood.
	engineInit(params);
    }
    

    protected AlgorithmParameterSpec
            engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException
    {
	// Requests for DHParameterSpec or any subclass get a new plain DHParameterSpec built from the
	// current fields.
	if (DHParameterSpec.class.isAssignableFrom(paramSpec))
	    return new DHParameterSpec(p, g, l);
	else
	    throw new InvalidParameterSpecException
		("Inappropriate parameter specification");
    }


    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream out = new DerOutputStream();
	out.putInteger(new BigInt(p.toByteArray()));
	out.putInteger(new BigInt(g.toByteArray()));
	// l is always written, even when it is 0, so the output always has three INTEGERs.
	// engineInit(byte[]) reads this back with l unchanged.
	out.putInteger(new BigInt(l));
	
	return (new DerValue(DerValue.tag_Sequence,
			     out.toByteArray())).toByteArray();
    }
	

  protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }


    protected String engineToString() {
	return ("\n\tp: "+ new BigInt(p).toString() + 
		"\n\tg: "+ new BigInt(g).toString() + 
		"\n\tl: "+ new BigInt(l).toString() + "\n");
    }

}
