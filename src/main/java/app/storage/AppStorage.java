/*
 * Builds one storage bundle per Context. It opens a WaspDb database in a private app directory
 * named after the app's version code, and hands that single database to five entity stores.
 * getInstance keeps the bundles in a map keyed by Context, under the same AppStorage class lock
 * that the storage methods synchronize on. clearAll empties every store.
 */
package app.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.HashMap;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspFactory;

public class AppStorage {

	/**
	 * Keys are Context objects, so each different Context passed to getInstance gets its own
	 * AppStorage and its own opened database.
	 */
	private static HashMap instances = new HashMap();
	public OrderStorage generalStorage = null;
	public ArticleStorage articles = null;
	public ExtrasStorage extras = null;
	public ChatChannelStorage chatChannels = null;
	public ChatMessageStorage chatMessages = null;
	private final WaspDb database;

	private AppStorage(Context context) {
		String dbFolder;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The folder name follows the version code, so versionCode 42 gives
			// "internal-storage-42". An updated app with a new code opens a new database folder
			// instead of the previous one.
			dbFolder = "internal-storage-" + Integer.toString(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Fallback folder name, used when the package lookup fails.
			dbFolder = "internal-storage";
		}
		// Records which database folder this process uses as a Crashlytics custom key, so crash
		// reports show it.
		FirebaseCrashlytics.getInstance().setCustomKey("db_name", dbFolder);

		// Mode 0 is the private mode, and getDir creates the directory if it does not exist yet.
		File dir = context.getDir(dbFolder, 0);
		database = WaspFactory.openOrCreateDatabase(dir.getPath(), dbFolder, "");
		generalStorage = new OrderStorage(database);
		articles = new ArticleStorage(database);
		extras = new ExtrasStorage(database);
		chatChannels = new ChatChannelStorage(database);
		chatMessages = new ChatMessageStorage(database);
	}

	public static AppStorage getInstance(Context context) {
		synchronized (AppStorage.class) {
			// Check and insert run under the class lock, so two threads cannot build two databases
			// for the same Context.
			if (!instances.containsKey(context)) {
				instances.put(context, new AppStorage(context));
			}
			return (AppStorage) instances.get(context);
		}
	}

	/**
	 * Clears the stores one after another in this order.
	 */
	public void clearAll() {
		generalStorage.clear();
		articles.clear();
		extras.clear();
		chatChannels.clear();
		chatMessages.clear();
	}
}
