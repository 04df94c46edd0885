package com.adobe.symp15.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.symp15.R;
import com.adobe.symp15.persistence.datatypes.FolioPartType;
import com.adobe.symp15.persistence.datatypes.OperationType;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class to contain the {@link SQLiteOpenHelper} responsible for managing interactions with the internal application database.
 * 
 * An instance of this class is responsible for delegating to the underlying classes to coordinate any upgrade processes.
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Default constructor
	 * @param context The application context necessary to create the underlying SQLiteOpenHelper
	 */
	@Inject
	public ApplicationOpenHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

        // Enforces a single instance: a second construction undoes its own increment before
        // throwing, so the count stays at 1 for the live instance.
        if (_instanceCount.incrementAndGet() != 1) {
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }

		/* Register data persisters so ORMLite can persist these types. */
		DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
        // Registered in the constructor so the persisters are in place before any DAO built on
        // this helper maps these types.
        DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
	}

	/**
	 * Tables are not created here; PersistenceManager.createDao creates each table when it is
	 * missing.
	 */
	@Override
	public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
		// Do nothing
	}

    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

	@Override
	public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource, int oldVersion, final int newVersion) {
		// _upgradeHelper is field-injected after construction, so it must be set before the
		// database is first opened, which is when SQLiteOpenHelper calls onUpgrade.
		_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
	}

	// Injected by Dagger
	@Inject UpgradeHelper _upgradeHelper;

	// Database Constants
	private final static int DATABASE_VERSION = 7;
	private final static String DATABASE_NAME = "com.adobe.symp15.db";
}
