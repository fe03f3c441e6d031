// Small replacement for an unserved crop library: it builds the intent for the system's crop
// screen from the values the app sets. Aspect and output sizes of 0 are left out (a free crop).
package com.wildfox.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {
    public static final String ACTION_CROP = "com.android.camera.action.CROP";

    private final int aspectX;
    private final int aspectY;
    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private Uri sourceImage;
    private int outlineColor;
    private String outputFormat;
    private boolean doFaceDetection = true;

    public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public CropImageIntentBuilder setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
        return this;
    }

    public CropImageIntentBuilder setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
        return this;
    }

    public CropImageIntentBuilder setDoFaceDetection(boolean doFaceDetection) {
        this.doFaceDetection = doFaceDetection;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(sourceImage, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        putIfSet(intent, "aspectX", aspectX);
        putIfSet(intent, "aspectY", aspectY);
        putIfSet(intent, "outputX", outputX);
        putIfSet(intent, "outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        intent.putExtra("outputFormat", outputFormat);
        intent.putExtra("noFaceDetection", !doFaceDetection);
        intent.putExtra("outlineColor", outlineColor);
        return intent;
    }

    private static void putIfSet(Intent intent, String name, int value) {
        if (value != 0) {
            intent.putExtra(name, value);
        }
    }
}
