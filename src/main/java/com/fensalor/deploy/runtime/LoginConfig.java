/*
 * Holds a web login configuration: authentication method, realm name, and form login and error
 * pages, filled through package-private setters.
 */
package com.fensalor.deploy.runtime;

public class LoginConfig {

  /**
   * Authentication method names; setAuthMethod stores its argument as given and does not check it
   * against these.
   */
  public static final String BASIC_AUTH = "BASIC";
  public static final  String FORM_AUTH = "FORM";
  public static final String DIGEST_AUTH = "DIGEST";
  public static final String CLIENT_CERT_AUTH = "CLIENT-CERT";

  private String authMethod;
  private String realmName;
  private String formLoginPage;
  private String formErrorPage;

  public LoginConfig() {                              
  }

  public String getAuthMethod() {
    return authMethod;
  }

  void setAuthMethod(String authMethod) {
    this.authMethod = authMethod;
  }

  public String getRealmName() {
    return realmName;
  }

  void setRealmName(String realmName) {
    this.realmName = realmName;
  }

  public String getFormLoginPage() {
    return formLoginPage;
  }

  void setFormLoginPage(String formLoginPage) {
    // Forces a leading slash, so "login.jsp" becomes "/login.jsp" while "/login.jsp" is kept; a
    // null argument throws NullPointerException.
    if(!formLoginPage.startsWith("/"))
    formLoginPage = "/" + formLoginPage;
    this.formLoginPage = formLoginPage;
  }

  public String getFormErrorPage() {
    return formErrorPage;
  }

  void setFormErrorPage(String formErrorPage) {
    if(!formErrorPage.startsWith("/"))
	formErrorPage = "/" + formErrorPage;
    this.formErrorPage = formErrorPage;
  }
}
