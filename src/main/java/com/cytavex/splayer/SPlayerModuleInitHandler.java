package com.cytavex.splayer;

/**
 * Handler the player engine is given for its optional modules.
 */
public interface SPlayerModuleInitHandler
{
}
