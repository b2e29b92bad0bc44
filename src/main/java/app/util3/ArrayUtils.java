package app.util3;

public abstract class ArrayUtils {

    // A shallow copy of the array; null stays null.
    public static Object[] copyOf(Object[] array) {
        return array != null ? array.clone() : null;
    }
}
