// Stand-in for gomobile's runtime class go.Seq, which comes with the maker's Go library and can't be had:
// touch() loads libgojni.so (gomobile's default name), here the C stand-in stubs/native/gojni.c.
package go;

public abstract class Seq {
    static {
        System.loadLibrary("gojni");
    }

    public static void touch() {}
}
