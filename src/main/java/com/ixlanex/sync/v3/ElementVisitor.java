package com.ixlanex.sync.v3;

/**
 * Element visitor.
 */
public interface ElementVisitor {
	/**
	 * Visits the given element.
	 * 
	 * @param element element
	 */
    void visit(Element element);
}
