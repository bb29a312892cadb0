/*
 * Stores the app's content records in a local SQLite database, with device configurations,
 * languages, OBD languages and packages each in their own table. SQLiteOpenHelper runs onCreate to
 * build the tables when the database file is first created, and runs onOpen on every open to bring
 * an existing file up to the current schema. Each public method gets the database from the helper,
 * copies an object's getters into ContentValues or a cursor row back into setters, and runs one
 * insert, query, update or delete. Status enums are stored as their name() text and read back
 * through Status.valueOf. Reads by position depend on the column order fixed by the CREATE
 * statements.
 */
package nl.peldevel.servicetoolapp.util.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import nl.peldevel.servicetoolapp.util.storage.data.ConfigItem.Status;
import nl.peldevel.servicetoolapp.util.storage.data.DeviceConfiguration;
import nl.peldevel.servicetoolapp.util.storage.data.LanguageItem;
import nl.peldevel.servicetoolapp.util.storage.data.ObdLanguageItem;
import nl.peldevel.servicetoolapp.util.storage.data.Package;

/**
 * Serves as the SQLiteOpenHelper that owns the database file and as the PersistentContentStorage
 * implementation, so every table operation goes through this one helper's database.
 */
public class PersistentContentStorageImpl extends SQLiteOpenHelper implements PersistentContentStorage{
	
	// Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "ApplicationContent";
 
    // device configuration table name
    private static final String TABLE_DEVICE_CONFIG = "device_config";
    
    // language table name
    private static final String TABLE_LANGUAGE = "language";
    
    // package table name
    private static final String TABLE_PACKAGE = "package";
    
    // obd language table name
    private static final String TABLE_OBD_LANGUAGE = "obd_language";
 
    // Device config keys
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * These four columns appear in all four tables under the same names, so the same constants
     * build every CREATE statement and every ContentValues.
     */
    private static final String KEY_REMOTE_URL = "remote_url";
    private static final String KEY_LOCAL_URL = "local_url";
    private static final String KEY_LAST_CHANGED_DATE = "last_changed_date";
    private static final String KEY_STATUS = "status";
    
    // Language keys
    private static final String KEY_LANGUAGE_ID = "language_id";
    
    // package keys
    private static final String KEY_DF = "df";
    /**
     * Package-only columns: size and downloaded are INTEGER, and the rest are TEXT except status.
     */
    private static final String KEY_SIZE = "size";
    private static final String KEY_DOWNLOADED = "downloaded";
    /**
     * The package table names its language column "language", while the language tables key on
     * "language_id"; the text also matches TABLE_LANGUAGE, but that constant names a table, not a
     * column.
     */
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_DU = "du";
    /**
     * Stored as INTEGER 0 or 1 because SQLite has no boolean type; addPackage and updatePackage
     * write it and packageFromCursor reads it back.
     */
    private static final String KEY_UPDATED = "updated";
 
