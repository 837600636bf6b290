/*
 * Declares a hook that is asked about a method call on an object and answers with a Result holding
 * a delegate flag and a return value.
 */
package com.ixlanex.sync.v3.repos;

import java.lang.reflect.Method;

public interface ReposInterceptor
{
    void interceptInit();

    Result intercept(Object object, Method method, Object[] args) throws Throwable;

    class Result
    {
        final boolean delegate;
        final Object returnValue;

        public Result(boolean delegate, Object returnValue)
        {
            this.delegate = delegate;
            this.returnValue = returnValue;
        }

        /**
         * Shared instance with the flag set and a null value; returnValue builds results with the
         * flag cleared.
         */
        public final static Result DELEGATE = new Result(true, null);

        public static Result returnValue(Object returnValue)
        {
            return new Result(false, returnValue);
        }
    }
}
