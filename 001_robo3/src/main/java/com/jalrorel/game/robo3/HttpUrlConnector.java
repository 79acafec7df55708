/*
 * Adapts an HttpURLConnection to the Connection interface: each override forwards the request
 * method, headers, response code and disconnect straight to the wrapped connection, which the
 * constructor also passes to ConnectionBase.
 */
package com.jalrorel.game.robo3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

final class HttpUrlConnector extends ConnectionBase implements Connection {
    /**
     * Holds the same object given to super, so the overrides can call HttpURLConnection methods
     * directly.
     */
    private HttpURLConnection connection = null;


    protected HttpUrlConnector(HttpURLConnection conn) { super(conn); connection = conn; }

    /**
    * {@inheritDoc}
    */
    @Override
    public final void setMethod(String method) throws ProtocolException { connection.setRequestMethod(method); }

    /**
    * {@inheritDoc}
    */
    @Override
    public final void setHeader(String key, String value) { connection.setRequestProperty(key, value); }

    /**
    * {@inheritDoc}
    */
    @Override
    public final int getResponseCode() throws IOException { return connection.getResponseCode(); }

    /**
    * {@inheritDoc}
    */
    @Override
    public final void disconnect() { connection.disconnect(); }
}
