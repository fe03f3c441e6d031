package com.tencent.tmgp.ttwq;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Host support: Robolectric's default (legacy) image decoder lacks SDK 35's decoder for a file,
 * which MediaStore's insertImage(resolver, path, ...) uses. This one reads the file through the
 * decoder that Robolectric has for a stream.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), null, src);
    }
}
