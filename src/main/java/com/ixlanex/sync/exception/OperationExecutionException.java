/*
 * Checked exception for a failed operation execution. It carries the OperationExecutionErrorState
 * so a handler can see which operation failed and which error states applied. The state is stored
 * as given, without a null check.
 */
package com.ixlanex.sync.exception;

public class OperationExecutionException extends Exception {

    private static final long serialVersionUID = -4280173786505085577L;
    private OperationExecutionErrorState errorState;

    public OperationExecutionException(final OperationExecutionErrorState errorState, final String msg) {
        super(msg);
        this.errorState = errorState;
    }

    public OperationExecutionException(final OperationExecutionErrorState errorState, final String msg, final Throwable throwable) {
        super(msg, throwable);
        this.errorState = errorState;
    }

    public OperationExecutionErrorState getErrorState() {
        return errorState;
    }
}
