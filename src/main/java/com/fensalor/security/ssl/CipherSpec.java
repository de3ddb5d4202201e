/*
 * Holds a fixed table of SSL cipher suite descriptions, one entry per suite code from 0x0000 to
 * 0x001b, and answers lookups by code or by name. The table array is indexed by suite code, so
 * getInstance(int) is a bounds check plus an array read, while getInstance(String) walks the
 * table. The enabled suites start as a copy of the non-exportable preference list. The enabled and
 * supported lists are handed out as the arrays held here, shared with every caller.
 */
package com.fensalor.security.ssl;

import java.util.Vector;

/**
 * Fields are assigned only by the private constructor, so the table entries are the only
 * instances; getInstance returns the shared entry itself, so a field changed by other code in the
 * package would show in every later lookup of that suite.
 */
final
class CipherSpec {

    //field     description				valid options
    //-----------------------------------------------------------------------
    //isExportable	exportable suite		true, false
    //macAlg	cipher-hash combination		MD5, SHA
    //cipherAlg	cipher algorithm		RC4, RC2, IDEA, DES, DESede, NULL
    //isBlockCipher	block cipher			true, false
    //hashSize	digest size in bytes		MD5 (16), SHA (20)
    //keySize	secret key size in bytes	(depend on cipher algorithm)
    //expKeySize exportable key size in bytes	(depend on cipher algorithm)
    //ivSize        block size in bytes		  DES (8), DESede(8)
    //-----------------------------------------------------------------------
	
    public static final boolean forExportableOnly     = false; 
    public static final boolean forNonExportableOnly  = false;

    // SSL protocol cipher suites.
    static final int SSL_NULL_WITH_NULL_NULL                = 0x0000;
    /**
     * With 0x0000 above, the codes run without gaps to 0x001b, 28 values, which is what lets specs
     * be indexed directly by code; a new constant needs a table entry at the same position.
     */
    static final int SSL_RSA_WITH_NULL_MD5                  = 0x0001;
    static final int SSL_RSA_WITH_NULL_SHA                  = 0x0002;
    static final int SSL_RSA_EXPORT_WITH_RC4_40_MD5         = 0x0003;
    static final int SSL_RSA_WITH_RC4_128_MD5               = 0x0004;
    static final int SSL_RSA_WITH_RC4_128_SHA               = 0x0005;
    static final int SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5     = 0x0006;
    static final int SSL_RSA_WITH_IDEA_CBC_SHA              = 0x0007;
    static final int SSL_RSA_EXPORT_WITH_DES40_CBC_SHA      = 0x0008;
    static final int SSL_RSA_WITH_DES_CBC_SHA               = 0x0009;
    static final int SSL_RSA_WITH_3DES_EDE_CBC_SHA          = 0x000a;
    static final int SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA   = 0x000b;
    static final int SSL_DH_DSS_WITH_DES_CBC_SHA            = 0x000c;
    static final int SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA       = 0x000d;
    static final int SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA   = 0x000e;
    static final int SSL_DH_RSA_WITH_DES_CBC_SHA            = 0x000f;
    static final int SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA       = 0x0010;
    static final int SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA  = 0x0011;
    static final int SSL_DHE_DSS_WITH_DES_CBC_SHA           = 0x0012;
    static final int SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA      = 0x0013;
    static final int SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA  = 0x0014;
    static final int SSL_DHE_RSA_WITH_DES_CBC_SHA           = 0x0015;
    static final int SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA      = 0x0016;
    static final int SSL_DH_anon_EXPORT_WITH_RC4_40_MD5     = 0x0017;
    static final int SSL_DH_anon_WITH_RC4_128_MD5           = 0x0018;
    static final int SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA  = 0x0019;
    static final int SSL_DH_anon_WITH_DES_CBC_SHA           = 0x001a;
    static final int SSL_DH_anon_WITH_3DES_EDE_CBC_SHA      = 0x001b;

    // Cipher algorithms.
    static final int NULL        = 0;

