/*
 * Holds one row of a linear system, in the form key = constant + sum of coefficient times
 * variable, with its terms kept behind RowVariables. The init builders write constraint shapes
 * into a fresh row. The substitute methods replace variables that have a final value or a defining
 * row in the system. findEnteringVariable, pivot and pivotStep choose a variable and make it the
 * key. With removeFromDefinition set, the SolverVariable is also told that it is gone from this
 * row.
 */
package solver.linear;

import java.util.ArrayList;
import java.util.Iterator;

public class ArrayRow implements LinearSystem.Row {
    /**
     * The variable this row defines; null while the row has none, and describe then prints 0 on
     * the left.
     */
    SolverVariable key = null;

    /**
     * Divided by the pivot amount in pivot and negated by makeConstantPositive.
     */
    float constant = 0;

    boolean needsUpdate = false;

    /**
     * Scratch list for substituteAll, filled and cleared on each pass.
     */
    ArrayList pendingVariables = new ArrayList();

    /**
     * Set by initVariable and when pivotStep leaves no terms; only reset clears it.
     */
    boolean solved = false;

    /**
     * Picks, among terms with a negative coefficient whose variable is SLACK or ERROR, is not
     * flagged in removable by id and is not except, the one with the most negative coefficient;
     * null if none. Example: s:-2, e:-5 and an unrestricted u:-9 give e, since u is skipped by
     * type.
     */
    private SolverVariable findLeavingVariable(boolean[] removable, SolverVariable except) {
        SolverVariable leaving = null;

        float coeff = 0;

        int size = this.variables.size();
        for (int i = 0; i < size; i++) {
            float value = this.variables.getCoefficientAt(i);
            if (value < 0) {
                SolverVariable variable = this.variables.getVariableAt(i);
                if (removable != null && removable[variable.id]) {
                    continue;
                }
                if (variable == except) continue;
                if (variable.type == SolverVariable.SolverVariableType.SLACK ||
                        variable.type == SolverVariable.SolverVariableType.ERROR) {
                    if (value < coeff) {
                        coeff = value;
                        leaving = variable;
                    }
                }
            }
        }

        return leaving;
    }

    /**
     * Prints key = constant + terms; e.g. key x, constant 3, a:1, b:-2 gives x = 3.0 + a - 2.0 b,
     * and an empty row gives 0 = 0.0. Zero coefficients and null variables are skipped, and a
     * coefficient of exactly 1 drops its number.
     */
    String describe() {
        String prefix = "";

        String s = "" + ((prefix = key == null ? prefix + "0" : prefix + key ) + " = ");

        boolean addedVariable = false;
        if (constant != 0) {
            addedVariable = true;
            s += constant;
        }
        int size = this.variables.size();
        for (int i = 0; i < size; i++) {
            SolverVariable v = this.variables.getVariableAt(i);
            if (v == null) {
                continue;
            }
            float amount = this.variables.getCoefficientAt(i);
            if (amount == 0) continue;
            String name = v.toString();

            if (!addedVariable) {
                addedVariable = true;
                if (amount < 0) {
                    s += "- ";
                    amount = amount * -1;
                }
            } else if (amount > 0) {
                s += " + ";
            } else {
                s += " - ";
                amount = amount * -1;
            }


            if (amount == 1) {
                s += name;
            } else {
                s += amount + " " + name;
            }
        }
        if (!addedVariable) {
            s += "0.0";
        }


        return s;
    }
    /**
     * The no-argument constructor leaves this null, so it must be set before any method that
     * touches terms.
     */
    public RowVariables variables;

    public ArrayRow() {

    }

    /**
     * Acts only when y has a final value: its term becomes part of the constant, e.g. coefficient
     * 2 with computed value 10 adds 20. With removeFromDefinition, y also drops this row from its
     * own list.
     */
    public void substituteVariable(LinearSystem system,  SolverVariable y,  boolean removeFromDefinition) {
        if (y.isFinalValue) {
            float amount = this.variables.getVariableValue(y);
            this.constant += amount * y.computedValue;

            this.variables.removeVariable(y, removeFromDefinition);

            if (removeFromDefinition) {
                y.removeFromRow(this);
            }

        }
    }

