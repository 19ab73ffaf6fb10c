/*
 * Contract for a serial port driver: open, write bytes, close, change baud rate.
 */
package it.fas.mytouch;

import java.io.IOException;

public interface ISerialBoss {
  int currentboudrate = 0;
  
  public boolean Open();
  public void Write(byte buffer[],int size) throws Exception;
  public void Close() throws Exception;
  public void ChangeBaudRate(int baudrate) throws IOException;
}