    /**
     * Passing a null factory uses the default cursor factory, and the version is fixed at 1. The
     * file is not opened here: SQLiteOpenHelper opens or creates it on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public PersistentContentStorageImpl(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order written here is the order SELECT * returns, and
        // getAllDeviceConfigurations reads columns 0 to 4 by position, so inserting a column in
        // the middle would shift those reads.
        String CREATE_CONFIG_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_DEVICE_CONFIG +"("+ KEY_DEVICE_ID +" TEXT PRIMARY KEY, "+
        										KEY_REMOTE_URL+ " TEXT, " +
        										KEY_LOCAL_URL+" TEXT, "+ 
        										KEY_LAST_CHANGED_DATE +" TEXT, "+ 
        										KEY_STATUS +" STRING"+")";
        
        // Has the same five-column layout as the device config table, keyed on language_id instead
        // of device_id.
        String CREATE_LANGUAGE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_LANGUAGE +"("+ KEY_LANGUAGE_ID +" TEXT PRIMARY KEY, "+
																		KEY_REMOTE_URL+ " TEXT, " +
																		KEY_LOCAL_URL+" TEXT, "+ 
																		KEY_LAST_CHANGED_DATE +" TEXT, "+ 
																		KEY_STATUS +" STRING"+")";
		
        // All four tables are created through IF NOT EXISTS statements, so running this more than
        // once does no harm.
        db.execSQL(CREATE_CONFIG_TABLE);
        db.execSQL(CREATE_LANGUAGE_TABLE);
        // Creating the OBD language table here covers new databases; existing ones get it from
        // onOpen.
        createObdLanguageTable(db);
        
        createPackageTable(db);
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    /**
     * Runs every time the database is opened, after onCreate. Because onUpgrade is empty and the
     * version stays 1, schema changes for existing files are made here instead.
     */
    @Override
	public void onOpen(SQLiteDatabase db){
    	// A package table without the country column is dropped and recreated
    	if (!columnExists(db, TABLE_PACKAGE, KEY_COUNTRY)) {
        	// Dropping the table deletes every package row in it. The rebuilt table starts empty
        	// with the current schema, including country in the key.
        	db.execSQL("DROP TABLE " + TABLE_PACKAGE+ ";");
        	// After the DROP, the IF NOT EXISTS in createPackageTable always creates the table.
        	createPackageTable(db);
        }
    	
    	// A database created before this table existed never runs onCreate again, so the table is
    	// added here when sqlite_master has no entry for it.
    	if (!tableExists(db, TABLE_OBD_LANGUAGE)) {
    		createObdLanguageTable(db);
    	}
    	
    }
    
    private void createPackageTable(SQLiteDatabase db) {
    	// The primary key spans five columns, so one device_id/df/du combination can have a
    	// separate row for each language and country pair. The 13 columns are in the order
    	// packageFromCursor reads by index, from 0 for device_id to 12 for updated.
    	String CREATE_PACKAGE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_PACKAGE +"("+ KEY_DEVICE_ID +" TEXT, "+
																		KEY_DF +" TEXT, "+
																		KEY_DU +" TEXT, "+
																		KEY_LANGUAGE +" TEXT, "+
																		KEY_COUNTRY +" TEXT, "+
																		KEY_DEVICE_NAME +" TEXT, "+
																		KEY_REMOTE_URL+ " TEXT, " +
																		KEY_LOCAL_URL+" TEXT, "+ 
																		KEY_LAST_CHANGED_DATE +" TEXT, "+ 
																		KEY_SIZE +" INTEGER, "+ 
																		KEY_DOWNLOADED +" INTEGER, "+
																		KEY_STATUS +" STRING, "+
																		KEY_UPDATED +" INTEGER, "+
																		"PRIMARY KEY ("+KEY_DEVICE_ID+", "+KEY_DF+", "+KEY_DU+", "+KEY_LANGUAGE+", "+KEY_COUNTRY+")"
																		+")";
        db.execSQL(CREATE_PACKAGE_TABLE);
    }
    
    /**
     * Shared by onCreate and onOpen, so a new database and an existing one get the same OBD
     * language schema.
     */
    private void createObdLanguageTable(SQLiteDatabase db) {
    	String CREATE_OBD_LANGUAGE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_OBD_LANGUAGE +"("+ KEY_LANGUAGE_ID +" TEXT PRIMARY KEY, "+
																		KEY_REMOTE_URL+ " TEXT, " +
																		KEY_LOCAL_URL+" TEXT, "+ 
																		KEY_LAST_CHANGED_DATE +" TEXT, "+ 
																		KEY_STATUS +" STRING"+")";
    	db.execSQL(CREATE_OBD_LANGUAGE_TABLE);
    }
    
 // ALL DEVICE CONFIG CRUD Operations
    // Adding new config
    public void addDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        // getWritableDatabase returns the helper's open database, opening and creating it first
        // when needed.
        SQLiteDatabase db = this.getWritableDatabase();
     
