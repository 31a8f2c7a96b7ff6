// Stand-in for the Cast framework's SessionProvider (Play services can't be had here). The
// stand-in supports Cast sessions only; additional providers are not used.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
