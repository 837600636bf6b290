/*
 * Stand-in for the WebDAV library's Version class, which no registry here serves: only the member
 * the client calls. Answers the specification version of the package, when the jar declares one.
 */
package com.googlecode.caltenor;

public class Version {

    public static String getSpecification() {
        Package p = Version.class.getPackage();
        return p == null ? null : p.getSpecificationVersion();
    }
}
