/*
 * Opens a document stored under the event assets, downloading it first when the file is missing or
 * empty. openDocument either shows the document at once or packs its parameters into arguments and
 * shows this dialog. onCreate starts a background copy of the URL into the file. When the copy
 * finishes, the dialog closes and showDocument passes a FileProvider URI to a viewer or to an
 * ACTION_SEND e-mail intent.
 */
package com.meldavo.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;

import com.meldavo.MultiEventsApplication;
import com.meldavo.service.HttpsNetworkManager;

import java.io.File;

/**
 * Progress dialog shown while a document is downloaded into the event assets; once stored, the
 * document is opened with a viewer or attached to an e-mail.
 */
public class DocumentDownloadProgressFragment extends DialogFragment {

	/** Authority of the FileProvider that hands stored documents to other apps. */
	public static final String FILE_PROVIDER_AUTHORITY = "com.meldavo.fileprovider";

	/**
	 * Opens the document stored at localPath (relative to the event assets; '?', '%' and ':' are
	 * dropped as FragmentUtils does), downloading it from url first when it is not there yet.
	 */
	public static void openDocument(FragmentActivity activity, String title, String url,
			String localPath, String mimeType, boolean attachToEmail) {
		// Stripping those characters turns a localPath such as "docs/a?b:c.pdf" into
		// "docs/abc.pdf" before it is placed under the assets path.
		File file = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(),
				localPath.replace("?", "").replace("%", "").replace(":", ""));
		// length() is 0 both for a missing file and for an empty one, so either case leads to a
		// download.
		if (file.length() > 0) {
			showDocument(activity, title, file, mimeType, attachToEmail);
			return;
		}
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("url", url);
		// The absolute path is stored, so onCreate can rebuild the same File without recomputing
		// the asset location.
		arguments.putString("path", file.getAbsolutePath());
		arguments.putString("mimeType", mimeType);
		arguments.putBoolean("attachToEmail", attachToEmail);
		DocumentDownloadProgressFragment fragment = new DocumentDownloadProgressFragment();
		fragment.setArguments(arguments);
		fragment.show(activity.getSupportFragmentManager(), "document_download");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment is not recreated on rotation, so onCreate, and with it the download,
		// runs once per dialog.
		setRetainInstance(true);
		final File file = new File(getArguments().getString("path"));
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The parent folders are created first, because the download writes straight
					// into the file.
					file.getParentFile().mkdirs();
					// Any exception, network or IO, makes the task return false; the dialog then
					// closes and nothing is opened.
					HttpsNetworkManager.copyUrlToFile(getArguments().getString("url"), file);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean downloaded) {
				FragmentActivity activity = getActivity();
				// The activity is captured before the dialog is dismissed.
				// dismissAllowingStateLoss avoids a state-loss exception when the download ends
				// after the activity has saved its state.
				dismissAllowingStateLoss();
				// An activity that is gone by the time the download finishes gets nothing, though
				// the downloaded file stays for the next openDocument.
				if (downloaded && activity != null) {
					showDocument(activity, getArguments().getString("title"), file,
							getArguments().getString("mimeType"), getArguments().getBoolean("attachToEmail"));
				}
			}
		}.execute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getArguments().getString("title"));
		dialog.setIndeterminate(true);
		return dialog;
	}

	private static void showDocument(Context context, String title, File file, String mimeType,
			boolean attachToEmail) {
		// The authority must match the provider declared for the app, or getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
		Intent intent;
		if (attachToEmail) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
		}
		// The read grant lets the receiving app open the content URI without access to the app's
		// files.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
