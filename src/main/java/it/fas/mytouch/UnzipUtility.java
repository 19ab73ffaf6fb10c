package it.fas.mytouch;

public abstract class UnzipUtility {
    abstract void myOnStart();
    abstract void myOnUpdate(String filename, int countEntry, int totEntry);
    abstract void myOnFinish();
    abstract void myOnError(String error);
    abstract void myOnDebug(String msg);
    public void unzip(String zipFile, String destDir) throws Exception { throw new UnsupportedOperationException("TODO"); }
    public void ZipFolder(String zipFile, String sourceDir) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
