/*
 * Opens unencrypted connections for the HTTP client: connectSocket takes a socket from
 * createSocket when given none, binds it locally only if asked, connects within the connection
 * timeout and only then applies the read timeout.
 */
package com.cytavex.tools.requests.handlers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Plain TCP sockets for the http scheme, with the connect and read timeouts of the request
 * parameters.
 */
public class LgyPlainSocketFactory implements SocketFactory
{
    public LgyPlainSocketFactory()
    {
    }

    @Override
    public Socket createSocket() throws IOException
    {
        return new Socket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException, ConnectTimeoutException
    {
        if (host == null)
        {
            throw new IllegalArgumentException("Target host may not be null.");
        }
        if (sock == null)
        {
            sock = createSocket();
        }
        // A null address with a positive port binds to the wildcard address; Math.max turns a
        // negative port into 0, meaning any free port.
        if (localAddress != null || localPort > 0)
        {
            sock.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // Without params both timeouts are 0, which Socket treats as no limit.
        int connTimeout = params != null ? HttpConnectionParams.getConnectionTimeout(params) : 0;
        int soTimeout = params != null ? HttpConnectionParams.getSoTimeout(params) : 0;
        try
        {
            sock.connect(new InetSocketAddress(InetAddress.getByName(host), port), connTimeout);
        }
        catch (SocketTimeoutException e)
        {
            // A connect timeout is reported as ConnectTimeoutException naming host and port; other
            // IOExceptions pass through unchanged.
            throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
        }
        sock.setSoTimeout(soTimeout);
        return sock;
    }

    @Override
    public boolean isSecure(Socket sock)
    {
        return false;
    }
}
