// Stand-in for the com.all crop helper library (not served by any registry), written for this project:
// builds the intent that asks the system's crop screen to crop a picture into a file.
package com.all.crop;

import android.content.Intent;
import android.net.Uri;

public class CropIntentFactory {

    /** Crops the picture at source and writes the result to output. */
    public static Intent create(Uri source, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("output", output);
        intent.putExtra("return-data", false);
        return intent;
    }
}
