package com.apptimize;

import java.util.Stack;

/**
 * Utility class for holding a stack of states based on a sequence of ViewFilter events.
 * @param <V> The subtype of ViewFilter that affects the state.
 * @param <S> The state value held by this.
 */
public abstract class StateStack<V, S> {
    private Class<V> type; // reified type info for V
    private Stack<S> stack;

    /**
     * Implemented by subclasses to convert a ViewFilter subtype instance to the desired state value.
     * @param val the instance to be converted
     * @return the derived state value
     */
    protected abstract S convert(V val);

    public static boolean flag;
    public static boolean enabled;
    public static boolean breakEarly;
    public static boolean controlFlag;

    /**
     * Create a new instance for a ViewFilter subtype and initial state
     * @param type the reified type of V
     * @param initial the initial state value
     */
    public StateStack(Class<V> type, S initial) {
        this.stack = new Stack<S>();
        this.type = type;
        this.stack.push(initial);
    }

    /**
     * Add a filter to the stack, if it is the appropriate type for this instance.
     * The filter will affect the state value until popped off the stack.
     * @param viewFilter the filter to apply
     */
    public void push(final ViewFilter viewFilter) {
        if (type.isInstance(viewFilter)) {
            stack.push(convert(type.cast(viewFilter)));
        }
    }

    /**
     * Access the current state value
     * @return the state value
     */
    public S current() {
        return stack.peek();
    }

    /**
     * Attempts to revert a previously pushed view filter.
     * @param viewFilter A view filter whose state has expired.
     */
    public void pop(final ViewFilter viewFilter) {
        if (type.isInstance(viewFilter)) {
            stack.pop();
        }
    }
}
