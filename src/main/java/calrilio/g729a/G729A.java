package calrilio.g729a;

/**
 * Native G.729A codec bindings.
 */
public final class G729A {
    static {
        // The library loads on first class use, and a missing library fails that use itself.
        System.loadLibrary("g729a-full");
    }

    /* Decoder: initialise, decode one frame, query the block size. */
    public native int DIFg729ainit(int[] isBfIn);
    /**
     * The decoder and encoder each take the int array their own init was given.
     */
    public native int DIFg729adecode(int[] isBfIn, byte[] bitFrame, byte[] pcmOut, int bfi);
    public native int DIFg729aqueryBlockSize();

    /* Encoder: initialise, encode one frame, query the block size. */
    public native int EIFg729ainit(int[] isBfIn);
    public native int EIFg729aencode(int[] isBfIn, byte[] pcmOut, byte[] isBfOut);
    public native int EIFg729aqueryBlockSize();
}
