/*
 * Records a method name and its argument array, both held as given. toString shows the name and
 * only the first argument, using a Change's target path in place of its own string form, and shows
 * no argument when the array is null, empty or starts with null.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.Change;

public class Operation {

    private final String methodName;
    private final Object[] arguments;

    public Operation(String methodName, Object... arguments) {
        this.methodName = methodName;
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("Operation[").append(methodName);
        if (arguments != null && arguments.length > 0) {
            Object arg = arguments[0];
            if (arg != null) {
                if (arg instanceof Change) {
                    Change change = (Change) arg;
                    out.append(",").append(change.getToPath());
                }
                else {
                    out.append(",").append(arg.toString());
                }
            }

        }
        out.append("]");
        return out.toString();
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArguments() {
        // Returns the stored array itself, so changes made through it are seen by this operation.
        return arguments;
    }

}
