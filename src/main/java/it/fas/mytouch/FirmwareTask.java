package it.fas.mytouch;

public class FirmwareTask {
    public void SendFirmwareUpdateToProgramm() { throw new UnsupportedOperationException("TODO"); }
    public void ParseResponse(CommandBoss.Command c) { throw new UnsupportedOperationException("TODO"); }
}
