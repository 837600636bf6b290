/*
 * Builds a WebDAV PROPFIND request on Apache HttpClient's entity-enclosing base. Construction sets
 * the URI, a Depth header of 1 and an XML content type.
 */
package com.googlecode.sardine.impl.methods;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Enable HTTP PROPFIND method.
 */
public class HttpPropFind extends HttpEntityEnclosingRequestBase{

    /**
     * WebDAV method name.
     */
    public final static String METHOD_NAME = "PROPFIND";
    
    public HttpPropFind(final String uri) {
        this(URI.create(uri));
    }
    
    public HttpPropFind(final URI uri) {
        super();
        this.setDepth(String.valueOf(1));
        this.setURI(uri);
        setHeader("Content-Type", "text/xml; charset=" + "UTF-8".toLowerCase());
    }
    
    @Override
    public String getMethod() {
        return HttpPropFind.METHOD_NAME;
    }
    
    /**
     * Replaces any existing Depth header, so calling it after construction overrides the default
     * of 1.
     */
    public void setDepth(final String value) {
        setHeader("Depth", value);
    }

}
