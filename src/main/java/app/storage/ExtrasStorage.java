/*
 * A cached store over the "extras" hash with no behavior of its own.
 */
package app.storage;

import net.rehacktive.waspdb.WaspDb;

public class ExtrasStorage extends CachedEntityStorage {
	ExtrasStorage(WaspDb database) {
		super(database);
	}

	@Override
	protected String getHashName() {
		return "extras";
	}
}
