/*
 * Holds the app's shared HTTP and TLS setup in static state. init must run first: it reads the
 * certificate-validation flag, loads a built-in key store from a raw resource and a user key store
 * file, creates an empty runtime store, and then builds the trust manager, socket factories and
 * Apache HttpClient and installs them as HttpsURLConnection defaults. Adding certificates writes
 * them into the temporary or app store and rebuilds all of this, so connections opened afterwards
 * trust them. It also downloads a portal's app map JSON after writing device-information cookies
 * for the portal host.
 */
package com.midavel.android.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.cache.stream.JsonStreamIO;
import com.midavel.android.http.HttpRetriever;
import com.midavel.android.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.HttpVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class NetUtils {
    private final static Logger logger = new Logger("Security");

    // app key store is here!
    private static File appKeyStoreBaseDirectory = null;
    /**
     * Points to keystore.bks in the app's files directory. It is set only by init, and only when
     * validation is on.
     */
    private static File appKeyStorePath = null;
    private static Context androidContext = null;

    private static boolean initialized = false;

    /**
     * Trust comes from up to three stores: a read-only one from the raw resource, the app store
     * persisted to keystore.bks, and a runtime store that exists only in memory for the life of
     * the process.
     */
    private static KeyStore builtinKeyStore = null;
    private static KeyStore appKeyStore = null;
    private static KeyStore runtimeTempKeyStore = null;
    /**
     * Null until init runs. It is replaced on every rebuild, so callers that cache it keep the old
     * trust set.
     */
    private static X509TrustManager trustManager = null;
    private static DefaultHttpClient httpClient = null;
    private static UsernamePasswordCredentials credentials = null;
    /**
     * Null until init reads R.bool.validateServerCertificates or the setter runs.
     * serverCertificatesValidationEnabled unboxes it, so calling that before either one throws
     * NullPointerException.
     */
    private static Boolean validateServerCertificates = null;

    /**
     * Replaced on every rebuild. A reference captured earlier keeps the trust set that existed
     * when it was taken.
     */
    public static SSLSocketFactory sslScketFactory = null;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static X509TrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * Builds a new context on each call from whatever trust manager is current at that moment.
     */
    public static SSLContext getSslContextForDownloadingFiles() {
        return createSslContext(trustManager);
    }

    /**
     * Should be called at the start of application
     */
    public static synchronized void init(Context context) {
        androidContext = context;

        // initializing global defaults from R.bool
        if (validateServerCertificates == null) {
            // Only the first init reads the resource, so a value passed to
            // setValidateServerCertificates before init is kept.
            validateServerCertificates = androidContext.getResources().getBoolean(R.bool.validateServerCertificates);
        }

        // setting up keystores
        if (validateServerCertificates) {
            appKeyStoreBaseDirectory = new File(context.getFilesDir().toURI());
            appKeyStorePath = new File(appKeyStoreBaseDirectory, "keystore.bks");

            // Only put certificates in key store if certificate validation enabled
            if (serverCertificatesValidationEnabled()) {
                builtinKeyStore = loadBuiltinKeyStore();

                appKeyStore = loadAppKeyStore();

                // A missing or unreadable keystore.bks gives an empty store, so
                // addCertificatesPermanently still has somewhere to write.
                if (appKeyStore == null) {
                    appKeyStore = createEmptyKeyStore();
                }
            }
            runtimeTempKeyStore = createEmptyKeyStore();
        }

        initWithKeyStoresProvided();

        // The flag is set only after the trust manager and factories exist, so isInitialized
        // returning true means they are ready to use.
        initialized = true;
    }

    // region getters / setters <editor-fold default-state='collapsed'>

    public static synchronized UsernamePasswordCredentials getCredentials() {
        return credentials;
    }

    public static synchronized void setCredentials(UsernamePasswordCredentials credentials) {
        NetUtils.credentials = credentials;
    }

    // endregion </editor-fold>

    public static synchronized X509Certificate[] getServerCertificates(URL url) {
        // Starting from an empty array means any failure below returns a zero-length array rather
        // than null.
        X509Certificate[] certs = new X509Certificate[0];
        HttpsURLConnection conn = null;

        logger.log(">> Collecting server certificates for '%s'", url);

        try {
            conn = (HttpsURLConnection) url.openConnection();

            // This connection accepts any chain and any hostname so the certificates can be read
            // even when they would fail validation. Whether they are trusted is decided afterwards
            // by areCertificatesTrusted, using the configured trust manager.
            SSLContext sslContext = createSslContext(new StubTrustManager());
            javax.net.ssl.SSLSocketFactory sslSocketFactory = createJavaxSslSocketFactory(sslContext);

            conn.setSSLSocketFactory(sslSocketFactory);
            conn.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            setDefaultTimeout(conn);
            conn.connect();

            Certificate[] serverCerts = conn.getServerCertificates();
            for (Certificate cert : serverCerts) {
                if (cert instanceof X509Certificate) {
                    certs = ArrayUtils.add(certs, (X509Certificate) cert);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // conn is non-null once openConnection succeeds, so it is disconnected even when the
        // handshake failed.
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        logger.log("got %s certificates (%s)",
                certs.length, areCertificatesTrusted(certs) ? "trusted" : "untrusted");

        for (X509Certificate cert : certs) {
            logger.log("%s -> %s", cert.getIssuerDN(), cert.getSubjectDN());
        }

        return certs;
    }

    /**
     * The socket factory and hostname verifier are set on this connection itself, so it follows
     * the current trust manager even if the process-wide defaults were changed elsewhere. The
     * connection is returned unconnected; the caller's first read opens it.
     */
    public static synchronized HttpURLConnection setupUrlConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Host", url.getHost());

        setDefaultTimeout(conn);

        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection sslConn = (HttpsURLConnection) conn;
            sslConn.setSSLSocketFactory(createJavaxSslSocketFactory(createSslContext(trustManager)));
            // Hostnames are checked strictly only when validation is on; otherwise any hostname is
            // accepted.
            sslConn.setHostnameVerifier(serverCertificatesValidationEnabled() ? SSLSocketFactory.STRICT_HOSTNAME_VERIFIER : SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        }

        return conn;
    }

    public static synchronized HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * The authentication type is always "RSA", and any CertificateException yields false. When
     * validation is off the trust manager is StubTrustManager, so this always returns true.
     */
    public static synchronized boolean areCertificatesTrusted(X509Certificate[] certs) {
        boolean trusted = false;

        try {
            trustManager.checkServerTrusted(certs, "RSA");
            trusted = true;
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return trusted;
    }

    /**
     * These certificates live only in memory and are lost when the process restarts.
     */
    public static synchronized void addCertificatesTemporarily(X509Certificate[] certs) {
        addCertificates(certs, runtimeTempKeyStore);
    }

    public static synchronized void addCertificatesPermanently(X509Certificate[] certs) {
        // The app store is written to disk after addCertificates has already rebuilt the trust
        // setup, so the certificates are trusted even if the write fails.
        addCertificates(certs, appKeyStore);
        writeAppKeyStore();
    }

    public static synchronized boolean serverCertificatesValidationEnabled() {
        return validateServerCertificates;
    }

    /**
     * Changing the flag does not rebuild anything. It takes effect at the next init or certificate
     * addition, both of which re-run initWithKeyStoresProvided.
     */
    public static synchronized void setValidateServerCertificates(boolean value) {
        NetUtils.validateServerCertificates = value;
    }

    public static void setDefaultTimeout(HttpURLConnection conn) {
        // The configured timeout is given in seconds and split evenly between connecting and
        // reading. For example, a value of 30 gives 30000 ms, which becomes 15000 ms each.
        int defaultPerRequestTimeoutMillis = Utils.getResourceInteger(R.integer.httpConnectionTimeoutSeconds) * 1000;
        conn.setConnectTimeout(defaultPerRequestTimeoutMillis / 2);
        conn.setReadTimeout(defaultPerRequestTimeoutMillis / 2);
    }

    /**
     * One SSLContext backs both the javax and the Apache factory, so HttpURLConnection and
     * HttpClient share a trust set. The process-wide defaults are replaced too, which affects
     * every HttpsURLConnection opened later without its own factory.
     */
    private static void initWithKeyStoresProvided() {
        // AdditionalKeyStoresTrustManager receives all loaded stores, while StubTrustManager
        // performs no checks at all.
        trustManager = serverCertificatesValidationEnabled() ? new AdditionalKeyStoresTrustManager(getKeyStores()) : new StubTrustManager();

        X509HostnameVerifier hostnameVerifier = serverCertificatesValidationEnabled() ? SSLSocketFactory.STRICT_HOSTNAME_VERIFIER : SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;

        final SSLContext sslContext = createSslContext(trustManager);
        final javax.net.ssl.SSLSocketFactory javaxSslSocketFactory = createJavaxSslSocketFactory(sslContext);
        final SSLSocketFactory apacheSslSocketFactory = createApacheSslSocketFactory(sslContext);

        apacheSslSocketFactory.setHostnameVerifier(hostnameVerifier);

        httpClient = createHttpClient(apacheSslSocketFactory);

        // saving ssl socket factory for later use
        sslScketFactory = apacheSslSocketFactory;

        HttpsURLConnection.setDefaultSSLSocketFactory(javaxSslSocketFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    /**
     * Stores are ordered built-in, app, then temporary, and null stores are skipped. When
     * validation was off at init, the result is empty.
     */
    private static KeyStore[] getKeyStores() {
        KeyStore[] keystores = new KeyStore[0];
        if (builtinKeyStore != null) {
            keystores = ArrayUtils.add(keystores, builtinKeyStore);
        }
        if (appKeyStore != null) {
            keystores = ArrayUtils.add(keystores, appKeyStore);
        }
        if (runtimeTempKeyStore != null) {
            keystores = ArrayUtils.add(keystores, runtimeTempKeyStore);
        }

        return keystores;
    }

    private static KeyStore loadBuiltinKeyStore() {
        // need to be sure - keystore file and password it encrypted with should be the same
        InputStream keyStoreStream = androidContext.getResources().openRawResource(R.raw.builtin_keystore);
        // The resource password must be the one the bundled keystore file was written with, or
        // loading fails and the store is left unusable.
        return createKeyStoreFromStream(keyStoreStream, keystorePassword().toCharArray());
    }

    private static KeyStore loadAppKeyStore() {
        KeyStore keyStore = null;

        // A missing file returns null, which init replaces with an empty store.
        if (appKeyStorePath.exists()) {
            try {
                FileInputStream appKeyStoreStream = new FileInputStream(appKeyStorePath);
                keyStore = createKeyStoreFromStream(appKeyStoreStream, keystorePassword().toCharArray());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return keyStore;
    }

    private static KeyStore createEmptyKeyStore() {
        // Loading a KeyStore from a null stream with a null password creates a new empty store.
        return createKeyStoreFromStream(null, null);
    }

    /**
     * Every store uses the BKS type. If getInstance fails the result is null; if only load fails,
     * an instance that was never loaded is returned.
     */
    private static KeyStore createKeyStoreFromStream(InputStream is, char[] password) {
        KeyStore keyStore = null;
        Exception exception = null;

        try {
            keyStore = KeyStore.getInstance("BKS");

            keyStore.load(is, password);
        } catch (KeyStoreException e) {
            exception = e;
        } catch (IOException e) {
            exception = e;
        } catch (NoSuchAlgorithmException e) {
            exception = e;
        } catch (CertificateException e) {
            exception = e;
        } catch (Exception e) {
            exception = e;
        }

        if (exception != null) {
            exception.printStackTrace();
        }

        return keyStore;
    }

    /**
     * No key managers are passed, so no client certificate is offered. The result is null if TLS
     * is unavailable or init fails.
     */
    private static SSLContext createSslContext(TrustManager manager) {
        SSLContext sslContext = null;
        Exception exception = null;

        try {
            sslContext = SSLContext.getInstance("TLS");

            sslContext.init(null, new TrustManager[]{
                    manager
            }, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            exception = e;
        } catch (KeyManagementException e) {
            exception = e;
        }

        if (exception != null) {
            exception.printStackTrace();
        }

        return sslContext;
    }

    private static javax.net.ssl.SSLSocketFactory createJavaxSslSocketFactory(SSLContext sslContext) {
        return sslContext.getSocketFactory();
    }

    /**
     * Returns null if ApacheSSLSocketFactory cannot be built around the context.
     */
    private static SSLSocketFactory createApacheSslSocketFactory(SSLContext sslContext) {
        SSLSocketFactory sslSocketFactory = null;
        Exception exception = null;

        try {
            sslSocketFactory = new ApacheSSLSocketFactory(sslContext);
        } catch (NoSuchAlgorithmException e) {
            exception = e;
        } catch (KeyManagementException e) {
            exception = e;
        } catch (KeyStoreException e) {
            exception = e;
        } catch (UnrecoverableEntryException e) {
            exception = e;
        }

        if (exception != null) {
            exception.printStackTrace();
        }

        return sslSocketFactory;
    }

    /**
     * Plain http is mapped to port 80 and https to port 443 with the given factory.
     * ThreadSafeClientConnManager lets one client be shared across threads.
     */
    public static DefaultHttpClient createHttpClient(SSLSocketFactory sslSocketFactory) {
        final HttpParams params = new BasicHttpParams();

        // todo add timeout settings

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sslSocketFactory, 443));

        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(connectionManager, params);
    }

    private static synchronized void addCertificates(X509Certificate[] certs, KeyStore keyStore) {
        for (X509Certificate cert : certs) {
            try {
                // The alias is the certificate's toString, so adding the same certificate again
                // overwrites its entry instead of duplicating it. A certificate that fails is
                // logged and skipped.
                keyStore.setCertificateEntry(cert.toString(), cert);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }

        // Rebuilding here makes a new trust manager that reads the updated store; without it, the
        // added certificates would not be trusted.
        initWithKeyStoresProvided();
    }

    private static void writeAppKeyStore() {
        Exception exception = null;

        // The whole file is rewritten from the in-memory app store, replacing whatever
        // keystore.bks held before.
        appKeyStoreBaseDirectory.mkdirs();

        FileOutputStream fos = null;

        try {
            if (!appKeyStorePath.exists()) {
                appKeyStorePath.createNewFile();
            }

            fos = new FileOutputStream(appKeyStorePath);
            appKeyStore.store(fos, keystorePassword().toCharArray());

        } catch (IOException e) {
            exception = e;
        } catch (KeyStoreException e) {
            exception = e;
        } catch (NoSuchAlgorithmException e) {
            exception = e;
        } catch (CertificateException e) {
            exception = e;
        }

        if (exception != null) {
            exception.printStackTrace();
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The same resource password both reads and writes the built-in and app stores, so it must
     * never change once a keystore.bks exists.
     */
    private static String keystorePassword() {
        // should be always the same
        return androidContext.getResources().getString(R.string.keystorePassword);
    }

    /*
    * Downloading app.map for the specified url portal.
    * returns the parsed app.map, or null if it could not be downloaded or read
    */
    public static JSONObject getAppMapJson(URL url) {
        // prepare url to download app.map from portal
        URL appMapUrl = Utils.appendUrlPath(url, Utils.getCheckoutUrlPath());
        // setting up additional cookies
        setPlatformInformationCookies(url);
        HttpRetriever.Data data = HttpRetriever.getData(appMapUrl.toString());
        // Json reading from input stream data
        try {
            // A null result from getData throws NullPointerException here; that is caught below
            // and the method returns null.
            if (data.inputStream != null) {
                return (JSONObject)JsonStreamIO.INSTANCE.read(data.inputStream);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every cookie is scoped to the URL's host. AppActivity.instance and its displayInfo must
     * already exist when this runs.
     */
    public static void setPlatformInformationCookies(URL url) {
        Log.d("AuthRequest", "Trying to write additional cookies...");
        CookieSetter cookieSetter = new CookieSetter(CookieManager.getInstance(), url);

        cookieSetter.set("Bitrix-Platform", "android");
        cookieSetter.set("Bitrix-Platform-Version", Integer.toString(Build.VERSION.SDK_INT));

        cookieSetter.set("MOBILE_DEVICE", "Android");
        // NOTE: Выпилить? т.к. Bitrix-Platform-Version присутствует
        cookieSetter.set("MOBILE_SYSTEM_VERSION", Integer.toString(Build.VERSION.SDK_INT));
        cookieSetter.set("MOBILE_API_VERSION", "14");

        cookieSetter.set("MOBILE_SCALE", Float.toString(AppActivity.instance.displayInfo.getScaleFactor()));
        cookieSetter.set("MOBILE_RESOLUTION_WIDTH", Integer.toString(AppActivity.instance.displayInfo.getWidth()));
        cookieSetter.set("MOBILE_RESOLUTION_HEIGHT", Integer.toString(AppActivity.instance.displayInfo.getHeight()));

        cookieSetter.set("PG_VERSION", "3.6.3");

        int screenSizeConfiguration = AppActivity.instance.displayInfo.getScreenSizeConfiguration();
        // The numeric screen-size configuration from displayInfo is turned into the cookie's value
        // by Utils.
        String screenSizeCookieValue = Utils.getCookieValueForScreenSizeConfiguration(screenSizeConfiguration);
        cookieSetter.set("MOBILE_SCREEN_CATEGORY", screenSizeCookieValue);

        cookieSetter.set("IS_WEBRTC_SUPPORTED", "Y");
        cookieSetter.set("IS_BXSCRIPT_SUPPORTED", "Y");

        Log.d("AuthRequest", "The additional cookies has been written!");
        // Sync asks CookieSyncManager to persist the cookies just set.
        CookieSyncManager syncManager = CookieSyncManager.getInstance();
        syncManager.sync();
    }

    /**
     * Accepts every chain and reports no accepted issuers. It is used when validation is off and
     * while collecting server certificates.
     */
    private static class StubTrustManager implements X509TrustManager {

        // region X509TrustManager methods <editor-fold default-state='collapsed'>

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        // endregion </editor-fold>
    }

    /**
     * Binds a cookie manager to one URL, so each call only needs a name and a value.
     */
    private static class CookieSetter {

        private final CookieManager cookieManager;
        private final URL url;

        public CookieSetter(CookieManager cookieManager, URL url) {
            super();

            this.cookieManager = cookieManager;
            this.url = url;
        }

        public void set(String name, String value) {
            cookieManager.setCookie(url.getHost(), makeDomainCookie(url.getHost(), name, value));
        }

    }

    /**
     * The value is inserted without escaping. For example, name MOBILE_DEVICE, value Android and
     * domain example.com give "MOBILE_DEVICE=Android; domain=example.com".
     */
    private static String makeDomainCookie(String domain, String name, String value) {
        return String.format("%s=%s; domain=%s", name, value, domain);
    }
}
