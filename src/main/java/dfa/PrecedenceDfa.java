package dfa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import grammar.ListenerList;
import grammar.ListenerLists;

import app.protocol.AtnState;
import app.protocol.AtnStateKey;
import app.protocol.PrecedenceDecisionState;

/**
 * Holds the DFA states of one decision. For a precedence decision, startState only serves as a
 * holder whose edges array is indexed by precedence value.
 */
public class PrecedenceDfa {

    public final Map states = new HashMap();

    /**
     * Fixed at construction; nothing changes it afterwards.
     */
    private final boolean isPrecedenceDfa;

    public final AtnState atnStartState;

    public final int precedence;

    /**
     * Start state; for a precedence DFA its edges hold the start state
     * for each precedence value.
     */
    public volatile DfaState startState;

    public PrecedenceDfa(AtnState atnStartState, int precedence) {
        this.atnStartState = atnStartState;
        this.precedence = precedence;

        boolean tmpIsPrecedenceDfa;
        // Only a PrecedenceDecisionState with precedenceDecision set gives a precedence DFA. Any
        // other start state leaves startState null here.
        if (atnStartState instanceof PrecedenceDecisionState && ((PrecedenceDecisionState)atnStartState).precedenceDecision) {
            DfaState state = new DfaState(new AtnStateKey());
            // Starts empty, so every precedence lookup returns null until a setter grows the
            // array.
            state.edges = new DfaState[0];
            state.isStartState = false;
            state.acceptState = false;
            this.startState = state;
            tmpIsPrecedenceDfa = true;

        }   else{
            tmpIsPrecedenceDfa = false;

        }

        isPrecedenceDfa = tmpIsPrecedenceDfa;

    }

    /**
     * Get the start state for a specific precedence value.
     *
     * @param precedence The current precedence.
     *
     * @return The start state corresponding to the specified precedence, or
     * {@code null} if no start state exists for the specified precedence.
     *
     * @throws IllegalStateException if this is not a precedence DFA.
     */
    public final DfaState getPrecedenceStartState(int precedence) {
        if (!isPrecedenceDfa()) {
            throw new IllegalStateException("Only precedence DFAs may contain a precedence start state.");
        }

        // Out-of-range values, negative ones included, mean no start state yet rather than an
        // error.
        if (precedence < 0 || precedence >= this.startState.edges.length) {
            return null;
        }

        return this.startState.edges[precedence];
    }

    public List getSortedStates() {

        // Keys are cast to DfaState in the comparator, so every key in states must be one.
        List sortedStates = new ArrayList(this.states.keySet());

        // orders states by their state number
        Comparator cmp = new Comparator() {

            private int compareStates(DfaState s1, DfaState s2) {

                if (s1.stateNumber != s2.stateNumber) {
                    return s1.stateNumber - s2.stateNumber;
                }

                return 0;
            }


            @Override
            public int compare(Object o1, Object o2) {
                return compareStates((DfaState) o1, (DfaState) o2);
            }
        };

        Collections.sort(sortedStates, cmp);

        return sortedStates;
    }

    public final boolean isPrecedenceDfa() {
        return isPrecedenceDfa;
    }

    /**
     * Set the start state for a specific precedence value.
     *
     * @param precedence The current precedence.
     * @param startState The start state corresponding to the specified
     * precedence.
     *
     * @throws IllegalStateException if this is not a precedence DFA.
     */
    public final void setPrecedenceStartState(int precedence, DfaState startState) {

        if (!isPrecedenceDfa()) {
            throw new IllegalStateException("Only precedence DFAs may contain a precedence start state.");
        }

        // Negative precedence values are dropped silently.
        if (precedence < 0) {
            return;
        }

        // Growing and storing happen under one lock on the holder, so concurrent setters cannot
        // lose an entry while the array is replaced. Example: with length 2, precedence 5 copies
        // into length 6 and leaves slots 2 to 4 null.
        synchronized (this.startState) {
            if (precedence >= this.startState.edges.length) {
                this.startState.edges = Arrays.copyOf(this.startState.edges, precedence + 1);
            }

            this.startState.edges[precedence] = startState;
        }

    }

    public String describeWith(ListenerList names) {
        // A DFA without a start state prints as an empty string.
        if (this.startState == null) {
            return "";
        }

        DfaPrinter printer = new DfaPrinter(this, names);

        return printer.toString();
    }

    @Override
    public String toString() {

        return describeWith(ListenerLists.DEFAULT);

    }

}
