/*
 * Extracts a zip archive into a folder and builds a zip from a folder tree, reporting progress
 * through five abstract callbacks that a subclass supplies. Both operations call myOnStart, then
 * myOnDebug with the entry count, then myOnUpdate after each entry, and myOnFinish only if the
 * whole run ends without an exception. File data in both directions goes through one copy loop
 * that uses a 4096-byte buffer.
 */
package it.fas.mytouch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public abstract class UnzipUtility {
    private static final int BUFFER_SIZE = 4096;

    abstract void myOnStart();
    /**
     * countEntry starts at 1. In ZipFolder it reaches totEntry. In unzip a refused entry still
     * advances the count but gets no update call, so the last update can report less than
     * totEntry.
     */
    abstract void myOnUpdate(String filename, int countEntry, int totEntry);
    abstract void myOnFinish();
    abstract void myOnError(String error);
    abstract void myOnDebug(String msg);

    /**
     * Extracts every entry of zipFile into destDir (folders made); an entry whose path would leave destDir
     * is refused through myOnError. A broken archive throws.
     */
    public void unzip(String zipFile, String destDir) throws Exception {
        File destDirectory = new File(destDir);
        if (!destDirectory.exists()) destDirectory.mkdirs();
        // The canonical path resolves ".." and links, so the check at 87 compares real locations.
        // The separator added at 74 stops a sibling folder from passing: with base "/d/out/", an
        // entry resolving to "/d/out2/x" does not match.
        String base = destDirectory.getCanonicalPath();
        if (!base.endsWith(File.separator)) base = base + File.separator;

        ZipFile zip = new ZipFile(zipFile);
        try {
            // The count includes directory entries, and it is the total passed to every myOnUpdate
            // call.
            int totEntry = zip.size();
            int countEntry = 0;
            myOnStart();
            myOnDebug("Unzip " + zipFile + " entries:" + totEntry);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                countEntry++;
                // Entry names come from the archive as they are, so a name such as "../x" resolves
                // outside destDirectory until the prefix check at 87 rejects it.
                File file = new File(destDirectory, entry.getName());
                if (!file.getCanonicalPath().startsWith(base)) {
                    myOnError(String.format("Invalid file name: %s", entry.getName()));
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are made for each file because an archive can hold a file
                    // without a separate entry for its folder, or can list the file first.
                    file.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
                    Copy(in, out);
                    out.close();
                    in.close();
                }
                myOnUpdate(entry.getName(), countEntry, totEntry);
            }
        } finally {
            // The archive is closed even when an entry throws. myOnFinish at 106 is then skipped,
            // because the exception leaves the method.
            zip.close();
        }
        myOnFinish();
    }

    /** Zips the tree of sourceDir into zipFile, the entry names relative to sourceDir. */
    public void ZipFolder(String zipFile, String sourceDir) throws Exception {
        File source = new File(sourceDir);
        ArrayList<File> files = new ArrayList<File>();
        // ListTree adds each directory before recursing into it, so a folder's entry is written
        // ahead of its contents.
        ListTree(source, files);
        int totEntry = files.size();
        int countEntry = 0;
        // The base is built with getPath, like the child paths that listFiles builds from the same
        // File. The substring at 124 therefore strips exactly this prefix: sourceDir "www" and
        // file "www/a/b.txt" give "a/b.txt".
        String base = source.getPath() + File.separator;

        myOnStart();
        myOnDebug("Zip " + sourceDir + " entries:" + totEntry);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
        try {
            for (File f : files) {
                countEntry++;
                // Zip entry names use '/' whatever the platform's separator is.
                String name = f.getPath().substring(base.length()).replace(File.separatorChar, '/');
                if (f.isDirectory()) {
                    // A trailing "/" is what marks a ZipEntry as a directory, and such an entry
                    // carries no data.
                    zos.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zos.putNextEntry(new ZipEntry(name));
                    InputStream in = new BufferedInputStream(new FileInputStream(f), BUFFER_SIZE);
                    Copy(in, zos);
                    in.close();
                }
                zos.closeEntry();
                myOnUpdate(name, countEntry, totEntry);
            }
        } finally {
            // Closing the ZipOutputStream writes the archive's central directory. A zip that is
            // never closed cannot be read back.
            zos.close();
        }
        myOnFinish();
    }

    /**
     * A null from listFiles (not a directory, or an I/O error) adds nothing. A missing or empty
     * sourceDir therefore yields a zip with no entries.
     */
    private static void ListTree(File dir, ArrayList<File> files) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            files.add(f);
            if (f.isDirectory()) ListTree(f, files);
        }
    }

    /**
     * The loop reads until -1 and writes only the bytes actually read. It closes neither stream,
     * so in ZipFolder the zip stream stays open for the next entry.
     */
    private static void Copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