    /**
     * addRow folds y into the terms and returns the factor it used; the same factor times y's
     * constant is added here. With removeFromDefinition, y's key drops this row.
     */
    public void substituteRow(ArrayRow y, boolean removeFromDefinition) {
        float amount = this.variables.addRow(y, removeFromDefinition);

        this.constant += amount * y.constant;

        if (removeFromDefinition) {
            y.key.removeFromRow(this);
        }
    }

    /**
     * Repeats passes until one finds no variable with a defining row or a final value, since each
     * substitution can bring in terms that are themselves defined. A system with no rows returns
     * at once.
     */
    public void substituteAll(LinearSystem system) {
        if (system.rows.length == 0) {
            return;
        }
        boolean substitute = false;
        while (!substitute) {
            int size = this.variables.size();
            for (int i = 0; i < size; i++) {
                SolverVariable v = this.variables.getVariableAt(i);
                if (v.definitionIndex != -1 || v.isFinalValue) {
                    // Collected first so the term list is not changed while it is being scanned.
                    pendingVariables.add(v);
                }
            }
            if (this.pendingVariables.size() > 0) {
                Iterator it = this.pendingVariables.iterator();
                while (it.hasNext()) {
                    SolverVariable v = (SolverVariable) it.next();
                    if (v.isFinalValue) {
                        substituteVariable(system, v, true);
                    } else {
                        ArrayRow definition = system.rows[v.definitionIndex];
                        substituteRow(definition, true);
                    }
                }
                this.pendingVariables.clear();
            } else {
                substitute = true;
            }
        }

    }

    /**
     * Copies only the terms of another ArrayRow; key is cleared and constant is kept. Any other
     * row type is ignored.
     */
    @Override
    public void initFromRow(LinearSystem.Row row) {
        if (row instanceof ArrayRow) {
            ArrayRow copiedRow = (ArrayRow) row;
            this.key = null;
            this.variables.clear();
            for (int i = 0; i < copiedRow.variables.size(); i++) {
                SolverVariable variable = copiedRow.variables.getVariableAt(i);
                float amount = copiedRow.variables.getCoefficientAt(i);
               this.variables.putVariable(variable, amount, true);
            }
        }
    }

    // The weight of an error variable grows with its strength
    @Override
    public void addError(SolverVariable error) {
        // Strengths 1 to 5 map to 1, 1000, 1000000, 1000000000 and 1000000000000; any other
        // strength keeps 1.
        float strengthValue = 1;
        if (error.strength == 1) {
            strengthValue = 1;
        } else if (error.strength == 2) {
            strengthValue = 1000;
        } else if (error.strength == 3) {
            strengthValue = 1000000;
        } else if (error.strength == 4) {
            strengthValue = 1000000000;
        } else if (error.strength == 5) {
            strengthValue = 1000000000000f;
        }
        this.variables.addVariable(error, strengthValue);
    }

    @Override
    public SolverVariable getPivotCandidate(LinearSystem system,  boolean[] avoid) {
        // Uses the leaving-variable search with the caller's avoid flags and no excluded variable.
        return findLeavingVariable(avoid, null);
    }

    /**
     * Unlike reset, leaves solved as it was.
     */
    @Override
    public void clear() {
        this.variables.clear();
        this.key = null;
        this.constant = 0;
    }

    /**
     * Adds a plus term ep and a minus term em, each created with size, so the row can absorb a
     * deviation in either direction.
     */
    public ArrayRow addErrorVariables(LinearSystem system, int size) {
        this.variables.addVariable(system.createErrorVariable(size, "ep"), 1);
        this.variables.addVariable(system.createErrorVariable(size, "em"), -1);

        return this;
    }

    ArrayRow addSingleVariable(SolverVariable solverVariable, int size) {
        this.variables.addVariable(solverVariable, size);

        return this;
    }

    /**
     * One pivot step; returns true once no entering variable is left. Either way, a row with no
     * terms is marked solved.
     */
    boolean pivotStep(LinearSystem system) {
        boolean isDone = false;
        SolverVariable pivot = findEnteringVariable(system);
        if (pivot == null) {
            isDone  = true;
        } else {
            pivot(pivot);
        }
        if (this.variables.size() == 0) {
            this.solved = true;
        }
        return isDone;
    }

