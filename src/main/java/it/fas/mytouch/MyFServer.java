/*
 * Receives one file at a time over TCP on a background thread, reporting every status and progress
 * line through the subclass's Message. Each loop pass opens a fresh ServerSocket on _port, reports
 * the usable local addresses, accepts one client and hands it to ElaborateRequest. It then closes
 * both sockets before the next pass. ElaborateRequest reads a fixed 66-byte header, decoded by
 * DecodeHeader into the static HeaderReaded fields, and streams the remaining bytes into a
 * temporary file while feeding an MD5 digest. Once header plus announced size have been counted,
 * the digest is compared and RenameFile moves the file under the decoded name. StopServer clears
 * _running and closes the sockets to unblock the thread.
 */
package it.fas.mytouch;

import android.os.Process;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

public abstract class MyFServer {
    /**
     * Listening port reported by PrintAddress and reopened on every loop pass.
     */
    int _port = 8890;
    /**
     * Shared between the accept thread and StopServer, so StopServer can close a connection that
     * is still being read.
     */
    Socket _clientSocket;
    ServerSocket _serverSocket;
    Thread _t;
    boolean _running;
    /**
     * Set by CreateOutputStream and later moved by RenameFile, so it always refers to the most
     * recent upload.
     */
    File _tmpfile;

    private final int BUFFER_SIZE = 2048;
    private final String _tmpFileName = "tmpupdate";

    public MyFServer() {

    }

