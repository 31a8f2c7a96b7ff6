/*
 * Opens TLS sockets for the https scheme, using client key managers and root trust managers that
 * are both initialised from the keystore passed in. createSocket closes the plain socket when
 * asked, connects a fresh SSL socket through Android's SSLCertificateSocketFactory and sets SNI.
 * It then checks the hostname with a strict verifier. Server trust goes through the keystore's
 * first trust manager, wrapped so that date-related certificate failures are accepted when
 * isDateFailureTolerated can validate the whole chain against the same keystore at the time given
 * by HSSAgent.getCurrentTime. connectSocket delegates to createSocket.
 */
package com.cytavex.tools.requests.handlers;

import android.annotation.TargetApi;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSLog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpParams;

/**
 * A socket factory that handles TLS SNI, using key and trust managers
 * built from the given BKS keystore.
 */
@TargetApi(17)
public class TlsSniSocketFactory implements LayeredSocketFactory {

    /**
     * Strict verification: a wildcard in a certificate name matches only one subdomain level.
     */
    final HostnameVerifier hostnameVerifier = new StrictHostnameVerifier() {};
    private KeyManagerFactory clientCertsKMF = null;
    private TrustManagerFactory rootCATMF = null;;
    private KeyStore caKS = null;

    /**
     * If any step fails, the failure is logged and whichever factories were not yet initialised
     * stay null.
     */
    public TlsSniSocketFactory(KeyStore caKS) {
        this.caKS = caKS;
        try {
            clientCertsKMF = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The private keys in the keystore are unlocked with the same native password used to
            // load it.
            clientCertsKMF.init(caKS, DefaultRequestSettingsHandler.get_hash().toCharArray());
            rootCATMF = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            rootCATMF.init(caKS);
        } catch(Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            HSSLog.error("httpclient", "could not create SSLSocketFactory");
        }
    }

