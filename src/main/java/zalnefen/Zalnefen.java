package zalnefen;

import go.Seq;

public abstract class Zalnefen {
    
    static {
        Seq.touch(); // for loading the shared lib
        // Seq.touch() must run first so the shared library is loaded before the native _init call
        // resolves.
        _init();
    }
    
    private Zalnefen() {} // uninstantiable
    
    // touch is called from other bound packages to initialize this package
    public static void touch() {}
    
    private static native void _init();
    
    /**
     * Throws Exception when native setup fails.
     */
    public static native void newVirtualTUN(String pnid, String address, String logPath, int fd, int verbose) throws Exception;
    
    public static native void closeVTUN();
    
}
