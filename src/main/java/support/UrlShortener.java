package support;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Creates a short URL through the Google URL Shortener. Returns an empty string on failure.
 */
public class UrlShortener {
	/** System property naming the shortener endpoint; the start and tests point it at the local service. */
	public static final String URL_SETTING = "urlshortener.url";

	/**
	 * POSTs longUrl as a form field and returns shortUrl from the JSON reply. Only
	 * ClientProtocolException and IOException give "". A reply without shortUrl gives null, and
	 * other exceptions propagate.
	 */
	public static String shortenUrl(String longUrl) {
		// create a new http client
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(System.getProperty(URL_SETTING, "https://www.googleapis.com/urlshortener/v1/url"));

		try {
			// prepare the POST data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("longUrl", longUrl));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// execute the POST and get the response
			HttpResponse response = httpclient.execute(httppost);

			// read the raw response entity into a string
			String serverResponse = readStream(response.getEntity().getContent()).toString();

			// parse the JSON response into a response object
			ShortUrlResponse responseObject = new Gson().fromJson(serverResponse, ShortUrlResponse.class);

			// the shortUrl is part of the response object
			return responseObject.shortUrl;

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			// closes the connection and its response stream
			httpclient.getConnectionManager().shutdown();
		}

		return "";
	}

	// function to read in the response text to a string
	private static StringBuilder readStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Decodes with the platform default charset.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line;
		// readLine drops line breaks, so lines are joined with no separator. This is harmless for
		// JSON.
		while ((line = rd.readLine()) != null) {
			sb.append(line);
		}
		return sb;
	}

	/**
	 * Class definition for the expected JSON response for a shortened URL. After the raw json response has been read
	 * into a string we use GSON to parse that content into this object
	 * 
	 */
	public class ShortUrlResponse {
		/**
		 * Gson fills these fields by matching JSON key names.
		 */
		public String shortUrl;
		public String kind;
		public String longUrl;
	}

}
