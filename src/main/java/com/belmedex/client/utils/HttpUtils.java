/*
 * Builds HTTP transports from the Google HTTP client, and uses Android AsyncTask to run form POSTs
 * and captcha image fetches off the main thread, handing results to listener callbacks. Each task
 * can send a cookie with its request. After reading the response, it replaces that cookie with the
 * first "v=" entry from any set-cookie header, using correctCookie, so a caller can pass the
 * returned cookie into the next task to keep a session. CertData turns one PEM certificate string
 * into DER bytes, a Certificate, a one-entry KeyStore or TrustManagers.
 */
package com.belmedex.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.Base64;
import com.google.api.client.util.PemReader;
import com.google.api.client.util.SecurityUtils;
import com.google.api.client.util.SslUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class HttpUtils{
	private static final String LOG_TAG = "HttpUtils";

	private static final boolean D = false;

	/**
	 * Keeps only the "v=..." part of the first such set-cookie value.
	 */
	private static Object correctCookie(Object cookie){
		try{
			if (cookie != null && cookie instanceof List){
				Object rCookie = null ;
				Object[] arr = ((List)cookie).toArray();
				for (Object obj:arr){
					String str = obj.toString();
					// Example: a header list ["v=abc; path=/"] yields a new list ["v=abc"]. An
					// entry "v=abc;" splits into one part only and is skipped. When nothing
					// matches, or the input is not a List, the method returns null, and callers
					// then keep their previous cookie.
					if (Utils.checkString(str) && str.contains(";") && str.startsWith("v=")){
						String[] c = str.split(";");														
						if (c!=null && c.length>1){
							ArrayList<Object> array = new ArrayList<Object>();
							array.add(c[0]);
							rCookie = array;
							break;
						}
					}				
				}
				return rCookie;			
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	
	private HttpUtils() {}
	
	/**
	 * Returns null when building throws GeneralSecurityException, so callers must check the result
	 * before passing it to a task. With both flags false, the builder's defaults are used.
	 */
	public static NetHttpTransport getHttpTransport(boolean trustAll, boolean verifyAll){
		NetHttpTransport transport = null;
        try{
        	NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
        	if (verifyAll) {        	
        		Log.d(LOG_TAG, "verifyAll");
	            builder.setHostnameVerifier(new HostnameVerifier() {
	                @Override
	                public boolean verify(String hostname, SSLSession session) {
	                    return true;
	                }
	            });
        	}            
            if (trustAll){
            	Log.d(LOG_TAG, "trustAll");
	            builder.setSslSocketFactory(SslUtils.trustAllSSLContext().getSocketFactory());
            }
            transport = builder.build();
        }catch (GeneralSecurityException e) {
        	e.printStackTrace();
        }
		return transport;
	}
	
	
	 
	
	
	/**
	 * Receives the final cookie (either the one sent or its replacement from the response), the
	 * HTTP status, the two error flags, and either the body or a trimmed exception message.
	 */
	public static interface OnTaskCompleteListener {
		public void onTaskComplete(Object cookie, int statusCode, boolean error, boolean sslError, String result);
	}

	public static interface OnCaptchaTaskCompleteListener {
		public void onTaskComplete(Object cookie, boolean error, Bitmap bitmap);
	}
	
	
	/**
	 * Asynchronously POSTs the given query.
	 */
	public static class HttpPostRequestAsyncTask extends AsyncTask<String, String, String> {
		
		/**
		 * The transport and listener are held weakly, so a pending task does not keep them alive.
		 * If the transport has been collected, the request is skipped. If the listener has been
		 * collected, no callback is made.
		 */
		private WeakReference<NetHttpTransport> mHttpTransport;
		private WeakReference<OnTaskCompleteListener> mOnTaskCompleteListener;
		private String mQuery, mParams;
		private Object mCookie;
		/**
		 * Stays 0 when no response arrives, for example on a connect timeout.
		 */
		private int mStatusCode;
		private boolean mError = false,
				mSslError = false;

		/**
		 * This task sends the requested query (and associated data) to a server.
		 * @param httpTransport Transport used for the request. The task does nothing if it is null.
		 * @param query The request URL.
		 * @param params The request body.
		 * @param cookie A cookie to send with the request, or null.
		 * @param onTaskCompleteListener A listener to receive an event when this task completes.
		 */
		
		public HttpPostRequestAsyncTask(NetHttpTransport httpTransport, 
				String query, String params, Object cookie, 
				OnTaskCompleteListener onTaskCompleteListener) {
			
			mQuery = query;
			mParams = params;
			mCookie = cookie;
			mOnTaskCompleteListener = new WeakReference<OnTaskCompleteListener>(onTaskCompleteListener);
			mHttpTransport = new WeakReference<NetHttpTransport>(httpTransport);					
		}
		
		@Override
		protected String doInBackground(String... params){
			String result = "";
			// Set before any work and cleared only after a 200 response. An early return, a
			// non-200 status or any caught exception therefore all report an error.
			mError = true;
			if (this.mHttpTransport==null || this.mHttpTransport.get()==null) {
				return result;
			}
			
			HttpRequestFactory requestFactory = 
					mHttpTransport.get()
						.createRequestFactory(
								new HttpRequestInitializer() {
									public void initialize(HttpRequest request) throws IOException {
										request.setConnectTimeout(30000);  // 30 seconds connect timeout
										request.setReadTimeout(30000);    // 30 seconds read timeout
									}
					          });			
			try {				 
	            GenericUrl url = new GenericUrl(mQuery);
				// The body is sent as raw bytes with no content type, so params must be non-null.
				HttpRequest request = requestFactory.buildPostRequest(url, new ByteArrayContent(null, mParams.getBytes()));
				if (mCookie != null) request.getHeaders().set("cookie", mCookie);					
				HttpResponse response = request.execute();
				
				mStatusCode = response.getStatusCode();
				if (mStatusCode==200){
					result = new String(response.parseAsString().getBytes());
					mError = false;
				}
				
				// If the response carries no usable "v=" cookie, mCookie keeps the value that was
				// sent, and the listener gets that back.
				Object cookie = null;
				if (response.getHeaders().containsKey("set-cookie")) cookie = response.getHeaders().get("set-cookie");
				 
				cookie = correctCookie(cookie);
				if (cookie != null) mCookie = cookie;
				response.disconnect();

			} catch (IOException e) {			
				result = e.getMessage();
				if (result==null) result="";
				// A message containing "security" or "cert" (case-sensitive), or "chain" in any
				// case, marks an SSL problem. The result then keeps only the text after the first
				// colon. For example, "SSLHandshakeException: cert path not trusted" sets sslError
				// to true and gives the result "cert path not trusted".
				mSslError = result.contains("security") || result.contains("cert") || result.toLowerCase().contains("chain");
				if (result.contains(":") && result.indexOf(":")+1 < result.length()) result = result.substring(result.indexOf(":")+1, result.length()).trim();
			}catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage());				
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground. It reports the cookie and flags that the
			// background step may have updated.
			OnTaskCompleteListener task;
			if (mOnTaskCompleteListener!=null && (task = mOnTaskCompleteListener.get())!=null) 
				task.onTaskComplete(mCookie, mStatusCode, mError, mSslError, result);
		}
	}
	
	/**
	 * Asynchronously POSTs the given query and decodes the response as a captcha image.
	 */
	public static class HttpCaptchaPostRequestAsyncTask extends AsyncTask<Void, Void, Bitmap> {
		
		private WeakReference<OnCaptchaTaskCompleteListener> mOnTaskCompleteListener;
		private String mQuery;
		private Object mCookie;
		boolean mError = false;
		/**
		 * Held strongly, unlike in the POST task, and dereferenced directly, so the caller must
		 * pass a non-null transport.
		 */
		private NetHttpTransport mHttpTransport;

		/**
		 * This task requests a captcha image from a server.
		 * @param httpTransport Transport used for the request.
		 * @param query The request URL.
		 * @param cookie A cookie to send with the request, or null.
		 * @param onTaskCompleteListener A listener to receive an event when this task completes.
		 */
		
		public HttpCaptchaPostRequestAsyncTask(NetHttpTransport httpTransport, 
				String query, Object cookie, 
				OnCaptchaTaskCompleteListener onTaskCompleteListener) {
			mHttpTransport = httpTransport;
			
			mQuery = query;
			mCookie = cookie;
			mOnTaskCompleteListener = new WeakReference<OnCaptchaTaskCompleteListener>(onTaskCompleteListener);
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			mError = true;
			
			HttpRequestFactory requestFactory = 
					mHttpTransport.createRequestFactory(
								new HttpRequestInitializer() {
									public void initialize(HttpRequest request) throws IOException {
										request.setConnectTimeout(30000);  // 30 seconds connect timeout
										request.setReadTimeout(30000);    // 30 seconds read timeout

									}
					          });
			Bitmap bCaptcha = null;
			try {
				 
	            GenericUrl url = new GenericUrl(mQuery);
				// Sends a POST with no body; only the URL and cookie carry data.
				HttpRequest request = requestFactory.buildPostRequest(url, null);
				
				if (mCookie != null) request.getHeaders().set("cookie", mCookie);					
				HttpResponse response = request.execute();
				// Only a 200 response is decoded. Any other status returns a null bitmap with
				// mError still true, though the cookie is still updated below.
				if (response.getStatusCode()==200){
					InputStream is = response.getContent();
			    	bCaptcha = BitmapFactory.decodeStream(is);
			    	
			    	mError = false;
				}
				
				Object cookie = null;
				if (response.getHeaders().containsKey("set-cookie")) cookie = response.getHeaders().get("set-cookie");				 
				cookie = correctCookie(cookie);
				if (cookie != null) mCookie = cookie;
				response.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bCaptcha;
			
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			OnCaptchaTaskCompleteListener task;
			if (mOnTaskCompleteListener!=null && (task = mOnTaskCompleteListener.get())!=null) 
				task.onTaskComplete(mCookie, mError, result);
		}
	 
	}
	
	/**
	 * Holds one PEM text. Every accessor parses it again, reading the first CERTIFICATE section
	 * each time.
	 */
	public static class CertData{
		
		private String pem;
		
		public CertData(String pem){
			this.pem = pem;
		}
		
		
		/**
		 * Parses the bytes from getDer with the X.509 factory. Throws CertificateException if they
		 * do not form a valid certificate.
		 */
		public Certificate getCertfificate() throws IOException, CertificateException{
			byte[] bytes = getDer();
			InputStream derInputStream = new ByteArrayInputStream(bytes);
			CertificateFactory certFactory = SecurityUtils.getX509CertificateFactory();
			return certFactory.generateCertificate(derInputStream);
		}


		/**
		 * Reads only the first section labelled CERTIFICATE and base64-decodes its body; any later
		 * certificates in the same PEM are ignored.
		 */
		public byte[] getDer() throws IOException{
			return PemReader.readFirstSectionAndClose(
					new StringReader(pem), "CERTIFICATE").getBase64DecodedBytes();

		}			
		
		/**
		 * Gives the DER bytes in Base64, without the PEM header and footer lines.
		 */
		public String getBase64Der() throws IOException {
			return Base64.encodeBase64String(getDer());
		}
		

		public TrustManager[] getTrustManagers() throws IOException, GeneralSecurityException{
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) creates an empty in-memory keystore of the platform default type.
			// This must happen before any entry can be set.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", getCertfificate());
			
		    // The resulting trust managers accept chains that lead to the single "ca" certificate
		    // stored above.
		    String alg = TrustManagerFactory.getDefaultAlgorithm();
		    TrustManagerFactory tmFact = TrustManagerFactory.getInstance(alg);
		    tmFact.init(keyStore);
		    return tmFact.getTrustManagers();			
		}
		
		
		public KeyStore getKeyStore() throws CertificateException, NoSuchAlgorithmException, 
			IOException, KeyStoreException
		{	
			// Builds the same one-entry keystore as getTrustManagers, but returns it without
			// wrapping it in a trust manager factory.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", getCertfificate());
			
            return keyStore;
		}
		
	}
	

}
