/*
 * Each execute does one status-page fetch. doInBackground reads and parses the page off the main
 * thread and records an error code in a field. onPostExecute then reports on the main thread,
 * calling onError first whenever the result is the shared empty one.
 */
package com.elravia.new_music_marwa_loud;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the status page of a live stream's server, /7.html on the stream's host and port, and
 * hands its figures to the listener. The page's body text is "current listeners,status,peak
 * listeners,max listeners,unique listeners,bitrate,song title".
 */
public class Downloader extends MetadataTask<String, DownloadResult> {
	/**
	 * Gets a Downloader's result on the main thread. When the page can't be had (code -1) or can't
	 * be read (code -3), onError gets the stream's url and then onResult gets DownloadResult.empty().
	 */
	public interface ResultListener {
		void onResult(DownloadResult result);

		void onError(String url, int code);
	}

	private final ResultListener listener;
	private String url;
	private int error;

	public Downloader(final ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(final String... urls) {
		url = urls[0];
		// The absolute path "/7.html" replaces the stream url's path but keeps its scheme, host
		// and port.
		try (InputStream in = new URL(new URL(url), "/7.html").openStream()) {
			// The "\\A" delimiter reads the whole body as one token. The limit of 7 keeps commas
			// inside the title: "5,1,9,50,4,128,A, B" gives "A, B". Missing fields, a non-number
			// or an empty body throw a RuntimeException, which sets code -3.
			final String[] v = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("<[^>]*>", "").trim().split(",", 7);
			return new DownloadResult(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]),
					Integer.parseInt(v[3]), Integer.parseInt(v[4]), Integer.parseInt(v[5]), v[6]);
		} catch (IOException e) {
			error = -1;
		} catch (RuntimeException e) {
			error = -3;
		}
		return DownloadResult.empty();
	}

	@Override
	protected void onPostExecute(final DownloadResult result) {
		if (result == DownloadResult.empty()) {
			listener.onError(url, error);
		}
		listener.onResult(result);
	}
}
