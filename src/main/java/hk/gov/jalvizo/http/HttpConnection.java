/*
 * Runs one HTTP or HTTPS request per job and reports its progress to an Android Handler. An entry
 * point such as get, post, httpsget or bitmap stores the request fields on this object and pushes
 * it onto the ConnectionManager queue. When run executes, it sends DID_START and performs the
 * request chosen by method. It then writes the response body to path/fname, or decodes it as a
 * Bitmap, and sends DID_SUCCEED or DID_ERROR. HTTPS jobs build their own client, whose SSL socket
 * factory uses a key store and a trust store read from raw resources. Each run ends with
 * didComplete, even after an error.
 */
package hk.gov.jalvizo.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * An instance holds one request at a time. Each entry point overwrites the same fields that run
 * reads, so queuing one instance twice before its first run would make both runs use the later
 * values.
 */
public class HttpConnection implements Runnable {
    /**
     * What-codes for the messages run sends: DID_START when work begins, DID_ERROR with the
     * exception as obj, and DID_SUCCEED with retVal in arg1 for saved files or the decoded Bitmap
     * in obj.
     */
    public static final int DID_START = 0;
    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2000;
    public static final int DID_SUCCEED_KML_DOWNLOAD = 2001;
    public static final int DID_SUCCEED_POST_PROMOREGISTER = 2002;
    public static final int DID_SUCCEED_GET_ADVSEARCH = 2003;
    public static final int DID_SUCCEED_GET_OFFLINE = 2004;
    public static final int DID_SUCCEED_GET_BANNER = 2005;
    public static final int DID_SUCCEED_POST_PROMOTION= 2006;

    /**
     * Values for the method field. The entry points choose one, and run switches on it to pick the
     * request.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;
    private static final int HTTPSGET = 4;
    private static final int BITMAP = 5;
	private static final int BitmapEntity = 6;
    private static final int HTTPSPOST = 7;
    private static final int STOP_GET = 8;

    /**
     * Used only by createHttpClient for HTTPS jobs. They set the connect timeout and the pool
     * sizes of the connection manager.
     */
    private static final int MAX_CONNECTIONS = 20;
    private static final int TIMEOUT = 10 * 1000;

    private static final int MAX_CONN_PER_ROUTE = 10;

    private static final String TRUSTSTORE_PASSWORD = "secret";
    private static final String KEYSTORE_PASSWORD = "";

    /**
     * Static, so each constructor call replaces the Context for every instance. The no-argument
     * constructor reuses whatever Context was stored last, and the key-store loaders read
     * resources through it.
     */
    private static Context mContext = null;

    private Handler handler;
    /**
     * Cache for loadKeyStore. It is filled on first use and reused for later HTTPS jobs on the
     * same instance.
     */
    private KeyStore keyStore;
    private String pwd;
    private int method = GET;
    private String url;
    private String fname;
    private String data = null;
    private int retVal;
    private List<NameValuePair> pairs = null;
    private File path;
    private MultipartEntity reqEntity;
    /**
     * Holds "user:password", for example "ann:pw". It is only set by httpsget or httpspost when
     * b_SiteAuth is true, and it is the text that becomes the Basic Authorization header.
     */
    private String loginString = null;
    private boolean b_SiteAuth;
    private int timeout = 0;

    private int port;
    private String username;



    public HttpConnection(Handler newHandler, Context mContext) {
        handler = newHandler;
        this.mContext = mContext;
    }

    /**
     * new Handler() binds to the Looper of the calling thread, so this constructor must run on a
     * thread that has one.
     */
    public HttpConnection() {
        this(new Handler(), mContext);
    }

    public void create(int method, String url, File path, String fname, String data, List<NameValuePair> pairs) {
        this.method = method;
        this.url = url;
        this.data = data;
        this.pairs = pairs;
        this.path = path;
        this.fname = fname;
        // Queuing comes last because the fields above must already be set.
        ConnectionManager.getInstance().push(this);
    }

    /**
     * retVal is only known after create has queued the job. It comes back as arg1 of the
     * DID_SUCCEED message, which lets the caller tell its downloads apart.
     */
    public void get(String url, File path, String fname, int val) {

        create(GET, url, path, fname, null, null);
        this.retVal = val;
    }

    /**
     * uname and pwd feed the credentials provider used by the POST case in run, so the client can
     * answer an authentication challenge.
     */
    public void post(String url, File path, String fname, List<NameValuePair> pairs, int val, String uname, String pwd) {
        this.retVal = val;
        this.username = uname;
        this.pwd = pwd;
        create(POST, url, path, fname, null, pairs);
    }

    public void put(String url, File path, String fname, String data) {
        create(PUT, url, path, fname, data, null);
    }

    public void delete(String url, File path, String fname) {
        create(DELETE, url, path, fname, null, null);
    }

    public void bitmap(String url, File path, String fname) {
        create(BITMAP, url, path, fname, null, null);

    }

