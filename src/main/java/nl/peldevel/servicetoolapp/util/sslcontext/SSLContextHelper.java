/*
 * Builds a new TLS SSLContext on each call from app assets: a trust store holding the one X.509
 * certificate named in BuildConfig and, only when the environment names a client identity, key
 * managers loaded from that PKCS#12 asset. Any failure to open, parse or initialise these reaches
 * the caller as one of the declared checked exceptions; nothing is caught here.
 */
package nl.peldevel.servicetoolapp.util.sslcontext;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp_android.BuildConfig;

/**
 * Builds the TLS context for the content server: it trusts the CA certificate that BuildConfig
 * names and presents the environment's client identity (a PKCS#12 asset) to the server.
 */
public class SSLContextHelper {

    public static SSLContext createSslContext(Context context, UserLevelController.Environment environment)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
            UnrecoverableKeyException, KeyManagementException {

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before entries can be set; loading with a null stream creates
        // it empty.
        trustStore.load(null, null);
        // Try-with-resources closes the asset stream even when certificate parsing fails.
        try (InputStream in = context.getAssets().open(BuildConfig.CONTENT_SERVER_CERTIFICATE)) {
            // The store holds only this "ca" entry, so the trust managers built from it accept
            // only server chains that lead to this certificate, not the platform's default
            // authorities.
            trustStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        // Environments without a client identity only check the server.
        KeyManager[] keyManagers = null;
        if (environment.getClientIdentity() != null) {
            // One password both opens the PKCS#12 file and unlocks its private key in the key
            // manager factory.
            char[] password = BuildConfig.CONTENT_SERVER_CLIENT_IDENTITY_PASSWORD.toCharArray();
            KeyStore identity = KeyStore.getInstance("PKCS12");
            try (InputStream in = context.getAssets().open(environment.getClientIdentity())) {
                identity.load(in, password);
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(identity, password);
            keyManagers = keyManagerFactory.getKeyManagers();
        }

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // With null key managers no client certificate is offered; a null SecureRandom makes the
        // provider use its default.
        sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }
}
