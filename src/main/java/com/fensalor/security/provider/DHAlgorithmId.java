/*
 * Builds the algorithm identifier for Diffie-Hellman keys. Its parameters are a DER encoding of
 * the modulus, the generator and an optional private-value length.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.AlgorithmId;
import com.fensalor.security.util.BigInt;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

public final
class DHAlgorithmId extends AlgorithmId {

    public DHAlgorithmId(BigInteger P, BigInteger G)
        throws IOException
    {
	// A length of 0 means the length is left out of the encoding.
	this(P, G, 0);
    }


    public DHAlgorithmId(BigInteger P, BigInteger G, int L)
	throws IOException
    {
	super(DH_oid);

	DerOutputStream out = new DerOutputStream();
	out.putInteger(new BigInt(P.toByteArray()));
	out.putInteger(new BigInt(G.toByteArray()));
	if (L > 0) {
	    out.putInteger(new BigInt(L));
	}
	// The parameter block is a DER SEQUENCE of two or three INTEGERs, which decodeParams from
	// AlgorithmId then processes.
	params = new DerValue(DerValue.tag_Sequence, out.toByteArray());
	decodeParams();
    }


    public String getName() {
	return "DH";
    }

}
