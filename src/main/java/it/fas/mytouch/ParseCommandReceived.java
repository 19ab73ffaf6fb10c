/*
 * Dispatches remote JSON commands received as text. Each message holds a "command" string whose
 * first space-separated word selects a branch, and an optional "uid" that is created when absent
 * so replies can be matched to requests. Most branches do their work and answer through
 * Glo.fasWebSocketClient with a JSON reply built by CreateResponse. Work on the activity, web view
 * or update routines is posted with runOnUiThread, so its reply is sent later from the UI thread.
 * Unrecognised words are forwarded whole to Glo.commandBoss as a "remote" command with a timeout.
 */
package it.fas.mytouch;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseCommandReceived {
    /**
     * Shared between the thread that runs "task stop"/"task start" and the busy loop TaskCommand
     * posts to the UI thread; volatile so the spinning loop sees the reset to false.
     */
    static volatile boolean taskUIstopped = false;

    /**
     * Throws JSONException when the message is not a JSON object or has no "command" string, since
     * getString throws on a missing key.
     */
    public static void Parse(String message) throws JSONException {
        JSONObject obj = new JSONObject(message);
        String cmd = obj.getString("command");
        // The generated uid is written back into obj so the getString below always succeeds, and
        // every reply of this call carries the same uid.
        if (!obj.has("uid"))
            obj.put("uid", UUID.randomUUID().toString());
        String uid = obj.getString("uid");

        // Limit 2 keeps everything after the first space intact, e.g. "speak hello world" gives
        // ["speak", "hello world"]; a command with no space gives length 1, which is why branches
        // test fields.length before reading fields[1].
        String[] fields = cmd.split(" ", 2);
        if (fields[0].equals("speak")) {
            // Without text nothing is spoken, but "ok" is still sent.
            if (fields.length == 2)
                Uti.Speack(fields[1]);
            try {
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (fields[0].equals("sendtointerface")) {
            try {

                // Receives the whole command string, verb included, not just the argument.
                Uti.FROM_ANDROID_RenderText (cmd);
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (fields[0].equals("sendtointerfacetwo")) {
            try {
                // Gets the uid along with the whole command; this branch itself sends no reply.
                Uti.FROM_ANDROID_SendToInterface(cmd, uid, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (fields[0].equals("updatemultimedia")) {
            // With an argument, the value is stored in Glo and a writepar command is queued under
            // the same uid, e.g. "updatemultimedia abc" queues "writepar 0;14;0;abc" with a 1000
            // ms timeout. Without an argument only the update below runs, using the current Glo
            // value.
            if (fields.length == 2) {
                Glo.interfacemultimedia = fields[1];
                String mycmd = String.format("writepar 0;14;0;%s", Glo.interfacemultimedia);
                Glo.commandBoss.CreateCommand(mycmd, uid, "", "remote", 1000);
            }
            // "ok" is sent only if UpdateMultimedia returns normally; if it throws, the exception
            // is printed and no reply is sent.
            Glo.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Uti.UpdateMultimedia(false, true);
                        try {
                            Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (fields[0].equals("updatecustomization")) {
            // Same pattern as updatemultimedia, with parameter 12 and the customization value.
            if (fields.length == 2) {
                Glo.interfacecustomization = fields[1];
                String mycmd = String.format("writepar 0;12;0;%s", Glo.interfacecustomization);
                Glo.commandBoss.CreateCommand(mycmd, uid, "", "remote", 1000);
            }
            Glo.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Uti.UpdateCustomization(false, true);
                        try {
                            Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (fields[0].equals("updateinterface")) {
            // Same pattern as updatemultimedia, with parameter 11 and the interface value.
            if (fields.length == 2) {
                Glo.interfaceinterface = fields[1];
                String mycmd = String.format("writepar 0;11;0;%s", Glo.interfaceinterface);
                Glo.commandBoss.CreateCommand(mycmd, uid, "", "remote", 1000);
            }
            Glo.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Uti.UpdateInterface(false, true);
                        try {
                            Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (fields[0].equals("updateengine2357")) {
            // Only stores the name; unlike the other update branches, no writepar command is
            // queued.
            if (fields.length == 2) {
                Glo.mytouchname = fields[1];
            }
            Glo.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Uti.UpdateEngine(true);
                        try {
                            Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (fields[0].equals("updateconfiguration")) {
            // The value is stored and writepar queued even when an update turns out to be running
            // below; only the UpdateConfiguration call is skipped in that case.
            if (fields.length == 2) {
                Glo.machineconfiguration = fields[1];
                String mycmd = String.format("writepar 0;2;0;%s", Glo.machineconfiguration);
                Glo.commandBoss.CreateCommand(mycmd, uid, "", "remote", 1000);
            }
            Glo.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The running check happens on the UI thread just before the update, and a
                        // busy update gives "ko update is running" instead of "ok".
                        if (!Uti.UpdateIsRunning()) {
                            Uti.UpdateConfiguration(false, true);
                            try {
                                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko update is running"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if (fields[0].equals("updatefirmware")) {
            // The caller can get two replies with the same uid: an immediate validity answer, then
            // "ok" or "ko update is running" once the UI thread handles the update.
            if (fields.length != 2) {
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "Not valid yheeee"));
                return;
            }
            Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "Valid yheeee"));
            Glo.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (!Uti.UpdateIsRunning()) {
                            Uti.UpdateFirmware(fields[1]);
                            try {
                                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko update is running"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (fields[0].equals("refreshdata")) {
            try {
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (fields[0].equals("getlocation")) {
            try {
                // %f gives six decimals and uses the default locale, so the decimal separator
                // follows the device locale.
                String res = String.format("latitude:%f longitude:%f", Glo.latitude, Glo.longitude);
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, res));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (fields[0].equals("engineversion")) {
            try {
                // %d needs Glo.VERSION to be an integral type; a mismatch throws
                // IllegalFormatConversionException, which is caught here and leaves the request
                // unanswered.
                String res = String.format("engine:%d tablet:%s android:%s", Glo.VERSION, Build.MODEL, Build.VERSION.RELEASE);
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, res));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (fields[0].equals("modelversions")) {
            try {
                String res = String.format("customer:%s interface:%s customization:%s multimedia:%s engine:%s",
                        Glo.interfacecustomer,
                        Glo.interfaceinterface,
                        Glo.interfacecustomization,
                        Glo.interfacemultimedia,
                        Glo.VERSION);
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, res));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (fields[0].equals("setsecret")) {
            // No reply is sent; this only raises the shared flag.
            Glo.secretkeyResponse.set(true);
        } else if (fields[0].equals("setvolume")) {
            try {
                // A missing argument (ArrayIndexOutOfBoundsException) or a non-number
                // (NumberFormatException) ends in the catch and is reported as "ko " plus the
                // exception message.
                int volume = Integer.parseInt(fields[1]);
                int volumeRet = Uti.SetVolume(volume);
                // The reply carries the value SetVolume returns, e.g. "ok 7".
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok " + volumeRet));
            } catch (Exception e) {
                try {
                    Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko " + e.getMessage()));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                e.printStackTrace();
            }
        } else if (fields[0].equals("programming")) {
            if (fields.length != 2) {
                try {
                    Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko missing parameter"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String par = fields[1];
                Glo.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // The reply text is whatever Programming returns; only a thrown
                            // exception turns it into "ko ...".
                            String ret = Uti.Programming(par);
                            Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, ret));
                        } catch (Exception e) {
                            try {
                                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko " + e.getMessage()));
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if (fields[0].equals("reload")) {
            Glo.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Glo.activity.InitMyWeb();
                        Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
                    } catch (Exception e) {
                        try {
                            Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko " + e.getMessage()));
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                }
            });
        } else if (fields[0].equals("restart")) {
            try {
                // The reply goes out first, and the restart is posted to the main looper 2000 ms
                // later so the message can be sent before the restart runs.
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
            } catch (Exception e) {
                try {
                    Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko " + e.getMessage()));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                e.printStackTrace();
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Uti.Restart("restart remote command");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }, 2000);
        } else if (fields[0].equals("locktask")) {
            try {
                Uti.MyDeviceAdmin();
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
            } catch (Exception e) {
                try {
                    Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko " + e.getMessage()));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                e.printStackTrace();
            }
        } else if (fields[0].equals("hideui")) {
            try {
                // "ok" is sent right after posting, before hideSystemUI runs, so a failure inside
                // hideSystemUI is not reported to the caller.
                Glo.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Glo.activity.hideSystemUI();
                    }
                });
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
            } catch (Exception e) {
                try {
                    Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko " + e.getMessage()));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                e.printStackTrace();
            }
        } else if (fields[0].equals("reloadvar")) {
            try {
                // The string passed is the caller tag used by AskForData.
                Uti.AskForData("ParseCommandReceived.Parse");
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
            } catch (Exception e) {
                try {
                    Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko " + e.getMessage()));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                e.printStackTrace();
            }
        } else if (fields[0].equals("closewd")) {
            try {
                // The reply is sent before StopWatchDog, which is outside the try, so an exception
                // there leaves Parse.
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
            } catch (Exception e) {
                try {
                    Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko " + e.getMessage()));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                e.printStackTrace();
            }
            Uti.StopWatchDog();
        } else if (fields[0].equals("getstoragefile")) {
            try {
                if (fields.length != 2) {
                    String res = "ko filename required";
                    Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, res));
                } else {
                    // "ok" is sent before the file is read, so a read or send failure produces a
                    // second "ko" reply with the same uid.
                    String res = "ok";
                    Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, res));
                    // The file name is resolved relative to Glo.downloadDir.
                    File filetosend = new File(Glo.downloadDir, fields[1]);
                    String content = Uti.ReadAllBynaryFile(filetosend.getPath());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    // A timestamp to the second becomes the uid of the file message, so two
                    // uploads in the same second share one uid.
                    String myuid = sdf.format(new Date());
                    // Type "file" is the only type CreateResponse encrypts, so the file content is
                    // encrypted when crypto is enabled.
                    String response = CreateResponse("frominterface", "file", myuid, content);

                    // The upload state brackets the send; the catch below sets
                    // UPLOADINGTOSITEERROR instead of the finish state.
                    TabletStateBoss.SetState(TabletState.UPLOADINGTOSITE);
                    Glo.fasWebSocketClient.SendMessage(response);
                    TabletStateBoss.SetState(TabletState.UPLOADINGTOSITEFINISH);
                }
            } catch (Exception e) {
                try {
                    Uti.Log(e.getMessage());
                    TabletStateBoss.SetState(TabletState.UPLOADINGTOSITEERROR);
                    Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko " + e.getMessage()));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                e.printStackTrace();
            }
        } else if (fields[0].equals("crushtest")) {
            // Only acknowledges; no other action is taken.
            Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok nothing to to"));
        } else if (fields[0].equals("restarttelemetry")) {
            try {
                // The reply is sent before telemetry is reset and restarted, so "ok" does not
                // confirm that the restart worked.
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
                Glo.fasWebSocketClient.InitDefaultTelemetry();
                Glo.fasWebSocketClient.StartTelemetry();
            } catch (Exception e) {
                try {
                    Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ko " + e.getMessage()));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                e.printStackTrace();
            }
        } else if (fields[0].equals("pwd")) {
            PwdCommand(cmd, uid);
        } else if (fields[0].equals("@setlocalstorage")) {
            // Without an argument the parameter is "", which does not split into two parts, so the
            // reply is "ko format not valid".
            try {
                //e.g. @setlocalstorage mykey;myvalue
                SetLocalStorage(cmd, fields.length == 2 ? fields[1] : "", uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (fields[0].equals("@getlocalstorage")) {
            try {
                // Without a key, fields[1] throws; the exception is only printed and no reply is
                // sent.
                GetLocalStorage(cmd, fields[1], uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (fields[0].equals("messagesaved")) {
            // Records the uid as saved and signals the client that a response arrived; no reply is
            // sent.
            MessagesSaved.SaveMessageUIDFromResponse(uid);
            Glo.fasWebSocketClient._messagereceived.set(true);
        } else if (fields[0].equals("task")) {
            String response = TaskCommand(fields);
            Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, response));
        } else if(fields[0].equals("devicelogin")){
            // Reads the "response" field of the incoming JSON. Text starting with "OK" marks the
            // client as logged in, anything else as logged out. A missing field throws
            // JSONException, and text shorter than two characters throws
            // StringIndexOutOfBoundsException; both leave Parse.
            String result = obj.getString("response").substring(0,2);
            if(result.equals("OK")){
                Glo.fasWebSocketClient.SetLogged(true);
            }else{
                Glo.fasWebSocketClient.SetLogged(false);
            }
        } else if(fields[0].equals("tabletstate")){
            String response = "ok tabletstate received";
            Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, response));
        } else if(fields[0].equals("ipaddress")){
            try {
                String result = Uti.GetIpAddress();
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, result));
            }catch(Exception e){
                e.printStackTrace();
            }
        } else if (fields[0].equals("reloadservers")) {
            try {
                ServerList.Get();
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
            }catch(Exception e){
                e.printStackTrace();
            }
        } else if (fields[0].equals("setinikey")) {
            try {
                // Splits on every space, so tmp[1] is the word after "setinikey", while the full
                // command string is passed as the second argument.
                String[] tmp = cmd.split(" ");
                String value = Glo.SetIniKey(tmp[1],cmd);
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok " + value));
            }catch(Exception e){
                e.printStackTrace();
            }
        } else if (fields[0].equals("saveini")) {
            try {
                Glo.SaveIniFile();
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "ok"));
            }catch(Exception e){
                e.printStackTrace();
            }
        } else if (fields[0].equals("disableapi")) {
            try {
                Glo.apiClient.EnableApi(false);
                // Replies "OK" in upper case, unlike the lower-case "ok" of other branches.
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "OK"));
            }catch(Exception e){
                e.printStackTrace();
            }
        } else if (fields[0].equals("enableapi")) {
            try {
                Glo.apiClient.EnableApi(true);
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, "OK"));
            }catch(Exception e){
                e.printStackTrace();
            }
        }else {
            int tmo = 1000;
            // Only the exact command "getblock", with no arguments, gets the longer 5000 ms
            // timeout.
            if (cmd.equals("getblock")) {
                tmo = 5000;
            }
            Glo.commandBoss.CreateCommand(cmd, uid, "", "remote", tmo);
        }
    }

    /**
     * param must be "key;value". Splitting on ';' must yield exactly two parts, so a value
     * containing ';' is rejected, and "key;" splits to one part because trailing empty strings are
     * dropped. Backslashes are doubled before quotes are escaped so the added backslashes are not
     * doubled again, e.g. it's becomes it\'s inside the single-quoted JS literal.
     */
    static void SetLocalStorage(String cmd, String param, String uid) {
        Glo.activity.runOnUiThread(new Runnable() {
            public void run() {
                String[] fields = param.split(";");
                String message;
                if (fields.length == 2) {
                    String key = fields[0].replace("\\", "\\\\").replace("'", "\\'");
                    String value = fields[1].replace("\\", "\\\\").replace("'", "\\'");
                    String jscommand = String.format("localStorage.setItem('%s','%s');", key, value);
                    // The null callback means "ok" is sent without waiting for the script to
                    // finish.
                    Glo.web.evaluateJavascript(jscommand, null);
                    message = "ok";
                }else{
                    message = "ko format not valid";
                }
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, message));
            }
        });
    }

    /**
     * The reply is sent from the evaluateJavascript callback, which receives the result
     * JSON-encoded: a missing key arrives as null and is sent as "ok null", and a stored string
     * arrives quoted.
     */
    static void GetLocalStorage(String cmd, String param, String uid) {
        Glo.activity.runOnUiThread(new Runnable() {
            public void run() {
                String key = param.replace("\\", "\\\\").replace("'", "\\'");
                String jscommand = String.format("localStorage.getItem('%s');", key);
                Glo.web.evaluateJavascript(jscommand, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Strips only one leading and one trailing double quote; escapes inside
                        // the JSON string are left as they are.
                        String s = value.replaceAll("^\"|\"$", "");
                        String message = "ok " + s;
                        Uti.Log("["+s+"]");
                        Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, message));
                    }
                });

            }
        });
    }


    static void PwdCommand(String cmd, String uid) {
        Glo.activity.runOnUiThread(new Runnable() {
            public void run() {
                // WebView methods are called on the UI thread, so the URL is read inside the
                // posted runnable and the reply is sent from there.
                String message = String.format("ok src:%s", Glo.web.getOriginalUrl());
                Glo.fasWebSocketClient.SendMessage(CreateResponse(cmd, "response", uid, message));
            }
        });
    }

    /**
     * "task" alone returns the usage text, "state" reports the main thread's Thread.State, "stop"
     * sets the flag and posts a loop that spins until "start" clears it, and any other subcommand
     * returns "ok" with no effect.
     */
    static String TaskCommand(String[] fields) {
        String res = "ok";
        if (fields.length == 1) {
            res = "ko task state | stop | start";
        } else {
            switch (fields[1]) {
                case "state":
                    // The state is read from the main looper's thread, so while the stop loop runs
                    // it reports that thread as runnable.
                    res = "ack " + Looper.getMainLooper().getThread().getState();
                    break;
                case "stop":
                    taskUIstopped = true;
                    // Blocks the UI thread until "task start" clears the flag
                    Glo.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            while (taskUIstopped) {
                            }
                        }
                    });
                    res = "ack";
                    break;
                case "start":
                    // Clearing the flag ends the spinning loop and frees the UI thread; the reply
                    // stays "ok".
                    taskUIstopped = false;
                    break;
            }
        }
        return res;
    }

    //Crypto******************************************************************************************************************************************************
    public static String ApplyCryptoIfEnabled(String message){
        // When crypto is enabled, each call first generates a new AES password and then reads its
        // encrypted form and encrypts the text. The result is JSON holding both, e.g.
        // {"encriptedAesPassword":...,"encriptedmessage":...}. When crypto is disabled, the
        // message is returned unchanged.
        try {
            if(Cryptography.GetCryptoEnabled()){
                Cryptography.GenerateAesPassword();
                String encriptedAesPassword =Cryptography.GetPasswordAesEncripted();
                String encriptedmessage = Cryptography.CryptTextAes(message);
                JSONObject json = new JSONObject();
                json.put("encriptedAesPassword",encriptedAesPassword);
                json.put("encriptedmessage",encriptedmessage);
                message = json.toString();
            }
        }catch(Exception e){
            Uti.Log(e.getMessage());
            // never the plain text in place of the encrypted one: the caller's error path takes over
            throw new IllegalStateException("encryption failed: " + e.getMessage(), e);
        }
        return message;
    }

    //**************************************************************************************************
    //From tablet to server
    public static String CreateResponse(String cmd, String type, String uid, String response) {
        // Builds the {"cmd","uid","type","result"} reply. The IllegalStateException from
        // ApplyCryptoIfEnabled is not caught here and passes to the caller.
        JSONObject obj = new JSONObject();
        String result = response;
        if(type == "file"){
            result = ApplyCryptoIfEnabled(response);
        }
        try {
            obj.put("cmd", cmd);
            obj.put("uid", uid);
            obj.put("type", type);
            obj.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }


}