    /**
     * This bypasses create, so data and pairs keep whatever an earlier call left in them. The
     * BitmapEntity case in run reads only url, reqEntity, path and fname.
     */
    public void bitmapEntity(String url, File path, String fname,
							MultipartEntity tempEntity,
                             int val) {
        this.method = BitmapEntity;
        this.path = path;
        this.fname = fname;
        this.url = url;
        this.reqEntity = tempEntity;
        this.retVal = val;
        ConnectionManager.getInstance().push(this);
    }

    /**
     * timeout becomes the socket read timeout of the HTTPS client in HttpsDownload. Credentials
     * are turned into a Basic header only when b_SiteAuth is true.
     */
    public void httpsget(String url, File path,
                         String fname, int val, boolean b_SiteAuth, String username, String password, int timeout) {
        if (b_SiteAuth) {
            loginString = username + ":" + password;
        }

        this.b_SiteAuth = b_SiteAuth;
        this.username = username;
        this.pwd = password;
        this.retVal = val;
        this.timeout = timeout;

        create(HTTPSGET, url, path, fname, null, null);
    }

    public void httpspost(String url, File path,
                          String fname, List<NameValuePair> pairs, int val, int port, String username, String password, boolean b_SiteAuth) {
        if (b_SiteAuth) {
            loginString = username + ":" + password;
        }

        this.port = port;
        this.username = username;
        this.pwd = password;
        this.b_SiteAuth = b_SiteAuth;
        this.retVal = val;

        create(HTTPSPOST, url, path, fname, null, pairs);
    }
    /**
     * Queues a job that carries no URL. When its turn comes, run clears the ConnectionManager
     * queue, dropping jobs queued behind it.
     */
    public void removed_queue(){
        create(STOP_GET, null, null, null, null, null);
    }

