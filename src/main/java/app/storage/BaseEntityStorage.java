/*
 * Base read and write operations over one named WaspDb hash, whose name each subclass supplies.
 * Every public method reopens the hash through openHash and works on it while holding the
 * AppStorage class lock, so all stores sharing the database run one at a time. Failures do not
 * reach the caller: get returns null, remove only logs, and save retries once after deleting the
 * entry.
 */
package app.storage;

import java.util.ArrayList;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspHash;
import net.rehacktive.waspdb.internals.collision.exceptions.KeyNotFoundException;

import app.db.entity.Identifiable;
import app.util2.LogUtils;

public abstract class BaseEntityStorage {

	protected final WaspDb database;

	BaseEntityStorage(WaspDb database) {
		this.database = database;
	}

	protected abstract String getHashName();

	/**
	 * If the hash returns no value list, it is cleared and an empty list is returned, so this
	 * method never returns null.
	 */
	public List getAll() {
		synchronized (AppStorage.class) {
			LogUtils.logDebug("BaseEntityStorage", String.format("Получение всех %s", this.getClass().getSimpleName()));
			List all = openHash().getAllValues();
			if (all != null) {
				return all;
			}
			clear();
			return new ArrayList();
		}
	}

	public void clear() {
		synchronized (AppStorage.class) {
			LogUtils.logDebug("BaseEntityStorage", "Очистка " + this.getClass().getSimpleName());
			openHash().flush();
			LogUtils.logDebug("BaseEntityStorage", "Очистка " +this.getClass().getSimpleName()+" завершена");
		}
	}

	/**
	 * A null key returns null without opening the hash. Any exception thrown by the lookup also
	 * becomes null, so callers cannot tell a failed read from an empty result.
	 */
	public Identifiable get(Object key) {
		synchronized (AppStorage.class) {
			if (key != null) {
				LogUtils.logDebug("BaseEntityStorage", String.format("Получение %s, #%s", this.getClass().getSimpleName(), key));
				Identifiable result;
				try {
					result = (Identifiable) openHash().get(key);
				} catch (Exception e) {
					result = null;
				}
				return result;
			} else {
				return null;
			}
		}
	}

	/**
	 * Not synchronized itself, so callers take the class lock around it.
	 */
	WaspHash openHash() {
		return this.database.openOrCreateHash(this.getHashName());
	}

	/**
	 * A null key does nothing. A KeyNotFoundException, matched by exact class, is only logged;
	 * other exceptions print a stack trace. Neither is rethrown, and the completion message is
	 * logged either way.
	 */
	public void remove(Object key) {
		synchronized (AppStorage.class) {
			if (key != null) {
				LogUtils.logDebug("BaseEntityStorage", String.format("Удаление %s, #%s", this.getClass().getSimpleName(), key));

				try {
					openHash().remove(key);
				} catch (Exception e) {
					if (e.getClass().equals(KeyNotFoundException.class)) {
						LogUtils.logDebug("BaseEntityStorage", String.format("Запись %s, #%s не найдена", this.getClass().getSimpleName(), key));
					} else {
						e.printStackTrace();
					}
				}

				LogUtils.logDebug("BaseEntityStorage", String.format("Удаление %s, #%s завершено", this.getClass().getSimpleName(), key));
			}
		}
	}

	public void save(Identifiable object) {
		synchronized (AppStorage.class) {
			if (object != null) {
				// An object without an id is skipped with only a log line, and nothing is thrown.
				if (object.getId() == null) {
					LogUtils.logDebug("BaseEntityStorage", "Объект не имеет идентификатора - сохранить невозможно");
				} else {
					LogUtils.logDebug("BaseEntityStorage",
							String.format("Создание или обновление %s #%s", object.getClass().getSimpleName(), object.getId()));

					try {
						openHash().put(object.getId(), object);
					} catch (Exception e) {
						// Retry after removing the existing entry
						try {
							// Fallback when put throws: the entry under the same id is removed and
							// the object is put again. If this also throws, both stack traces are
							// printed and the method returns normally.
							openHash().remove(object.getId());
							openHash().put(object.getId(), object);
						} catch (Exception e1) {
							e.printStackTrace();
							e1.printStackTrace();
						}
					}
					LogUtils.logDebug("BaseEntityStorage", String
							.format("Создание или обновление %s #%s завершено", object.getClass().getSimpleName(), object.getId()));
				}
			}
		}
	}
}
