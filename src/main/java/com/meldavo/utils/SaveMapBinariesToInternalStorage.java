/*
 * Writes map binaries stored as blobs on location rows to files under the app's external event
 * assets path. Run as an AsyncTask, it exports either the image column pair or the PDF column pair
 * for every location, chosen by Utils.showMapsImages. The two public methods can also be called
 * directly with a location UUID to export one row. Each file name comes from the row's full URL,
 * and writeBinaryDataToFile refuses any path that resolves outside the base directory.
 */
package com.meldavo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveMapBinariesToInternalStorage extends AsyncTask<Void, Void, Long> {
	
	/**
	 * Used only in doInBackground, for database and content resolver access.
	 */
	Context context;

	public SaveMapBinariesToInternalStorage(Context context) {
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected Long doInBackground(Void... params) {
		// Each run exports just one of the two sets.
		if (Utils.showMapsImages()) {
			downloadMapImageBinaries(context, null);
		} else {
			downloadMapPdfBinaries(context, null);
		}
		// The Long result is always null, and onPostExecute only logs.
		return null;
	}
	
	@Override
	protected void onPostExecute(Long result) {
		System.out.println("Save map binaries to disk: Finished!");
	}
	
	/**
	 * Returns true when the single-row lookup found a row, or when the cursor for all rows was
	 * obtained, even with zero rows. Write IOExceptions are swallowed in writeBinaryToFile, so
	 * failed writes still give true. Returns false when nothing matched or an exception reached
	 * the catch here.
	 */
	public static boolean downloadMapImageBinaries(Context context, String locationUuid) {
		Cursor locationImageCursor = null;
		boolean isDownloadSuccessful = false;
		
		try {
			String[] projection = new String[] { 
					EntityColumns.MEG_BB10_IMAGE_FULL_URL, EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY}; 
			// Rows without a stored binary are filtered out in SQL, so only rows with a non-null
			// blob are written.
			String whereClause =
					EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY + " not null";
			
			if (locationUuid != null) {
				// Single quotes in the UUID are doubled to keep it inside the SQL literal.
				String locationUuidQuery = " and " + EntityColumns.UUID + " = '" + locationUuid.replace("'", "''") + "'";
				whereClause = whereClause.concat(locationUuidQuery);
				// A null projection reads every column, so both named columns are present in
				// values.
				ContentValues values = DatabaseUtils.getFirstRowValues(context,
						DatabaseEntityHelper.DatabaseEntityAliases.LOCATION, null, whereClause, null);
				
				if (values != null) {
					String locationPngFullUrl = values.getAsString(EntityColumns.MEG_BB10_IMAGE_FULL_URL);
					byte[] locationPngBinary = values.getAsByteArray(EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY);
					
					writeBinaryToFile(locationPngBinary, locationPngFullUrl);
					isDownloadSuccessful = true;
				}
			} else {
				locationImageCursor = context.getContentResolver().query(
						DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION), 
						projection, whereClause, null, null);

				if (locationImageCursor != null) {
					while (locationImageCursor.moveToNext()) {
						// Indexes 0 and 1 follow the column order in projection.
						String locationPngFullUrl = locationImageCursor.getString(0);
						byte[] locationPngBinary = locationImageCursor.getBlob(1);
						
						writeBinaryToFile(locationPngBinary, locationPngFullUrl);					
					}
					// The cursor is closed here on success and in the catch block on failure.
					locationImageCursor.close();
					isDownloadSuccessful = true;
				}
			}
		} catch (Exception e) {
			if(locationImageCursor != null) {
				locationImageCursor.close();
			}
			e.printStackTrace();
		}
		return isDownloadSuccessful;
	}
	
	/**
	 * Same flow and return rules as downloadMapImageBinaries, using the original map URL and its
	 * binary column in place of the image pair.
	 */
	public static boolean downloadMapPdfBinaries(Context context, String locationUuid) {
		Cursor locationPdfCursor = null;
		boolean isDownloadSuccessful = false;
		
		try {
			String[] projection = new String[] { 
					EntityColumns.MAP_ORIGINAL_FULL_URL, EntityColumns.MAP_ORIGINAL_FULL_URL_BINARY}; 
			String whereClause =
					EntityColumns.MAP_ORIGINAL_FULL_URL_BINARY + " not null";
			
			if (locationUuid != null) {
				String locationUuidQuery = " and " + EntityColumns.UUID + " = '" + locationUuid.replace("'", "''") + "'";
				whereClause = whereClause.concat(locationUuidQuery);
				ContentValues values = DatabaseUtils.getFirstRowValues(context,
						DatabaseEntityHelper.DatabaseEntityAliases.LOCATION, null, whereClause, null);
				
				if (values != null) {
					String locationPdfFullUrl = values.getAsString(EntityColumns.MAP_ORIGINAL_FULL_URL);
					byte[] locationPdfBinary = values.getAsByteArray(EntityColumns.MAP_ORIGINAL_FULL_URL_BINARY);
					
					writeBinaryToFile(locationPdfBinary, locationPdfFullUrl);
					isDownloadSuccessful = true;
				}
			} else {
				locationPdfCursor = context.getContentResolver().query(
						DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION), 
						projection, whereClause, null, null);

				if (locationPdfCursor != null) {
					while (locationPdfCursor.moveToNext()) {
						String locationPdfFullUrl = locationPdfCursor.getString(0);
						byte[] locationPdfBinary = locationPdfCursor.getBlob(1);
						
						writeBinaryToFile(locationPdfBinary, locationPdfFullUrl);					
					}
					locationPdfCursor.close();
					isDownloadSuccessful = true;
				}
			}
		} catch (Exception e) {
			if(locationPdfCursor != null) {
				locationPdfCursor.close();
			}
			e.printStackTrace();
		}
		return isDownloadSuccessful;
	}
	
	private static void writeBinaryToFile(byte[] binaryBytes, String fileFullUrl) {
		if(!TextUtils.isEmpty(fileFullUrl) && binaryBytes != null) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(fileFullUrl);
			extension = extension.toLowerCase();
			fileFullUrl = fileFullUrl.replace("?", "");
			fileFullUrl = fileFullUrl.replace(":", "");
			fileFullUrl = fileFullUrl.replace("%", "");
			fileFullUrl += "." + extension.toLowerCase();

			try {
				writeBinaryDataToFile(binaryBytes, fileFullUrl);
			} catch (IOException e) {
				// A failed write is only logged, so the download methods still report success.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Resolves relativePath against the external assets directory and writes binaryData there.
	 * Throws IOException when the canonical path leaves that directory.
	 */
	public static void writeBinaryDataToFile(byte[] binaryData, String relativePath) throws IOException {
		File baseDirectory = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath());
		File file = new File(baseDirectory, relativePath);
		if (!isInsideDirectory(baseDirectory, file)) {
			throw new IOException("Path outside of base directory: " + relativePath);
		}

		// For a missing or empty file the parent directories are created first, so the stream can
		// open the file.
		if (!file.exists() || file.length() == 0) {
			file.getParentFile().mkdirs();

			if (file.isDirectory()) {
				file.createNewFile();
			}
		}

		// An existing file is overwritten in full.
		try (FileOutputStream fos = new FileOutputStream(file.getAbsolutePath())) {
			fos.write(binaryData);
			fos.close();
		}
	}

	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		// The trailing separator stops a sibling directory whose name extends the base name from
		// matching the prefix.
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

}
