// Stand-in for the desugar runtime's ThrowableExtension (not served by any registry), written for this
// project: only the printStackTrace call the app makes.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