    // Prefers an unrestricted variable; otherwise takes the most negative restricted one
    SolverVariable findEnteringVariable(LinearSystem system ) {
        // Within each kind a smaller coefficient wins; an equal or larger one wins only when the
        // current pick is not simple and the new one is. Unrestricted picks take any sign,
        // restricted ones only negative. Example: u1:-3 used twice, then u2:-1 used once, gives
        // u2; a later u3:-5 would replace it.
        SolverVariable restrictedCandidate = null;
        SolverVariable unrestrictedCandidate = null;
        boolean restrictedIsSimple = false;
        boolean unrestrictedIsSimple = false;

        float coeff = 0;
        float unrestrictedCoeff = 0;

        int size = this.variables.size();
        for (int i = 0; i < size; i++) {
            float value = this.variables.getCoefficientAt(i);
            SolverVariable candidate = this.variables.getVariableAt(i);
            if (candidate.type == SolverVariable.SolverVariableType.UNRESTRICTED) {
                if (unrestrictedCandidate == null) {
                    unrestrictedIsSimple = isSmallCandidate(candidate, system);
                } else if (unrestrictedCoeff > value) {
                    unrestrictedIsSimple = isSmallCandidate(candidate, system);
                } else if (!unrestrictedIsSimple && isSmallCandidate(candidate, system)) {
                    unrestrictedIsSimple = true;
                } else {
                    continue;
                }
                unrestrictedCandidate = candidate;
                unrestrictedCoeff = value;
                continue;
            }
            // Once any unrestricted candidate exists, restricted terms are no longer considered.
            if (unrestrictedCandidate != null) {
                continue;
            }
            if (value < 0) {
                if (restrictedCandidate == null) {
                    restrictedIsSimple = isSmallCandidate(candidate, system);
                } else if (coeff > value) {
                    restrictedIsSimple = isSmallCandidate(candidate, system);
                } else if (!restrictedIsSimple && isSmallCandidate(candidate, system)) {
                    restrictedIsSimple = true;
                } else {
                    continue;
                }
                restrictedCandidate = candidate;
                coeff = value;
            }
        }
        if (unrestrictedCandidate != null) {
            return unrestrictedCandidate;
        }
        return restrictedCandidate;
    }

    /**
     * Simple means the variable's usageCount is at most 1.
     */
    private boolean isSmallCandidate(SolverVariable unrestrictedCandidate, LinearSystem system) {
        return unrestrictedCandidate.usageCount <= 1;
    }

    @Override
    public SolverVariable getKey() {
            return key;
    }

    /**
     * Relates a, b, c and d with margins m and n and a bias. If b is c, the row is a + d - 2b, and
     * m, n and bias are unused. Bias 0.5 gives a - b - c + d with constant n - m. A bias at or
     * below 0 keeps only -a + b with constant m, and a bias at or above 1 keeps only c - d with
     * constant -n.
     */
    ArrayRow initBounded(SolverVariable a,
                                    SolverVariable b,
                                    int m,
                                    float bias,
                                    SolverVariable c,
                                    SolverVariable d,
                                    int n) {

        if (b == c) {
            this.variables.addVariable(a, 1);
            this.variables.addVariable(d, 1);
            this.variables.addVariable(b, -2);
        } else if (bias == 0.5f) {
            this.variables.addVariable(a, 1);
            this.variables.addVariable(b, -1);
            this.variables.addVariable(c, -1);
            this.variables.addVariable(d, 1);
            // The constant is set only when a margin is positive; with both at zero it stays as it
            // was.
            if (m > 0 || n > 0) {
                this.constant  = (-m + n);
            }
        } else if (bias <= 0) {
            this.variables.addVariable(a, -1);
            this.variables.addVariable(b, 1);
            this.constant = m;

        } else if (bias >= 1) {
            this.variables.addVariable(d, -1);
            this.variables.addVariable(c, 1);
            this.constant = -n;

        } else {
            // Weighted mix; e.g. bias 0.25, m 8, n 4 gives a:0.75, b:-0.75, c:-0.25, d:0.25 and
            // constant -6 + 1 = -5.
            this.variables.addVariable(a, 1 - bias);
            this.variables.addVariable(b, -1 * (1 - bias));
            this.variables.addVariable(c, -1 * bias);
            this.variables.addVariable(d, 1 * bias);
            if (m > 0 || n > 0) {
                this.constant = -m * (1 - bias) + n * bias;
            }
        }
        return this;
    }

