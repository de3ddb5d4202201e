/*
 * Holds the settings of one JSP property group and exposes them read-only through the servlet
 * JspPropertyGroupDescriptor interface, while the package-private add and set methods let
 * same-package code fill it in. Scalar settings are kept as raw strings and never parsed, so an
 * unset one reads back as null. URL patterns, preludes and codas live in insertion-ordered sets,
 * so a repeated value is dropped and first-added order is kept. clone copies those three sets so a
 * copy can be changed without touching the original.
 */
package com.fensalor.deploy.runtime;

import java.util.Collection;
import java.util.LinkedHashSet;

import javax.servlet.descriptor.JspPropertyGroupDescriptor;

public class  JspPropertyGroupDescriptorImpl implements JspPropertyGroupDescriptor, Cloneable {
  private LinkedHashSet<String> urlPatterns = new LinkedHashSet<String>();
  private String elIgnored;
  private String pageEncoding;
  private String scriptingInvalid;
  private String isXml;
  private LinkedHashSet<String> includePreludes = new LinkedHashSet<String>();
  private LinkedHashSet<String> includeCodas = new LinkedHashSet<String>();
  private String deferredSyntaxAllowedAsLiteral;
  private String trimDirectiveWhitespaces;
  private String defaultContentType;
  private String buffer;
  private String errorOnUndeclaredNamespace;

  public String getBuffer() {                               
    return buffer;
  }

  public String getDefaultContentType() {
    return defaultContentType;
  }

  public String getDeferredSyntaxAllowedAsLiteral() {
    return deferredSyntaxAllowedAsLiteral;
  }

  public String getElIgnored() {
    return elIgnored;
  }

  public String getErrorOnUndeclaredNamespace() {                                               
    return errorOnUndeclaredNamespace;
  }

  /**
   * Returns the live set rather than a copy, so a caller's changes to it alter this descriptor.
   */
  public Collection<String> getIncludeCodas() {
    return includeCodas;
  }

  public Collection<String> getIncludePreludes() {
    return includePreludes;
  }

  public String getIsXml() {
    return isXml;
  }

  public String getPageEncoding() {
    return pageEncoding;
  }

  public String getScriptingInvalid() {
    return scriptingInvalid;
  }

  public String getTrimDirectiveWhitespaces() {                                               
    return trimDirectiveWhitespaces;
  }

  /**
   * Returns the live set rather than a copy, so a caller's changes to it alter this descriptor.
   */
  public Collection<String> getUrlPatterns() {
    return urlPatterns;
  }

  void addUrlPatterns(String pattern) {
    urlPatterns.add(pattern);
  }

  void setElIgnored(String elIgnored) {
    this.elIgnored = elIgnored;
  }

  void setPageEncoding(String pageEncoding) {
    this.pageEncoding = pageEncoding;
  }

  void setScriptingInvalid(String scriptingInvalid) {
    this.scriptingInvalid = scriptingInvalid;
  }

  void setIsXml(String isXml) {
    this.isXml = isXml;
  }

  /**
   * Recreates the set when it is null, then appends; a prelude already present is not added a
   * second time.
   */
  void addIncludePrelude(String prelude) {
    if(includePreludes==null)
	includePreludes = new LinkedHashSet<String>();
    includePreludes.add(prelude);
  }

  /**
   * Same rule as addIncludePrelude: recreate the set when null, and ignore a coda already present.
   */
  void addIncludeCoda(String coda) {
    if(includeCodas==null)
	includeCodas = new LinkedHashSet<String>();
    includeCodas.add(coda);
  }

  void setDeferredSyntaxAllowedAsLiteral(String deferredSyntaxAllowedAsLiteral) {
    this.deferredSyntaxAllowedAsLiteral = deferredSyntaxAllowedAsLiteral;
  }

  void setTrimDirectiveWhitespaces(String trimDirectiveWhitespaces) {                                               
    this.trimDirectiveWhitespaces = trimDirectiveWhitespaces;
  }

  void setDefaultContentType(String defaultContentType) {
    this.defaultContentType = defaultContentType;
  }

  void setBuffer(String buffer) {                               
    this.buffer = buffer;
  }

  void setErrorOnUndeclaredNamespace(String errorOnUndeclaredNamespace) {                                               
    this.errorOnUndeclaredNamespace = errorOnUndeclaredNamespace;
  }

  public Object clone() throws CloneNotSupportedException {
    // super.clone copies fields shallowly, so the String settings are shared, which is harmless
    // because strings are immutable; without the set copies below, both objects would share and
    // change the same sets.
    JspPropertyGroupDescriptorImpl desc = (JspPropertyGroupDescriptorImpl) super.clone();
    desc.urlPatterns = (LinkedHashSet<String>) urlPatterns.clone();
    desc.includePreludes = (LinkedHashSet<String>) includePreludes.clone();
    desc.includeCodas = (LinkedHashSet<String>) includeCodas.clone();
    return desc;
  }
}
