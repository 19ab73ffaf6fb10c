/*
 * Appends timestamped lines to MYTOUCH.LOG in the public directory. The constructor trims a file
 * larger than 1,000,000 bytes to its last 10,000 bytes by reading that tail, deleting the file,
 * reopening it for append and writing the tail back first. Each Log call then writes one line and
 * flushes at once.
 */
package it.fas.mytouch;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MyLog {
    private static final String FILELOGNAME = Uti.GetPublicDir() +  "/MYTOUCH.LOG";

    Context _context;
    File logFile;
    FileOutputStream fos;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);


    public MyLog(Context context) throws Exception {

        this._context = context;
        String path = MyLog.FILELOGNAME;
        logFile = new File( path );
        long length = logFile.length();

        boolean filedeleted = false;
        int tosave = 10000;
        byte[] bFile = new byte[tosave];
        if (length > 1000000) // 1 MEgaByte
        {
            Uti.Log("delete file log " + path + " lenght:" + length);

            RandomAccessFile raf = new RandomAccessFile( logFile, "r");
            // Seeks to 10,000 bytes before the end; the length is above 1,000,000 here, so the
            // offset is positive.
            raf.seek( logFile.length() - tosave );
            raf.read(bFile, 0, tosave);
            raf.close();

            // If deletion fails the append stream below opens the existing file and the saved tail
            // is written after its content.
            if ( !logFile.delete() )
            {
                Uti.Log("cannot delere log file");
            }
            filedeleted = true;
        }

        fos = new FileOutputStream( logFile ,true);

        if (filedeleted)
        {
            fos.write(bFile);
        }

        Uti.FROM_ANDROID_RenderText( path);
    }

    public void Log(String message) {
        // fos is null only if construction did not reach the stream, in which case messages are
        // dropped.
        if (fos != null) {
            try {
                Calendar cal = Calendar.getInstance();
                String time_str = dateFormat.format(cal.getTime());
                // Board clock fields from Glo are printed as six space-separated numbers next to
                // the device time, e.g. "[2020/01/02 10:00:00 2020 1 2 10 0 0] text".
                String board_clock = String.format("%d %d %d %d %d %d", Glo.boardYear, Glo.boardMounth,Glo.boardDay, Glo.boardHour, Glo.boardMinute, Glo.boardSeconds);

                String row = String.format("[%s %s] %s\n", time_str, board_clock, message);
                fos.write(row.getBytes());
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Uti.FROM_ANDROID_RenderText(e.getMessage() );
            }
        }
    }
}
