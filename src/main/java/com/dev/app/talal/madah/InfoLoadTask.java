package com.dev.app.talal.madah;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the Shoutcast server of a live stream's URL. The listener gets
 * onError with the URL and a code when that fails, then onLoaded with the status, or null.
 */
public class InfoLoadTask extends TrackInfoTask<String, LoadResult>
{
	/** The server answered with no status line. */
	public static final int ERROR_BAD_RESPONSE = -1;
	/** The server could not be reached. */
	public static final int ERROR_NO_CONNECTION = -2;
	/** The stream's URL is not a valid URL. */
	public static final int ERROR_BAD_URL = -3;

	private static final int TIMEOUT_MILLIS = 15000;

	public interface ResultListener
	{
		void onLoaded(LoadResult result);

		void onError(String url, int code);
	}

	private final ResultListener listener;
	private String url;
	private int errorCode;

	public InfoLoadTask(ResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(String... params)
	{
		url = params[0];
		HttpURLConnection connection = null;
		try
		{
			URL streamUrl = new URL(url);
			connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
			// Shoutcast serves the status page to browsers only; anyone else gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				// One line: <html>...<body>current,status,peak,max,unique,bitrate,song title</body></html>
				String line = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine();
				String[] fields = (line != null ? Html.fromHtml(line).toString().trim().split(",", 7) : new String[0]);
				if (fields.length == 7)
				{
					return new LoadResult(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
						Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
				}
			}
			errorCode = ERROR_BAD_RESPONSE;
		}
		catch (MalformedURLException e)
		{
			errorCode = ERROR_BAD_URL;
		}
		catch (NumberFormatException e)
		{
			errorCode = ERROR_BAD_RESPONSE;
		}
		catch (IOException e)
		{
			errorCode = ERROR_NO_CONNECTION;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(LoadResult result)
	{
		if (result == null)
		{
			listener.onError(url, errorCode);
		}
		listener.onLoaded(result);
	}
}
