package it.fas.mytouch;

public class FasEngine {
    public static boolean _forcesendstatus = false;
    public static long _timerlogstatusperiod = 3000L;
    public static void Init() { throw new UnsupportedOperationException("TODO"); }
    public static void SetStatusIntervall(int ms) { throw new UnsupportedOperationException("TODO"); }
    public static void InitAskForData() { throw new UnsupportedOperationException("TODO"); }
    public static void ClearErrorsMessages() { throw new UnsupportedOperationException("TODO"); }
    public static void ParseAskForDataResponse(CommandBoss.Command c) { throw new UnsupportedOperationException("TODO"); }
    public static void ParseBlueToothAskForDataResponse(CommandBoss.Command c) { throw new UnsupportedOperationException("TODO"); }
    public static void SendUnlockCommand() { throw new UnsupportedOperationException("TODO"); }
}
