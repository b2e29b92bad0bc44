// Stand-in for the net.rehacktive.waspdb library, which no package registry serves.
// Thrown by WaspHash.remove when the hash holds no entry under the given key. It is unchecked,
// because callers remove keys without declaring or catching a checked exception.
package net.rehacktive.waspdb.internals.collision.exceptions;

public class KeyNotFoundException extends RuntimeException {

    public KeyNotFoundException(String message) {
        super(message);
    }
}
