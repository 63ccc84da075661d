/*
 * Builds a self-signed certificate and an HTTPS server for each test, then signs in against it to
 * check the untrusted-certificate question. startServer creates the key pair, certificate, key
 * store and TLS context in that order, since each step needs the one before. The server's /mobile/
 * handler records each request's method and path and answers every request with the fixed sign-in
 * JSON. The test first refuses and then accepts the certificate, checking the request list and the
 * app's key store file after each answer.
 */
package com.midavel.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.midavel.android.R;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

/**
 * Sign-in to a portal whose TLS certificate nobody vouches for: a self-signed certificate for
 * localhost made here, served by a small HTTPS server on loopback that answers the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    /**
     * The main path in this answer is the page the started app shows, as checked after the Yes
     * answer.
     */
    private static final String ANSWER = "{\"status\":\"success\",\"main\":\"/mobile/index.php\",\"left\":\"/mobile/left.php\"}";

    private X509Certificate certificate;
    private HttpsServer server;
    /**
     * The handler adds to this list on server threads while the test reads it on the main thread,
     * so the list must tolerate concurrent access.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before public void startServer() throws Exception {
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        KeyPair pair = keys.generateKeyPair();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // The same name as issuer and subject makes the certificate self-signed. With localhost as
        // both CN and SAN the host name matches the URL used below, so only trust is in question.
        X500Principal name = new X500Principal("CN=localhost");
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        // Validity runs from 86400000 ms (24 h) before now to 24 h after, so expiry is never why
        // the certificate is refused.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        generator.setPublicKey(pair.getPublic());
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        generator.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        // Signed with its own private key, so no other certificate vouches for it.
        certificate = generator.generate(pair.getPrivate());

        char[] password = "secret".toCharArray();
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store; it must run before setKeyEntry.
        serverKeys.load(null, null);
        // The same password protects the entry and is given to the key manager factory; a mismatch
        // would make init fail.
        serverKeys.setKeyEntry("server", pair.getPrivate(), password, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverKeys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers are given because the server only presents its certificate and checks
        // none from clients.
        tls.init(keyManagers.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, read back through getAddress().getPort().
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/mobile/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8);
            // Headers must be set before sendResponseHeaders, which sends them with body.length as
            // the fixed content length.
            exchange.getResponseHeaders().set("BX-Cordova-Version", "3.6.3");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After public void stopServer() {
        server.stop(0);
    }

    @Test public void anUntrustedCertificateIsAskedAboutAndKeptOnlyOnYes() throws Exception {
        SignInScreen form = SignInScreen.openWithServerField();
        form.type(R.id.server, "https://localhost:" + server.getAddress().getPort());
        form.type(R.id.login, "ivanov");
        form.type(R.id.pass, "ivanov-pass");
        // The file where the app keeps accepted certificates; after No it must not exist.
        File keystore = new File(form.activity.getFilesDir(), "keystore.bks");

        // No: the sign-in fails without a request and nothing is kept
        form.click(R.id.buttonSave);
        AlertDialog question = form.waitForDialog();
        assertEquals("Untrusted certificate", String.valueOf(shadowOf(question).getTitle()));
        assertEquals("The certificate of localhost is not trusted. Trust it and continue?", String.valueOf(shadowOf(question).getMessage()));
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Sign-in failed", form.closeMessage());
        // The handler records only requests that reach it, so an empty list shows nothing got
        // through after the refusal.
        assertTrue(requests.isEmpty());
        assertFalse(keystore.exists());

        // Yes: the certificate is kept in the app's key store and the sign-in goes on over TLS
        form.click(R.id.buttonSave);
        // Nothing was kept after No, so the second click brings the same question, answered Yes
        // this time.
        form.waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://localhost:" + server.getAddress().getPort() + "/mobile/index.php", form.waitForStartedApp());
        assertEquals("POST /mobile/", requests.get(0));
        // The app's store is of type BKS and is opened with the password from
        // R.string.keystorePassword.
        KeyStore kept = KeyStore.getInstance("BKS");
        try (InputStream in = new FileInputStream(keystore)) {
            kept.load(in, form.activity.getString(R.string.keystorePassword).toCharArray());
        }
        // getCertificateAlias returns null when no entry matches, so a non-null alias proves this
        // exact certificate was kept.
        assertNotNull(kept.getCertificateAlias(certificate));
    }
}
