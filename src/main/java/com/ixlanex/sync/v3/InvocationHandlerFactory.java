/*
 * Produces a java.lang.reflect InvocationHandler for any object passed to create.
 */
package com.ixlanex.sync.v3;

import java.lang.reflect.InvocationHandler;

public interface InvocationHandlerFactory {
    InvocationHandler create(Object object);
}
