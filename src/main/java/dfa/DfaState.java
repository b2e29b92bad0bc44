/*
 * Holds one DFA state: its number, its ATN key, its outgoing edges indexed by label, and its start
 * and accept data. equals and hashCode use the ATN key alone, so hash-based collections treat
 * states with equal keys as the same whatever their numbers or edges. Edge pairs a label with a
 * target for the precedence entries.
 */
package dfa;

import java.util.Arrays;

import app.protocol.AtnStateKey;
import app.protocol.ConfigSet;
import app.protocol.DfaStateTarget;

import util.HashUtil;

public class DfaState {

    /**
     * Stays -1 until a number is assigned.
     */
    public int stateNumber = -1;

    public AtnStateKey atnState = new AtnStateKey();

    public ConfigSet configs ;

    public DfaState[] edges;

    public boolean acceptState;

    public boolean isStartState;
    public int prediction;
    public Edge[] precedenceDfas;

    public DfaState(AtnStateKey atnStateKey) {
        // The key passed in replaces the default key created at the field.
        this.atnState = atnStateKey;
        isStartState = false;
    }

    // states are equal when their keys are equal
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DfaState)) return false;
        DfaState other = (DfaState) o;
        return ((this.atnState.equals(other.atnState)));

    }

    @Override
    public int hashCode() {

        // Mixes in only the key's hash, which keeps it consistent with equals.
        int hash = HashUtil.initialize(7);
        hash = HashUtil.update(hash, this.atnState.hashCode());
        return HashUtil.finish(hash, 1);
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append(stateNumber);
        buf.append(':');
        buf.append(this.atnState);
        // Only start states get a suffix; for example, state 5 with prediction 2 prints "5:", then
        // the key, then "=>2".
        if (isStartState) {
            buf.append("=>");
            if (precedenceDfas != null ) {
                buf.append(Arrays.toString(precedenceDfas ));

            } else {
                buf.append(prediction);
            }
        }

        return buf.toString();
    }

    public static class Edge {
        public int label;

        public DfaStateTarget target;

        public Edge(DfaStateTarget target, int label) {

            this.label = label;
            this.target = target;

        }

        @Override
        public String toString() {
            return "(" + target + ", " + label + ")";
        }
    }

}
