package com.cytevan.ads;

/**
 * Handle through which a break reaches the tunnel loader it belongs to.
 */
interface LoaderHandle {}
