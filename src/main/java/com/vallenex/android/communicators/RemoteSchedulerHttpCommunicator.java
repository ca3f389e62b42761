/*
 * Builds an Apache HttpClient whose connections go through one shared connection manager with
 * 60-second timeouts and an https scheme that trusts a BKS keystore read from a raw resource.
 * initialize must run before the constructor, because it fills the static params and connManager
 * that the constructor passes to its superclass. The constructor adds a request interceptor that
 * asks for gzip and a response interceptor that logs error codes and wraps gzip bodies. It then
 * registers the object as the static instance and with the application object, and getNewInstance
 * later makes plain clients that reuse that instance's connection manager, params, cookie specs
 * and cookie store.
 */
package com.vallenex.android.communicators;

import android.content.Context;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.utils.ItvLog;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class RemoteSchedulerHttpCommunicator extends DefaultHttpClient {

	private final static String TAG = RemoteSchedulerHttpCommunicator.class.getSimpleName();
    /**
     * Shared by every client built here and null until initialize runs.
     */
    private static HttpParams params;
    private static ClientConnectionManager connManager;

    public static void initialize(Context context, int certificateRes) {
        params = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 60000;
        // Both timeouts are 60000 ms, which is 60 seconds.
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 60000;
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);

        SchemeRegistry schereg = new SchemeRegistry();
        schereg.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        schereg.register(new Scheme("https", edgeSslSocketFactory(context, certificateRes), 443));

        // SingleClientConnManager manages one connection, and clients from getNewInstance share
        // this same manager.
        connManager = new SingleClientConnManager(params, schereg);
    }

    public void setInstance(Context context) {
                    // Stores this object where getInstance and getNewInstance can reach it, so
                    // each later construction replaces the earlier one.
                    mInstance = RemoteSchedulerHttpCommunicator.this;
                    mInstance.setParams(params);
                    ((ItvFusionApp)context.getApplicationContext()).setRemoteCommunicator((RemoteSchedulerHttpCommunicator) mInstance);
    }

    public static DefaultHttpClient getNewInstance() {
        // Throws NullPointerException if no communicator has been constructed yet, because
        // mInstance is still null.
        DefaultHttpClient newInstance = new DefaultHttpClient(mInstance.getConnectionManager(), mInstance.getParams());
        newInstance.setCookieSpecs(mInstance.getCookieSpecs());
        // Shares the cookie store object, so cookies set through any client are seen by all of
        // them.
        newInstance.setCookieStore(mInstance.getCookieStore());
        return newInstance;
    }

    public static DefaultHttpClient getInstance() {
        return mInstance;
    }

    private static DefaultHttpClient mInstance;

	public RemoteSchedulerHttpCommunicator(Context context) {
		super(connManager, params);

        this.addRequestInterceptor(new HttpRequestInterceptor() {

            public void process(
                    final HttpRequest request,
                    final HttpContext context) {
                // A header the caller already set is left as it is.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }

        });

        this.addResponseInterceptor(new HttpResponseInterceptor() {

            public void process(
                    final HttpResponse response,
                    final HttpContext context) {

                // Log any HTTP status code >= 400
                if(response.getStatusLine().getStatusCode() >= 400){
                    ItvLog.w(TAG, "Http Error Code: " + response.getStatusLine().getStatusCode());
                }

                HttpEntity entity = response.getEntity();
                // A response with no entity passes through unchanged after the status check.
                if (entity == null) {
                    return;
                }
                Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    HeaderElement[] codecs = ceheader.getElements();
                    for (HeaderElement codec : codecs) {
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            // Wraps the body in InflatingEntity when any element of the
                            // Content-Encoding header is gzip in any letter case.
                            response.setEntity(
                                    new InflatingEntity(response.getEntity()));
                            // Returns after the first match, so a header such as "gzip, gzip"
                            // still wraps the body only once.
                            return;
                        }
                    }
                }
            }

        });

        // Runs last, so the instance it registers already has both interceptors.
        setInstance(context);
	}

    private static SSLSocketFactory edgeSslSocketFactory(Context context, int certificateRes) {
        SSLSocketFactory sf = null;

        try {
            // The keystore built from certificateRes is the trust store the https socket factory
            // checks server certificates against.
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(
                    certificateRes);

            try {
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // The stream is closed even when load throws.
                in.close();
            }

            sf = new SSLSocketFactory(trusted);

            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        }
        catch (Exception e) {
            ItvLog.e(TAG, e.toString());

        }

        // Null when anything in the try block threw, because the catch only logs the exception.
        return sf;
    }
}
