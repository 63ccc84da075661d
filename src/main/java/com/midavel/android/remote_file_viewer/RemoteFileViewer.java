/*
 * A cache path is built from a name reduced to its last part. The file is downloaded in a
 * background task while progress is shown, and the UI thread then sends a view intent. A failed
 * download and a missing viewer app each lead to their own short toast.
 */
package com.midavel.android.remote_file_viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.concurrency.Async;
import com.midavel.android.net.NetUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a remote file (with the portal's cookies and certificates) into the cache directory and
 * opens it in an external viewer chosen by its MIME type, which reads it through the app's
 * FileProvider.
 */
public class RemoteFileViewer {
	private static final String CACHE_SUBDIRECTORY = "remote_files";

	public static void tryViewRemoteFile(final Activity activity, final String url, final String fileName) {
		// The same URL and name always give the same cache file, so a later view of it writes over
		// the earlier download.
		final File file = new File(new File(activity.getCacheDir(), CACHE_SUBDIRECTORY), localFileName(url, fileName));

		new Async.Task()
				.before(Utils::showOperationProgress)
				.action(() -> {
					// If download throws, view is never called and the failure goes to the task's
					// exception handler.
					download(url, file);
					// view may show a Toast, which needs a looper thread, so it runs on the UI
					// thread rather than in the background action.
					activity.runOnUiThread(() -> view(activity, file));
				})
				.after(Utils::hideOperationProgress)
				.onException(e -> Toast.makeText(activity, R.string.remote_file_download_failed, Toast.LENGTH_SHORT).show())
				.execute();
	}

	/**
	 * The name without any directory part, e.g. "../a/report.pdf" gives "report.pdf"; without a
	 * name, the last segment of the URL's path.
	 */
	private static String localFileName(String url, String fileName) {
		String name = fileName != null ? FilenameUtils.getName(fileName) : "";
		if (name.isEmpty()) {
			String lastSegment = Uri.parse(url).getLastPathSegment();
			name = lastSegment != null ? FilenameUtils.getName(lastSegment) : "";
		}
		// Neither the name nor the URL may give one, for example when the URL's path has no
		// segments; the fixed name "file" is then used.
		return name.isEmpty() ? "file" : name;
	}

	private static void download(String url, File file) {
		HttpURLConnection connection = null;
		try {
			// The connection comes from NetUtils and is disconnected in finally, whether the copy
			// succeeds or fails.
			connection = NetUtils.setupUrlConnection(new URL(url));
			connection.connect();
			final InputStream in = connection.getInputStream();
			// Commons IO creates missing parent directories, so the remote_files subdirectory need
			// not exist beforehand.
			FileUtils.copyInputStreamToFile(in, file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void view(Activity activity, File file) {
		// Lowercased for the MIME lookup: "Report.PDF" gives "pdf" and so application/pdf.
		final String extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
		final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		// An unknown extension gives a null type, and the intent is matched by the URI alone.
		final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
		viewIntent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		// Without this grant the receiving app could not read the content URI.
		viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(viewIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.remote_file_no_viewer, Toast.LENGTH_SHORT).show();
		}
	}
}
