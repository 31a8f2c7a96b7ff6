/*
 * Holds one parsed VAST document for the tunnel loader: the constructor ignores its argument,
 * setVast and getVast store and return the document, and getErrorUrls returns null.
 */
package com.cytevan.ads;

import com.cytevan.ads.vast.Vast;

import java.util.List;

class SimpleVastContainer implements VastContainer {

    private Vast vast;
    
    SimpleVastContainer(VastTunnelLoader parent) {
    }

    @Override
    public void setVast(Vast vast) {
        this.vast = vast;
    }

    @Override
    public Vast getVast() {
        return vast;
    }

    @Override
    public List<String> getErrorUrls() {
        return null;
    }
}
