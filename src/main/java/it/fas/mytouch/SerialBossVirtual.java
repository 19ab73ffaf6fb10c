package it.fas.mytouch;

import java.io.IOException;

public abstract class SerialBossVirtual implements ISerialBoss {
    public abstract void NewDataReceived(byte[] data);
    public boolean Open() { throw new UnsupportedOperationException("TODO"); }
    public void Write(byte buffer[], int size) throws Exception { throw new UnsupportedOperationException("TODO"); }
    public void Close() throws Exception { throw new UnsupportedOperationException("TODO"); }
    public void ChangeBaudRate(int baudrate) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
