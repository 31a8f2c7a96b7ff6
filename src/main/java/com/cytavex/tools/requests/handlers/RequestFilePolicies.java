package com.cytavex.tools.requests.handlers;

/**
 * What to do with a file that is already partly on disk when it is downloaded again.
 */
public enum RequestFilePolicies
{
    /** Keep the bytes on disk and ask the server for the rest (HTTP range). */
    RESUME,
    /** Download the whole file again. */
    OVERWRITE
}
