package gr.peldero.hellas.mlspoc;

/** Γέφυρα JNI προς την εγγενή βιβλιοθήκη hellas_mls. */
public final class MlsNative {
    static { System.loadLibrary("hellas_mls"); }

    /**
     * Not instantiable; hellas_mls loads once, when this class first initializes.
     */
    private MlsNative() {}

    public static native long newHandle();

    public static native void freeHandle(long handle);

    public static native String handle(long h, String reqJson);
}
