// Stand-in for Google Maps model.BitmapDescriptor: the bitmap a marker draws.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap; // drawn by Marker

    BitmapDescriptor(Bitmap bitmap) { this.bitmap = bitmap; }
}