    // Hash algorithms.
    static final int MD5         = 1;
    /**
     * Stored in macAlg; the table pairs MD5 with hashSize 16 and SHA with hashSize 20.
     */
    static final int SHA         = 2;

    // Key exchange algorithms.
    static final int RSA         = 1;
    /**
     * Key-exchange codes reuse the values 1 and 2 held by MD5 and SHA, so a code only has meaning
     * together with its field (keyExchangeAlg or macAlg); the null suite stores NULL (0) as its
     * key exchange.
     */
    static final int DH          = 2;
    static final int DHE_RSA     = 3;
    static final int DHE_DSA     = 4;
    static final int DH_anon     = 5;

    /**
     * Equals this entry's index in specs, which getInstance(int) depends on.
     */
    int cipherSuite;        // two bytes data
    String suiteName;

    int keyExchangeAlg;
    /**
     * Algorithm name as a string, "NULL" when there is no encryption; the RC4 and NULL entries
     * have isBlockCipher false and ivSize 0, and every other entry has true and 8.
     */
    String cipherAlg;
    int macAlg;
    boolean isExportable;
    boolean isBlockCipher;

    int hashSize;           // digest size in bytes
    int keySize;            // secret key size in bytes
    /**
     * In the table, export RC4 and RC2 have keySize 5 with expKeySize 16, export DES40 has keySize
     * 5 with expKeySize 8, and non-export entries repeat keySize, e.g. 3DES 24 and 24.
     */
    int expKeySize;         // exportable key size in bytes
    int ivSize;             // block size in bytes
                            // (8 for DES/DESede padding block)

