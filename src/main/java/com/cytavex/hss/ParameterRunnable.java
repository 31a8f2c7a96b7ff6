package com.cytavex.hss;

/**
 * A callback that receives one value (SecurityManager passes a Boolean).
 */
public interface ParameterRunnable
{
    void run(Object value);
}
