/*
 * Frames byte payloads for sending and unframes received bytes one at a time. EncodeFrame wraps a
 * payload as FLAG START, the payload, a 16-bit checksum (high byte first), then FLAG END, and
 * doubles every FLAG byte inside so it can't be read as a marker. DecodeFrame is fed each received
 * byte and shares one ReceivedBuffer with ReceiverStateFlag and AddToBuffer, storing unescaped
 * bytes. It returns the payload length only on the END of a frame whose checksum matches. The
 * payload then stays at the start of the caller's buffer until the next START resets it.
 */
package it.fas.mytouch;

import android.util.Log;

public class FrameBoss {
    /**
     * Marker bytes: FLAG followed by START or END opens or closes a frame, and FLAG followed by
     * FLAG stands for one data FLAG.
     */
    final byte
            FLAG = 0x46,
            START = 0x53,
            END = 0x45;

    private void dbg(String s) {
        Log.d("ugo FrameBoss", s);
    }


    /**
     * The caller owns both arrays, and the length of buffer caps how many unescaped bytes one
     * frame may hold, payload plus two checksum bytes.
     */
    public FrameBoss(byte[] buffer, byte[] frame) {
        receivedBuffer.buffer = buffer;
        receivedBuffer.frame = frame;
        receivedBuffer.maxlength = buffer.length;
        InitReceived();
    }//FrameBoss



    public ReceivedBuffer GetReceivedBuffer(){
        return receivedBuffer;
    }

    /**
     * In data, bytes are stored as they come; in flag, the previous byte was FLAG, so the next one
     * decides its meaning.
     */
    enum ReceivedState {flag, data};

    class ReceivedBuffer {
        int maxlength;
        byte[] buffer;
        int bufferlen;
        byte[] frame;
        int index;
        /**
         * Running sum: FLAG is added for each escaped FLAG pair during receipt, and the sum of
         * payload bytes joins it when END arrives.
         */
        int checksumcalculated;
        ReceivedState state;
    }

    private ReceivedBuffer
            receivedBuffer = new ReceivedBuffer()
            ;


    //region codec decode

    public void InitReceived() {
        receivedBuffer.checksumcalculated = 0;
        receivedBuffer.index = 0;
        receivedBuffer.state = ReceivedState.data;
    }

    /**
     * On overflow the whole partial frame is dropped, not just this byte, so nothing is kept until
     * the next START.
     */
    private boolean AddToBuffer(byte b) {
        if (receivedBuffer.index >= receivedBuffer.maxlength) {
            Uti.Log("frameboss buffer owerflow");

            InitReceived();
            return false;
        }
        receivedBuffer.buffer[receivedBuffer.index++] = b;
        return true;
    }


    /**
     * Handles the byte after a FLAG; bufferlen is cleared first so the result is nonzero only on a
     * checked END, and a byte that is none of START, END or FLAG leaves the state at flag.
     */
    public int ReceiverStateFlag(byte b) {
        receivedBuffer.bufferlen = 0;
        if (b == START) {
            InitReceived();
        } else if ((b == END) && (receivedBuffer.index < 2)) {
            // Fewer than two stored bytes can't even hold the checksum, so the frame is dropped.
            InitReceived();
        } else if (b == END) {
            int
                    checkpart
                    ,checksumreceived
                    ;
            // the last two buffered bytes are the checksum (low byte last)
            checkpart = ((int)receivedBuffer.buffer[receivedBuffer.index-1]) & (0x000000FF);
            checksumreceived = checkpart;
            // An escaped FLAG checksum byte already added FLAG through the FLAG branch below,
            // which only payload FLAGs should count, so it is taken back out.
            if (checkpart == FLAG){
                receivedBuffer.checksumcalculated = receivedBuffer.checksumcalculated - FLAG;
            }//if
            checkpart = (int)receivedBuffer.buffer[receivedBuffer.index-2] & (0x000000FF);
            checksumreceived += checkpart<<8;
            if (checkpart == FLAG) {
                receivedBuffer.checksumcalculated = receivedBuffer.checksumcalculated - FLAG;
            }//if;
            int val;
            // Example: payload 46 01 arrives as 46 46 01, then checksum 00 8D; the FLAG branch
            // added 0x46, this loop adds 0x46+0x01, the total 0x8D equals 0x008D, so bufferlen
            // becomes 2.
            for(int i=0;i<receivedBuffer.index-2;i++) {
                val = (int)(receivedBuffer.buffer[i]) & 0x000000FF;
                receivedBuffer.checksumcalculated += val;
            }//for
            receivedBuffer.checksumcalculated &= 0x0000FFFF;
            if (checksumreceived == receivedBuffer.checksumcalculated) {
                receivedBuffer.bufferlen = receivedBuffer.index - 2;
            } else {
                DumpFrame(String.format("ERROR checksumreceived:%02X checksumcalculated:%02X  index:%d\n",checksumreceived, receivedBuffer.checksumcalculated, receivedBuffer.index));
                dbg(String.format("ERROR checksumreceived:%02X checksumcalculated:%02X  index:%d\n",checksumreceived, receivedBuffer.checksumcalculated, receivedBuffer.index));
                InitReceived();
            }//if
        } else if (b == FLAG) {
            AddToBuffer(b);
            // Matches the encoder, which counts each payload FLAG twice.
            receivedBuffer.checksumcalculated += FLAG;
            receivedBuffer.state = ReceivedState.data;
        }//if
        return receivedBuffer.bufferlen;

    }

