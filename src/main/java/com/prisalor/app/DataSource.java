/*
 * Sends HTTP requests to paths under the base URL held in the server_url resource and returns the
 * body as UTF-8 text. A lazily created instance offers a blocking GET that returns null on
 * failure, plus a non-blocking GET and form POST that run on an AsyncTask and report to an
 * AsyncCallback. All three end in request(), which treats any status other than 200 as an
 * IOException.
 */
package com.prisalor.app;

import android.os.AsyncTask;

import com.prisalor.api.error.ErrorEntity;
import com.prisalor.layout.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Requests to the app's server, whose base URL is the server_url resource.
 */
public class DataSource {

    private static DataSource sInstance;

    public static DataSource getInstance() {
        if (sInstance == null) {
            sInstance = new DataSource();
        }

        return sInstance;
    }

    /**
     * Blocking GET of the url.
     * @return the answer's body, or null when the request failed
     */
    public String getData(final String url) {
        try {
            // Blocks for the whole exchange; an error status or an I/O failure is printed and
            // becomes null.
            return request(url, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void getData(final AsyncCallback<String> callback, final String url) {
        requestInBackground(callback, url, null);
    }

    public void postData(final AsyncCallback<String> callback, final String url, final Map<String, String> params) {
        // Builds the body by joining entries with & in the map's iteration order, e.g. {a=1, b=x
        // y} gives a=1&b=x+y.
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append("&");
                }
                // Only the value is encoded, the key goes in as is; a null value becomes the text
                // null through String.valueOf.
                form.append(param.getKey()).append("=").append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is a charset every Java platform must support, so the encoding exception is
            // not expected here.
            throw new IllegalStateException(e);
        }
        requestInBackground(callback, url, form.toString());
    }

    // the request runs in the background, the callback gets its answer on the main thread
    private void requestInBackground(final AsyncCallback<String> callback, final String url, final String form) {
        // The result type is Object so that one value can carry either the body String or the
        // IOException from the worker thread to onPostExecute.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return request(url, form);
                } catch (IOException e) {
                    // Returned rather than thrown, so the failure reaches onPostExecute instead of
                    // escaping the worker thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // request never returns null, so anything that is not a String is the IOException
                // returned by doInBackground.
                if (result instanceof String) {
                    callback.onResult((String) result);
                } else {
                    IOException exception = (IOException) result;
                    callback.onError(new ErrorEntity(exception.getMessage()), exception);
                }
            }
        }.execute();
    }

    private String request(final String url, final String form) throws IOException {
        // The url is appended to the base as plain text, so it has to carry whatever separator the
        // join needs.
        String baseUrl = AppCore.getInstance().getString(R.string.server_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + url).openConnection();
        try {
            // Setting doOutput makes HttpURLConnection send a POST; without a form the request
            // stays a GET.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(form.getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // Only 200 counts as success; a 204, say, becomes IOException("HTTP 204").
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                body.write(buffer, 0, read);
            }
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }
}
