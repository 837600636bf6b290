/*
 * Dynamic-proxy handler that forwards each call to a wrapped object and repeats the call when it
 * fails with a connection timeout. A static interceptor, when set, is notified of each new wrapper
 * and may answer a call itself instead of the delegate.
 */
package com.ixlanex.sync.v3.repos;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.conn.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReposWrapper implements InvocationHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReposWalker.class);

    private static final long RETRY_PERIOD = 6000L;

    private static final long RETRY_NUM = 10L;

    /**
     * Read once into a local before each use, so a concurrent reassignment cannot null it between
     * the check and the call.
     */
    public static volatile ReposInterceptor interceptor = null;

    /** The wrapped object */
    private final Object delegate;

    public ReposWrapper(Object delegate) {
        this.delegate = delegate;
        ReposInterceptor current = interceptor;
        if (current != null) {
            current.interceptInit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        int count = 0;
        while (true) {
            try {
                try {
                    ReposInterceptor current = interceptor;
                    if (current != null) {
                        ReposInterceptor.Result result = current.intercept(proxy, method, args);
                        if (!result.delegate) {
                            return result.returnValue;
                        }
                    }
                    return method.invoke(delegate, args);

                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so callers and the timeout catch below see
                    // the delegate's own exception.
                    throw e.getCause();
                }
            } catch (ConnectTimeoutException e) {
                count++;
                // Ten timeouts in a row end the loop: nine waits of 6000 ms, about 54 s in all,
                // then the tenth timeout is rethrown; each retry runs the interceptor step again.
                if (count >= RETRY_NUM) {
                    LOGGER.warn("invoke giving up after " + RETRY_NUM + " connection timeouts");
                    throw e;
                }
                LOGGER.warn("invoke connection timeout will retry in " + RETRY_PERIOD + "ms");
                try {
                    Thread.sleep(RETRY_PERIOD);
                } catch (InterruptedException ee) {
                    // An interrupt during the wait ends retrying with the timeout exception.
                    throw e;
                }
            }
        }
    }
}