        ContentValues values = new ContentValues();
        values.put(KEY_DEVICE_ID, deviceConfiguration.getDeviceId()); // id
        values.put(KEY_REMOTE_URL, deviceConfiguration.getRemoteUrl()); 
        values.put(KEY_LOCAL_URL, deviceConfiguration.getLocalUrl());
        values.put(KEY_LAST_CHANGED_DATE, deviceConfiguration.getLastChangedDate());
        // Calls name() on the status, so a configuration with a null status throws here before
        // anything is inserted.
        values.put(KEY_STATUS, deviceConfiguration.getStatus().name());
     
        // Inserting Row
        db.insert(TABLE_DEVICE_CONFIG, null, values);
    }
     
    // Getting single config
    public DeviceConfiguration getDeviceConfiguration(String deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        // The projection lists the columns explicitly, so the getString indexes below follow this
        // list rather than the table order.
        Cursor cursor = db.query(TABLE_DEVICE_CONFIG, new String[] { KEY_DEVICE_ID,
        		KEY_REMOTE_URL, KEY_LOCAL_URL, KEY_LAST_CHANGED_DATE, KEY_STATUS}, KEY_DEVICE_ID + "=?",
                new String[] { deviceId }, null, null, null, null);
        
        // On an empty result, moveToFirst leaves the cursor after the last row, so the isAfterLast
        // check catches "no such id" and returns null.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
        	cursor.close();
        	return null;
        }
        
        DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
        deviceConfiguration.setDeviceId(cursor.getString(0));
        deviceConfiguration.setRemoteUrl(cursor.getString(1));
        deviceConfiguration.setLocalUrl(cursor.getString(2));
        deviceConfiguration.setLastChangedDate(cursor.getString(3));
        // The status text was written with name(), so valueOf gets the constant back; any other
        // text in the column makes valueOf throw IllegalArgumentException.
        deviceConfiguration.setStatus(Status.valueOf(cursor.getString(4)));
        
        cursor.close();
     	
        return deviceConfiguration;
    }
     
    // Getting All device configurations
    public List<DeviceConfiguration> getAllDeviceConfigurations() {
        List<DeviceConfiguration> deviceConfigurationList = new ArrayList<DeviceConfiguration>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_DEVICE_CONFIG;
     
        // SELECT * returns columns in table order, which matches the indexes read below. An empty
        // table skips the loop and returns an empty list.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        if (cursor.moveToFirst()) {
            do {
                DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
                deviceConfiguration.setDeviceId(cursor.getString(0));
                deviceConfiguration.setRemoteUrl(cursor.getString(1));
                deviceConfiguration.setLocalUrl(cursor.getString(2));
                deviceConfiguration.setLastChangedDate(cursor.getString(3));
                deviceConfiguration.setStatus(Status.valueOf(cursor.getString(4)));
                
                deviceConfigurationList.add(deviceConfiguration);
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        
        return deviceConfigurationList;
    }
     
    // Updating single config
    public int updateDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        SQLiteDatabase db = this.getWritableDatabase();
     
        ContentValues values = new ContentValues();
        // Only non-null fields are copied, so a null field keeps its stored value. The returned
        // count is the number of rows changed: 0 or 1, because device_id is the primary key.
        if (deviceConfiguration.getDeviceId() != null) {
        	values.put(KEY_DEVICE_ID, deviceConfiguration.getDeviceId());
        }
        if (deviceConfiguration.getRemoteUrl() != null) {
        	values.put(KEY_REMOTE_URL, deviceConfiguration.getRemoteUrl());
        }
        if (deviceConfiguration.getLocalUrl() != null) {
        	values.put(KEY_LOCAL_URL, deviceConfiguration.getLocalUrl());
        }
        if (deviceConfiguration.getLastChangedDate() != null) {
        	values.put(KEY_LAST_CHANGED_DATE, deviceConfiguration.getLastChangedDate());
        }
        if (deviceConfiguration.getStatus() != null) {
        	values.put(KEY_STATUS, deviceConfiguration.getStatus().name());
        }
        
     
        // updating row
        return db.update(TABLE_DEVICE_CONFIG, values, KEY_DEVICE_ID + " = ?",
                new String[] { deviceConfiguration.getDeviceId() });
    }
     
    // Deleting single config
    public void deleteDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on the device id alone; deleting an id that is not stored removes nothing.
        db.delete(TABLE_DEVICE_CONFIG, KEY_DEVICE_ID + " = ?",
                new String[] { deviceConfiguration.getDeviceId() });
    }
    
    
 // ALL LANGUAGE CRUD Operations
    // Adding new Language
    public void addLanguageItem(LanguageItem languageItem) {
        SQLiteDatabase db = this.getWritableDatabase();
     
        ContentValues values = new ContentValues();
        // language_id is the primary key, so adding an id that already exists leaves the stored
        // row as it was.
        values.put(KEY_LANGUAGE_ID, languageItem.getLanguageId()); // id
        values.put(KEY_REMOTE_URL, languageItem.getRemoteUrl()); 
        values.put(KEY_LOCAL_URL, languageItem.getLocalUrl());
        values.put(KEY_LAST_CHANGED_DATE, languageItem.getLastChangedDate());
        values.put(KEY_STATUS, languageItem.getStatus().name());
     
        // Inserting Row
        db.insert(TABLE_LANGUAGE, null, values);
    }
     
    // Getting single Language
    public LanguageItem getLanguageItem(String languageId) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Columns 0 to 4 of this projection are read back below in the same order.
		Cursor cursor = db.query(TABLE_LANGUAGE, new String[]{ KEY_LANGUAGE_ID,
				KEY_REMOTE_URL, KEY_LOCAL_URL, KEY_LAST_CHANGED_DATE, KEY_STATUS},KEY_LANGUAGE_ID + "=?",
                new String[]{languageId}, null, null, null, null);
		
		// When no row matches, moveToFirst fails and isAfterLast is true, which yields null.
		cursor.moveToFirst();
		
		if (cursor.isAfterLast()) {
			cursor.close();
        	return null;
        }
		
        LanguageItem languageItem = new LanguageItem();
        languageItem.setLanguageId(cursor.getString(0));
        languageItem.setRemoteUrl(cursor.getString(1));
        languageItem.setLocalUrl(cursor.getString(2));
        languageItem.setLastChangedDate(cursor.getString(3));
        // Status.valueOf throws if the stored text is not a Status constant name.
        languageItem.setStatus(Status.valueOf(cursor.getString(4)));
        
        cursor.close();
		
        return languageItem;
	}
     
    // Getting all Languages
    public List<LanguageItem> getAllLanguageItems() {
			List<LanguageItem> languageItemList = new ArrayList<LanguageItem>();
			String selectQuery = "SELECT  * FROM " + TABLE_LANGUAGE;
		 
			// Relies on the language table's column order from onCreate for the indexed reads.
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
			
			if (cursor.moveToFirst()) {
				do {
					LanguageItem languageItem = new LanguageItem();
					languageItem.setLanguageId(cursor.getString(0));
					languageItem.setRemoteUrl(cursor.getString(1));
					languageItem.setLocalUrl(cursor.getString(2));
					languageItem.setLastChangedDate(cursor.getString(3));
					languageItem.setStatus(Status.valueOf(cursor.getString(4)));
					
					languageItemList.add(languageItem);
				} while (cursor.moveToNext());
			}
			
			cursor.close();
			
			return languageItemList;
	}
     
    // Updating single Language
    public int updateLanguageItem(LanguageItem languageItem) {
        SQLiteDatabase db = this.getWritableDatabase();
     
        ContentValues values = new ContentValues();
        // Null fields are skipped, so a partial item only overwrites the columns it has set;
        // languageId must equal the stored key for the WHERE clause to match.
        if (languageItem.getLanguageId() != null) {
        	values.put(KEY_LANGUAGE_ID, languageItem.getLanguageId());
        }
        if (languageItem.getRemoteUrl() != null) {
        	values.put(KEY_REMOTE_URL, languageItem.getRemoteUrl());
        }
        if (languageItem.getLocalUrl() != null) {
        	values.put(KEY_LOCAL_URL, languageItem.getLocalUrl());
        }
        if (languageItem.getLastChangedDate() != null) {
        	values.put(KEY_LAST_CHANGED_DATE, languageItem.getLastChangedDate());
        }
        if (languageItem.getStatus() != null) {
        	values.put(KEY_STATUS, languageItem.getStatus().name());
        }
        
     
        // updating row
        return db.update(TABLE_LANGUAGE, values, KEY_LANGUAGE_ID + " = ?",
                new String[] { languageItem.getLanguageId() });
    }
     
    // Deleting single Language
    public void deleteLanguageItem(LanguageItem languagItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes at most one row, because language_id is unique.
        db.delete(TABLE_LANGUAGE, KEY_LANGUAGE_ID + " = ?",
                new String[] { languagItem.getLanguageId() });
    }
    
    
 // ALL OBD LANGUAGE CRUD Operations
    // Adding new OBD Language
    public void addObdLanguageItem(ObdLanguageItem obdLanguageItem) {
        // Writes to obd_language, which onCreate or onOpen has created before any call reaches
        // here.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_LANGUAGE_ID, obdLanguageItem.getLanguageId()); // id
        values.put(KEY_REMOTE_URL, obdLanguageItem.getRemoteUrl()); 
        values.put(KEY_LOCAL_URL, obdLanguageItem.getLocalUrl());
        values.put(KEY_LAST_CHANGED_DATE, obdLanguageItem.getLastChangedDate());
        values.put(KEY_STATUS, obdLanguageItem.getStatus().name());

        // Inserting Row
        db.insert(TABLE_OBD_LANGUAGE, null, values);
    }

    // Getting single OBD Language
    public ObdLanguageItem getObdLanguageItem(String obdLanguageId) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Same lookup as getLanguageItem, run against the OBD language table.
		Cursor cursor = db.query(TABLE_OBD_LANGUAGE, new String[]{ KEY_LANGUAGE_ID,
				KEY_REMOTE_URL, KEY_LOCAL_URL, KEY_LAST_CHANGED_DATE, KEY_STATUS},KEY_LANGUAGE_ID + "=?",
				new String[]{obdLanguageId}, null, null, null, null);

		// A missing id leaves the cursor after the last row and returns null.
		cursor.moveToFirst();

		if (cursor.isAfterLast()) {
			cursor.close();
			return null;
		}

		ObdLanguageItem languageItem = new ObdLanguageItem();
		languageItem.setLanguageId(cursor.getString(0));
		languageItem.setRemoteUrl(cursor.getString(1));
		languageItem.setLocalUrl(cursor.getString(2));
		languageItem.setLastChangedDate(cursor.getString(3));
		languageItem.setStatus(Status.valueOf(cursor.getString(4)));

		cursor.close();

		return languageItem;
	}

    // Getting all OBD Languages
    public List<ObdLanguageItem> getAllObdLanguageItems() {
			List<ObdLanguageItem> languageItemList = new ArrayList<ObdLanguageItem>();
			String selectQuery = "SELECT  * FROM " + TABLE_OBD_LANGUAGE;

			// SELECT * columns come in the order set by createObdLanguageTable, which the indexes
			// below follow.
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					ObdLanguageItem languageItem = new ObdLanguageItem();
					languageItem.setLanguageId(cursor.getString(0));
					languageItem.setRemoteUrl(cursor.getString(1));
					languageItem.setLocalUrl(cursor.getString(2));
					languageItem.setLastChangedDate(cursor.getString(3));
					languageItem.setStatus(Status.valueOf(cursor.getString(4)));

					languageItemList.add(languageItem);
				} while (cursor.moveToNext());
			}

			cursor.close();

			return languageItemList;
	}

    // Updating single OBD Language
    public int updateObdLanguageItem(ObdLanguageItem obdLanguageItem) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Leaves stored values in place for null fields; returns 0 when no row has this language
        // id.
        if (obdLanguageItem.getLanguageId() != null) {
        	values.put(KEY_LANGUAGE_ID, obdLanguageItem.getLanguageId());
        }
        if (obdLanguageItem.getRemoteUrl() != null) {
        	values.put(KEY_REMOTE_URL, obdLanguageItem.getRemoteUrl());
        }
        if (obdLanguageItem.getLocalUrl() != null) {
        	values.put(KEY_LOCAL_URL, obdLanguageItem.getLocalUrl());
        }
        if (obdLanguageItem.getLastChangedDate() != null) {
        	values.put(KEY_LAST_CHANGED_DATE, obdLanguageItem.getLastChangedDate());
        }
        if (obdLanguageItem.getStatus() != null) {
        	values.put(KEY_STATUS, obdLanguageItem.getStatus().name());
        }


        // updating row
        return db.update(TABLE_OBD_LANGUAGE, values, KEY_LANGUAGE_ID + " = ?",
                new String[] { obdLanguageItem.getLanguageId() });
    }

    // Deleting single OBD Language
    public void deleteObdLanguageItem(ObdLanguageItem obdLanguagItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by language id alone; the other fields of the item are not consulted.
        db.delete(TABLE_OBD_LANGUAGE, KEY_LANGUAGE_ID + " = ?",
                new String[] { obdLanguagItem.getLanguageId() });
    }
    
    
 // ALL PACKAGE CRUD Operations
    // Adding new Package
    public void addPackage(Package thePackage) {
        SQLiteDatabase db = this.getWritableDatabase();
     
        ContentValues values = new ContentValues();
        // All five key columns are written, and the composite key rejects a second row with the
        // same device_id, df, du, language and country.
        values.put(KEY_DEVICE_ID, thePackage.getDeviceId());
        values.put(KEY_DF, thePackage.getDf());
        values.put(KEY_DU, thePackage.getDu());
        values.put(KEY_LANGUAGE, thePackage.getLanguage());
        values.put(KEY_COUNTRY, thePackage.getCountry());
        values.put(KEY_DEVICE_NAME, thePackage.getDeviceName());
        
        values.put(KEY_REMOTE_URL, thePackage.getRemoteUrl()); 
        values.put(KEY_LOCAL_URL, thePackage.getLocalUrl());
        values.put(KEY_LAST_CHANGED_DATE, thePackage.getLastChangedDate());
        values.put(KEY_SIZE, thePackage.getSize());
        values.put(KEY_DOWNLOADED, thePackage.getDownloaded());
        // A null status throws NullPointerException before the insert, as in the other add
        // methods.
        values.put(KEY_STATUS, thePackage.getStatus().name());
        
        // Maps the nullable flag to an integer: null gives 0, TRUE gives 1 and FALSE gives 0, so
        // the column always holds 0 or 1.
        if (thePackage.isUpdated() == null) {
			values.put(KEY_UPDATED, 0);
		} else if (Boolean.valueOf(thePackage.isUpdated())) {
			values.put(KEY_UPDATED, 1);
		} else {
			values.put(KEY_UPDATED, 0);
		}
        
     
        // Inserting Row
        db.insert(TABLE_PACKAGE, null, values);
    }
     
    // Getting single package
    public Package getPackage(String deviceId, String df, String du, String Language, String country) {
        // Returns null both when no row matches and when a required key part is missing.
        SQLiteDatabase db = this.getReadableDatabase();
        Package thePackage = null;
        
        // A null deviceId, df or du skips the query and returns null; language and country are not
        // checked and are passed to the query as they are.
        if (deviceId != null && df != null && du != null) {
        	Cursor cursor = db.query(TABLE_PACKAGE, new String[]{KEY_DEVICE_ID, KEY_DF, KEY_DU, KEY_LANGUAGE, KEY_COUNTRY,
        			KEY_DEVICE_NAME, KEY_REMOTE_URL, KEY_LOCAL_URL, KEY_LAST_CHANGED_DATE, KEY_SIZE, 
        			KEY_DOWNLOADED, KEY_STATUS, KEY_UPDATED}, "device_id=? AND df=? AND du=? AND language=? AND country=?",
        			new String[]{deviceId, df, du, Language, country}, null, null, null, null);
        	
        	// moveToFirst fails on an empty result, and the cursor is closed before returning
        	// null.
        	if (cursor != null && !cursor.moveToFirst()) {
        		cursor.close();
        		return null;
        	}
        	// The projection lists all 13 columns in table order, so packageFromCursor's
        	// index-based reads apply here too.
        	thePackage = this.packageFromCursor(cursor);
        	
        	cursor.close();
     
        }
        return thePackage;
    }
     
    // Getting all packages
    public List<Package> getAllPackages() {
        List<Package> packageList = new ArrayList<Package>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_PACKAGE;
     
        // SELECT * returns columns in the order createPackageTable set, which is the order
        // packageFromCursor expects.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
     
        if (cursor.moveToFirst()) {
            do {
                // packageFromCursor reads the current row only; the loop moves the cursor on.
                Package thePackage = packageFromCursor(cursor);
                     
                // Adding package to list
                packageList.add(thePackage);
            } while (cursor.moveToNext());
        }
        cursor.close();
     
        // return package list
        return packageList;
    }
    
    // Getting packages with given language and country
    public List<Package> getAllPackagesForLanguageAndCountry(String language, String country) {
    	List<Package> allPackages = new ArrayList<Package>();
		// Both conditions must hold: with ("nl", "NL"), a row ("nl", "BE") is not returned.
		String selectQuery = "SELECT  * FROM " + TABLE_PACKAGE + " WHERE language = ? AND country = ?";
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{language, country});
		
		if (cursor.moveToFirst()) {
			do {
				Package thePackage = this.packageFromCursor(cursor);
				allPackages.add(thePackage);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return allPackages;
	}
    
    // Getting packages whose language and country both differ from the given ones
    public List<Package> getAllPackagesWithoutLanguageOrCountry(String language, String country) {
    	List<Package> allPackages = new ArrayList<Package>();
		// Both must differ, and SQL's != is never true against NULL. For ("nl", "NL"), a row
		// ("en", "US") is returned, while ("nl", "BE") and ("en", "NL") are not, and neither is a
		// row whose language or country is NULL.
		String selectQuery = "SELECT  * FROM " + TABLE_PACKAGE + " WHERE language != ? AND country != ?";
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{language, country});
		
		if (cursor.moveToFirst()) {
			do {
				Package thePackage = this.packageFromCursor(cursor);
				allPackages.add(thePackage);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return allPackages;
	}
     
    // Updating single package
    public int updatePackage(Package thePackage) {
        // Copies each non-null field. The five key getters also supply the WHERE arguments, so the
        // row is found by its current key, and the key columns are written back with those same
        // values.
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        if (thePackage.getDeviceId() != null) {
        	values.put(KEY_DEVICE_ID, thePackage.getDeviceId());
        }
        if (thePackage.getDf() != null) {
        	values.put(KEY_DF, thePackage.getDf());
        }
        if (thePackage.getDu() != null) {
        	values.put(KEY_DU, thePackage.getDu());
        }
        if (thePackage.getLanguage() != null) {
        	values.put(KEY_LANGUAGE, thePackage.getLanguage());
        }
        if (thePackage.getCountry() != null) {
        	values.put(KEY_COUNTRY, thePackage.getCountry());
        }
        if (thePackage.getDeviceName() != null) {
        	values.put(KEY_DEVICE_NAME, thePackage.getDeviceName());
        }
        if (thePackage.getRemoteUrl() != null) {
        	values.put(KEY_REMOTE_URL, thePackage.getRemoteUrl());
        }
        if (thePackage.getLocalUrl() != null) {
        	values.put(KEY_LOCAL_URL, thePackage.getLocalUrl());
        }
        if (thePackage.getLastChangedDate() != null) {
        	values.put(KEY_LAST_CHANGED_DATE, thePackage.getLastChangedDate());
        }
        if (thePackage.getSize() != null) {
        	values.put(KEY_SIZE, thePackage.getSize());
        }
        if (thePackage.getDownloaded() != null) {
        	values.put(KEY_DOWNLOADED, thePackage.getDownloaded());
        }
        if (thePackage.getStatus() != null) {
        	values.put(KEY_STATUS, thePackage.getStatus().name());
        }
        // Unlike addPackage, a null flag here leaves the stored updated value untouched; TRUE
        // writes 1 and FALSE writes 0.
        if (thePackage.isUpdated() != null) {
        	if (thePackage.isUpdated().booleanValue()) {
        		values.put(KEY_UPDATED, 1);
        	} else {
        		values.put(KEY_UPDATED, 0);
        	}
        }
        
        // updating row
        return db.update(TABLE_PACKAGE, values, KEY_DEVICE_ID + " = ? AND "+
        											KEY_DF + " = ? AND "+
        											KEY_DU + " = ? AND "+
        											KEY_LANGUAGE + " = ? AND "+
        											KEY_COUNTRY + " = ?",
                new String[] { thePackage.getDeviceId(), thePackage.getDf(), thePackage.getDu(), thePackage.getLanguage(), thePackage.getCountry() });
    }
     
    // Deleting single Package
    public void deletePackage(Package thePackage) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on all five key columns, so a package differing only in language or country
        // leaves other rows alone.
        db.delete(TABLE_PACKAGE, KEY_DEVICE_ID + " = ? AND "+
								KEY_DF + " = ? AND "+
								KEY_DU + " = ? AND "+
								KEY_LANGUAGE + " = ? AND "+
								KEY_COUNTRY + " = ?",
                new String[] { thePackage.getDeviceId(), thePackage.getDf(), thePackage.getDu(), thePackage.getLanguage(), thePackage.getCountry() });
    }
    
    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
    	// LIMIT 0,1 fetches at most one row; the cursor still carries the table's column names
    	// when the table is empty.
    	Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0,1", null);
    	try {
    		// getColumnIndex returns -1 for a name not among the cursor's columns, which this
    		// reports as false.
    		if (cursor.getColumnIndex(columnName) != -1)
    			return true;
    		else
    			return false;
    	} finally {
    		cursor.close();
    	}
    }
    
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        // sqlite_master has one row per schema object, and DISTINCT collapses entries that share a
        // tbl_name, so any count above zero means the table exists.
        Cursor cursor = db
                .rawQuery(
                        "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                                + tableName + "'", null);
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    return true;
                }
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * The cursor must already sit on a row whose columns follow createPackageTable's order. SELECT
     * * and getPackage's projection both meet this.
     */
    private Package packageFromCursor(Cursor cursor) {
    	Package thePackage = new Package();
    	
    	thePackage.setDeviceId(cursor.getString(0));
		thePackage.setDf(cursor.getString(1));
		thePackage.setDu(cursor.getString(2));
		thePackage.setLanguage(cursor.getString(3));
		thePackage.setCountry(cursor.getString(4));
		thePackage.setDeviceName(cursor.getString(5));
		thePackage.setRemoteUrl(cursor.getString(6));
		thePackage.setLocalUrl(cursor.getString(7));
		thePackage.setLastChangedDate(cursor.getString(8));
		// size and downloaded are INTEGER columns and are read with getInt, so values beyond the
		// int range are cut to int.
		thePackage.setSize(cursor.getInt(9));
		// The downloaded column feeds setBytesDownloaded, which is the counterpart of the
		// getDownloaded value written by addPackage.
		thePackage.setBytesDownloaded(cursor.getInt(10));
		// Column 11 holds the status name; valueOf throws if it is not a Status constant.
		thePackage.setStatus(Status.valueOf(cursor.getString(11)));
		// Any positive stored value reads as true, and 0 reads as false.
		thePackage.setUpdated(cursor.getInt(12) > 0 ? true : false);
		
		return thePackage;
    }


}
