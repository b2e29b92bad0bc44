/*
 * Common contract for stored records: getId returns the record's key, typed as Object so
 * subclasses can narrow it.
 */
package app.db.entity;

public interface Identifiable {
    Object getId();
}
