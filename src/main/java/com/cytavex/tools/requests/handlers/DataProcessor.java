package com.cytavex.tools.requests.handlers;

/**
 * Transforms a response body before it is handed to the listeners.
 */
public interface DataProcessor
{
    byte[] process(byte[] data) throws Exception;
}
