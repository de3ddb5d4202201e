/*
 * Holds a CSIv2 security-mechanisms configuration as bit masks and strings that are read from XML
 * and written back to it. The transport options and caller propagation each keep a supports mask
 * and a requires mask built from the org.omg.CSIIOP association constants. "required" sets a bit
 * in both masks, "supported" only in supports, and any other value or an absent attribute in
 * neither. readConfig and writeConfig use the same element and attribute names, so a written
 * element can be read back, and isSSLRequired and isClientAuthRequired test only the requires
 * masks.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;

import org.omg.CSIIOP.Confidentiality;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.EstablishTrustInTarget;
import org.omg.CSIIOP.IdentityAssertion;
import org.omg.CSIIOP.Integrity;

/**
 * Mechanism to support sas-thread level CSIv2 interface.
 * 
 * <p>security-mechanisms ::= transport-mechanism? 
 * authentication-mechanism?
 * authorization-mechanism?<br>
 * transport-mechanism::=transport-element <br>
 * authentication-mechanism::=authentication-element <br>
 * authorization-mechanism::=authorization element <br>
 * transport-element::= <br>
 * integrity? <br>
 * confidentiality? <br>
 * establish-trust-in-target? <br>
 * establish-trust-in-client? <br>
 * integrity ::=("required" | "supported" | "none") <br>
 * confidentiality ::=("required" | "supported" | "none") <br>
 * establish-trust-in-target ::=("required" | "supported" | "none") <br>
 * establish-trust-in-client ::=("required" | "supported" | "none") <br>
 * authentication-mechanism ::= authentication-element <br>
 * authentication-element ::= <br>
 * auth-method cdata;<br>
 * realm , (if not specified defaults to "default")<br>
 * required ::= (true|false)<br>
 * authorization-mechanism ::= caller-propagation<br>
 * caller-propagation ::=("required" | "supported" | "none") <br>
 * 
 * </p>
 * 
 */

public class CSISecMechanisms
{

	/** 传输支持属性 */
	private int transportSupports;
	/** 传输需要属性 */
	private int transportRequires;
	/** 认证方式 */
	private String authMethod;
	/** 认证域 */
	private String realm;
	/** 是否需要认证 */
	private boolean authRequired;
	/** 授权支持属性 */
	private int authorizationSupports;
	/** 授权需要属性 */
	private int authorizationRequires;

	/**
	 * Every bit in transportRequires is also set here, because readConfig sets a required option
	 * in both masks.
	 */
	public int getTransportSupports()
	{
		return this.transportSupports;
	}

	public int getTransportRequires()
	{
		return this.transportRequires;
	}

	/**
	 * SSL是否需要
	 */
	public boolean isSSLRequired()
	{
		// Returns true when any one of the four transport options is required. For example,
		// integrity="required" alone gives true, while all four set to "supported" gives false
		// because only the requires mask is tested.
		int sslReq = Integrity.value
				| Confidentiality.value
				| EstablishTrustInTarget.value
				| EstablishTrustInClient.value;
		if ((transportRequires & sslReq) != 0)
		{
			return true;
		}
		return false;
	}

	public boolean isClientAuthRequired()
	{
		// EstablishTrustInClient is the bit that readConfig sets for establish-trust-in-client.
		if ((transportRequires & EstablishTrustInClient.value) != 0)
		{
			return true;
		}
		return false;
	}

	public String getAuthMethod()
	{
		return this.authMethod;
	}

	public String getRealm()
	{
		return this.realm;
	}

	public boolean getAuthRequired()
	{
		return this.authRequired;
	}

	public int getAuthorizationSupports()
	{
		return authorizationSupports;
	}

	public int getAuthorizationRequires()
	{
		return authorizationRequires;
	}

