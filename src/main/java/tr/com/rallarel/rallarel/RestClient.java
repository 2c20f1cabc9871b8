/*
 * Wraps one HttpURLConnection request. The caller sets the URL, adds headers, calls Execute, then
 * reads the status code and the body. Headers are sent in the order they were added. A 2xx
 * answer's body is read as UTF-8 line by line, with each line ending in a newline; any other
 * status leaves the body unread.
 */
package tr.com.rallarel.rallarel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls the tracking service over HTTP
 */
public class RestClient {

    public enum RequestMethod {
        GET
    }

    private String url;
    private Map<String, String> headers = new LinkedHashMap<String, String>();

    private int responseCode;
    private String response;

    public RestClient(String url) {
        this.url = url;
    }

    public void AddHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * 0 when nothing answered
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The body of a successful answer, else null
     */
    public String getResponse() {
        return response;
    }

    public void Execute(RequestMethod method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());

        for (Map.Entry<String, String> header : headers.entrySet())
            connection.setRequestProperty(header.getKey(), header.getValue());

        try {
            responseCode = connection.getResponseCode();

            // Integer division keeps only the status class, so every code from 200 to 299 reads
            // the body, while 404 gives 4 and skips it.
            if (responseCode / 100 == 2) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    body.append(line).append('\n');
                reader.close();
                response = body.toString();
            }
        } finally {
            // Runs even when getResponseCode or the read throws, so the connection is released
            // before the exception reaches the caller.
            connection.disconnect();
        }
    }
}
