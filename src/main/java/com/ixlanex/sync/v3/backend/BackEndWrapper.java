/*
 * Wraps a BackEnd in a dynamic proxy that logs, at trace level, each interface call's entry,
 * calling thread and duration, then forwards the call to the real implementation. wrapNewImplV3
 * times the construction of BackEndImplV3 the same way.
 */
package com.ixlanex.sync.v3.backend;

import com.ixlanex.sync.BackEnd;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackEndWrapper implements InvocationHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BackEndWrapper.class);
    
    public static BackEnd wrap(BackEnd delegate) {
        InvocationHandler handler = new BackEndWrapper(delegate);
        // Only the BackEnd interface is proxied, so callers must use the returned object through
        // that type.
        ClassLoader loader = BackEnd.class.getClassLoader();
        Class[] interfaces = new Class[]{BackEnd.class};
        return (BackEnd) Proxy.newProxyInstance(loader, interfaces, handler);
    }

    private static void enter(String name) {
        LOGGER.trace("### " + name + " entry {" + Thread.currentThread() + "}");
    }
    
    private static void exit(String name, long duration) {
        LOGGER.trace("### " + name + " exit (" + duration + " ms)");
    }
    
    public static BackEnd wrapNewImplV3() {
        String name = "<init>";
        long start = System.currentTimeMillis();
        try {
            enter(name);
            return wrap(new BackEndImplV3());
        } finally {
            exit(name, System.currentTimeMillis() - start);
        }
    }
    
    private final BackEnd delegate;

    private BackEndWrapper(BackEnd delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        long start = System.currentTimeMillis();
        try {
            enter(name);
            // Reflection wraps anything the delegate throws in InvocationTargetException.
            // Rethrowing the cause lets callers see the original exception type.
            return method.invoke(this.delegate, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            // The duration is taken in milliseconds inside finally, so it is logged for failed
            // calls too.
            exit(name, System.currentTimeMillis() - start);
        }
    }
}
