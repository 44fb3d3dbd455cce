package com.landero.stub.host;

import com.googlecode.tesseract.android.TessBaseAPI;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in (Robolectric): tess-two's native Tesseract engine is built only for Android devices, and a JVM can't
 * load it. This shadow loads no library and makes no engine: init answers false (no engine, and the model
 * ocr.traineddata is not in the tree), and the other native calls, instrumented by Robolectric, answer nothing, so
 * nothing is recognised. Registered in src/test/resources/robolectric.properties.
 */
@Implements(TessBaseAPI.class)
public class ShadowTessBaseAPI {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    public boolean init(String datapath, String language, int ocrEngineMode) {
        return false;
    }
}
