/*
 * Holds a Diffie-Hellman public value y together with its group parameters in X509Key form. The
 * four-argument constructor sets y, builds the algorithm identifier from p, g and the private
 * value size, DER-encodes y as the key bits and then calls encode(). The byte-array constructor
 * leaves parsing to decode, and parseKeyBits turns the key bits back into y.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.DerInputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

/**
* 一个DH公钥的实现。
**/

public class DHPublicKey extends X509Key
implements javax.crypto.interfaces.DHPublicKey, Serializable {
	private BigInteger y;

	/**
	* 从参数、公钥值和私钥长度建立公钥。
	* @param y 公钥。
	* @param p 一个素数。
	* @param g 底。
	* @param privateValueSize 私钥长度。
	* @exception InvalidKeyException 如果编码出错。
	**/

	public DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int privateValueSize)
		throws InvalidKeyException {
		try {
			this.y = y;
			algid = new DHAlgorithmId(p, g, privateValueSize);
			// toByteArray gives big-endian two's complement with a leading sign byte when needed,
			// which is the DER INTEGER content; for y = 255 the content is 00 FF. key must be set
			// before encode() runs.
			key = new DerValue(DerValue.tag_Integer, y.toByteArray()).toByteArray();
			encode();
		} catch (IOException e) {
			throw new InvalidKeyException("could not DER encode: " + e.getMessage());
		}
	}

	/**
	* 从编码的公钥建立一个DH公钥。
	* @param encoded 公钥的字节编码。
	* @exception InvalidKeyException 如果公钥的格式出错。
	**/

	public DHPublicKey(byte[] encoded) throws InvalidKeyException {
		decode(encoded);
	}

	public BigInteger getY() {
		return y;
	}

	public DHParameterSpec getParams() {
		try {
			// A null result from the identifier yields null, and so does a parameter form that
			// cannot become a DHParameterSpec.
			AlgorithmParameters parameters = algid.getParameters();
			if (parameters == null)
				return null;
			return parameters.getParameterSpec(DHParameterSpec.class);
		} catch (InvalidParameterSpecException e) {
			return null;
		}
	}

	/**
	* 解析公钥。
	**/
	protected void parseKeyBits() throws InvalidKeyException {
		try {
			DerInputStream derin = new DerInputStream(key);
			// key must hold one DER INTEGER; a read failure becomes InvalidKeyException.
			y = derin.getInteger().toBigInteger();
		} catch (IOException e) {
			throw new InvalidKeyException("Invalid key: y value\n" + e.getMessage());
		}
	}
}
