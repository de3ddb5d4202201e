package com.fensalor.deploy.runtime;

import javax.servlet.descriptor.TaglibDescriptor;

/**
 * A taglib of the jsp-config of a web module: its URI and the location of its TLD.
 */
public class TaglibDescriptorImpl implements TaglibDescriptor {
    private String uri;
    private String location;

    public TaglibDescriptorImpl(String uri, String location) {
        this.uri = uri;
        this.location = location;
    }

    public String getTaglibURI() {
        return uri;
    }

    public String getTaglibLocation() {
        return location;
    }
}
