/*
 * Keeps a slideshow app's saved media, drafts and each draft's effects and music in one SQLite
 * database, reached through a shared helper. Callers get the helper from getInstance, then use
 * insert, update, query and delete methods that each run inside their own transaction. Query
 * results are mapped to model objects by the private cursorTo methods, and rows whose file is no
 * longer on disk are skipped or deleted while reading. Saving, renaming or deleting a media row is
 * also passed to MediaUtils. Effects and musics link to a draft only through their draft_id value,
 * so deleteDraft clears all three tables together.
 */
package app.collections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.media.soltara.slideshow.model.Clip;
import com.media.soltara.slideshow.model.MediaRecord;
import com.media.soltara.slideshow.model.Thumbnail;
import com.media.soltara.slideshow.model.MediaFile;
import com.media.soltara.slideshow.util.Logger;
import com.media.soltara.slideshow.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SlideshowDatabase extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHelper";

	/**
	 * Folder under external storage that getInstance creates; the database itself is opened by the
	 * name DB_NAME.
	 */
	private static final String APP_DIR_PATH = "PhotoEditor" + File.separator + ".db";
	private static final String DB_NAME = "hslideshow";

	private static final String VIDEOS_TABLE = "videos";

	/**
	 * Values stored in the type_file column; insertVideo, updateVideo and deleteVideo choose which
	 * MediaUtils call to make by comparing against TYPE_VIDEO.
	 */
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_IMAGE = 1;
	private static final String ID_COLUMN = "id";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on devices holding an older version, so
	 * each bump needs a matching step there.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final boolean DEBUG = false;
	private static final String TITLE_COLUMN = "title";
	private static final String PATH_COLUMN = "path";
	private static final String DURATION_COLUMN = "duration";
	private static final String RESOLUTION_COLUMN = "resolution";
	private static final String CREATED_AT_COLUMN = "createdAt";

	private static final String DRAFTS_TABLE = "drafts";

	private static final String VIDEO_RATIO_COLUMN = "video_ratio";

	private static final String FRAME_POSITION_COLUMN = "frame_position";

	private static final String BACKGROUND_COLUMN = "background";

	private static final String RADIUS_BLUR_COLUMN = "radius_blur";

	private static final String IMAGE_PREVIEW_COLUMN = "image_preview";

	private static final String TYPE_FILE_COLUMN = "type_file";

	private static final String EFFECTS_TABLE = "effects";

	private static final String DRAFT_ID_COLUMN = "draft_id";

	private static final String TRANSITION_ID_COLUMN = "transition_id";

	private static final String IMAGE_PATH_COLUMN = "image_path";

	/**
	 * Schema for saved drafts; created_at holds the draft timestamp exactly as given, with no
	 * seconds conversion.
	 */
	private String createDraftsTable = "CREATE TABLE " + DRAFTS_TABLE + "("
			+ ID_COLUMN + " INTEGER PRIMARY KEY," + VIDEO_RATIO_COLUMN
			+ " INTEGER," + DURATION_COLUMN + " LONG," + FRAME_POSITION_COLUMN
			+ " INTEGER," + BACKGROUND_COLUMN + " TEXT," + RADIUS_BLUR_COLUMN
			+ " INTEGER," + IMAGE_PREVIEW_COLUMN + " TEXT," + CREATED_AT_COLUMN + " LONG" + ")";

	/**
	 * FILTER_COLUMN is declared further down but is a compile-time constant, so this initializer
	 * reads its value rather than null.
	 */
	private String createEffectsTable = "CREATE TABLE " + EFFECTS_TABLE + "("
			+ ID_COLUMN + " INTEGER PRIMARY KEY," + DRAFT_ID_COLUMN
			+ " INTEGER," + TRANSITION_ID_COLUMN + " INTEGER,"
			+ IMAGE_PATH_COLUMN + " TEXT," + DURATION_COLUMN + " LONG,"
			+ FILTER_COLUMN + " INTEGER" + ")";
	/**
	 * Shared helper handed out by getInstance; the read methods also set it to null when opening
	 * the database fails.
	 */
	private static SlideshowDatabase instance = null;

	private static final String MUSICS_TABLE = "musics";

	private static final String START_TIME_COLUMN = "start_time";

	private static final String END_TIME_COLUMN = "end_time";
	private static final String FILTER_COLUMN = "filter";

	/**
	 * Each music row points at its draft through draft_id and keeps a start and end time for the
	 * clip.
	 */
	private String createMusicsTable = "CREATE TABLE " + MUSICS_TABLE + "("
			+ ID_COLUMN + " INTEGER PRIMARY KEY," + DRAFT_ID_COLUMN
			+ " INTEGER," + TITLE_COLUMN + " TEXT," + PATH_COLUMN + " TEXT,"
			+ START_TIME_COLUMN + " LONG," + END_TIME_COLUMN
			+ " LONG" + ")";

	public SlideshowDatabase(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}
	/**
	 * Synchronized so two threads can't both build a helper; the application context is kept so no
	 * activity is held by the singleton.
	 */
	public static synchronized SlideshowDatabase getInstance(Context appCtx) {
		// The folder is checked and created on every call, even when the helper already exists.
		File appDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + APP_DIR_PATH);
		if (!appDir.exists()) {
			appDir.mkdirs();
		}
		if (instance == null) {
			instance = new SlideshowDatabase(appCtx.getApplicationContext());
		}
		return instance;
	}

	/** Closes the shared instance; the next getInstance opens it again. */
	public static synchronized void resetInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	/**
	 * Runs once when no database file exists and builds the current schema directly, so the
	 * effects table already has its filter column and onUpgrade is not needed; any SQL error is
	 * printed and swallowed, leaving whatever tables were made before it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE " + VIDEOS_TABLE + "(" + ID_COLUMN
					+ " INTEGER PRIMARY KEY," + TITLE_COLUMN + " TEXT,"
					+ PATH_COLUMN + " TEXT," + DURATION_COLUMN + " LONG,"
					+ RESOLUTION_COLUMN + " TEXT," + CREATED_AT_COLUMN + " LONG,"+TYPE_FILE_COLUMN+" INTEGER)");
			db.execSQL(createDraftsTable);
			db.execSQL(createEffectsTable);
			db.execSQL(createMusicsTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases from version 1 lack the filter column; existing effect rows get 0 through the
		// DEFAULT clause.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE " + EFFECTS_TABLE + " ADD "
					+ FILTER_COLUMN + " INTEGER DEFAULT 0");
		}
	}

	/**
	 * Returns the single matching row as a MediaFile, or null when no row has that id or the query
	 * fails.
	 */
	public MediaFile getVideoById(int videoId) {
		MediaFile video = null;
		SQLiteDatabase database = this.getReadableDatabase();
		database.beginTransaction();
		Cursor cursor = null;
		try {
			cursor = database.query(VIDEOS_TABLE, null, ID_COLUMN
					+ "=?", new String[] { String.valueOf(videoId) }, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					video = cursorToVideo(cursor);
				// Only a non-null cursor marks success; nothing is written here, so ending without
				// it just rolls back an empty transaction.
				database.setTransactionSuccessful();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG, "Error while trying to getRecent call from database");
		} finally {
			if (cursor != null)
				cursor.close();
			database.endTransaction();			
		}
		return video;
	}

	/**
	 * Loads a draft's effects in table order and leaves out any effect whose image file is
	 * missing; the rows themselves stay in the table.
	 */
	public List<Thumbnail> getEffectsByDraft(int draftId) {
		List<Thumbnail> effects = new ArrayList<Thumbnail>();
		try {
			SQLiteDatabase database = this.getReadableDatabase();
			database.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = database.query(EFFECTS_TABLE, null,
						DRAFT_ID_COLUMN + "=?",
						new String[] { String.valueOf(draftId) }, null, null,
						null);
				// An empty result skips the loop and returns an empty list.
				if (cursor.moveToFirst()) {
					do {
						Thumbnail effectEntity = cursorToEffect(cursor);
						File file = new File(effectEntity.path);
						if(file.exists())
							effects.add(effectEntity);
					} while (cursor.moveToNext());

					// Reached only when at least one row was read; with no rows the transaction
					// simply ends without commit, which changes nothing for a read.
					database.setTransactionSuccessful();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logError(TAG,
						"Error while trying to getRecent all calls from database");
			} finally {
				if (cursor != null)
					cursor.close();
				database.endTransaction();			
			}
		} catch (Exception e) {
			// Reached when the database can't be opened; closing the helper and clearing instance
			// makes the next getInstance build a fresh one, and the caller still gets an empty
			// list.
			e.printStackTrace();
			super.close();
			instance = null;
		}
		
		return effects;
	}

	/**
	 * Walks every media row newest id first, filtering by type in Java rather than in SQL, and
	 * deletes rows whose file is missing whatever their type.
	 */
	public List<MediaFile> getVideosByType(int typeFile) {
		List<MediaFile> videos = new ArrayList<MediaFile>();
		try {
			SQLiteDatabase database = this.getReadableDatabase();
			database.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = database.query(VIDEOS_TABLE, null, null, null, null, null,
						ID_COLUMN + " DESC");
				if (cursor.moveToFirst()) {
					do {
						MediaFile videoEntity = cursorToVideo(cursor);
						File file = new File(videoEntity.path);
						if(file.exists()){
							// A row of the other type is left alone even though it was read, so
							// one call cleans up missing files for both types.
							if(videoEntity.type == typeFile){
								videos.add(videoEntity);
							}
						}else{
							// the file is gone, drop its record
							database.delete(VIDEOS_TABLE, ID_COLUMN
									+ " = ?", new String[] { String.valueOf(videoEntity.id)
									});
						}
					} while (cursor.moveToNext());

					// This commit also keeps the deletes made in the loop; an exception part way
					// through rolls all of them back.
					database.setTransactionSuccessful();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logError(TAG,
						"Error while trying to getRecent all calls from database");
			} finally {
				if (cursor != null)
					cursor.close();
				database.endTransaction();			
			}
		} catch (Exception e) {
			e.printStackTrace();
			super.close();
			instance = null;
		}
		
		return videos;
	}
	/**
	 * Returns every draft, most recent created_at first; drafts are not checked against any file.
	 */
	public List<MediaRecord> getAllDrafts() {
		List<MediaRecord> drafts = new ArrayList<MediaRecord>();
		try {
			SQLiteDatabase database = this.getReadableDatabase();
			database.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = database.query(DRAFTS_TABLE, null, null, null, null, null,
						CREATED_AT_COLUMN + " DESC");
				if (cursor.moveToFirst()) {
					do {
						drafts.add(cursorToDraft(cursor));
					} while (cursor.moveToNext());

					database.setTransactionSuccessful();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logError(TAG,
						"Error while trying to getRecent all calls from database");

			} finally {
				if (cursor != null)
					cursor.close();
				database.endTransaction();			
			}
		} catch (Exception e) {
			e.printStackTrace();
			super.close();
			instance = null;
		}
		return drafts;
	}

	/**
	 * Loads a draft's music clips and leaves out those whose audio file is missing, as
	 * getEffectsByDraft does for effects.
	 */
	public List<Clip> getMusicsByDraft(int draftId) {
		List<Clip> musics = new ArrayList<Clip>();
		try {
			SQLiteDatabase database = this.getReadableDatabase();
			database.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = database.query(MUSICS_TABLE, null,
						DRAFT_ID_COLUMN + "=?",
						new String[] { String.valueOf(draftId) }, null, null,
						null);
				if (cursor.moveToFirst()) {
					do {
						Clip musicEntity = cursorToMusic(cursor);
						File file = new File(musicEntity.path);
						if(file.exists())
							musics.add(musicEntity);
					} while (cursor.moveToNext());

					database.setTransactionSuccessful();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logError(TAG,
						"Error while trying to getRecent all calls from database");
			} finally {
				if (cursor != null)
					cursor.close();
				database.endTransaction();			
			}
		} catch (Exception e) {
			e.printStackTrace();
			super.close();
			instance = null;
		}
		
		return musics;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails before an id is set.
	 */
	public long insertVideo(Context context, MediaFile videoEntity) {
		long videoId = -1;
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(TITLE_COLUMN, videoEntity.title);
			contentValues.put(PATH_COLUMN, videoEntity.path);
			contentValues.put(DURATION_COLUMN, videoEntity.duration);
			contentValues.put(RESOLUTION_COLUMN, videoEntity.resolution);
			// creation time is stored in seconds
			contentValues.put(CREATED_AT_COLUMN, videoEntity.createdAt / 1000);
			contentValues.put(TYPE_FILE_COLUMN, videoEntity.type);
			videoId = database.insert(VIDEOS_TABLE, null, contentValues);
			// Success is marked before the MediaUtils call, so if that call throws the row is
			// still committed and its id returned from the catch.
			database.setTransactionSuccessful();
			// Only videos go to MediaUtils.insertVideoMedia; images are stored in the table alone.
			if(videoEntity.type == TYPE_VIDEO){
				MediaUtils.insertVideoMedia(context, videoEntity);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG, "Error while trying to add call to database");
			return videoId;
		} finally {
			database.endTransaction();			
		}
		return videoId;
	}
	/**
	 * Returns the new draft id, which callers pass as draftId when inserting effects and music.
	 */
	public long insertDraft(MediaRecord draftEntity) {
		long draftId = -1;
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(VIDEO_RATIO_COLUMN, draftEntity.videoRatio);
			contentValues.put(DURATION_COLUMN, draftEntity.duration);
			contentValues.put(FRAME_POSITION_COLUMN, draftEntity.framePosition);
			contentValues.put(BACKGROUND_COLUMN, draftEntity.backgroundPath);
			contentValues.put(RADIUS_BLUR_COLUMN, draftEntity.blurRadius);
			contentValues.put(IMAGE_PREVIEW_COLUMN, draftEntity.path);
			// Stored as given, unlike insertVideo which divides by 1000, and cursorToDraft reads
			// it back unchanged.
			contentValues.put(CREATED_AT_COLUMN, draftEntity.timestamp);
			draftId = database.insert(DRAFTS_TABLE, null, contentValues);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG, "Error while trying to add call to database");
			return -1;
		} finally {
			database.endTransaction();			
		}
		return draftId;
	}
	/**
	 * Returns the new row id, or -1 on failure; draftId is not checked against the drafts table.
	 */
	public long insertMusic(Clip musicEntity) {
		long musicId = -1;
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(DRAFT_ID_COLUMN, musicEntity.draftId);
			contentValues.put(TITLE_COLUMN, musicEntity.title);
			contentValues.put(PATH_COLUMN, musicEntity.path);
			contentValues.put(START_TIME_COLUMN, musicEntity.startTime);
			contentValues.put(END_TIME_COLUMN, musicEntity.endTime);
		
			musicId = database.insert(MUSICS_TABLE, null, contentValues);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG, "Error while trying to add call to database");
			return -1;
		} finally {
			database.endTransaction();			
		}
		return musicId;
	}
	/**
	 * Returns the new row id, or -1 on failure; the image path is stored as given and later
	 * compared to the image dir by deleteDraft.
	 */
	public long insertEffect(Thumbnail effectEntity) {
		long effectId = -1;
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(DRAFT_ID_COLUMN, effectEntity.draftId);
			contentValues.put(TRANSITION_ID_COLUMN, effectEntity.transitionId);
			contentValues.put(IMAGE_PATH_COLUMN, effectEntity.path);
			contentValues.put(DURATION_COLUMN, effectEntity.duration);
			contentValues.put(FILTER_COLUMN, effectEntity.filter);
			effectId = database.insert(EFFECTS_TABLE, null, contentValues);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG, "Error while trying to add call to database");
			return -1;
		} finally {
			database.endTransaction();			
		}
		return effectId;
	}
	/**
	 * Rewrites every draft column for the row matching draftEntity.id and returns the number of
	 * rows changed, 0 when the id is missing, or -1 when the update throws.
	 */
	public int updateDraft(MediaRecord draftEntity) {
		int draftUpdatedCount = -1;
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(VIDEO_RATIO_COLUMN, draftEntity.videoRatio);
			contentValues.put(DURATION_COLUMN, draftEntity.duration);
			contentValues.put(FRAME_POSITION_COLUMN, draftEntity.framePosition);
			contentValues.put(BACKGROUND_COLUMN, draftEntity.backgroundPath);
			contentValues.put(RADIUS_BLUR_COLUMN, draftEntity.blurRadius);
			contentValues.put(IMAGE_PREVIEW_COLUMN, draftEntity.path);
			contentValues.put(CREATED_AT_COLUMN, draftEntity.timestamp);
			draftUpdatedCount = database.update(DRAFTS_TABLE, contentValues,
					ID_COLUMN + "=?",
					new String[] { String.valueOf(draftEntity.id) });
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG, "Error while trying to update call from database");
		} finally {
			database.endTransaction();			
		}
		return draftUpdatedCount;
	}
	/**
	 * Changes only title and path of the row with videoEntity.id, then passes the new entity and
	 * oldPath to MediaUtils by type.
	 */
	public int updateVideo(Context context, MediaFile videoEntity, String oldPath) {
		int videoUpdatedCount = -1;
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(TITLE_COLUMN, videoEntity.title);
			contentValues.put(PATH_COLUMN, videoEntity.path);
			videoUpdatedCount = database.update(VIDEOS_TABLE, contentValues,
					ID_COLUMN + "=?",
					new String[] { String.valueOf(videoEntity.id) });
			// Marked before MediaUtils runs, so a failure there is logged but the row change is
			// still committed and the count returned.
			database.setTransactionSuccessful();
			if(videoEntity.type == TYPE_VIDEO){
				MediaUtils.updateVideoMedia(context, videoEntity, oldPath);				
			}else{
				MediaUtils.updateImageMedia(context, videoEntity, oldPath);				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG, "Error while trying to update call from database");
		} finally {
			database.endTransaction();			
		}
		return videoUpdatedCount;
	}
	/**
	 * Returns the number of rows removed, 0 for an unknown id, or -1 when the delete throws; the
	 * exception is logged but not printed.
	 */
	public int deleteVideo(Context context, MediaFile videoEntity) {
		int videoUpdatedCount = -1;
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();
		try {
			videoUpdatedCount = database.delete(VIDEOS_TABLE, ID_COLUMN
					+ "=?", new String[] { String.valueOf(videoEntity.id)
					});
			// The row delete is committed even if the MediaUtils call below throws.
			database.setTransactionSuccessful();
			if(videoEntity.type == TYPE_VIDEO){
				MediaUtils.deleteMediaFile(context, videoEntity.path);				
			}else{
				MediaUtils.deleteMediaEntry(context, videoEntity.path);				
			}
		} catch (Exception e) {
			Logger.logError(TAG, "Error while trying to update call from database");
		} finally {
			database.endTransaction();			
		}
		return videoUpdatedCount;
	}
	/**
	 * Effects are read first in their own transaction, so only effects whose file still exists are
	 * seen here.
	 */
	public int deleteDraft(int draftId) {
		List<Thumbnail> effects = getEffectsByDraft(draftId);
		String dirImage = MediaUtils.getImageDir();
		// remove images the app created for this draft
		for(Thumbnail entity:effects){
			// Only files inside MediaUtils.getImageDir are removed; effect images from elsewhere
			// on storage are left on disk.
			if(entity.path.startsWith(dirImage)){
				File file = new File(entity.path);
				if(file.exists()){
					file.delete();
				}
			}
				
		}
		// The files above are already gone before this transaction starts, and a rollback below
		// does not bring them back.
		int draftUpdatedCount = -1;
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();
		try {
			// The draft, its effects and its musics are removed in one transaction, so either all
			// three deletes commit or none; the returned count covers the drafts table only.
			draftUpdatedCount = database.delete(DRAFTS_TABLE, ID_COLUMN
					+ "=?", new String[] { String.valueOf(draftId)
					});
			database.delete(EFFECTS_TABLE, DRAFT_ID_COLUMN
					+ "=?", new String[] { String.valueOf(draftId)
					});
			database.delete(MUSICS_TABLE, DRAFT_ID_COLUMN
					+ "=?", new String[] { String.valueOf(draftId)
					});
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.logError(TAG, "Error while trying to update call from database");
		} finally {
			database.endTransaction();			
		}
		return draftUpdatedCount;
	}
	/**
	 * Removes every effect row for the draft without touching image files, unlike deleteDraft.
	 */
	public int deleteEffectsByDraft(int draftId) {
		
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();
		try {
			database.delete(EFFECTS_TABLE, DRAFT_ID_COLUMN
					+ "=?", new String[] { String.valueOf(draftId)
					});
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.logError(TAG, "Error while trying to update call from database");
		} finally {
			database.endTransaction();			
		}
		return -1;
	}
	/**
	 * Removes every music row for the draft; audio files on disk are not touched.
	 */
	public int deleteMusicsByDraft(int draftId) {
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();
		try {
			database.delete(MUSICS_TABLE, DRAFT_ID_COLUMN
					+ "=?", new String[] { String.valueOf(draftId)
					});
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.logError(TAG, "Error while trying to update call from database");
		} finally {
			database.endTransaction();			
		}
		return -1;
	}

	/**
	 * Reads columns by name, so column order in the table doesn't matter; a null cursor gives
	 * null.
	 */
	private MediaFile cursorToVideo(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		int id = cursor.getInt(cursor
				.getColumnIndex(ID_COLUMN));
		String title = cursor
				.getString(cursor.getColumnIndex(TITLE_COLUMN));
		String path = cursor.getString(cursor
				.getColumnIndex(PATH_COLUMN));
		long duration = cursor.getLong(cursor
				.getColumnIndex(DURATION_COLUMN));
		String resolution = cursor.getString(cursor
				.getColumnIndex(RESOLUTION_COLUMN));
		long createdAt = cursor.getLong(cursor
				.getColumnIndex(CREATED_AT_COLUMN));
		// values stored in seconds are turned into milliseconds
		if(String.valueOf(createdAt).length() < 13){
			// For example 1234567890 has 10 digits and becomes 1234567890000, while a 13-digit
			// value is left as it is.
			createdAt *=1000;
		}
		int typeFile = cursor.getInt(cursor
				.getColumnIndex(TYPE_FILE_COLUMN));
		return new MediaFile(id, title, path,
				duration, resolution, createdAt, typeFile);
	}
	
	/**
	 * Maps the current row to a Clip; the constructor takes draftId last, after the start and end
	 * times.
	 */
	private Clip cursorToMusic(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		int musicId = cursor.getInt(cursor
				.getColumnIndex(ID_COLUMN));
		int draftId = cursor.getInt(cursor
				.getColumnIndex(DRAFT_ID_COLUMN));
		String title = cursor
				.getString(cursor.getColumnIndex(TITLE_COLUMN));
		String path = cursor.getString(cursor
				.getColumnIndex(PATH_COLUMN));
		long startTime = cursor.getLong(cursor
				.getColumnIndex(START_TIME_COLUMN));
		long endTime = cursor.getLong(cursor
				.getColumnIndex(END_TIME_COLUMN));

		return new Clip(musicId, title, path,
				startTime, endTime, draftId);
	}
	
	/**
	 * Maps the current row to a Thumbnail; the image_path column fills the path field that callers
	 * check on disk.
	 */
	private Thumbnail cursorToEffect(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		int effectId = cursor.getInt(cursor
				.getColumnIndex(ID_COLUMN));
		int draftId = cursor.getInt(cursor
				.getColumnIndex(DRAFT_ID_COLUMN));
		String path = cursor.getString(cursor
				.getColumnIndex(IMAGE_PATH_COLUMN));

		int transitionId = cursor.getInt(cursor
				.getColumnIndex(TRANSITION_ID_COLUMN));
		long duration = cursor.getLong(cursor
				.getColumnIndex(DURATION_COLUMN));
		int filter = cursor.getInt(cursor
				.getColumnIndex(FILTER_COLUMN));
		return new Thumbnail(effectId, draftId, 
				transitionId, path, duration, filter);
	}
	
	/**
	 * Maps the current row to a MediaRecord; image_preview becomes the preview path and created_at
	 * is returned without the seconds check used for videos.
	 */
	private MediaRecord cursorToDraft(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		int id = cursor.getInt(cursor
				.getColumnIndex(ID_COLUMN));
		int videoRatio = cursor.getInt(cursor
				.getColumnIndex(VIDEO_RATIO_COLUMN));
		long duration = cursor.getLong(cursor
				.getColumnIndex(DURATION_COLUMN));
		int framePosition = cursor.getInt(cursor
				.getColumnIndex(FRAME_POSITION_COLUMN));
		String background = cursor.getString(cursor
				.getColumnIndex(BACKGROUND_COLUMN));
		int radiusBlur = cursor.getInt(cursor
				.getColumnIndex(RADIUS_BLUR_COLUMN));
		String imagePreview = cursor.getString(cursor
				.getColumnIndex(IMAGE_PREVIEW_COLUMN));
		long createdAt = cursor.getLong(cursor
				.getColumnIndex(CREATED_AT_COLUMN));
		return new MediaRecord(id, videoRatio, duration, framePosition, 
						background, radiusBlur, imagePreview, createdAt);
	}
}
