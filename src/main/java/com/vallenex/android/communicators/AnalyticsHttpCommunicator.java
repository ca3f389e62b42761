/*
 * Builds an Apache HTTP client for analytics requests over http on port 80 and https on port 443,
 * where https trusts a BKS keystore read from a raw resource. initialize must run first, because
 * it fills the static params and connection manager that the constructor passes to the superclass.
 * Each constructed client asks for gzip, logs error statuses and wraps gzip responses in an
 * InflatingEntity. It also registers itself as the static instance, from which getNewInstance
 * derives further clients that share its connections and cookies.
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
import org.apache.http.HttpStatus;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class AnalyticsHttpCommunicator extends DefaultHttpClient{

    private static DefaultHttpClient mInstance;
    private static ClientConnectionManager connManager;
    private static HttpParams params;

    private static final String TAG = AnalyticsHttpCommunicator.class.getSimpleName();

    /**
     * Both timeouts are 60000 ms, that is 60 s. The params and manager are static, so calling this
     * again affects only clients constructed afterwards.
     */
    public static void initialize(Context context, final int certificateRes) {
        params = new BasicHttpParams();
        int timeoutConnection = 60000; //The timeout until a connection is established.
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        int timeoutSocket = 60000; //The default socket timeout in milliseconds, which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
        SchemeRegistry schereg = new SchemeRegistry();
        schereg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schereg.register(new Scheme("https", edgeSslSocketFactory(context, certificateRes), 443));
        // A thread-safe manager: this client and any client from getNewInstance may send from
        // several threads at once, each request on its own connection.
        connManager = new ThreadSafeClientConnManager(params, schereg);
    }

    /**
     * Replaces any earlier shared instance with this one and hands it to the application object;
     * the context's application must be an ItvFusionApp, or the cast fails.
     */
    public void setInstance(Context context) {
        mInstance = this;

        mInstance.setParams(params);

        ((ItvFusionApp)context.getApplicationContext()).setAnalyticsCommunicator((AnalyticsHttpCommunicator) mInstance);
    }

    /**
     * Requires a constructed instance, since it reads mInstance. The new client reuses that
     * instance's connection manager, params, cookie specs and cookie store, so cookies set through
     * either client are seen by both; the constructor's interceptors are not carried over.
     */
    public static DefaultHttpClient getNewInstance() {
        DefaultHttpClient newInstance = new DefaultHttpClient(mInstance.getConnectionManager(), mInstance.getParams());
        newInstance.setCookieSpecs(mInstance.getCookieSpecs());
        newInstance.setCookieStore(mInstance.getCookieStore());
        return newInstance;
    }

    public static DefaultHttpClient getInstance() {
        return mInstance;
    }

    public AnalyticsHttpCommunicator(Context context) {
        // connManager and params are static, so initialize must have run before this; otherwise
        // both are still null here.
        super(connManager, params);

        addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context) {
				// A header the caller already set is kept, so a request can ask for a different
				// encoding.
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});
        addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(HttpResponse response, HttpContext context) {
				// A status of 400 or above only gets a warning; the response still reaches the
				// caller unchanged.
				if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST ) {
					ItvLog.w(TAG, "Http Error Code: " + response.getStatusLine().getStatusCode());
				}
				// getEntity is null for bodiless responses such as 204 or HEAD, which have no
				// encoding.
				final HttpEntity entity = response.getEntity();
				final Header encoding = entity == null ? null : entity.getContentEncoding();
				if (encoding != null) {
					// The entity is wrapped on the first gzip element and the method returns, so a
					// header listing gzip twice cannot wrap it twice.
					for (HeaderElement element : encoding.getElements()) {
						if (element.getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new InflatingEntity(response.getEntity()));
							return;
						}
					}
				}
			}
		});

        setInstance(context);
    }

    /**
     * Loads a BKS keystore from the raw resource, closing the stream even if loading fails, and
     * builds a socket factory trusting it with browser-compatible hostname checks. Any failure is
     * logged and null is returned.
     */
    private static SSLSocketFactory edgeSslSocketFactory(Context context, final int certificateRes) {
    	SSLSocketFactory sf = null;
    	// load key store
    	try {
    		KeyStore trusted = KeyStore.getInstance("BKS");
    		InputStream is = context.getResources().openRawResource(certificateRes);
    		try {
    		    trusted.load(is, "KEYSTORE_PASSWORD".toCharArray());
    		} finally {
    		    is.close();
    		}
    		sf = new SSLSocketFactory(trusted);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    	} catch (Exception e) {
    		ItvLog.e(TAG, e.toString());
		}
		return sf;
	}

}