    /**
     * Entry point for each received byte; returns the payload length of a frame just completed and
     * checked, else 0.
     */
    int DecodeFrame(byte b) {
        int returnlen = 0;
        switch (receivedBuffer.state) {
            case flag:
                returnlen = ReceiverStateFlag(b);
                break;
            case data:
                {
                    if (b == FLAG){
                        receivedBuffer.state = ReceivedState.flag;
                    } else {
                        AddToBuffer(b);
                    }//if
                }
                break;
        }//case
        return returnlen;
    }//DecodeFrame

    //endregion codec decode

    //region codec encode


    public int EncodeFrame(byte[] buffer, int bufferlen, byte[] frame, int framemaxlen) {
        // Returns the frame length, or 0 when framemaxlen is 0 or the escaped payload and trailer
        // don't fit.
        int frameindex = 0;
        int checksum = 0;
        if (framemaxlen == 0) {
            return 0;
        }//if;

        frame[frameindex++] = FLAG;
        frame[frameindex++] = START;

        byte bytepart;
        for(int i=0;i<bufferlen;i++) {
            checksum += (int)buffer[i] & 0x000000FF;
            // FLAG bytes in the payload are doubled
            if (buffer[i] == FLAG) {
                if (frameindex >= framemaxlen) {
                    return 0;
                } else {
                    frame[frameindex++] = FLAG;
                }//if;
                // Each payload FLAG is counted twice, once as its value above and once here for
                // the doubled copy.
                checksum += (int)FLAG;
            }//endif;
            if (frameindex >= framemaxlen) {
                return 0;
            } else {
                frame[frameindex++] = buffer[i];
            }//if;
        }//for
        // Six bytes cover the largest trailer: two checksum bytes, each possibly doubled, then
        // FLAG END.
        if (frameindex + 6 > framemaxlen) {
            return 0;
        } else {
            // Only the low 16 bits of the sum are sent; for payload 46 01 the sum is 0x8D, giving
            // 00 then 8D.
            bytepart = (byte)((checksum >> 8) & 0xFF);
            frame[frameindex++] = bytepart;
            if (bytepart == FLAG) {
                frame[frameindex++] = FLAG;
            }//if;

            bytepart = (byte)(checksum & 0xFF);
            frame[frameindex++] = bytepart;
            if (bytepart == FLAG) {
                frame[frameindex++] = FLAG;
            }//if;


            frame[frameindex++] = FLAG;
            frame[frameindex++] = END;
            return frameindex;
        }//if

    }//EncodeFrame

    //endregion codec encode




    public void DumpFrame(String s) {
        // Logs the message, then each stored byte up to index as position, decimal value and
        // character, then the running checksum.
        int val;
        StringBuilder str = new StringBuilder();
        str.append(s+"\n");
        str.append(String.format("Dump frame YHEEE. Len:[%d]",receivedBuffer.index));
        int i;
        for(i=0;i<receivedBuffer.index;i++) {
            byte b = receivedBuffer.buffer[i];
            val = (int)(b) & 0x000000FF;
            str.append(String.format("%d receivedBuffer.buffer (%d) %c\n", i, val, val));
        }//for i
        str.append(String.format("%d checksumcalculated %d\n", i+1, receivedBuffer.checksumcalculated));
        Glo.mylog.Log(str.toString());
    }//DumpFrame


}//class
