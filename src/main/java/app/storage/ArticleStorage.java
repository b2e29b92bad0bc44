/*
 * Keeps Contact records in the "articles" hash through the cache in CachedEntityStorage, and hands
 * back lists sorted by articleOrder. A pushId lookup matches the address field by scanning the
 * hash directly rather than the cache. The active flag is changed by setChecked and
 * markAllChecked, which save the record and then drop the cache so the next read reloads from the
 * database.
 */
package app.storage;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;

import app.db.entity.Contact;
import app.util2.AppUtils;
import app.util2.LogUtils;

public class ArticleStorage extends CachedEntityStorage {
	// Inactive first, then higher status, then larger numeric value first
	Comparator articleOrder = new Comparator() {
		public int compareContacts(Contact first, Contact second) {
			int active = Boolean.compare(first.active, second.active);
			if (active != 0) {
				return active;
			}

			int status = Integer.compare(second.status, first.status);
			if(status != 0) {
				return status;
			}

			// A blank email counts as 0, so in this descending order it sorts after any positive
			// number.
			long firstPk = AppUtils.isBlank(first.email) ? 0L : Long.parseLong(first.email);
			long secondPk = AppUtils.isBlank(second.email) ? 0L : Long.parseLong(second.email);
			return Long.compare(secondPk, firstPk);
		}

		// The raw Comparator entry point casts both values, so every element of a sorted list must
		// be a Contact.
		public int compare(Object o1, Object o2) {
			return this.compareContacts((Contact)o1, (Contact)o2);
		}
	};

	ArticleStorage(WaspDb database) {
		super(database);
	}

	protected String getHashName() {
		return "articles";
	}

	/**
	 * The cached getAll returns a fresh copy, so sorting it here never reorders the cache.
	 */
	public List getAll() {
		synchronized (AppStorage.class) {
			List entities = super.getAll();
			if (entities != null) {
				Collections.sort(entities, this.articleOrder);
				return entities;
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the first contact whose address equals pushId; a null pushId matches a contact whose
	 * address is null. Null entries are skipped. Returns null when the hash gives no list or
	 * nothing matches.
	 */
	public Contact findByPushId(final String pushId) {
		synchronized (AppStorage.class) {
			LogUtils.logDebug("StorageArticles", "Поиск ArticleEntity по pushId " + pushId);
			List entities = openHash().getAllValues();
			if (entities != null) {
				Optional<Contact> findResult = FluentIterable.from(entities).firstMatch(new Predicate<Contact>() {
					public boolean apply(Contact contact) {
						if (contact == null) {
							return false;
						} else {
							if (pushId == null) {
								return contact.address == null;
							} else {
								return pushId.equals(contact.address);
							}
						}
					}
				});
				LogUtils.logDebug("StorageArticles", "Поиск ArticleEntity по pushId завершен");

				if (findResult.isPresent()) {
					Contact employeeContact = findResult.get();
					LogUtils.logDebug("StorageArticles", "ArticleEntity по pushId найдено");
					return employeeContact;
				} else {
					LogUtils.logDebug("StorageArticles", "ArticleEntity по pushId не найдено");
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * The int is boxed to an Integer and compared with equals against each id in the cache. Only
	 * records whose id is an Integer with the same value are found, and a missing record is
	 * silently ignored.
	 */
	public void setChecked(int id, boolean checked) {
		synchronized (AppStorage.class) {
			Contact timeRecord = (Contact) get(id);
			if (timeRecord != null) {
				timeRecord.active = checked;
				save(timeRecord);
				invalidateCache();
			}
		}
	}

	/**
	 * Works on the copy from the cached getAll. After the saves and the invalidation, the same
	 * copy is sorted with the updated flags and returned, so the caller does not need a reload.
	 */
	public List markAllChecked() {
		synchronized (AppStorage.class) {
			List articles = super.getAll();
			if (articles != null) {

				for (Object contactOrig : articles) {
					Contact contact = (Contact) contactOrig;
					// Only contacts that were inactive are written, so records that are already
					// active cause no database write.
					if (!contact.active) {
						contact.active = true;
						save(contact);
					}
				}
				invalidateCache();
				Collections.sort(articles, this.articleOrder);
				return articles;
			} else {
				return null;
			}
		}
	}
}
