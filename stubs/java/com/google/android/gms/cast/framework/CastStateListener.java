// Stand-in for the Cast framework's CastStateListener (Play services can't be had here).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
