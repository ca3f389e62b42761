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

/**
 * The Edge server's HTTP client. The Edge manager, its data managers and the image cacher call
 * it from many threads at once, so its connections come from a thread-safe manager.
 */
public class EdgeHttpCommunicator extends DefaultHttpClient {

    private static DefaultHttpClient mInstance;
    private static ClientConnectionManager connManager;
    private static HttpParams params;

    private static final String TAG = EdgeHttpCommunicator.class.getSimpleName();

    /**
     * Must run before any instance is built: the constructor hands connManager and params to the
     * superclass, and both are null until this runs.
     */
    public static void initialize(Context context, final int certificateRes) {
        params = new BasicHttpParams();
        // Both limits are 60000 ms: 60 s to connect, then 60 s of silence allowed on an open
        // socket.
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        SchemeRegistry schereg = new SchemeRegistry();
        schereg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schereg.register(new Scheme("https", edgeSslSocketFactory(context, certificateRes), 443));
        connManager = new ThreadSafeClientConnManager(params, schereg);
    }

    /**
     * Makes this client the one that getInstance and getNewInstance use, and registers it with the
     * application. The constructor calls it, so the last client built is the registered one.
     */
    public void setInstance(Context context) {
        mInstance = this;
        mInstance.setParams(params);
        ((ItvFusionApp)context.getApplicationContext()).setEdgeCommunicator((EdgeHttpCommunicator) mInstance);
    }

    /**
     * The new client shares the registered client's connection manager, params, cookie specs and
     * cookie store, so a session cookie set through one is seen by the other. An instance must be
     * registered first.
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

    public EdgeHttpCommunicator(Context context) {
        super(connManager, params);

        addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context) {
				// Keeps any Accept-Encoding the caller set; otherwise it asks for gzip.
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});
        addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(HttpResponse response, HttpContext context) {
				// 4xx and 5xx codes are only logged, and the response still goes on to the caller.
				if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
					ItvLog.w(TAG, "Http Error Code: " + response.getStatusLine().getStatusCode());
				}
				final HttpEntity entity = response.getEntity();
				// A response may carry no entity, and then there is nothing to inflate.
				final Header encoding = entity == null ? null : entity.getContentEncoding();
				if (encoding != null) {
					for (HeaderElement element : encoding.getElements()) {
						// The entity is wrapped at the first gzip element and the loop returns, so
						// the body is never inflated twice.
						if (element.getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new InflatingEntity(entity));
							return;
						}
					}
				}
			}
		});

        setInstance(context);
    }

    private static SSLSocketFactory edgeSslSocketFactory(Context context, final int certificateRes) {
    	SSLSocketFactory sf = null;
    	try {
    		// BKS is the keystore format that Android's Bouncy Castle provider reads.
    		KeyStore trusted = KeyStore.getInstance("BKS");
    		InputStream is = context.getResources().openRawResource(certificateRes);
    		try {
    		    trusted.load(is, "KEYSTORE_PASSWORD".toCharArray());
    		} finally {
    		    // Closing in finally releases the raw resource even when load throws.
    		    is.close();
    		}
    		sf = new SSLSocketFactory(trusted);
            // The browser-compatible verifier lets a wildcard certificate match subdomains at any
            // depth.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    	} catch (Exception e) {
    		ItvLog.e(TAG, e.toString());
		}
		return sf;
	}
}
