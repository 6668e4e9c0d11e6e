/*
 * Sends HTTPS GET and URL-encoded POST requests and returns the response body as a string, or null
 * on failure. Both methods follow the same sequence: open a connection with the class's host name
 * check and 60-second timeouts, ask for gzip, and require a 200 response. They then unwrap gzip
 * when the server reports using it and join the body lines. post also writes its parameters as the
 * request body through parameters_to_query_string before reading the response.
 */
package com.zalmeno.speedysnowboarding;

import android.support.v4.util.Pair;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class KJPCServer {

    /**
     * Passes the session to the platform default verifier against two fixed server names and
     * accepts it when either one matches.
     */
    private static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            if(hv.verify("scores.example", session) || hv.verify("devel.scores.example", session))
                return true;
            return false;
        }
    };

    public static String get(String endPoint) {
        HttpsURLConnection httpsURLConnection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(endPoint);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setHostnameVerifier(hostnameVerifier);
            httpsURLConnection.setReadTimeout(60000);
            httpsURLConnection.setConnectTimeout(60000);
            httpsURLConnection.setRequestMethod("GET");
            // Asking for gzip means the body may arrive compressed; the Content-Encoding check
            // below decides whether to unwrap it.
            httpsURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.connect();

            // Any status other than 200 returns null without reading the body.
            if(httpsURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("SS","error making GET request, response code " + httpsURLConnection.getResponseCode());
                return null;
            }
            inputStream = httpsURLConnection.getInputStream();

            String contentEncoding = httpsURLConnection.getHeaderField("Content-Encoding");
            // The header is compared case-insensitively; without it the stream is read as plain
            // text.
            if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String result = "";
            String line;
            // Lines are joined without separators, so a body of two lines a and b comes back as
            // ab.
            while (null != (line = reader.readLine())) {
                result += line;
            }
            return result;
        } catch (IOException e) {
            Log.e("SS","error making GET request", e);
            return null;
        } finally {
            // Closes the response stream whenever one was opened, whichever way the try block
            // exits.
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e("SS","error making GET request", e);
                return null;
            }
        }
    }

    /**
     * Posts params as a URL-encoded key=value body, optionally adding one request header, and
     * returns the response body or null just as get does.
     */
    public static String post(String endPoint, String headerKey, String headerValue,List<Pair<String, String>> params) {
        HttpsURLConnection httpsURLConnection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(endPoint);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setHostnameVerifier(hostnameVerifier);
            httpsURLConnection.setReadTimeout(60000);
            httpsURLConnection.setConnectTimeout(60000);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);
            // The extra header is set only when both key and value are non-null.
            if(null != headerKey && null != headerValue)
                httpsURLConnection.setRequestProperty(headerKey, headerValue);

            // The body has to be written before the response code is read. getOutputStream already
            // opens the connection, so the later connect call has nothing left to do.
            OutputStream oStream = httpsURLConnection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(oStream, "UTF-8"));
            writer.write(parameters_to_query_string(params));
            writer.flush();
            writer.close();
            oStream.close();

            httpsURLConnection.connect();

            int response = httpsURLConnection.getResponseCode();
            if(response != HttpURLConnection.HTTP_OK) {
                Log.d("SS","error making GET request, response code " + httpsURLConnection.getResponseCode());
                return null;
            }
            inputStream = httpsURLConnection.getInputStream();
            String contentEncoding = httpsURLConnection.getHeaderField("Content-Encoding");
            if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String result = "";
            String line;
            while (null != (line = reader.readLine())) {
                result += line;
            }
            return result;
        } catch (IOException e) {
            Log.e("SS","error making GET request", e);
            return null;
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e("SS","error making GET request", e);
                return null;
            }
        }
    }
    /**
     * Joins pairs as key=value separated by &, with each side URL-encoded in UTF-8: (name, a b)
     * and (score, 5) give name=a+b&score=5. An empty list gives an empty string.
     */
    private static String parameters_to_query_string(List<Pair<String, String>> params)
            throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params)
        {
            // Skips the separator only before the first pair.
            if (first) first = false;
            else result.append("&");

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }
}
