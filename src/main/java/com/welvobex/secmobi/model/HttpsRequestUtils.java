/*
 * Fetches the text of a script from a URL on a background task and stores it in
 * PublicData.ssoInjectScript. getSsoInjectScript starts an HttpsRequestAsTask. When
 * GlobalApp.isOemGM() is true, the task asks SPHttpClient.getPage for the page. Otherwise it opens
 * a stream through getInputStreamByUrl and reads the stream line by line in getSsoJSFile. Before
 * opening each connection, getInputStreamByUrl installs a fresh TLS socket factory as the
 * process-wide default, and https connections get a hostname verifier that delegates to the
 * platform default.
 */
package com.welvobex.secmobi.model;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.secure.comm.net.SPHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpsRequestUtils {

    private static final String LOG = "HttpsRequestUtils";

	/* 根据clientless地址获取 sso_inject.js文件内容 */

    public static void getSsoInjectScript(String input) {

        // An empty URL starts no task, so PublicData.ssoInjectScript keeps its previous value; a
        // null input throws here.
        if (input.isEmpty()) {
            Log.e(LOG, "input url is empty");
            return;
        }

        new HttpsRequestAsTask().execute(input);

    }

    private static class HttpsRequestAsTask extends AsyncTask<String, Integer, String> {

        /**
         * Holds the URL this task fetched; it is set only in doInBackground.
         */
        String url = "";

        @Override
        protected String doInBackground(String... params) {

            url = params[0];
            Log.d(LOG, "start to get inputStream => " + url);

            String content = "";
            if (!GlobalApp.isOemGM()) {
                InputStream ins = HttpsRequestUtils.getInputStreamByUrl(url);
                // On a failed connection the task returns "" without touching
                // PublicData.ssoInjectScript, so an earlier script stays in place.
                if (ins == null) {
                    Log.e(LOG, "connect Failed:" + url);
                    return content;
                }

                content = getSsoJSFile(ins);
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            } else {
                Log.d(LOG, "get sso js file in gm type");
                content = SPHttpClient.getPage(url);
            }
            // Both branches reach this store, so the GM path saves whatever getPage returns; the
            // result passed to onPostExecute is not used further.
            PublicData.ssoInjectScript = content;
            return content;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }

        // 从一个输入流中，获取内容。

        private String getSsoJSFile(InputStream inputStream) {
            // Lines are joined with "\n", so a line comment ends at its line; the last line gets
            // none. A read error returns "", not part of the script. The platform default charset
            // is used.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    inputStream));
            StringBuilder buf = new StringBuilder();
            String line = null;
            try {
                while ((line = in.readLine()) != null) {
                    buf.append(buf.length() > 0 ? "\n" : "").append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                buf.setLength(0);
            }
            return buf.toString();
        }

    }

    /**
     * Captured once when the class loads, before any code here replaces the default verifier.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Lets getInputStreamByUrl set a verifier per connection while the accept or reject decision
     * stays the platform's.
     */
    public static final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_VERIFIER.verify(hostname, session);
        }
    };

    @SuppressLint("TrulyRandom")
    public static void setDefaultSslFactory() {
        SSLContext sc;

        try {
            // Replaces the default SSLSocketFactory for every later HttpsURLConnection in the
            // process, not only the ones opened here; on any exception the old default stays and
            // the error is only logged.
            sc = SSLContext.getInstance("TLS");
            // use the platform's default trust managers to validate certificate chains
            sc.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG, e.getMessage());
        }
    }

    @SuppressLint("DefaultLocale")
    public static InputStream getInputStreamByUrl(String urlStr) {

        InputStream inputStream = null;
        Log.e(LOG, "input url is => " + urlStr);

        try {
            URL url = new URL(urlStr);

            // get HttpsURLConnection instance,just now!
            HttpURLConnection conn = null;
            // Runs on every request, so each fetch builds a new SSLContext before its connection
            // is opened.
            setDefaultSslFactory();

            // Only an https URL yields an HttpsURLConnection, so the cast to set the verifier is
            // done only in this branch.
            if (url.getProtocol().toLowerCase().equals("https")) {
                // host name verification
                conn = (HttpURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setHostnameVerifier(HOSTNAME_VERIFIER);
            } else {
                // open the TCP conn!
                conn = (HttpURLConnection) url.openConnection();
            }

            // get class of InputStream.
            inputStream = conn.getInputStream();

        } catch (Exception e) {
            // Any failure, such as a malformed URL, an I/O error or an HTTP error status raised by
            // getInputStream, leaves inputStream null.
            e.printStackTrace();
        }

        // The caller owns the returned stream and must close it; the connection itself is never
        // disconnected here.
        return inputStream;

    }

}