    public void StartServer() {

        // A second call while the loop runs only reports and returns, so at most one accept thread
        // is started per running period.
        if (_running)
        {
            Message("Server already running...");
            return;
        }

        // Set before the thread starts so that the while condition in run is already true on its
        // first check.
        _running = true;

        _t = new Thread(new Runnable() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                try
                {
                    while (_running)
                    {
                        // A new listening socket is opened on every pass because the finally block
                        // below closes it after each client.
                        _serverSocket = new ServerSocket(_port);

                        PrintAddress();
                        Message("Waiting connection...");

                        // Blocks until a client connects; if StopServer closes the socket here,
                        // accept throws, the outer catch logs it and the thread ends.
                        _clientSocket = _serverSocket.accept();
                        try
                        {
                            ElaborateRequest(_clientSocket);
                        }
                        catch (Exception ex)
                        {
                            //a failed request ends only itself
                            ex.printStackTrace();
                        }
                        finally
                        {
                            // Both sockets are closed even when the request failed, so the next
                            // pass can bind the same port again.
                            _clientSocket.close();
                            _serverSocket.close();
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        _t.start();
    }

    abstract void Message(String string);

    boolean IsValidAddress(String address)
    {
        boolean isvalid = false;

        //IN THIS FIELD I ONLY ACCEPT IP FORMAT
        String[] fields = address.split("\\.");

        if (fields.length == 4 && !address.equals("127.0.0.1")) {
            isvalid = true;
        }
        return isvalid;
    }

    void PrintAddress() throws SocketException {
        Enumeration e = NetworkInterface.getNetworkInterfaces();
        while(e.hasMoreElements())
        {
            NetworkInterface n = (NetworkInterface) e.nextElement();
            Enumeration ee = n.getInetAddresses();
            while (ee.hasMoreElements())
            {
                InetAddress i = (InetAddress) ee.nextElement();
                String address = i.getHostAddress();

                if (IsValidAddress(address))
                {
                    Message(String.format("Server address:%s:%d", address, _port));
                }

            }
        }
    }

    /**
     * Slices the header in wire order: 20 bytes name, 10 bytes size, 4 bytes type, 32 bytes MD5,
     * which together make HEADER_SIZE 66.
     */
    void DecodeHeader(byte[] buffer)
    {
        byte[] filename_byte = new byte[HeaderReaded.FILENAMELEN];
        byte[] filesize_byte = new byte[HeaderReaded.FILESIZELEN];
        byte[] type_byte = new byte[HeaderReaded.TYPELEN];
        byte[] md5_byte = new byte[HeaderReaded.MD5LEN];

        ByteBuffer bb = ByteBuffer.wrap(buffer , 0, HeaderReaded.HEADER_SIZE);
        bb.get(filename_byte, 0, HeaderReaded.FILENAMELEN);
        bb.get(filesize_byte, 0, HeaderReaded.FILESIZELEN);
        bb.get(type_byte, 0, HeaderReaded.TYPELEN);
        bb.get(md5_byte, 0, HeaderReaded.MD5LEN);

        HeaderReaded.filename = new String(filename_byte).trim(); // a shorter name comes padded
        String filesize = new String(filesize_byte);
        // The size field is not trimmed, so all 10 bytes must be decimal digits, e.g. "0000001024"
        // gives 1024; anything else makes parseLong throw, which ends the current request through
        // the per-request catch.
        HeaderReaded.filesize = Long.parseLong(filesize);
        HeaderReaded.type = new String(type_byte);
        // Kept untrimmed and later compared verbatim with ConvertHashToString output, so the
        // sender must send 32 lowercase hex characters.
        HeaderReaded.md5 = new String(md5_byte);
    }

    BufferedOutputStream CreateOutputStream() throws IOException {
        // Always the same name in Glo.startPageDir; if the file already exists createNewFile
        // leaves it, and the FileOutputStream below truncates it.
        _tmpfile = new File(Glo.startPageDir, this._tmpFileName);
        _tmpfile.createNewFile();;

        //Create a new File and FileOutputStream instances
        FileOutputStream output = new FileOutputStream(_tmpfile);

        //Prepare a BufferedOutputStream
        BufferedOutputStream out = new BufferedOutputStream(output, this.BUFFER_SIZE);

        return out;
    }

    /**
     * Resolves the decoded name under Glo.startPageDir and refuses any name whose canonical path
     * leaves that directory, e.g. "../x"; a refused or failed move leaves the data in the
     * temporary file.
     */
    void RenameFile()
    {
        File to =new File(Glo.startPageDir, HeaderReaded.filename);
        try
        {
            String base = new File(Glo.startPageDir, ".").getCanonicalPath();
            if (!base.endsWith(File.separator))
            {
                // The trailing separator keeps a sibling directory that shares the prefix, such as
                // "pages2" next to "pages", from passing the startsWith test.
                base = base + File.separator;
            }
            if (!to.getCanonicalPath().startsWith(base))
            {
                Message(String.format("Invalid file name: %s", HeaderReaded.filename));
                return;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        _tmpfile.renameTo(to);
    }

    /**
     * Runs a per-byte state machine: state 0 fills the header, state 1 counts file bytes until the
     * announced end, and state 2 ignores everything until the client closes the stream.
     */
    void ElaborateRequest(Socket socket) throws IOException, NoSuchAlgorithmException {

        byte[] buffer = new byte[this.BUFFER_SIZE];

        //Use Basic IO class to use stream read methods
        InputStream inputstream = _clientSocket.getInputStream();

        //Prepare a BufferedInputStream
        BufferedInputStream in = new BufferedInputStream(inputstream, this.BUFFER_SIZE);

        BufferedOutputStream out = CreateOutputStream();
        try
        {

            int size = this.BUFFER_SIZE;
            // Position of the current byte in the whole stream, header included; it advances for
            // every byte in every state.
            int readed = 0;
            int prevperc = 0;
            int state = 0;
            byte[] header = new byte[HeaderReaded.HEADER_SIZE];

            MessageDigest digest = MessageDigest.getInstance("MD5");

            //Read bytes until the complete File is read
            long totalread = 0;
            int bytecount;
            while ((bytecount = in.read(buffer, 0, size)) != -1)
            {
                totalread += bytecount;
                // Percentage of header plus file, e.g. filesize 934 gives 1000 expected bytes, so
                // 500 read gives 50; before the header is decoded filesize still holds the static
                // value from the previous request or 0, and the 66 keeps the divisor non-zero.
                int perc = (int)(totalread * 100 / (HeaderReaded.filesize + HeaderReaded.HEADER_SIZE));
                if (state == 1 && prevperc != perc) // the size is known once the header is decoded
                {
                    Message(String.format("READEDPERCENT:%d", perc));
                    prevperc = perc;
                }


                //header already decoded: the whole buffer is file data
                if (state == 1)
                {
                    // In state 1 the header was consumed in an earlier chunk, so the whole chunk
                    // is file data; state is tested before the byte loop, so the chunk where the
                    // header ends is not written twice.
                    digest.update(buffer, 0, bytecount);
                    out.write(buffer, 0, bytecount);
                }

                for(int index = 0; index < bytecount; ++index)
                {
                    switch (state)
                    {
                        //read header:
                        case 0:

                            header[readed] = buffer[index];
                            // readed reaches 65 on the 66th byte, which completes the header.
                            if (readed >= HeaderReaded.HEADER_SIZE - 1)
                            {
                                //decode message!
                                DecodeHeader(header);

                                Message(String.format("Filename: %s", HeaderReaded.filename));
                                Message(String.format("File size: %d", HeaderReaded.filesize));
                                Message(String.format("File type: %s", HeaderReaded.type));
                                Message(String.format("File md5: %s", HeaderReaded.md5));

                                //write the remaining data
                                digest.update(buffer, index + 1, bytecount - (index + 1));
                                // Writes the bytes that follow the header in the same chunk, e.g.
                                // with a 2048-byte chunk and the header ending at index 65, the
                                // last 1982 bytes.
                                out.write(buffer, index + 1, bytecount - (index + 1));

                                //Go to next state
                                state++;
                            }
                            break;
                        //end of read header

                        case 1:

                            //entering stopping phase
                            if (readed >= HeaderReaded.filesize + HeaderReaded.HEADER_SIZE - 1)
                            {
                                //end of stream
                                state++;

                                //Close output
                                out.flush();
                                out.close();

                                Message("Finish reading bytes:" + (readed + 1 - HeaderReaded.HEADER_SIZE));

                                // digest() completes the hash over exactly the bytes written to
                                // the temporary file.
                                String md5Calculated = ConvertHashToString(digest.digest());

                                if (HeaderReaded.md5.equals(md5Calculated))
                                {
                                    Message("MD5 corrisponding. Download completed.");
                                    // Only a matching hash moves the temporary file to its final
                                    // name.
                                    RenameFile();
                                }
                                else
                                {
                                    Message("ERROR ! MD5 NOT CORRISPONDING");
                                }

                            }
                            break;

                        default:

                    }
                    readed++;
                } //end for
            } //end while
        }
        finally
        {
            out.close();
        }
    }

     /**
      * Masks each byte to 0..255 and adds 0x100 so substring(1) yields two lowercase hex digits,
      * e.g. 0x0a gives "10a" and then "0a"; 16 bytes give the 32 characters of MD5LEN.
      */
     String ConvertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            returnVal += Integer.toString(( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
        }
        return returnVal;
    }

    /**
     * Clearing _running stops the loop after the current pass; closing the listening socket makes
     * a blocked accept throw, and closing the client makes pending reads fail.
     */
    public void StopServer() {
        Message("Server stopped");
        _running = false;
        try {
            _serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (_clientSocket != null)
        {
            try
            {
                _clientSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so the last decoded header is shared by all instances and survives into the next
     * request until overwritten.
     */
    public static class HeaderReaded
    {
        public  static  final  int HEADER_SIZE = 66;
        public static final int FILENAMELEN = 20;
        public static final int FILESIZELEN = 10;
        public static final int TYPELEN = 4;

        public static final int MD5LEN = 32;

        public static String filename;
        public static long filesize;
        public static String type;
        public static String md5;

    }

}
