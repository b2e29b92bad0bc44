/*
 * Base for models backed by an Identifiable entity in public data, exposing its id as entity id
 * and key.
 */
package su.zenlebex.client54_deliveio.model;

import app.db.entity.Identifiable;

public abstract class Model<T extends Identifiable> extends ParcelableJsonObject {
    public T data;

    public Object getEntityId() {
        // Null while data is unset.
        return data != null ? data.getId() : null;
    }

    public Object getKey() {
        return getEntityId();
    }
}
