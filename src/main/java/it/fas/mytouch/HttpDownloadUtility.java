/*
 * Downloads one file over HTTPS into a directory and computes its MD5 while streaming, reporting
 * through the four abstract callbacks a subclass supplies. downloadFile calls onUpdate for each
 * chunk and onFinish on success, after which GetMd5 holds the hex digest. StopDownload, called
 * from another thread, ends the loop early.
 */
package it.fas.mytouch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

public abstract class HttpDownloadUtility {
    private static final int BUFFER_SIZE = 1024 * 4;
    private String _md5;
    /**
     * Never set back to true, so a stopped instance stays stopped.
     */
    private boolean running = true; 

    public String GetMd5() {
    	return _md5;
    }

    
    public void StopDownload(){
    	running = false;
    }
    
    
    public void downloadFile(String fileURL, String saveDir) throws Exception {
    	URL url;
    	MessageDigest md5Digest;
    	
    	url = new URL(fileURL);
    	md5Digest = MessageDigest.getInstance("MD5");

		// The cast requires an https URL.
		HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
		httpConn.setConnectTimeout(30000);
        // 30 seconds read timeout
		httpConn.setReadTimeout(30000);
		try {
			int responseCode = httpConn.getResponseCode();

			// always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String fileName = "";
				String disposition = httpConn.getHeaderField("Content-Disposition");
				String contentType = httpConn.getContentType();
				int contentLength = httpConn.getContentLength();

				// The file name must come from the Content-Disposition header; without it the
				// download fails with an exception rather than an onError call.
				int index = disposition == null ? -1 : disposition.indexOf("filename=");
				if (index >= 0) {
					// extracts file name from header field
					fileName = disposition.substring(index + 9).split(";")[0].replace("\"", "").trim();
				} 
				else {
					throw new Exception("File not exist.");
				}

				onDebugMessage("Content-Type = " + contentType);
				onDebugMessage("Content-Disposition = " + disposition);
				onDebugMessage("Content-Length = " + contentLength);
				onDebugMessage("fileName = " + fileName);

				String saveFilePath = saveDir + File.separator + fileName;
				File baseDir = new File(saveDir + File.separator).getCanonicalFile();
				// Canonical paths resolve any ".." in the server's name, so a name such as "../x"
				// lands outside saveDir and is rejected.
				if (!isInsideDir(baseDir, new File(saveFilePath).getCanonicalFile())) {
					throw new Exception("Invalid file name.");
				}

				// opens input stream from the HTTP connection and an output stream to save into file, both closed at the end
				try (InputStream inputStream = httpConn.getInputStream();
						FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {

					int bytereaded = 0,bytesRead = -1;
					byte[] buffer = new byte[BUFFER_SIZE];


					// running is checked after each read, so a stop discards the chunk just read
					// and triggers the "Download stopped." exception below.
					while ((bytesRead = inputStream.read(buffer)) != -1 && running) {
						bytereaded += bytesRead;
						// Reports the running total before each write. contentLength is -1 when
						// the server does not send it.
						onUpdate(bytereaded,contentLength); 
						outputStream.write(buffer, 0, bytesRead);
						if(bytesRead>0)
							md5Digest.update(buffer,0,bytesRead);
					}
				}
				if (!running) {
					throw new Exception("Download stopped.");
				}
			
				byte [] md5bytes = md5Digest.digest();
				_md5 = convertHashToString(md5bytes);
				onFinish();

			} 
			else {
				String error = "No file to download. Server replied HTTP code: " + responseCode;
				// Non-200 responses are reported through onError, without throwing and without
				// calling onFinish.
				onError(error);
			}
		
		} finally {
			// disconnects the connection
			httpConn.disconnect();
		}
    }

    /**
     * Walks up the file's parents looking for baseDir. For example, /d/sub/a.apk checks /d/sub and
     * then /d, so it is true for base /d at any depth.
     */
    private static boolean isInsideDir(File baseDir, File file) {
            for (File p = file.getParentFile(); p != null; p = p.getParentFile()) {
                    if (p.equals(baseDir))
                            return true;
            }
            return false;
    }

    /**
     * Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For example, byte
     * 0x0a gives 266, then "10a", then "0a". An MD5 therefore yields 32 characters.
     */
    private String convertHashToString(byte[] md5Bytes) {
            String returnVal = "";
            for (int i = 0; i < md5Bytes.length; i++) {
                    returnVal += Integer.toString(( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
            }
            return returnVal;
    }

    public abstract void onError(String error);
    public abstract void onUpdate(long current,long total);
    public abstract void onFinish();
    public abstract void onDebugMessage(String message);
    
    
}
