/*
 * Resolves an image URL to a Bitmap by trying, in order, a non-empty file in the app-private
 * "images" directory, a bundled asset at the same relative path, and finally a download. loadImage
 * turns the URL into a relative path, and downloadBitmap writes to that same file, so a later call
 * finds it in the cache. A downloaded result reaches the caller through a Handler message, and in
 * background mode loadImage itself returns null.
 */
package com.meldavo.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.meldavo.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Caches images as files under the app-private "images" directory, keyed by a path derived from
 * the URL, and downloads only when neither a non-empty cached file nor a bundled asset of that
 * path exists.
 */
public class LoadImageManager {
	/**
	 * Sent as message.what with no payload when the file cannot be decoded or the download throws,
	 * so the caller's id is not included.
	 */
	public static final int LOADING_IMAGE_ERROR = 101;
	/**
	 * Sent as message.what with the Bitmap in obj, the caller's id in arg1 and the original URL
	 * under "url" in the data Bundle.
	 */
	public static final int LOADING_IMAGE_SUCCESS = 102;

	/**
	 * Returns a Bitmap directly from the cache or the assets. On a miss it downloads on the
	 * calling thread, or starts a thread and returns null so the result arrives only through
	 * mHandler. Also returns null for a null URL or for a path outside the images directory.
	 */
	public static Bitmap loadImage(final Context context, String url,
			final Handler mHandler, final int id, boolean runInNewThread) {
		if (url == null) {
			return null;
		}
		// The download uses the original URL, the local file name is derived from it
		final String originalUrl = url;

		String extension = MimeTypeMap.getFileExtensionFromUrl("file://" + url);
		extension = extension.toLowerCase();
		url = url.replace("?", "");
		url = url.replace("%", "");
		url = url.replace(":", "");
		// The extension is always appended, even when already present: "/img/a.png" becomes
		// "/img/a.png.png".
		url += "." + extension.toLowerCase();

		final String imagePath = url;

		final File imagesDirectory = context.getDir("images", Context.MODE_PRIVATE);
		final File privateFile = new File(imagesDirectory, imagePath);
		try {
			// Canonical paths catch ".." segments that would resolve outside the images directory.
			// A canonicalization failure is treated the same way.
			if (!isInsideDirectory(imagesDirectory, privateFile)) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			if (privateFile.exists()) {
				// A zero-length file is deleted and treated as a miss, which goes straight to the
				// download without checking the assets.
				if (privateFile.length() > 0) {
					return Utils.getDecodedBitmapFromFile(privateFile
							.getAbsolutePath());
				} else {
					Utils.deleteFile(privateFile);
				}
			} else {
				String strippedImagePath = imagePath.substring(imagePath
						.lastIndexOf("/") + 1);

				// For "/img/a.png.png" the asset directory is "img" and the name looked up is
				// "a.png.png".
				String localImagePath = imagePath.substring(1,
						imagePath.lastIndexOf("/"));
				String[] files = context.getAssets().list(localImagePath);

				// Arrays.binarySearch only finds an entry reliably in a sorted array, so this
				// depends on the order that AssetManager.list returns.
				if (Arrays.binarySearch(files, strippedImagePath) >= 0) {
					// The bundled asset is read through the asset manager, not as a file path.
					try (InputStream asset = context.getAssets().open(imagePath.substring(1))) {
						return BitmapFactory.decodeStream(asset);
					}
				}
			}
		} catch (IOException e) {
			// An IOException while listing or opening assets falls through to the download.
			e.printStackTrace();
		}
		Runnable downloadBitmapRunnable = new Runnable() {

			@Override
			public void run() {
				downloadBitmap(context, privateFile, originalUrl, mHandler, id);
			}

		};
		if (runInNewThread) {
			Thread loadItem = new Thread(downloadBitmapRunnable);
			loadItem.start();
		} else {
			return downloadBitmap(context, privateFile, originalUrl, mHandler, id);
		}
		return null;

	}

	public static Bitmap downloadBitmap(final Context context,
			final File privateFile, String url, final Handler mHandler,
			final int id) {
		Bitmap image = null;
		try {

			privateFile.getParentFile().mkdirs();
			// With neither Wi-Fi nor a mobile connection the copy is skipped, and decoding then
			// reads whatever is already in the file.
			if (Utils.isWifiConnected(context)
					|| Utils.is3GConnected(context)) {
				HttpsNetworkManager.copyUrlToFile(url, privateFile);
			}

			// Decode Bitmap from file
			image = Utils.getDecodedBitmapFromFile(privateFile
					.getAbsolutePath());

			if (image != null) {
				Message message = Message.obtain();
				message.what = LOADING_IMAGE_SUCCESS;
				message.obj = image;
				message.arg1 = id;

				Bundle data = new Bundle();
				data.putString("url", url);
				message.setData(data);

				if (mHandler != null) {
					mHandler.sendMessage(message);
				}

			} else {
				// Deleting an undecodable file stops the next loadImage call from returning it
				// from the cache, so that call downloads again.
				Utils.deleteFile(privateFile);
				if (mHandler != null) {
					mHandler.sendEmptyMessage(LOADING_IMAGE_ERROR);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.deleteFile(privateFile);
			if (mHandler != null) {
				mHandler.sendEmptyMessage(LOADING_IMAGE_ERROR);
			}
		}
		return image;
	}

	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		// The trailing separator stops a sibling such as "images2" from matching the prefix
		// "images".
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

}