    // Indexed by cipher suite number.
    private static final CipherSpec specs[] = {
        new CipherSpec( SSL_NULL_WITH_NULL_NULL  , "SSL_NULL_WITH_NULL_NULL"
                                                 , NULL, "NULL",NULL, true,false, 0, 0,0,0),
        new CipherSpec( SSL_RSA_WITH_NULL_MD5    , "SSL_RSA_WITH_NULL_MD5"
						 , RSA, "NULL",MD5,  true,false, 16,0,0,0),
        new CipherSpec( SSL_RSA_WITH_NULL_SHA    , "SSL_RSA_WITH_NULL_SHA"
						 , RSA, "NULL",SHA,  true,false, 20,0,0,0),
	
        new CipherSpec( SSL_RSA_EXPORT_WITH_RC4_40_MD5    , "SSL_RSA_EXPORT_WITH_RC4_40_MD5"
						 , RSA, "RC4", MD5,  true,false, 16,5,16,0),
        new CipherSpec( SSL_RSA_WITH_RC4_128_MD5    , "SSL_RSA_WITH_RC4_128_MD5"
						 , RSA, "RC4", MD5, false,false, 16,16,16,0),
        new CipherSpec( SSL_RSA_WITH_RC4_128_SHA    , "SSL_RSA_WITH_RC4_128_SHA"
						 , RSA, "RC4", SHA, false,false, 20,16,16,0),
        new CipherSpec( SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5    , "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5"
						 , RSA, "RC2", MD5,  true,true,  16, 5, 16,  8),
        new CipherSpec( SSL_RSA_WITH_IDEA_CBC_SHA    , "SSL_RSA_WITH_IDEA_CBC_SHA"
						 , RSA,"IDEA", SHA, false,true,  20,16,16,  8),

        new CipherSpec( SSL_RSA_EXPORT_WITH_DES40_CBC_SHA    , "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA"
						 , RSA, "DES", SHA,  true,true,  20, 5, 8,  8),
        new CipherSpec( SSL_RSA_WITH_DES_CBC_SHA    , "SSL_RSA_WITH_DES_CBC_SHA"
						 , RSA, "DES", SHA, false,true,  20, 8, 8,  8),
        new CipherSpec( SSL_RSA_WITH_3DES_EDE_CBC_SHA,"SSL_RSA_WITH_3DES_EDE_CBC_SHA"
						 , RSA,"DESede",SHA,false,true, 20,24,24,  8),

        new CipherSpec( SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA, "SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA"
						 , DH, "DES", SHA,  true,true,  20, 5, 8,  8),
        new CipherSpec( SSL_DH_DSS_WITH_DES_CBC_SHA    , "SSL_DH_DSS_WITH_DES_CBC_SHA"
						 , DH, "DES", SHA, false,true,  20, 8, 8,  8),
        new CipherSpec( SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA, "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA"
						 , DH,"DESede",SHA,false,true,  20,24,24,  8),
        new CipherSpec( SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA, "SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA"
						 , DH, "DES", SHA,  true,true,  20, 5, 8,  8),
        new CipherSpec( SSL_DH_RSA_WITH_DES_CBC_SHA    , "SSL_DH_RSA_WITH_DES_CBC_SHA"
						 , DH, "DES", SHA, false,true,  20, 8, 8,  8),
        new CipherSpec( SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA, "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA"
						 , DH,"DESede",SHA,false,true,  20,24,24,  8),
	
        new CipherSpec( SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA"
						 , DHE_DSA, "DES", SHA,  true,true,  20, 5, 8,  8),
        new CipherSpec( SSL_DHE_DSS_WITH_DES_CBC_SHA    , "SSL_DHE_DSS_WITH_DES_CBC_SHA"
						 , DHE_DSA, "DES", SHA, false,true,  20, 8, 8,  8),
        new CipherSpec( SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA, "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA"
						 , DHE_DSA,"DESede",SHA,false,true,  20,24,24,  8),
        new CipherSpec( SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA, "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA"
						 , DHE_RSA, "DES", SHA,  true,true,  20, 5, 8,  8),
        new CipherSpec( SSL_DHE_RSA_WITH_DES_CBC_SHA    , "SSL_DHE_RSA_WITH_DES_CBC_SHA"
						 , DHE_RSA, "DES", SHA, false,true,  20, 8, 8,  8),
        new CipherSpec( SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA"
						 , DHE_RSA,"DESede",SHA,false,true, 20,24,24,  8),
	
        new CipherSpec( SSL_DH_anon_EXPORT_WITH_RC4_40_MD5, "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5"
						 , DH_anon, "RC4", MD5,  true,false, 16, 5, 16,  0),
        new CipherSpec( SSL_DH_anon_WITH_RC4_128_MD5    , "SSL_DH_anon_WITH_RC4_128_MD5"
						 , DH_anon, "RC4", MD5, false,false, 16,16, 16,  0),
        new CipherSpec( SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA, "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA"
						 , DH_anon, "DES", SHA,  true,true,  20, 5,  8,  8),
        new CipherSpec( SSL_DH_anon_WITH_DES_CBC_SHA    , "SSL_DH_anon_WITH_DES_CBC_SHA"
						 , DH_anon, "DES", SHA, false,true,  20, 8, 8,  8),
        new CipherSpec( SSL_DH_anon_WITH_3DES_EDE_CBC_SHA,"SSL_DH_anon_WITH_3DES_EDE_CBC_SHA"
						 , DH_anon,"DESede",SHA,false,true,  20,24,24,  8),
    };

    // cipher suite selection order
    private static final short nonExportableSuites[] = {
	SSL_RSA_WITH_RC4_128_SHA,
	SSL_RSA_WITH_RC4_128_MD5,
	SSL_RSA_WITH_3DES_EDE_CBC_SHA,
	SSL_RSA_WITH_IDEA_CBC_SHA,
	SSL_RSA_WITH_DES_CBC_SHA,
	SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
	SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
	SSL_DHE_RSA_WITH_DES_CBC_SHA,
	SSL_DHE_DSS_WITH_DES_CBC_SHA
    };
    /**
     * Export-grade suites; the static initializer below fills enabledSuites from the
     * non-exportable list only, so none of these codes starts out enabled.
     */
    private static final short exportableSuites[] = {
	SSL_RSA_EXPORT_WITH_RC4_40_MD5,
	SSL_RSA_EXPORT_WITH_DES40_CBC_SHA,
	SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
	SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,
	SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
    };
    /**
     * Sized from nonExportableSuites, which must stay declared above this line because static
     * initializers run top to bottom. The array reference is final but its elements are not, and
     * getEnabledCipherSuites returns it directly.
     */
    static final short enabledSuites[]
        = new short[nonExportableSuites.length];
    static {
        // Copies the elements, so later writes to enabledSuites leave the preference list
        // untouched; the 9 entries start with SSL_RSA_WITH_RC4_128_SHA (0x0005).
        System.arraycopy(nonExportableSuites, 0,
            enabledSuites, 0, nonExportableSuites.length);
    }

