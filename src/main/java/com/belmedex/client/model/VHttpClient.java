/*
 * Runs HTTP-side work for commands: it stores the URL, sends form posts on a background task,
 * swaps in a transport that trusts a given PEM CA, and looks up DNS SRV records. Results go back
 * as new VHttpClientCommand objects sent through CommandDispatcher as CiHttpResponse or
 * CiDnsSrvResponse. Each instance owns its mHttpTransport, and when setIgnoreSslError or addHttpCA
 * replaces it the previous transport is shut down. The ignore-SSL flag and the localized SSL error
 * text are static and shared by all instances, and init must run with a Context before that text
 * is set.
 */
package com.belmedex.client.model;

import android.content.Context;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.belmedex.client.Command.CommandBase;
import com.belmedex.client.Command.CommandId;
import com.belmedex.client.Command.VHttpClientCommand;
import com.belmedex.client.Command.VProxyServiceCommand;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.utils.AsyncTask;
import com.belmedex.client.utils.HttpUtils;
import com.belmedex.client.utils.dns.DnsUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class VHttpClient extends VObject {

	public String url;
	public HashMap<String, String> parameters;
	/**
	 * Together with sslError, set when a post fails with an SSL error; observers see both through
	 * the notifyChanged call in the post handler.
	 */
	public String sslErrorText;
	public  boolean sslError = false;
	
	private static final boolean D = false;
	
	/**
	 * Localized text filled by init; it stays null until init runs with a non-null Context.
	 */
	private static String sSSLErrorText;
	/**
	 * Static, so the constructor of each new instance reuses the last value set by any instance.
	 */
	private static boolean ignoreSslError ;
	private static final String LOG_TAG = "VHttpClient";
	
	private NetHttpTransport mHttpTransport;
	public String pem;
	
	public com.belmedex.client.Command.VOptionsCommand.VProxyOptions proxy_options;
	
	/**
	 * Callback for post tasks: on an SSL error the raw message goes to sslErrorText and the
	 * response content becomes the localized text, otherwise the value received as sslErrorMessage
	 * is sent as the content.
	 */
	private HttpUtils.OnTaskCompleteListener mHttpPostRequestHandler = new HttpUtils.OnTaskCompleteListener() {

	        @Override
	        public void onTaskComplete(Object result, int statusCode, boolean isError, boolean isSslError, String sslErrorMessage) {
                String content = sslErrorMessage;
                if (isSslError) {
                    sslError = true;
                    sslErrorText = sslErrorMessage;
                    content = sSSLErrorText;
                    // notifyChanged is called here only for SSL errors, while the response command
                    // is sent in every case.
                    notifyChanged();
                }
                VHttpClientCommand c = new VHttpClientCommand(CommandId.CiHttpResponse);
                c.is_error = isError;
                c.http_response_content = content;
                CommandDispatcher.getInstance().sendCommand(c);
            }
	    };

    public VHttpClient() {
        super();
        // Builds this instance's first transport from the shared static flag.
        setIgnoreSslError(ignoreSslError);
    }

    /**
     * One SRV lookup result; the constructor removes a trailing dot from the host, e.g.
     * "a.example." becomes "a.example".
     */
    public static class DnsSrvRecord {
        public String dns_srv_host;
        public int dns_srv_port;
        public int dns_srv_priority;
        public int dns_srv_weight;

        public DnsSrvRecord(String host, int port, int priority, int weight) {
            dns_srv_host = host;
            if(dns_srv_host != null)
                if(dns_srv_host.endsWith("."))
                    dns_srv_host = dns_srv_host.substring(0, dns_srv_host.length() - 1);
            dns_srv_port = port;
            dns_srv_priority = priority;
            dns_srv_weight = weight;
        }

        @Override
        public String toString() {
            // E.g. host "a.example", port 5060, priority 10 and weight 5 give "a.example:5060
            // 10:5".
            return dns_srv_host + ":" + dns_srv_port + " " + dns_srv_priority + ":" + dns_srv_weight;
        }
    }

    /**
     * Should run with a Context before any SSL error is reported, so the response carries the
     * localized text; a null Context leaves the text unchanged.
     */
    public static void init(Context context) {
        if(context != null)
            sSSLErrorText = context.getResources().getString(R.string.ssl_error);
    }


	@Override
	public Class<?>[] getCommandsSubscribe() {
		return new Class[]{
				VHttpClientCommand.class
				};
	}

	@Override
	protected void construct(VProxyServiceCommand param) {
		;	
	}

	@Override
	public void dispatchCommand(CommandBase command) {
		if(command instanceof VHttpClientCommand) {
			VHttpClientCommand c = (VHttpClientCommand)command;
			// CiGet only records the URL; requests are started only by CiPost.
			if(CommandId.CiGet.equals(c.commandId)) {
                url = c.url;

            } else if (CommandId.CiPost.equals(c.commandId)) {
				url = c.url;
				parameters = c.parameters;
				// doPost reads the url and parameters assigned just above.
				doPost();
			} else if (CommandId.CiApplyProxySettings.equals(c.commandId)) {
                 proxy_options = c.proxy_options;
            } else if (CommandId.CiSetHttpCA.equals(c.commandId)) {
                pem = c.pem;
                addHttpCA(pem);
            } else if (CommandId.CiDnsSrvRequest.equals(c.commandId)) {
                try {
                    processDnsSrvRequest(c.dns_srv_name);
                } catch (Exception e) {
                    ;
                }
            }
			// Runs after every VHttpClientCommand, whatever its id.
			notifyChanged();
		}

	}

    private void processDnsSrvRequest(final String dnsSrvName) {
        // The lookup runs in doInBackground and onPostExecute then sends CiDnsSrvResponse; if the
        // lookup throws, mRecords stays null and that null is sent with is_error false.
        new AsyncTask<Void, Void, Void>() {
            ArrayList<DnsSrvRecord> mRecords;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    mRecords = DnsUtils.lookupSRVRecords(dnsSrvName);
                    for(DnsSrvRecord rec : mRecords) {

                    }
                } catch (Exception e) {
                    ;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                VHttpClientCommand c = new VHttpClientCommand(CommandId.CiDnsSrvResponse);
                c.is_error = false;
                c.dns_srv_response_content = mRecords;
                CommandDispatcher.getInstance().sendCommand(c);
            }
        }.execute();
    }

    private void doPost() {
		// Joins the parameters as key=value pairs separated by "&", e.g. a=1 and b=2 give
		// "a=1&b=2", in the HashMap's iteration order.
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, String> e : parameters.entrySet()) {
			if(sb.length() !=0) sb.append("&");
			sb.append(String.format(Locale.getDefault(), "%s=%s", e.getKey(), e.getValue()));
		}
		// The task uses the current transport and reports back through mHttpPostRequestHandler.
		HttpUtils.HttpPostRequestAsyncTask task = new HttpUtils.HttpPostRequestAsyncTask(mHttpTransport, url, sb.toString(), null, mHttpPostRequestHandler);
		task.execute();
	}
	
	/**
	 * Writes the shared static flag but replaces only this instance's transport, shutting the
	 * previous one down first.
	 */
	public void setIgnoreSslError(boolean flag) {
        ignoreSslError = flag;
        if(mHttpTransport!= null)
            try {
                mHttpTransport.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        mHttpTransport = HttpUtils.getHttpTransport(ignoreSslError, false);
    }

    @Override
    protected void destroy() {
        try {
            if(mHttpTransport != null)
                mHttpTransport.shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mHttpTransport = null;
        super.destroy();
    }

    /**
     * Makes sure a transport exists, then, unless SSL errors are ignored, builds a new transport
     * whose trust store holds only the given CA.
     */
    private void addHttpCA(String pem) {
        if(mHttpTransport == null)
            mHttpTransport = HttpUtils.getHttpTransport(ignoreSslError, false);

	    // While ignoreSslError is set, the CA is not applied and the transport from HttpUtils
	    // stays in use.
	    if(ignoreSslError) return;

	    HttpUtils.CertData data = new HttpUtils.CertData(pem);
	    try {
	        CertificateFactory cf = CertificateFactory.getInstance("X.509");
	        InputStream caInput = new ByteArrayInputStream(data.getDer());
	        Certificate ca;
	        try {
	            ca = cf.generateCertificate(caInput);
	        } finally {
	            caInput.close();
	        }
	        // Create a KeyStore containing our trusted CAs
	        String keyStoreType = KeyStore.getDefaultType();
	        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
	        // Loading with null creates an empty keystore, so the single "ca" entry is the only
	        // trusted certificate.
	        keyStore.load(null, null);
	        keyStore.setCertificateEntry("ca", ca);

	        // Create a TrustManager that trusts the CAs in our KeyStore
	        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
	        tmf.init(keyStore);

	        // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
	        // The new transport is stored before the previous one is shut down, so mHttpTransport
	        // is not left pointing at a closed transport.
	        NetHttpTransport previous = mHttpTransport;
	        mHttpTransport = new NetHttpTransport.Builder()
	                .setSslSocketFactory(sslContext.getSocketFactory()).build();
	        if (previous != null)
	            previous.shutdown();

	    } catch (GeneralSecurityException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
}