    /**
     * Decides whether a certificate date failure can be tolerated: only if the
     * whole chain validates against the keystore at the agent's current time.
     */
    private boolean isDateFailureTolerated(X509Certificate[] x509Certificates) {
        // A missing or empty chain, or no keystore, rejects the date tolerance outright.
        if(x509Certificates == null || x509Certificates.length == 0 || caKS == null) {
            return false;
        }
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            CertPath certPath = certificateFactory.generateCertPath(Arrays.asList(x509Certificates));
            PKIXParameters pkixParameters = new PKIXParameters(caKS);
            // With revocation checking off, validation covers only signatures, the chain to an
            // anchor in caKS, and validity dates at the supplied time.
            pkixParameters.setRevocationEnabled(false);
            // Example: a certificate that expired by the device clock but is within its validity
            // period at the agent's time passes, so the date failure is tolerated.
            pkixParameters.setDate(new Date(HSSAgent.getCurrentTime()));
            CertPathValidator.getInstance("PKIX").validate(certPath, pkixParameters);
            return true;
        } catch(Exception e) {
            HSSLog.debug("TlsSniSocketFactory", "chain not valid at agent time: "+e.getMessage());
            return false;
        }
    }

    @Override
    public Socket connectSocket(Socket s, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException {
        // Passing autoClose true makes createSocket close s and connect its own SSL socket to host
        // and port.
        return createSocket(s, host, port, true);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from Apache's default SSL factory, not one configured with
        // this class's key and trust managers.
        return SSLSocketFactory.getSocketFactory().createSocket();
    }

    @Override
    public boolean isSecure(Socket s) {
        if( s instanceof SSLSocket) {
            // A socket counts as secure only if it is an SSLSocket that is connected.
            return ((SSLSocket) s).isConnected();
        } else {
            return false;
        }
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        HSSLog.debug("TlsSniSocketFactory", "create socket to host: "+host);
        if (autoClose) {
            // we don't need the plain socket
            if(s != null) {
                s.close();
            }
        }

        // create and connect SSL socket, but don't do hostname verification yet
        final SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(4000);

        // configure KeyManagers
        sslSocketFactory.setKeyManagers(clientCertsKMF.getKeyManagers());

        // configure TrustManagers

        TrustManager[] trustManagers = rootCATMF.getTrustManagers();
        // let's try to be patient regarding expiration date for both cert and CA
        if(trustManagers != null && trustManagers.length > 0) {
            // Only the first trust manager is wrapped, and it is cast to X509TrustManager.
            HSSLog.debug("TlsSniSocketFactory", "we have "+trustManagers.length+" trust managers");
            final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagers[0];
            sslSocketFactory.setTrustManagers(new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates,
                        String s) throws CertificateException {
                    // Client-side checks are passed to the keystore trust manager unchanged.
                    defaultTrustManager.checkClientTrusted(x509Certificates, s);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates,
                        String s) throws CertificateException {
                    try {
                        if(x509Certificates != null) {
                            HSSLog.debug("TlsSniSocketFactory", "checkServerTrusted, authType: "+s);
                            for(int i = 0; i < x509Certificates.length; i++) {
                                HSSLog.debug("TlsSniSocketFactory", "one cert with DN "+x509Certificates[i].getSubjectDN());
                            }
                        }
                        // Any date-related failure is retried through isDateFailureTolerated;
                        // other failures propagate.
                        defaultTrustManager.checkServerTrusted(x509Certificates, s);
                    } catch(CertificateNotYetValidException e) {
                        HSSLog.debug("TlsSniSocketFactory", "CertificateNotYetValidException");
                        // Rethrows the original exception unless the chain validates at the
                        // agent's time.
                        if(!isDateFailureTolerated(x509Certificates)) {
                            throw e;
                        }
                    } catch(CertificateExpiredException e) {
                        HSSLog.debug("TlsSniSocketFactory", "CertificateExpiredException");
                        if(!isDateFailureTolerated(x509Certificates)) {
                            throw e;
                        }
                    } catch(CertificateException e) {
                        HSSLog.debug("TlsSniSocketFactory", "CertificateException "+e.getMessage());
                        if(e.getCause() != null) {
                            HSSLog.debug("TlsSniSocketFactory","CertificateException cause: "+e.getCause().getMessage());
                        }
                        // Matches the cause by exact message text or by exact class, so a subclass
                        // of CertificateNotYetValidException does not match; any other
                        // CertificateException is rethrown.
                        if(e.getCause() != null && "timestamp check failed".equals(e.getCause().getMessage())) {
                            // if this is the only possible cause, then we can manage this exception
                            if(!isDateFailureTolerated(x509Certificates)) {
                                throw e;
                            }
                        }
                        else if(e.getCause() != null && e.getCause().getClass().equals(CertificateNotYetValidException.class)) {
                            // if this is the only possible cause, then we can manage this exception
                            if(!isDateFailureTolerated(x509Certificates)) {
                                throw e;
                            }
                        }
                        else if(e.getCause() != null && e.getCause().getClass().equals(CertificateNotYetValidException.class)) {
                            // if this is the only possible cause, then we can manage this exception
                            if(!isDateFailureTolerated(x509Certificates)) {
                                throw e;
                            }
                        } else {
                            // the CertificateException does not seem to be handled, hence we throw it
                            throw e;
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Accepted issuers come directly from the keystore trust manager.
                    return defaultTrustManager.getAcceptedIssuers();
                }
            } });
        } else {
            // default
            sslSocketFactory.setTrustManagers(rootCATMF.getTrustManagers());
        }

        // The factory from getDefault(4000) has a 4000 ms handshake timeout, and connecting by
        // InetAddress performs no hostname check, hence the explicit verification below.
        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(InetAddress.getByName(host), port);
        // Enables every protocol the socket supports, not just its default set.
        sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());

        // server name indication
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API 17 and above use the public setHostname; older versions try the socket's own
            // setHostname through reflection, and if that is missing the connection goes ahead
            // without SNI.
            sslSocketFactory.setHostname(sslSocket, host);
        } else {
            try {
                Method setHostnameMethod = sslSocket.getClass().getMethod("setHostname", String.class);
                setHostnameMethod.invoke(sslSocket, host);
            } catch (Exception e) {
                // SNI not available on this socket
            }
        }

        // verify hostname and certificate
        SSLSession session = sslSocket.getSession();

        // getSession() completes the handshake if needed, and the hostname is then checked against
        // the peer certificate of that session.
        if (!this.hostnameVerifier.verify(host, session))
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);

        return sslSocket;
    }
}