    /**
     * getSupportedProtocols returns this array as-is; enabledProtocols below holds only TLSv1.
     */
    static final String supportedProtocols[] = { 
        "SSLv3", 
        "TLSv1" 
    };

    static final String[] enabledProtocols = {
        "TLSv1" 
    };


    /**
     * Argument order matches the field table at the top of the class, e.g. the RC2 export entry
     * passes hashSize 16, keySize 5, expKeySize 16, ivSize 8.
     */
    private CipherSpec(final int cipherSuite, final String suiteName, final int keyExchangeAlg, final String cipherAlg
                        ,final int macAlg, final boolean isExportable, final boolean isBlockCipher, final int hashSize
                        ,final int keySize, final int expKeySize, final int ivSize) {
        this.cipherSuite    =   cipherSuite;
        this.suiteName      =   suiteName;
        this.keyExchangeAlg =   keyExchangeAlg;
        this.cipherAlg      =   cipherAlg;
        this.macAlg         =   macAlg;
        this.isExportable   =   isExportable;
        this.isBlockCipher  =   isBlockCipher;
        this.hashSize       =   hashSize;
        this.keySize        =   keySize;
        this.expKeySize     =   expKeySize;
        this.ivSize         =   ivSize;
    }

    /**
     * Only the suite name; ClientHello.toString prints this for each offered suite found in the
     * table.
     */
    public String toString() {
        return suiteName;
    }

    /**
     * Codes outside 0..27 give null: 0x002f (47) fails the upper bound, and a short code with its
     * top bit set that a caller widens to int arrives negative and fails the lower bound.
     */
    static CipherSpec getInstance(final int cipherSuite) {
        if(cipherSuite >= 0 && cipherSuite < specs.length) {
            return specs[cipherSuite];
        }
        return null;
    }

    /**
     * Exact, case-sensitive match; the null suite cannot be found by name, and an unknown or null
     * name also yields null since equals(null) is false.
     */
    static CipherSpec getInstance(final String cipherSuiteName) {
        // Skip the first entry, SSL_NULL_WITH_NULL_NULL.
        for(int i=1; i<specs.length; ++i) {
            if(specs[i].suiteName.equals(cipherSuiteName)) {
                return specs[i];
            }
        }
        return null;
    }

    /**
     * Returns a fresh array of the 27 named suites in code order, without the null suite at index
     * 0.
     */
    static String[] getSupportedCipherSuites() {
        final Vector vector = new Vector();
        for(int i=1; i<specs.length; ++i) {
            if(specs[i] != null) {
                vector.addElement(specs[i].suiteName);
            }
        }
        return (String[])vector.toArray(new String[vector.size()]);
    }

    /**
     * The live static array, not a copy.
     */
    static short[] getEnabledCipherSuites() {
        return enabledSuites;
    }

    /**
     * Keeps the enabled order; each enabled code must lie within the table, because getInstance
     * returns null otherwise and reading suiteName from it would throw NullPointerException.
     */
    static String[] getEnabledSuiteNames() {
        final short suites[] = getEnabledCipherSuites();
        final String names[] = new String[suites.length];
        for(int i = 0; i < suites.length; ++i) {
            names[i] = getInstance(suites[i]).suiteName;
        }
        return names;
    } 

    /**
     * Both protocol getters hand out the shared static arrays, so a caller that writes into one
     * changes what every later caller sees.
     */
    static String[] getSupportedProtocols() {
        return supportedProtocols;
    }

    static String[] getEnabledProtocols() {
        return enabledProtocols;
    }
}
