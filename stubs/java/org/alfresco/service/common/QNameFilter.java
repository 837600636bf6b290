/*
 * Stand-in for the repository vendor's QNameFilter, which no registry here serves: only the members
 * the client calls. A node type or aspect is excluded when it is one of the listed names.
 */
package org.alfresco.service.common;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QNameFilter {

    private final Set<String> excluded = new HashSet<String>();

    public QNameFilter(List<String> qnames) {
        if (qnames != null) excluded.addAll(qnames);
    }

    public boolean isExcluded(String qname) {
        return excluded.contains(qname);
    }
}
