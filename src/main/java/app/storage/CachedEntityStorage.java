/*
 * Adds an in-memory list of the hash's values on top of the base store. The first getAll or get
 * loads the full list once and later reads use it. save, remove and clear each drop the list, so
 * the next read reloads it. getAll hands out a copy, so callers can sort or edit that list without
 * touching the cache. All of this, including invalidation, runs under the AppStorage class lock.
 */
package app.storage;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;

import app.db.entity.Identifiable;
import app.util2.LogUtils;

public abstract class CachedEntityStorage extends BaseEntityStorage {

	/**
	 * Null means not loaded yet. Otherwise it holds the list from the base getAll, which is never
	 * null.
	 */
	private List cache = null;

	CachedEntityStorage(WaspDb database) {
		super(database);
	}

	public List getAll() {
		synchronized (AppStorage.class) {
			if (cache == null) {
				cache = super.getAll();
			}
			return new ArrayList(cache);
		}
	}

	public void clear() {
		synchronized (AppStorage.class) {
			super.clear();
			invalidateCache();
		}
	}

	/**
	 * Linear search using key.equals(getId()), so the key's type must match the id's type: an
	 * Integer 5 does not match a Long 5L. The matched object is returned without copying, so
	 * changes to it also show in the cache until the next invalidation.
	 */
	public Identifiable get(final Object key) {
		synchronized (AppStorage.class) {
			if (key != null) {
				LogUtils.logDebug("CachedEntityStorage", String.format("Получение %s, #%s", this.getClass().getSimpleName(), key));
				if (cache == null) {
					cache = super.getAll();
				}
				Optional<Identifiable> findResult = FluentIterable.from(cache).firstMatch(new Predicate<Identifiable>() {
					public boolean apply(Identifiable identifiable) {
						if (identifiable == null) {
							return false;
						}
						if (identifiable.getId() == null) {
							return false;
						} else {
							return key.equals(identifiable.getId());
						}
					}
				});
				if (findResult.isPresent()) {
					return findResult.get();
				}
			}
			return null;
		}
	}

	public void remove(Object key) {
		synchronized (AppStorage.class) {
			super.remove(key);
			invalidateCache();
		}
	}

	public void save(Identifiable object) {
		synchronized (AppStorage.class) {
			super.save(object);
			invalidateCache();
		}
	}

	/**
	 * Protected so that subclasses which change records can force the next read to reload from the
	 * hash.
	 */
	protected void invalidateCache() {
		synchronized (AppStorage.class) {
			LogUtils.logDebug("CachedEntityStorage", String.format("Очистка кэша %s", this.getClass().getSimpleName()));
			cache = null;
		}
	}
}
