package it.fas.mytouch;

import java.io.File;

/**
 * Sends the firmware unzipped into www (the file named in myfirmware.txt) to the mainboard, one
 * command of type firmwaretask per line between a start and an end command, and shows the
 * progress of the replies on the message page.
 */
public class FirmwareTask {
    int rowsNumber;
    int rowsCounter;

    public void SendFirmwareUpdateToProgramm() {
        try {
            String name = Uti.ReadAllFile(new File(Glo.startPageDir, Glo.MYFIRMWAREFILENAME).getPath()).trim();
            String filename = new File(Glo.startPageDir, name).getPath();
            Glo.message.AddMessage("...sending firmware " + filename);
            String[] rows = Uti.ReadAllFile(filename).split("\r?\n");
            rowsNumber = rows.length + 2;
            rowsCounter = 0;
            Glo.commandBoss.CreateCommand("writepar 255;255;0;start", "row_start", "", "firmwaretask", 1000);
            for (int i = 0; i < rows.length; i++) {
                Glo.commandBoss.CreateCommand("writepar " + rows[i], "" + i, "", "firmwaretask", 1000);
            }
            Glo.commandBoss.CreateCommand("writepar 255;255;0;end", "row_end", "", "firmwaretask", 1000);
            Glo.message.AddMessage("...commands created");
        } catch (Exception e) {
            Glo.message.AddMessage("error", "error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void ParseResponse(CommandBoss.Command c) {
        // Any reply other than ack stops the transfer: the rows still queued are dropped.
        if (!c.returnstring.split(" ")[0].equals("ack")) {
            Glo.commandBoss.ClearAllCommand("firmwaretask");
            Glo.message.AddMessage("error", "firmware update stopped at " + c.textcommand + ": " + c.returnstring);
            return;
        }
        rowsCounter++;
        Glo.message.AddMessage("update", rowsCounter + " " + rowsNumber);
        if (rowsCounter == rowsNumber) {
            Glo.message.AddMessage("end", "...firmware sent. " + rowsCounter + "/" + rowsNumber + " records");
        }
    }
}
