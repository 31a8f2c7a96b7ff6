/*
 * Vast tied to a session that always reports itself invalid and ignores depth and resolved
 * changes.
 */
package com.cytevan.ads;

import com.cytevan.ads.vast.Vast;

final class EmptyVast extends Vast {

    public EmptyVast(AdsSession session) {
        super(session);
    }

    @Override
    public boolean isValid() {
        return false;
    }


    @Override
    protected void setDepth(int i) { }

    @Override
    public void setResolved(boolean b) { }
}
