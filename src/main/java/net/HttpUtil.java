/*
 * Sends form-encoded POST requests to the licence server and returns the reply as text. post runs
 * request on a new thread and blocks on its FutureTask, unwrapping failures so callers only ever
 * see an IOException.
 */
package net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.http.message.BasicNameValuePair;

public final class HttpUtil
{
    /** The licence server; it is not part of this source, and nothing answers here. */
    public static String serverUrl = "http://localhost:18080/license";

    /**
     * POSTs the pairs form-encoded and returns the answer's body. Android refuses network I/O on
     * the main thread, so the request runs on a worker thread while the caller waits.
     */
    public static String post(final List<BasicNameValuePair> values) throws IOException
    {
        // A new thread is started for every call; nothing pools or reuses these threads.
        FutureTask<String> task = new FutureTask<>(() -> request(values));
        new Thread(task).start();
        try
        {
            return task.get();
        }
        catch (ExecutionException e)
        {
            Throwable cause = e.getCause();
            // An IOException from request is rethrown unchanged; anything else, such as a runtime
            // error, is wrapped in one.
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        }
        catch (InterruptedException e)
        {
            // An interrupted wait is also reported as an IOException, while the worker thread
            // keeps running.
            throw new IOException(e);
        }
    }

    private static String request(List<BasicNameValuePair> values) throws IOException
    {
        StringBuilder form = new StringBuilder();
        for (BasicNameValuePair v : values)
        {
            // Pairs are joined with '&', and a null value is sent as an empty one, so [a=1,
            // b=null] becomes a=1&b=.
            if (form.length() > 0)
            {
                form.append('&');
            }
            // URLEncoder turns spaces into '+' and escapes '&' and '=', so a value such as "a b&c"
            // goes out as a+b%26c.
            form.append(URLEncoder.encode(v.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(v.getValue() == null ? "" : v.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
        try
        {
            // Connecting and reading are each capped at ten seconds, so a silent server ends in a
            // timeout IOException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream())
            {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request; any status other than 200 becomes an IOException
            // carrying the code.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream())
            {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; )
                {
                    body.write(buf, 0, n);
                }
            }
            return body.toString("UTF-8");
        }
        finally
        {
            // disconnect runs on success and on failure alike.
            conn.disconnect();
        }
    }
}
