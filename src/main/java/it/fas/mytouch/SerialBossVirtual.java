package it.fas.mytouch;

import java.io.IOException;
import java.util.Arrays;

/**
 * The serial port with no mainboard behind it (baudrate 0 in the settings file): every request frame
 * written to it is answered like an idle mainboard, a status request with status 0 0 and a text command
 * with a bare "ack".
 */
public abstract class SerialBossVirtual implements ISerialBoss {
    byte[] request = new byte[CommandBoss.BUFFERSIZE];
    byte[] answer = new byte[CommandBoss.BUFFERSIZE];
    FrameBoss frameBoss = new FrameBoss(request, new byte[CommandBoss.BUFFERSIZE]);

    public abstract void NewDataReceived(byte[] data);

    public boolean Open() {
        Uti.Log("SerialBossVirtual: no mainboard, answers as an idle one");
        return true;
    }

    public void Write(byte buffer[], int size) throws Exception {
        for (int i = 0; i < size; i++) {
            int len = frameBoss.DecodeFrame(buffer[i]);
            if (len > 0) {
                Answer(request[1]);
                frameBoss.InitReceived(); // ready for the next request, as CommandBoss is before each one
            }
        }
    }

    void Answer(byte command) {
        byte[] payload;
        if (command == 1) {
            payload = new byte[]{1, 1, 0, 0, 0, 0, 0}; // statusB 0, statusA 0
        } else {
            payload = new byte[]{1, command, 'a', 'c', 'k'};
        }
        int len = frameBoss.EncodeFrame(payload, payload.length, answer, answer.length);
        NewDataReceived(Arrays.copyOf(answer, len));
    }

    public void Close() throws Exception {
    }

    public void ChangeBaudRate(int baudrate) throws IOException {
    }
}