	public void readConfig(XmlReader r) throws IOException, ScanException
	{
		// The three optional children are read only in the order transport, authentication,
		// authorization, since each atStart checks just the next element.
		r.takeStart("security-mechanisms");
		// transport-mechanism
		if (r.atStart("transport-mechanism"))
		{
			// The masks are built in locals and stored only after takeEnd, so a reader exception
			// partway through leaves the previous field values in place.
			int transSups = 0, transReq = 0;
			r.takeStart();
			// integrity
			String value = r.takeAttribute("integrity");
			// equalsIgnoreCase(null) is false, so a missing attribute, "none" or an unknown word
			// leaves the bit clear in both masks.
			if ("supported".equalsIgnoreCase(value))
			{
				transSups |= Integrity.value;
			} else if ("required".equalsIgnoreCase(value))
			{
				transSups |= Integrity.value;
				transReq |= Integrity.value;
			}
			// confidentiality
			value = r.takeAttribute("confidentiality");
			if ("supported".equalsIgnoreCase(value))
			{
				transSups |= Confidentiality.value;
			} else if ("required".equalsIgnoreCase(value))
			{
				transSups |= Confidentiality.value;
				transReq |= Confidentiality.value;
			}

			// establish-trust-in-target
			value = r.takeAttribute("establish-trust-in-target");
			if ("supported".equalsIgnoreCase(value))
			{
				transSups |= EstablishTrustInTarget.value;
			} else if ("required".equalsIgnoreCase(value))
			{
				transSups |= EstablishTrustInTarget.value;
				transReq |= EstablishTrustInTarget.value;
			}
			// establish-trust-in-client
			value = r.takeAttribute("establish-trust-in-client");
			if ("supported".equalsIgnoreCase(value))
			{
				transSups |= EstablishTrustInClient.value;
			} else if ("required".equalsIgnoreCase(value))
			{
				transSups |= EstablishTrustInClient.value;
				transReq |= EstablishTrustInClient.value;
			}

			r.takeEnd();
			this.transportSupports = transSups;
			this.transportRequires = transReq;
		}
		// authentication-mechanism
		if (r.atStart("authentication-mechanism"))
		{
			r.takeStart();
			this.authMethod = r.takeAttribute("auth-method");
			this.realm = r.takeAttribute("realm");
			// Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
			// value makes authentication not required.
			this.authRequired = Boolean.valueOf(r.takeAttribute("required"))
					.booleanValue();
			r.takeEnd();
			// A missing realm becomes "default" after parsing, so writeConfig has a realm value
			// whenever authMethod was read.
			if(this.realm==null)this.realm="default";
		}
		// authorization-mechanism
		if (r.atStart("authorization-mechanism"))
		{
			int authorSups = 0, authorReq = 0;
			r.takeStart();
			// Caller propagation maps onto the IdentityAssertion bit using the same
			// required/supported rule as the transport options.
			String value = r.takeAttribute("caller-propagation");
			if ("supported".equalsIgnoreCase(value))
			{
				// caller-propagation uses the IdentityAssertion bit and is kept in separate
				// authorization fields.
				authorSups |= IdentityAssertion.value;
			} else if ("required".equalsIgnoreCase(value))
			{
				authorSups |= IdentityAssertion.value;
				authorReq |= IdentityAssertion.value;
			}
			r.takeEnd();
			this.authorizationSupports = authorSups;
			this.authorizationRequires = authorReq;
		}
		r.takeEnd("security-mechanisms");
	}
	
	public void writeConfig(XmlWriter w) throws IOException
	{
		w.writeStartTag("security-mechanisms");
		// When both transport masks are zero the element is omitted rather than written with four
		// "none" values; reading the output back yields the same zero masks.
		if(this.transportRequires != 0 || this.transportSupports != 0){
			w.writeStartTag("transport-mechanism");
			// "required" is tested before "supported" because a required bit is also present in
			// the supports mask.
			if ((transportRequires & Integrity.value) != 0) {
				w.writeAttribute("integrity", "required");
			} else if ((transportSupports & Integrity.value) != 0) {
				w.writeAttribute("integrity", "supported");
			} else {
				w.writeAttribute("integrity", "none");
			}
			
			if ((transportRequires & Confidentiality.value) != 0) {
				w.writeAttribute("confidentiality", "required");
			} else if ((transportSupports & Confidentiality.value) != 0) {
				w.writeAttribute("confidentiality", "supported");
			} else {
				w.writeAttribute("confidentiality", "none");
			}
			
			if ((transportRequires & EstablishTrustInTarget.value) != 0) {
				w.writeAttribute("establish-trust-in-target", "required");
			} else if ((transportSupports & EstablishTrustInTarget.value) != 0) {
				w.writeAttribute("establish-trust-in-target", "supported");
			} else {
				w.writeAttribute("establish-trust-in-target", "none");
			}
			
			if ((transportRequires & EstablishTrustInClient.value) != 0) {
				w.writeAttribute("establish-trust-in-client", "required");
			} else if ((transportSupports & EstablishTrustInClient.value) != 0) {
				w.writeAttribute("establish-trust-in-client", "supported");
			} else {
				w.writeAttribute("establish-trust-in-client", "none");
			}
			w.writeEndTag("transport-mechanism");
		}
		
		// The authentication element is written only when an auth method is set; realm and
		// required are written alongside it.
		if(this.authMethod != null){
			w.writeStartTag("authentication-mechanism");
			w.writeAttribute("auth-method", this.authMethod);
			w.writeAttribute("realm", this.realm);
			w.writeAttribute("required", String.valueOf(this.authRequired));
			w.writeEndTag("authentication-mechanism");
		}
		
		// As with transport, an all-zero authorization configuration produces no element.
		if(this.authorizationRequires != 0 || this.authorizationSupports != 0){
			w.writeStartTag("authorization-mechanism");
			if ((this.authorizationRequires & IdentityAssertion.value) != 0) {
				w.writeAttribute("caller-propagation", "required");
			} else if ((this.authorizationSupports & IdentityAssertion.value) != 0) {
				w.writeAttribute("caller-propagation", "supported");
			} else {
				w.writeAttribute("caller-propagation", "none");
			}
			w.writeEndTag("authorization-mechanism");
		}
		
		w.writeEndTag("security-mechanisms");
	}

}
