package it.fas.mytouch;

/**
 * Keeps the tablet's state (Glo.tabletstate) and reports each change to the cloud while the telemetry client exists.
 */
public class TabletStateBoss {

    public static void StateInit() {
        Glo.tabletstate = TabletState.STARTED;
    }

    public static void SetState(TabletState state) {
        Glo.tabletstate = state;
        try {
            if (Glo.fasWebSocketClient != null) Glo.fasWebSocketClient.SendTabletState();
        } catch (Exception e) {
            Uti.Log("SetState:" + e.getMessage());
        }
    }

    public static void SetState(TabletState state, int perc) {
        Glo.tabletstate = state;
        try {
            if (Glo.fasWebSocketClient != null) Glo.fasWebSocketClient.SendTabletState(perc);
        } catch (Exception e) {
            Uti.Log("SetState:" + e.getMessage());
        }
    }
}
