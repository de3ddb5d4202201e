/*
 * Holds the PBE salt and iteration count for AlgorithmParameters, moving between PBEParameterSpec
 * and the DER form SEQUENCE { OCTET STRING salt, INTEGER iterationCount }. One of the engineInit
 * forms must run before the getters, which read the two fields. The format arguments are ignored,
 * so every format uses this DER form.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.BigInt;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

public class PBEParameters extends AlgorithmParametersSpi {
	private byte[] salt;
	private int iterationCount;

	protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
		if (!(spec instanceof PBEParameterSpec))
			throw new InvalidParameterSpecException("not a PBE parameter spec");
		salt = ((PBEParameterSpec)spec).getSalt();
		iterationCount = ((PBEParameterSpec)spec).getIterationCount();
	}

	protected void engineInit(byte[] encoded) throws IOException {
		DerValue der = new DerValue(encoded);
		// Only a SEQUENCE is accepted, and its contents must be exactly the salt, then the count.
		if (der.tag != DerValue.tag_Sequence)
			throw new IOException("PBE params parsing error");
		der.data.reset();
		salt = der.data.getOctetString();
		iterationCount = der.data.getInteger().toInt();
		// Trailing bytes after the two fields are rejected rather than ignored.
		if (der.data.available() != 0)
			throw new IOException("encoded params have " + der.data.available() + " extra bytes");
	}

	protected void engineInit(byte[] encoded, String format) throws IOException {
		engineInit(encoded);
	}

	protected AlgorithmParameterSpec engineGetParameterSpec(@SuppressWarnings("rawtypes") Class clazz) throws InvalidParameterSpecException {
		// Accepts PBEParameterSpec itself and any class it can be assigned to; anything else
		// throws.
		if (PBEParameterSpec.class.isAssignableFrom(clazz))
			return new PBEParameterSpec(salt, iterationCount);

		throw new InvalidParameterSpecException("Inappripriate parameter specification");
	}

	protected byte[] engineGetEncoded() throws IOException {
		DerOutputStream tmp = new DerOutputStream();
		tmp.putOctetString(salt);
		tmp.putInteger(new BigInt(iterationCount));
		return (new DerValue(DerValue.tag_Sequence, tmp.toByteArray())).toByteArray();
	}

	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	protected String engineToString() {
		String r = "\n\tsalt: ";
		for (int i = 0; i < salt.length; i++) {
			// Pads each byte to two hex digits, so 0x0A prints as "0a ".
			if ((salt[i] & 0x00FF) < 16)
				r += "0";
			r += Integer.toHexString(salt[i] & 0x00FF) + " ";
		}
		r += "\n\titerationCount: " + iterationCount;
		return r;
	}
}
