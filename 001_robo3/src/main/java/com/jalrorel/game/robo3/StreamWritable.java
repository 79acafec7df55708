package com.jalrorel.game.robo3;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Combines DataSource and Streamable with a way to open a DataOutputStream for writing, which may
 * throw IOException.
 */
public interface StreamWritable
        extends DataSource, Streamable
{
    public abstract DataOutputStream openOutputStream()
            throws IOException;
}
