/*
 * Generates Diffie-Hellman key pairs. Domain parameters come from a preset DHParameterSpec, from
 * fixed values for modlen 512 or 1024, or from the "DH" AlgorithmParameterGenerator.
 * generateKeyPair stores its choice in the preset fields, so later pairs reuse them until
 * initialize is called. Each pair uses a fresh random x, with y = g^x mod p in the public key and
 * x in the private key.
 */
package com.fensalor.security.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

public class DHKeyPairGenerator extends KeyPairGeneratorSpi {

    /**
     * Modulus size in bits, 1024 when initialize is never called.
     */
    private int modlen = 1024;

    SecureRandom random;

    /**
     * Null presetP or presetG means parameters are still to be chosen. presetL of 0 is passed
     * through to both keys, which then encode no length.
     */
    private BigInteger presetP;
    private BigInteger presetG;
    private int presetL;
    /**
     * Fixed moduli and generators, used only when modlen is exactly 512 or 1024 and no parameters
     * are preset.
     */
    private static final BigInteger p512 = 
        new BigInteger("FCA682CE8E12CABA26EFCCF7110E526D" +
                       "B078B05EDECBCD1EB4A208F3AE1617AE" +
                       "01F35B91A47E6DF63413C5E12ED0899B" +
                       "CD132ACD50D99151BDC43EE737592E17", 16);
    private static final BigInteger g512 = 
        new BigInteger("678471B27A9CF44EE91A49C5147DB1A9" +
                       "AAF244F05A434D6486931D2D14271B9E" +
                       "35030B71FD73DA179069B32E2935630E" +
                       "1C2062354D0DA20A6C416E50BE794CA4", 16);
    private static final BigInteger p1024 = 
        new BigInteger("FD7F53811D75122952DF4A9C2EECE4E7" +
                       "F611B7523CEF4400C31E3F80B6512669" +
                       "455D402251FB593D8D58FABFC5F5BA30" +
                       "F6CB9B556CD7813B801D346FF26660B7" +
                       "6B9950A5A49F9FE8047B1022C24FBBA9" +
                       "D7FEB7C61BF83B57E7C6A8A6150F04FB" +
                       "83F6D3C51EC3023554135A169132F675" +
                       "F3AE2B61D72AEFF22203199DD14801C7", 16);
    private static final BigInteger g1024 =
        new BigInteger("F7E1A085D69B3DDECBBCAB5C36B857B97" +
                       "994AFBBFA3AEA82F9574C0B3D0782675" +
                       "159578EBAD4594FE67107108180B4491" +
                       "67123E84C281613B7CF09328CC8A6E13" +
                       "C167A8B547C8D28E0A3AE1E2BB3A6759" +
                       "16EA37f0BFA213562F1FB627A01243BC" +
                       "CA4F1BEA8519089A883DFE15AE59F069" +
                       "28B665E807B552564014C3BFECF492A", 16);

    public void initialize(int modlen, SecureRandom random) {
	this.modlen = modlen;
	this.random = random;
	// Clearing the presets makes the next generateKeyPair choose parameters for the new modlen
	// instead of reusing earlier ones.
	presetP = null;
	presetG = null;
	presetL = 0;
    }


    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException
    {
	if (!(params instanceof DHParameterSpec)) {
	    throw new InvalidAlgorithmParameterException("Not a Diffie-Hellman parameter spec");
	}
	DHParameterSpec dsaParams = (DHParameterSpec)params;

	presetP = dsaParams.getP();
	presetG = dsaParams.getG();
	presetL = dsaParams.getL();
	// modlen follows the preset p, so the private value below gets as many bits as p.
	modlen = presetP.bitLength();
	this.random = random;
    }


    public KeyPair generateKeyPair() {
        if (random == null) {
            random = new SecureRandom();
        }

	if ((presetP == null) || (presetG == null)) {
	    if (modlen == 512) {
		presetP = p512;
		presetG = g512;
	    } else if (modlen == 1024) {
		presetP = p1024;
		presetG = g1024;
	    } else {
		AlgorithmParameterGenerator pg;
		try {
		    pg = AlgorithmParameterGenerator.getInstance("DH");
		} catch (NoSuchAlgorithmException e) {
		    // generateKeyPair declares no checked exceptions, so failures to obtain or read
		    // generated parameters are rethrown unchecked with only the message kept.
		    throw new RuntimeException(e.getMessage());
		}
		pg.init(modlen, random);
		DHParameterSpec params;
		try {
		    params = pg.generateParameters().
                             getParameterSpec(DHParameterSpec.class);
		} catch (InvalidParameterSpecException e) {
		    throw new RuntimeException(e.getMessage());
		}
		presetP = params.getP();
		presetG = params.getG();
		presetL = params.getL();
	    }
	}

        // x is a non-negative random number below 2^modlen, drawn from the stored random.
        BigInteger x = new BigInteger(modlen, random);
	BigInteger y = presetG.modPow(x, presetP);

	try{
	    DHPublicKey publicKey = new DHPublicKey(y, presetP, presetG, presetL);
	    DHPrivateKey privateKey = new DHPrivateKey(x, presetP, presetG, presetL);
	    return (new KeyPair(publicKey, privateKey));
	} catch (InvalidKeyException e) {
	    // An InvalidKeyException from building either key becomes an unchecked ProviderException.
	    throw new ProviderException(e.getMessage());
	}
    }
}