    /**
     * Fixes the variable to size: it becomes the key with that constant and computed value, and
     * the row counts as solved.
     */
    ArrayRow initVariable(SolverVariable solverVariable, int size) {
        key = solverVariable;
        key.computedValue = size;
        constant = size;
        solved = true;

        return this;
    }

    /**
     * Terms are -s1 + c times minus; the constant is untouched.
     */
    ArrayRow initSubtract(SolverVariable s1, SolverVariable minus, float c) {
        this.variables.addVariable(s1, -1);
        this.variables.addVariable(minus, c);

        return this;
    }

    /**
     * Terms are -A + B + margin times C - margin times D.
     */
    public ArrayRow initDifference(SolverVariable variableA, SolverVariable variableB, SolverVariable variableC, SolverVariable variableD, float margin) {
        this.variables.addVariable(variableA, -1);
        this.variables.addVariable(variableB, 1);
        this.variables.addVariable(variableC, margin);
        this.variables.addVariable(variableD, -margin);

        return this;
    }

    public ArrayRow initRatio(float percent,
                                          float w,
                                          float h,
                                          SolverVariable variableA,
                                          SolverVariable variableB,
                                          SolverVariable variableC,
                                          SolverVariable variableD) {

        this.constant = 0;
        // Checked first, so a w of 0 never reaches the division below; percent equal to h, even 0
        // and 0, also lands here.
        if (w == 0 || percent == h) {
            this.variables.addVariable(variableA, 1);
            this.variables.addVariable(variableB, -1);
            this.variables.addVariable(variableD, 1);
            this.variables.addVariable(variableC, -1);
        } else if (percent == 0) {
            this.variables.addVariable(variableA, 1);
            this.variables.addVariable(variableB, -1);
        } else if (h == 0) {
            this.variables.addVariable(variableC, 1);
            this.variables.addVariable(variableD, -1);
        } else {
            // Equals percent/h for nonzero w; e.g. percent 50, w 200, h 100 gives 0.25 / 0.5 =
            // 0.5, so D gets 0.5 and C gets -0.5.
            float apply = (percent / w) / (h / w);
            this.variables.addVariable(variableA, 1);
            this.variables.addVariable(variableB, -1);
            this.variables.addVariable(variableD, apply);
            this.variables.addVariable(variableC, -apply);
        }

        return this;
    }


    public ArrayRow initConstant(SolverVariable variable, int value) {
        // The sign moves to the term so the constant holds the magnitude: -5 gives constant 5 with
        // +1 on the variable, 7 gives 7 with -1.
        if (value < 0) {
            this.constant = -1 * value;
            this.variables.addVariable(variable, 1);
        } else {
            this.constant = value;
            this.variables.addVariable(variable, - 1);
        }
        return this;
    }

    public ArrayRow initOffset(SolverVariable variableA, SolverVariable variableB, int m) {
        // A negative m flips both term signs and stores its magnitude; an m of 0 leaves the
        // constant as it was. Example: m -3 gives constant 3 with A:+1, B:-1, while m 3 gives 3
        // with A:-1, B:+1.
        boolean not = false;
        if (m != 0) {
            if (m < 0) {
                m =  -1 * m;
                not = true;
            }

            this.constant = m;
        }

        if (!not) {
            this.variables.addVariable(variableA, -1);
            this.variables.addVariable(variableB, 1);
        } else {
            this.variables.addVariable(variableA, 1);
            this.variables.addVariable(variableB, -1);
        }

        return this;
    }

    /**
     * Same sign rule as initOffset, with C taking B's sign.
     */
    public ArrayRow initOffsetTriple(SolverVariable variableA, SolverVariable variableB, SolverVariable variableC, int margin) {
        boolean not = false;
        if (margin != 0) {
            if (margin < 0) {
                margin =  -1 * margin;
                not = true;
            }

            this.constant = margin;
        }

        if (!not) {
            this.variables.addVariable(variableA, -1);
            this.variables.addVariable(variableB, 1);
            this.variables.addVariable(variableC, 1);
        } else {
            this.variables.addVariable(variableA, 1);
            this.variables.addVariable(variableB, -1);
            this.variables.addVariable(variableC, -1);
        }

        return this;
    }


