/*
 * Renders a PrecedenceDfa as text with one line per edge, in the form "source-label->target".
 * States are visited in the order getSortedStates returns them, and each edge is named by its
 * index through the listener list.
 */
package dfa;

import java.util.Arrays;
import java.util.List;

import grammar.ListenerList;

public class DfaPrinter {

    private final PrecedenceDfa dfa;

    private final ListenerList listenerList;


    public DfaPrinter(PrecedenceDfa dfa, ListenerList listenerList) {
        this.dfa = dfa;
        this.listenerList = listenerList;

    }

    /**
     * Edge indexes are one above the listener list's indexes, so index 3 asks getDisplayName for 2
     * and index 0 asks for -1.
     */
    protected String getTokenName(int tokenIndex) {

        return this.listenerList.getDisplayName(tokenIndex - 1);
    }

    protected String stateToString(DfaState k) {
        int n = k.stateNumber;
        // For example, an accepting start state numbered 0 with prediction 2 and no precedenceDfas
        // prints as ":s0^=>2", while a plain state 4 prints as "s4".
        String s = (k.isStartState ? ":" : "") + "s" + n + (k.acceptState ? "^" : "");
        if (k.isStartState) {
            if( k.precedenceDfas != null )
                return s+"=>"+Arrays.toString( k.precedenceDfas );
            return s + "=>" + k.prediction;
        }
        else
        {
             return s;
        }
    }

    @Override
    public String toString() {
        if ( this.dfa.startState==null ) return null;
        StringBuilder buf = new StringBuilder();
        List states = this.dfa.getSortedStates();

        for (int i = 0; i < states.size(); i++) {
            DfaState s = (DfaState)states.get(i);
            int edgeNumber = (s.edges != null) ? s.edges.length : 0;
            for (int j = 0; j < edgeNumber; j++) {
                // Null edges, and targets whose state number is Integer.MAX_VALUE, produce no
                // line.
                if ( s.edges[j] == null || s.edges[j].stateNumber == Integer.MAX_VALUE ) continue;
                buf.append(stateToString(s));
                String label = getTokenName(j);
                buf.append("-");
                buf.append(label);
                buf.append("->");
                buf.append(stateToString(s.edges[j]));
                buf.append('\n');
            }
        }
        String output = buf.toString();
        // Null comes back both when there is no start state and when no edge was printed.
        if (output.length() == 0) return null;
        return output;
    }
}
