/*
 * Uploads each file in a cache directory to a URL by HTTP POST, one file at a time, inside an
 * IntentService worker. onHandleIntent reads three string extras, checks them and parses the URL.
 * It then moves each file into the uploading directory, reads it as text, posts it and deletes it
 * on 200 or 400. Any other response or any exception moves the file back and ends the run, leaving
 * later files in place.
 */
package com.taltatia.analyticsuploader;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BackgroundUploader extends IntentService {
	private static String TAG = "com.taltatia.analyticsuploader.BackgroundUploader";

	public BackgroundUploader() {
		super("BackgroundUploader");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		String dataString = workIntent.getStringExtra("cacheDirectory");
		String uploadingString = workIntent.getStringExtra("uploadingDirectory");
		String urlString = workIntent.getStringExtra("url");
		Log.i(TAG, String.format("Received intent with %s %s %s", dataString, uploadingString, urlString));
		// All three extras must be non-empty; an empty one ends the call before any file is moved.
		if (dataString.isEmpty() || uploadingString.isEmpty() || urlString.isEmpty()) {
			Log.e(TAG, "Invalid arguments for intent");
			return;
		}

		// Parse the url
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Bad url");
			return;
		}

		// Check to see if the cache directory exists
		File cacheDirectory = new File(dataString);
		if (!cacheDirectory.exists()) {
			Log.w(TAG, "Cache directory missing");
			return;
		}

		// Enumerate the files in the cache directory
		File [] files = cacheDirectory.listFiles();
		for (int i = 0; i < files.length; i++) {
			// Move the file to the uploading directory
			File sourceFile = files[i];
			File destFile = new File(uploadingString + "/" + sourceFile.getName());
			try {
				// The file is moved before reading, so destFile is the copy that is posted, then
				// deleted or moved back.
				sourceFile.renameTo(destFile);

				// Read the contents of the file into memory
				StringBuilder stringBuilder = new StringBuilder();
				FileInputStream fin = new FileInputStream (destFile);
				try (BufferedReader input = new BufferedReader(new InputStreamReader(fin))) {
					String line = null;

					while ((line = input.readLine()) != null) {
						// readLine drops line terminators, so "a\r\nb" is posted as "a\nb\n".
						stringBuilder.append(line).append('\n');
					}
				}
				String fileContents = stringBuilder.toString();

				// Open the connection
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// A 3xx reply is not followed; it falls to the failure branch below.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// Length in bytes as encoded by the writer's default charset
				connection.setFixedLengthStreamingMode(fileContents.getBytes().length);

				OutputStreamWriter outWriter = new OutputStreamWriter(connection.getOutputStream());
				outWriter.write(fileContents);
				outWriter.close();

				int responseCode = connection.getResponseCode();
				connection.disconnect();

				Log.i(TAG, String.format("Got %d from %s", responseCode, urlString));
				// A 400 is dropped along with a 200, so such a file is not retried.
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
					destFile.delete();
				} else {
					// Couldn't upload, move the file back to the cache directory
					Log.w(TAG, "Failed to upload file");
					destFile.renameTo(sourceFile);
					return;
				}
			} catch (Exception e) {
				Log.w(TAG, "Failed to open connection");
				// Timeouts after 15000 ms land here too, restoring the file.
				destFile.renameTo(sourceFile);
				return;
			}
		}
	}
}
