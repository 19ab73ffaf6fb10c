/*
 * Copies one named file from a source directory to a destination directory set by SetPaths, which
 * must be called first. Progress goes to the subclass's Message as NOTEXIST with the source path,
 * FILEFOUND, "Copy start", "COPIED n" whenever the whole percentage changes, and "Copy end".
 */
package it.fas.mytouch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MyFileCopy {

    private File _usbdir;
    private File _mylocationdir;

    public void SetPaths(String usbdir, String mylocationdir) {

        _usbdir = new File(usbdir);
        _mylocationdir = new File(mylocationdir);
    }

    public void CopyToMyLocation(String filename, String type) throws IOException {

        File src = new File(_usbdir, filename);
        File dst = new File(_mylocationdir, filename);
        String msg = "";
        if (!src.exists())
        {
            msg = String.format("NOTEXIST %s %s %s", filename, type, src.getAbsolutePath());
            Message(msg);
            return;
        }

        msg = String.format("FILEFOUND %s %s", filename, type);
        Message(msg);

        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            // An existing destination file is overwritten.
            out = new FileOutputStream(dst);

            byte[] buf = new byte[2048];
            int len;

            long copied = 0;
            int precperc = 0;
            Message("Copy start");
            // Length is read once before the loop; an empty file makes read return -1 at once, so
            // the division below never runs with zero.
            long filelen = src.length();

            while ((len = in.read(buf)) > 0) {
                copied += len;
                // Integer percentage, e.g. 1500 of 3000 bytes gives 50, so at most about 100
                // COPIED messages are sent.
                int perc = (int)(copied * 100 / filelen);
                if (precperc != perc)
                {
                    msg = String.format("COPIED %d", perc);
                    Message(msg);
                    precperc = perc;
                }
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            // out is still null when opening the destination failed; "Copy end" is only sent when
            // no exception escaped.
            if (out != null) out.close();
        }
        Message("Copy end");
    }

    abstract void Message(String message);
}