    /**
     * Same sign rule as initOffset, with C taking the sign opposite to B's.
     */
    public ArrayRow initOffsetSign(SolverVariable variableA, SolverVariable variableB, SolverVariable variableC, int margin) {
        boolean not = false;
        if (margin != 0) {
            if (margin < 0) {
                margin =  -1 * margin;
                not = true;
            }

            this.constant = margin;
        }

        if (!not) {
            this.variables.addVariable(variableA, -1);
            this.variables.addVariable(variableB, 1);
            this.variables.addVariable(variableC, -1);
        } else {
            this.variables.addVariable(variableA, 1);
            this.variables.addVariable(variableB, -1);
            this.variables.addVariable(variableC, 1);
        }

        return this;
    }

    /**
     * Half the sum of C and D minus half the sum of A and B, with constant -margin.
     */
    public ArrayRow initHalfSum(SolverVariable variableA, SolverVariable variableB, SolverVariable variableC, SolverVariable variableD, float margin) {
        this.variables.addVariable(variableC, 0.5f);
        this.variables.addVariable(variableD, 0.5f);
        this.variables.addVariable(variableA, -0.5f);
        this.variables.addVariable(variableB, -0.5f);
        this.constant = -margin;

        return this;
    }

    /**
     * Negates the constant and every coefficient together, e.g. constant -4 with a:2 becomes 4
     * with a:-2; the key is not touched.
     */
    void makeConstantPositive() {
        if (this.constant < 0) {
            this.constant *= -1;
            this.variables.invertSigns();
        }
    }

    /**
     * A valid row needs a key, and also a non-negative constant unless the key is unrestricted.
     */
    boolean isValidRow() {
        return key != null && (key.type == SolverVariable.SolverVariableType.UNRESTRICTED || !(constant < 0));
    }

    boolean hasVariable(SolverVariable v) {
        return this.variables.containsVariable(v);
    }

    @Override
    public String toString() {
        return describe();
    }

    /**
     * Empty means no key, a zero constant and no terms.
     */
    public boolean isEmptyRow() {
        return key == null && constant == 0 && this.variables.size() == 0;
    }

    /**
     * Runs the leaving-variable search with no avoid flags, skipping only the given variable.
     */
    public SolverVariable findEnteringExcluding(SolverVariable solverVariable) {
        return findLeavingVariable(null, solverVariable);
    }

    // Makes v the key of this row and normalises the rest by its coefficient
    void pivot(SolverVariable v) {
        // The old key moves into the terms with coefficient -1 before the new key is taken.
        // Example: pivoting x = 6 + 2v + a on v adds x as -1 and removes v's 2, so amount becomes
        // -2, the constant 6 becomes -3, and the remaining terms go through scaleAll with -2.
        if (key != null) {
            this.variables.addVariable(key, -1);
            key = null;
        }
        float amount = this.variables.removeVariable(v, true) * -1;
        key = v;
        // A removed coefficient of exactly -1 leaves nothing to scale.
        if (amount == 1) return;
        constant = constant / amount;
        this.variables.scaleAll(amount);
    }

    /**
     * Like clear, but also drops the solved mark.
     */
    public void reset() {
        key = null;
        this.variables.clear();
        constant = 0;
        solved = false;
    }

    /**
     * Term storage behind a row; every read or write of terms in this class goes through it.
     */
    public static interface RowVariables {
        public abstract float getCoefficientAt(int i);

        public abstract int size();

        public abstract SolverVariable getVariableAt(int index);

        public abstract float getVariableValue(SolverVariable v);

        public abstract void putVariable(SolverVariable variable, float value, boolean removeFromDefinition);

        public abstract void addVariable(SolverVariable variable, float value);

        public abstract float addRow(ArrayRow sourceRow, boolean removedFromDefinition);

        public abstract float removeVariable(SolverVariable v, boolean removeFromDefinition);

        public abstract void clear();

        public abstract boolean containsVariable(SolverVariable v);

        public void invertSigns();

        public void scaleAll(float value);
    }

    /**
     * Binds a new ArrayRowVariables to this row and the given cache.
     */
    public ArrayRow(Cache cache) {
        this.variables = new ArrayRowVariables(this, cache);
    }
}
