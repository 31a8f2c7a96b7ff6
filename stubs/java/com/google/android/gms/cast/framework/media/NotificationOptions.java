// Stand-in for the Cast framework's NotificationOptions (Play services can't be had here). The
// stand-in framework shows no notification of its own, so the options hold nothing.
package com.google.android.gms.cast.framework.media;

public class NotificationOptions {
}
