/*
 * Ads document tied to a session that always reports itself invalid and ignores depth and resolved
 * changes.
 */
package com.cytevan.ads;

final class EmptyAdsDocument extends AdsDocument {
    
    public EmptyAdsDocument(AdsSession session) {
        super(session);
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    protected void setDepth(int i) { }

    @Override
    public void setResolved(boolean resolved) { }
}