    /**
     * These 30-second timeouts apply only to the client built here. HTTPSGET and HTTPSPOST build
     * their own client and ignore it.
     */
    public void run() {
        handler.sendMessage(Message.obtain(handler, DID_START));
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
        HttpConnectionParams.setTcpNoDelay(httpClient.getParams(), true);

        try {
            HttpResponse response = null;
            switch (method) {
                case PUT:
                    HttpPut putRequest = new HttpPut(url);
                    putRequest.setEntity(new StringEntity(data));
                    response = httpClient.execute(putRequest);
                    break;
                case GET:
                    HttpGet getRequest = new HttpGet(url);

                    if (b_SiteAuth)
                        getRequest.setHeader("Authorization", "Basic "+
                                Base64.encodeBytes(loginString.getBytes()));


                    response = httpClient.execute(getRequest);
                    break;

                // Sends credentials two ways: a preemptive Basic header when b_SiteAuth is set,
                // and a credentials provider for any host and port, AuthScope(null, -1). The
                // provider lets the client reply to a challenge from the server.
                case POST:
                    HttpPost postRequest = new HttpPost(url);
                    if (b_SiteAuth)
                        postRequest.setHeader("Authorization", "Basic "+
                                Base64.encodeBytes(loginString.getBytes()));
                    HttpContext httpContext = new BasicHttpContext();

                    CredentialsProvider credsProvider = new BasicCredentialsProvider();
                    credsProvider.setCredentials(
                            new AuthScope(null, -1),
                            new UsernamePasswordCredentials(username, pwd));
                    httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);

                    if (pairs != null) {
                        postRequest.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                    }
                    response = httpClient.execute(postRequest,httpContext);

                    break;
                case DELETE:
                    response = httpClient.execute(new HttpDelete(url));
                    break;
                // The body is decoded here into a Bitmap, so the file-writing step after the
                // switch is skipped for this method.
                case BITMAP:
                    response = httpClient.execute(new HttpGet(url));

                    processBitmapEntity(response.getEntity());
                    break;
                case HTTPSPOST:
                    // HttpsPostDownload and HttpsDownload pass on the exception when execute
                    // throws, and the catch below sends it with DID_ERROR.
                    response = HttpsPostDownload();
                    break;
                case HTTPSGET:
                    response = HttpsDownload();
                    break;
				case BitmapEntity:
					// Failures here are logged and passed on, so the outer catch sends them with
					// DID_ERROR.
					try{
						HttpPost httppost = new HttpPost(url);
						httppost.setEntity(reqEntity);
						response = httpClient.execute(httppost);
						 break;
					}catch(Exception e){
						Log.d("Time out", "Time out");
						throw e;
					}
                case STOP_GET:
                    ConnectionManager.getInstance().clearQueue();
                    response = null;
                    break;

            }
            // Every other method saves its body to path/fname. Any exception from the request,
            // from the stream or from a missing response lands in the catch below.
            if (method != BITMAP) {
                processEntity(response.getEntity());
            }
        } catch (Exception e) {
            handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
        }
        // This runs on both the success path and the error path, so the manager is always told
        // this job has finished.
        ConnectionManager.getInstance().didComplete(this);
    }

    /**
     * Copies the body in 2048-byte chunks until read reports end of stream. FileOutputStream
     * truncates an existing file of the same name. The success message is sent only after both
     * streams are closed.
     */
    private void processEntity(HttpEntity entity) throws IllegalStateException, IOException {


            FileOutputStream f = new FileOutputStream(new File(path, fname));
            InputStream is = entity.getContent();
            int len1 = 0;
            byte[] buffer = new byte[2048];

            try {
                while((len1 = is.read(buffer)) > 0){
                    f.write(buffer, 0, len1);
                }
            } finally {
                f.close();
                is.close();
            }

            Message message = Message.obtain(handler, DID_SUCCEED, retVal, 0);
            handler.sendMessage(message);



    }

    /**
     * BufferedHttpEntity holds the whole body in memory before decoding. If the data is not an
     * image, BitmapFactory.decodeStream returns null, and the DID_SUCCEED message then carries
     * null as obj.
     */
    private void processBitmapEntity(HttpEntity entity) throws IOException {
        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
        Bitmap bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());
        handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bm));
    }

    /**
     * The form pairs are encoded as UTF-8. If encoding fails, the request is still sent without a
     * body.
     */
    private HttpResponse HttpsPostDownload() throws IOException {
        HttpResponse response = null;
        KeyStore tstore = loadTrustStore();
        KeyStore kstore = loadKeyStore();
        HttpClient httpsclient = createHttpClientWithDefaultSocketFactory(
                kstore, tstore);
        HttpPost postRequest = new HttpPost(url);

        if (pairs != null)
            try {
                postRequest.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        if (b_SiteAuth)
            postRequest.setHeader("Authorization", "Basic "+
                    Base64.encodeBytes(loginString.getBytes()));

        try {

            response = httpsclient.execute(postRequest);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return response;
    }

    /**
     * Builds the same client as HttpsPostDownload but issues a GET. Protocol and I/O errors are
     * printed and then rethrown to run.
     */
    private HttpResponse HttpsDownload() throws IOException {
        HttpResponse response = null;
        KeyStore tstore = loadTrustStore();
        KeyStore kstore = loadKeyStore();
        HttpClient httpsclient = createHttpClientWithDefaultSocketFactory(
                kstore, tstore);
        // The caller's timeout (0 for none) bounds each read.
        HttpConnectionParams.setSoTimeout(httpsclient.getParams(), timeout);

        // A GET carries no body; create() leaves pairs null for it.
        HttpGet getRequest = new HttpGet(url);

        if (b_SiteAuth)
            getRequest.setHeader("Authorization", "Basic "+
                    Base64.encodeBytes(loginString.getBytes()));


        try {


            response = httpsclient.execute(getRequest);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return response;
    }

    /**
     * Picks the SSL factory for the "https" scheme. With both stores it presents the client key
     * and checks the server against the trust store. With only a trust store it checks the server
     * alone. Otherwise it uses the platform default. Both loaders either return a loaded store or
     * throw, so HTTPS jobs here take the first branch.
     */
    private HttpClient createHttpClientWithDefaultSocketFactory(
            KeyStore keyStore, KeyStore trustStore) {
        try {
            SSLSocketFactory sslSocketFactory = SSLSocketFactory
                    .getSocketFactory();
            if (keyStore != null && trustStore != null) {
                sslSocketFactory = new SSLSocketFactory(keyStore,
                        KEYSTORE_PASSWORD, trustStore);
            } else if (trustStore != null) {
                sslSocketFactory = new SSLSocketFactory(trustStore);
            }
            return createHttpClient(sslSocketFactory);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers plain sockets on port 80 and the given factory on port 443. A null factory falls
     * back to the default SSL factory. The thread-safe connection manager enforces at most
     * MAX_CONN_PER_ROUTE connections per route and MAX_CONNECTIONS in total.
     */
    private HttpClient createHttpClient(SocketFactory socketFactory) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);

        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);

        ConnPerRoute connPerRoute = new ConnPerRouteBean(MAX_CONN_PER_ROUTE);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));

        SocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        if (socketFactory != null) {
            sslSocketFactory = socketFactory;
        }
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
                schemeRegistry);

        return new DefaultHttpClient(cm, params);
    }

    /**
     * Reads the BKS trust store from a raw resource on every call and does not cache it. The
     * stream is closed even when load fails.
     */
    private KeyStore loadTrustStore() {
        try {
            KeyStore tstore = KeyStore.getInstance("BKS");
            InputStream in = mContext.getResources().openRawResource(
                    hk.gov.jalvizo.R.raw.mytruststore_a);
            try {
                tstore.load(in, TRUSTSTORE_PASSWORD.toCharArray());
            } // load the trust store,using a password
            finally {
                in.close();
            }


            return tstore;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the PKCS12 client key store from a raw resource once per instance and returns the
     * cached copy afterwards.
     */
    private KeyStore loadKeyStore() {
        if (keyStore != null) {
            return keyStore;
        }

        try {
            // The field is assigned before load succeeds. If load then throws, the next call
            // returns this unloaded store instead of retrying.
            keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = mContext.getResources().openRawResource(
                    hk.gov.jalvizo.R.raw.mykeystore_a);
            try {
                keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            } // load the keystore,using a password
            finally {
                in.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return keyStore;
    }
}
