/*
 * Pairs a taglib URI with its location for the servlet TaglibDescriptor interface; both values are
 * set only by the constructor.
 */
package com.fensalor.deploy.runtime;

import javax.servlet.descriptor.TaglibDescriptor;

/**
 * jsp tag-lib model
 */
public class JspTagLib implements TaglibDescriptor {

  private String uri;
  private String location;

  public JspTagLib(String uri, String location) {
    this.uri = uri;
    this.location = location;
  }

  public String getTaglibLocation() {
    return location;
  }

  public String getTaglibURI() {
    return uri;
  }
}
