/*
 * Integer predicates on status codes. Each one returns false for null before unboxing, so callers
 * can pass missing codes directly.
 */
package app.order;

public abstract class CodePredicates {
    public static boolean isNotStatusOneOrFive(Integer v) {
        if (v == null) {
            return false;
        }
        else return 1 != v && 5 != v;
    }

    public static boolean isSpecialCode(Integer v) {
        if (v == null) {
            return false;
        }
        else {
            // && binds tighter than ||, so this matches 2, 10, 51, 53, 54 and 55.
            return v == 10 || v == 2 || v > 50 && v <= 55 && v != 52;
        }
    }

    public static boolean isHighNonHundred(Integer v) {
        if (v == null) {
            return false;
        }
        else {
            // Matches 90 and above except exactly 100, so 99 and 101 both pass.
            return v >= 90 && v != 100;
        }
    }

    public static boolean isAtLeast90(Integer v) {
        if (v == null) {
            return false;
        }
        else {
            return v >= 90;
        }
    }

    public static boolean isCodeThreeOrElevenOrSeven(Integer code) {
        if (code == null) {
            return false;
        } else {
            return code == 3 || code == 11 || code == 7;
        }
    }
}
