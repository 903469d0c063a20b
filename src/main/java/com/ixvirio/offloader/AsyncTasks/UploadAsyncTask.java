/*
 * Zips the hotspot service's current log file and a fixed-named text file from the external
 * storage root into one archive, then offers that archive through a send chooser, all from a
 * background task. doInBackground creates the archive with zip and then hands it to
 * emailCompressedLogFile, which starts the chooser from the fragment. Failures reach the user as
 * toasts, which are posted to the fragment's activity on the UI thread. onPostExecute only logs,
 * and only when a size came back.
 */
package com.ixvirio.offloader.AsyncTasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UploadAsyncTask extends AsyncTask<String, Integer, Double> {

	static final String TAG = "UploadAsyncTask";
	final Fragment mFragment;
	
	public UploadAsyncTask(Fragment fragment) {
		this.mFragment = fragment;
	}

	/**
	 * Each input becomes a flat entry named by its base name alone. The copy loop writes exactly
	 * the count each read returns, at most BUFFER bytes at a time, so a 25000-byte file goes out
	 * as 10000, 10000 and 5000.
	 */
	public void zip(File _files[], File zipFileName) throws IOException {
		  File destFile = zipFileName;
		  try {
		   BufferedInputStream origin = null;
		   FileOutputStream dest = new FileOutputStream(destFile);
		   ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		   byte data[] = new byte[BUFFER];

		   for(int i = 0; i < _files.length; i++) {
		    Log.v("Compress", "Adding: " + _files[i]);
		    FileInputStream fi = new FileInputStream(_files[i]);
		    origin = new BufferedInputStream(fi, BUFFER);

		    ZipEntry entry = new ZipEntry(_files[i].getName());
		    out.putNextEntry(entry);
		    int count;

		    while ((count = origin.read(data, 0, BUFFER)) != -1) {
		     out.write(data, 0, count);
		    }
		    origin.close();
		   }

		   // Closing the stream writes the zip's central directory; without it the archive cannot
		   // be read.
		   out.close();
		  } catch(Exception e) {
		   e.printStackTrace();
		   // The exception is rethrown after printing, so doInBackground's catch still logs it and
		   // shows the failure toast.
		   throw e;
		  }

		 }

	/**
	 * The subject carries the current date and time. The body gives the size in whole KB by
	 * integer division, so a 2047-byte archive shows as 1 KB. The method always returns true once
	 * the chooser is started.
	 */
	private boolean emailCompressedLogFile(File compressedLogFile) {
		String mimeType = "text/plain";
		String defaultRecipient = "eng@mail.example";
		String additionalRecipient = "qa@mail.example";
		String subjectLine = String.format("Client Diagnostic Log - %s", new Date());
		String messageBody = String.format("<Problem Description Goes Here>\n\nAttached Log Name: %s, Log Size: %d KB",
				compressedLogFile.getName(), compressedLogFile.length() / 1024);
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { defaultRecipient, additionalRecipient });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectLine);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
		if (compressedLogFile != null) {
			Uri uri = Uri.fromFile(compressedLogFile);
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		}
		// Starting from the fragment requires the fragment to be attached to an activity when this
		// runs.
		mFragment.startActivity(Intent.createChooser(intent, "Send logs ..."));
		return true;
	}
	
	private static final int BUFFER = 10000;

	/**
	 * A toast must be shown on the UI thread, and doInBackground runs off it, so the toast is
	 * posted through the activity.
	 */
	private void showToastOnUiThread(final String msg) {
		final Activity activity = mFragment.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	protected Double doInBackground(String... params) {
		try {
			if(HotspotService.getInstance() != null) {				
				String logFileName =  HotspotService.getInstance().getLogFileName();
				File root = Environment.getExternalStorageDirectory();
				File compressedFile = new File(root, "logs.zip");
				// Any archive left from an earlier run is removed before the new one is written.
				if(compressedFile.exists()) {
					compressedFile.delete();
				}
				// Both files are read from the external storage root; if one is missing, opening
				// it throws, zipping stops there and nothing is mailed.
				File[] zipFiles = 
					{
						new File(root, logFileName),
						new File(root, "ds_eval_mode.txt")
					};
				zip(zipFiles, compressedFile);
				emailCompressedLogFile(compressedFile);
				return (double) compressedFile.length();
			} else {
				showToastOnUiThread("Hotspot service not available!");
			}
		}catch (Exception e) {
			// Failures from zipping or from starting the chooser all end here; the task then
			// returns null.
			Hotspot.hotspotLogStackTrace(TAG, e);
			showToastOnUiThread("Logs not sent!");
		}
	 // The result is the archive's size once it is handed to the mail app, else null.
	 return null;
	}
	@Override
	protected void onPostExecute(Double result){
		if (result != null) {
			Log.i(TAG, "Command sent");
		}
	}
	@Override
	protected void onProgressUpdate(Integer... progress){
		Log.i(TAG, "Progress =" + progress[0]);
	}

}
