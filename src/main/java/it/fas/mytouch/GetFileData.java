/*
 * Downloads a file from the main board in blocks, then shows it and uploads it to the cloud.
 * GetFileTask is polled and steps a state machine held in Machine.stategetfiletask: 0 picks the
 * file type from statusA and sends the open command, 1 asks for the next block, 2 hands the
 * finished text on, and 99 waits for a reply with a 10 s timeout. ParseResponseReceiveFile runs on
 * each command reply and moves the state from 99 to 1 or 2, or back to 0 on anything but ack. File
 * text collects in Machine's per-type buffers between those calls.
 */
package it.fas.mytouch;

public class GetFileData {
    /**
     * Command words chosen in state 0 and reused by state 1; the paysys type uses different ones.
     */
    String getfilecommand = "getfile", getblockcommand = "getblock";

    void GetFileTask() {
        switch (Machine.stategetfiletask) {
            case 0:
                // Cloud upload is on by default for each new download; a getfile reply of ack
                // nocloud turns it off.
                Machine.sendtocloud = true;
                // Bits are tested in this order, so if several are set prog wins, then event, eva,
                // log, paysys; with none set the state stays 0 and nothing is sent.
                if ((Machine.statusA & 0x20000L) != 0) {
                    Machine.filetype = "prog";
                    getfilecommand = "getfile";
                    getblockcommand = "getblock";
                } else if ((Machine.statusA & 0x400000L) != 0) {
                    Machine.filetype = "event";
                    getfilecommand = "getfile";
                    getblockcommand = "getblock";
                } else if ((Machine.statusA & 0x800000L) != 0) {
                    Machine.filetype = "eva";
                    getfilecommand = "getfile";
                    getblockcommand = "getblock";
                } else if ((Machine.statusA & 0x1000000L) != 0) {
                    Machine.filetype = "log";
                    getfilecommand = "getfile";
                    getblockcommand = "getblock";
                } else if ((Machine.statusA & 0x200000L) != 0) {
                    getfilecommand = "hub314getfile";
                    getblockcommand = "hub314getblock";
                    Machine.filetype = "paysys";
                } else {
                    return;
                }

                TabletStateBoss.SetState(TabletState.DOWNLOADINGFROMMAINBOARD);
                // All type buffers are emptied so blocks from an earlier download can't mix in.
                Machine.fileeva.setLength(0);
                Machine.fileprog.setLength(0);
                Machine.fileevent.setLength(0);
                Machine.filepaysys.setLength(0);
                Machine.filelog.setLength(0);
                Uti.Log("GetFileTask bit setted " + Machine.filetype);

                Machine.fileprog.setLength(0);
                Glo.commandBoss.CreateCommand(getfilecommand + " " + Machine.filetype, "getfile", "", "file", 1000);
                Machine.timefile = System.currentTimeMillis();
                // Wait state; ParseResponseReceiveFile moves on from here when the reply arrives.
                Machine.stategetfiletask = 99;
                break;
            case 1:
                Uti.Log("GetFileTask getfile->ack.. send getblock");
                Glo.commandBoss.CreateCommand(getblockcommand, "getblock", "", "file", CommandBoss.TIMEOUTCOMMANDGETBLOCK);
                // The timeout clock restarts for every block, so the 10 s limit applies per
                // command, not to the whole file.
                Machine.timefile = System.currentTimeMillis();
                Machine.debug = "getblock";
                Machine.stategetfiletask = 99;
                break;

            case 2:
                Uti.Log("GetFileTask finishreceive");
                String tosend;
                if (Machine.filetype.equals("prog")) {
                    tosend = Machine.fileprog.toString();
                } else if (Machine.filetype.equals("event")) {
                    tosend = Machine.fileevent.toString();
                } else if (Machine.filetype.equals("eva")) {
                    tosend = Machine.fileeva.toString();
                    // The eva text also goes to the Bluetooth side with <BR> turned back into
                    // CRLF, and the MD5 hash is taken after that conversion.
                    String escaped = tosend.replaceAll("<BR>|<br>", "\r\n");
                    Glo.myBLueToothLe.SetFile(escaped, Uti.MD5_Hash(escaped));
                } else if (Machine.filetype.equals("log")) {
                    tosend = Machine.filelog.toString();
                } else if (Machine.filetype.equals("paysys")) {
                    tosend = Machine.filepaysys.toString();
                } else {
                    tosend = "";
                }

                // CRLF is matched before a lone CR or LF so the pair becomes one <BR>: a, CRLF, b,
                // LF, c becomes a<BR>b<BR>c.
                tosend = tosend.replaceAll("\\r\\n|\\r|\\n", "<BR>");
                Uti.FROM_ANDROID_RenderText(tosend);

                if (Machine.sendtocloud) {
                    try {
                        String filenameuuid = Uti.CreateFileUID();
                        String fulltosend = ParseCommandReceived.CreateResponse(Machine.filetype, "file", filenameuuid, tosend);
                        TabletStateBoss.SetState(TabletState.UPLOADINGTOSITE);

                        Glo.fasWebSocketClient.SendFileMessage(fulltosend);
                        Glo.mylog.Log(tosend);
                    } catch (Exception e) {
                        // An upload failure only sets the error state and logs; the state machine
                        // still returns to 0 below.
                        TabletStateBoss.SetState(TabletState.UPLOADINGTOSITEERROR);
                        e.printStackTrace();
                        Glo.mylog.Log("ERROR:" + e.getMessage() + ":" + tosend);
                    }//catch
                }//if

                if ((Machine.filetype == "prog") || (Machine.filetype == "eva")) {
                    Uti.FROM_ANDROID_RenderText("WriteAllFile OK");
                }



                // State 0 runs on the next poll and starts a new download if a statusA bit is
                // still set.
                Machine.stategetfiletask = 0;
                break;

            case 99:
                Uti.Log("GetFileTask wait....");
                // No reply within 10000 ms of the last command abandons the download.
                if (System.currentTimeMillis() - Machine.timefile > 10000) {
                    Uti.Log("GetFileTask timeout cmd " + Machine.debug);
                    Machine.stategetfiletask = 0;
                }//if
                break;
        }//case
    }//GetFileTask();


