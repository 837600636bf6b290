/*
 * Pairs a required operation with the set of error states found while executing it. The states are
 * kept in a TreeSet, so duplicates passed to the constructor collapse and iteration and toString
 * follow the enum's declaration order.
 */
package com.ixlanex.sync.exception;

import com.ixlanex.sync.manager.v2algorithm.Operation;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class OperationExecutionErrorState {
    public enum ErrorState {
        TARGET_EXISTS,
        SOURCE_EXISTS,
        TO_TARGET_EXISTS,
        TARGET_UPDATED
    }

    private Operation operation;
    private Set<ErrorState> errorStates = new TreeSet<>();

    public OperationExecutionErrorState(Operation operation, ErrorState ... errorStates) {
        // A null operation is rejected here, but an empty varargs list is allowed and gives an
        // empty set, so hasState then returns false for every state.
        if (operation == null) {
            throw new IllegalArgumentException(Operation.class.getSimpleName() + "cannot be null");
        }
        this.operation = operation;
        this.errorStates = new TreeSet<>(Arrays.asList(errorStates));
    }

    public Set<ErrorState> getErrorStates() {
        // Returns the live set rather than a copy, so changes made by a caller are seen by later
        // hasState calls.
        return errorStates;
    }

    public boolean hasState(ErrorState errorState) {
        return errorStates.contains(errorState);
    }

    public Operation getOperation() {
        return operation;
    }

    @Override
    public String toString() {
        return "OperationExecutionErrorState [operation=" + operation + ", errorStates=" + errorStates
                + "]";
    }    
}
