package it.fas.mytouch;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/** The app on the USB serial port (baudrate set) with the mainboard stand-in attached: status, files, baud rate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class SerialBossTest {

    @Test
    public void mainboardOverUsb() throws Exception {
        MainboardStandIn board = MainboardStandIn.attach(RuntimeEnvironment.getApplication());
        board.setStatus(0x1234, 7);
        MainActivity activity = AppRunner.start(Map.of("baudrate", "38400"));

        // the status word computed by the board reaches the page
        AppRunner.waitFor("FROM_ANDROID_SendStatus(4660, 7, 0, ", 0, 20000);

        // an eva file of several blocks: whole on the page (lines as <BR>), saved for the cloud, handed to BLE
        StringBuilder eva = new StringBuilder();
        for (int i = 0; i < 40; i++) eva.append("EVA line ").append(i).append("\r\n");
        long saved = MessagesSaved.Count();
        int from = PageShadow.shown.size();
        board.setFile("eva", eva.toString(), false);
        AppRunner.waitFor("FROM_ANDROID_RenderText(\"" + eva.toString().replace("\r\n", "<BR>") + "\");", from, 20000);
        AppRunner.waitFor("WriteAllFile OK", from, 10000);
        assertEquals(saved + 1, MessagesSaved.Count());
        assertEquals(1, DatabaseUtils.longForQuery(MessagesSaved.Db(), "SELECT COUNT(*) FROM myfiles WHERE value LIKE ?", new String[]{"%\"eva\"%EVA line 39<BR>%"}));
        assertEquals(eva.toString(), Uti.ReadAllFile(MyBlueToothLe.evafile.getPath()));

        // "ack nocloud" keeps the file off the cloud; the payment system file goes through hub314getfile/hub314getblock
        from = PageShadow.shown.size();
        board.setFile("paysys", "PAY 1\nPAY 2", true);
        AppRunner.waitFor("FROM_ANDROID_RenderText(\"PAY 1<BR>PAY 2\");", from, 20000);
        AppRunner.idle(500);
        assertEquals(saved + 1, MessagesSaved.Count());

        // setboudrate from the page sets the line again
        from = PageShadow.shown.size();
        new WebAppInterface(activity).TO_ANDROID_ExecuteCommand("setboudrate 9600", "k", "cb");
        AppRunner.waitFor("cb('k', 'ok boudrate changed', 'setboudrate 9600');", from, 10000);

        // closed and opened again from the page: the board is reached again
        assertEquals("OK", new WebAppInterface(activity).TO_ANDROID_CloseDevice());
        board.setStatus(0x20, 1);
        assertEquals("OK", new WebAppInterface(activity).TO_ANDROID_OpenDevice());
        AppRunner.waitFor("FROM_ANDROID_SendStatus(32, 1, 0, ", PageShadow.shown.size(), 20000);
    }
}
