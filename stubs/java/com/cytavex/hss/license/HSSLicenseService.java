package com.cytavex.hss.license;

/**
 * STAND-IN for Cytavex's SDK licence service, a remote server that is not available here. It
 * answers every licence check with a refusal, so the SDK reports "no valid licence".
 */
public final class HSSLicenseService
{
    /** Licence accepted. */
    public static final int LICENSE_VALID = 0;
    /** No licence was found for this application and key. */
    public static final int LICENSE_NOT_FOUND = 2;

    private HSSLicenseService()
    {
    }

    /**
     * Checks the licence of an application.
     *
     * @return LICENSE_VALID, or the reason of the refusal (always LICENSE_NOT_FOUND here)
     */
    public static int check(String packageName, String licenseKey)
    {
        return LICENSE_NOT_FOUND;
    }
}
