// Stand-in for Google Play services' WebImage (Play services can't be had here): an image URL
// sent with Cast metadata.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    public WebImage(Uri url) {
    }
}