    /**
     * A reply is ack optionally followed by a space and text; splitting with limit 2 keeps any
     * further spaces inside the block data.
     */
    void ParseResponseReceiveFile(CommandBoss.Command cmd) {
        String[] parts = cmd.returnstring.split(" ", 2);
        // Any other first word, including an empty reply, ends the download.
        if (!parts[0].equals("ack")) {
            Machine.stategetfiletask = 0;
            return;
        }//if;
        if (cmd.freekey.equals("getfile")) {
            Machine.stategetfiletask = 1;
            if ((parts.length == 2) && (parts[1].equals("nocloud"))) {
                Machine.sendtocloud = false;
            }//if

        } else if (cmd.freekey.equals("getblock")) {
            // An ack with no data marks the end of the file.
            if (parts.length == 1) {
                Uti.Log("GetFileTask getblock empty");
                Machine.stategetfiletask = 2;
            } else {
                Uti.Log("GetFileTask append data");
                if (Machine.filetype.equals("prog")) {
                    Machine.fileprog.append(parts[1]);
                } else if (Machine.filetype.equals("eva")) {
                    Machine.fileeva.append(parts[1]);
                } else if (Machine.filetype.equals("event")) {
                    Machine.fileevent.append(parts[1]);
                } else if (Machine.filetype.equals("paysys")) {
                    Machine.filepaysys.append(parts[1]);
                } else if (Machine.filetype.equals("log")) {
                    Machine.filelog.append(parts[1]);
                }//if
                // State 1 requests the next block on the following poll.
                Machine.stategetfiletask = 1;
            }//if;
        }//if;
    }//ParseResponseReceiveFile

}//class
