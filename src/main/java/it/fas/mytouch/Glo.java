/*
 * Holds the app's process-wide state as public static fields, plus the startup routine that fills
 * them. Init must run first. It creates the directory paths and atomic flags, resets the defaults,
 * reads myini.txt into MyIni, and loads the public key. Only after that does it apply the ini
 * overrides for servers, ports, update password and interface model, because each Set method reads
 * the MyIni fields that the read step fills. The device-id methods validate an id, fall back to
 * the MAC address, and may queue a command through commandBoss to store the id on the board.
 * SetIniKey and SaveIniFile edit and persist the parsed ini JSON.
 */
package it.fas.mytouch;

import android.content.Intent;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class Glo{
	/**
	 * All the atomic fields down to requestModelDownload stay null until Init creates them, so
	 * touching them before Init throws a NullPointerException.
	 */
	public static AtomicLong uithreadcounter;
	public static AtomicBoolean askForDataWaiting;
	public static AtomicBoolean secretkeyResponse;
	public static AtomicBoolean exitalltasks;
	public static AtomicBoolean serialDebug;
	public static AtomicBoolean resumeFromBackButton;
	public static AtomicBoolean filedebugexist;
	public static AtomicBoolean myInitExecuted;
	public static AtomicBoolean getStatusTaskRunning;
	public static AtomicBoolean requestModelDownload; // if true request to download model
	public static String[] MYSERVERORIGINAL = {"net.vendor.example","net1.vendor.example","net2.vendor.example","net3.vendor.example"};
	/**
	 * Both lists start as separate copies of the original array, so SetServer and
	 * SetServerRemoteRead can replace them while MYSERVERORIGINAL keeps the built-in list.
	 */
	public static String[] MYSERVER = MYSERVERORIGINAL.clone();
	public static String[] SERVERLISTREMOTEREADADDRESS = MYSERVERORIGINAL.clone();
	public static final int VERSION =30043;
	public static final String SUBVERSION = "dune";
	/**
	 * These are the default ports; SetPorts replaces the whole array when the ini "port" option
	 * yields at least one number.
	 */
	public static Integer[] MYPORT = {5433,5434,5435};
	public static final String MYIDENTIFICATIONFILENAME = "myidentification.txt";
	public static final String MYPUBLICKEYFILENAME = "public.pem";
	public static final String MYINIFILENAME = "myini.txt"; // this file containt remote ini options 
	public static final String MYFIRMWAREFILENAME = "myfirmware.txt";
	public static final String MYUPDATEPASSWORD = "userpwd";
	/**
	 * Set only when myini.txt parses as JSON; SetIniKey and SaveIniFile need it non-null.
	 */
	public static JSONObject myinijson = null; 
	public static File downloadDir; //Downloads directory	
	public static File startPageDir;
	public static File startPage;
	public static File engineUpdateFile;
	public static String webviewversion = "";
	public static MainActivity activity = null;
	public static WebView web = null;
	public static WebChromeClient webChrome = null;
	public static MyApplication application;
	public static boolean pauseGetStatus = false;
	public static boolean IsFirstTime = true;
	public static boolean suspendGetStatusTask = false;
	/**
	 * Holds the lock taken on public.pem by ReadMyPublicKey; keeping the reference here keeps the
	 * lock held.
	 */
	public static FileLock publickeylock;
	public static TextToSpeech textToSpeech;
	// Full path of usb device mounted via on the go usb
	public static String usbOtgDirPath = "/storage/usbotg";
	public static String MACaddress = ""; 
	public static boolean pageLoaded = false;
	public static String defaultServer;
	public static MyLocation myLocation;
	public static String machineconfiguration = "";
	public static String interfacecustomization; 
	public static String interfaceinterface;
	
	public static String interfacecustomer;
	public static String interfacemultimedia;

	public static double latitude;
	public static double longitude;
	public static boolean backbuttonrequired = false;
	public static String groupName = "";
	/**
	 * Init sets 20000 ms, but a successful ini read then overwrites it with socket_timerPing,
	 * which defaults to 60000.
	 */
	public static long timerPing;
	public static String locationAddress = "";
	public static MyLog mylog;
	public static MyLogServer mylogServer;
	public static FasWebSocket fasWebSocketClient;
	public static String userforupdate = "";  
	/**
	 * Init sets a default and SetPassword then replaces it with the ini "password" when that is
	 * non-empty.
	 */
	public static String passwordforupdate = "";
	/**
	 * "nodeviceid" is the Init default, and GetMyDeviceId treats it like an empty id.
	 */
	public static String mydeviceid = "";  
	public static String secretkey = "";
	public static int hourToRestart;

	public static String apiserver = "";  
	public static String apitoken = "";  
	public static int apipingtime = 0;  
	
	public static String machinemodel = "MISSING";
	public static int boardYear;
	public static int boardMounth;
	public static int boardDay;
	public static int boardHour;
	public static int boardMinute;
	public static int boardSeconds;

	public static boolean fromAndroid = false;
	
	public static IpCommandServer ipCommandServer;
	public static MyBlueToothLe myBLueToothLe;
	public static  PowerManager.WakeLock wl;
	public static Intent backButtonService = null;
	public static ApiClient apiClient = new ApiClient();
	public static boolean emulateVendingMachine = false;
	public static String mytouchname = "mytouchb";
	
	public static final String BLUETOOHPASSWORD_DEFAULT = "BLUETOOTH_PASSWORD_PLACEHOLDER";
	public static final String INTERNETSTATE_DEFAULT = "111";
	
	public static String bluetoothpassword = BLUETOOHPASSWORD_DEFAULT;
	public static String internetstate = INTERNETSTATE_DEFAULT;
	public static TabletState tabletstate;
	/**
	 * Prefers the ini "interface" value; only when that is empty is the argument used. The early
	 * return means the INTEFACE log line is written only in the fallback case.
	 */
	public static void SetInterfaceModel(String interfacemodel) { 
		try{
				if(!MyIni.interfaceinterface.equals("")) {
					Glo.interfaceinterface = MyIni.interfaceinterface;
					return;
				}
				else {
					Glo.interfaceinterface = interfacemodel;
				}
		}
			catch(Exception e) {
				Uti.Log(e.getMessage());
			}
		Uti.Log("INTEFACE:" + Glo.interfaceinterface);
	}
	
	/**
	 * Works like SetInterfaceModel. A non-empty ini "password" wins and returns before logging;
	 * otherwise the given password is stored and logged.
	 */
	public static void SetPassword(String password) {
		try{
			if(!MyIni.password.equals("")) {
				Glo.passwordforupdate = MyIni.password;
				return;
			}
			else {
				Glo.passwordforupdate = password;
			}
		}
			catch(Exception e) {
				Uti.Log(e.getMessage());
			}
		Uti.Log("PWD:" + Glo.passwordforupdate);
	}

	/**
	 * Parses a space-separated ini port list, keeping only entries that parse as integers. For
	 * example, "5433 abc 5500" gives [5433, 5500]. If no entry parses, the default MYPORT array is
	 * left unchanged.
	 */
	public static void SetPorts() {
		if(!MyIni.port.equals("")) {
				String[] myports;
				// split(" ") turns double spaces into empty entries, which fail parseInt and are
				// just logged and skipped.
				myports = MyIni.port.split(" ");
				ArrayList<Integer> validPorts = new ArrayList<Integer>();
				for (int i = 0; i < myports.length; i++) {
	   			 	int p;
					try {
								p = Integer.parseInt(myports[i]);
								validPorts.add(p);
								} 
					catch (NumberFormatException nfe) {
						Uti.Log("Non valid port number");  				 
					}
				}
		if(validPorts.size() > 0)
			Glo.MYPORT = validPorts.toArray(new Integer[validPorts.size()]);
		}
	}

	/**
	 * Replaces MYSERVER with the ini entries that Uti.CheckIfValidServer accepts, keeping the
	 * current list when none pass.
	 */
	public static void SetServer() {
		if(!MyIni.server.equals("")) {
					String[] myserver; 
					myserver = MyIni.server.split(" ");
					ArrayList<String> validServer = new ArrayList<String>();
	
						for(int i=0;i<myserver.length;i++) {
							if(Uti.CheckIfValidServer(myserver[i]))			   
								validServer.add(myserver[i]);
					} 
					if(validServer.size() > 0)
						MYSERVER = validServer.toArray(new String[validServer.size()]);
		}
		// updateUrl is cleared on every call, whether or not the server list changed.
		updateUrl = "";
	}

	/**
	 * Same filtering as SetServer, but it targets SERVERLISTREMOTEREADADDRESS, reads the
	 * serverlistremotereadaddress option, and leaves updateUrl alone.
	 */
	public static void SetServerRemoteRead() {
		if(!MyIni.serverlistremotereadaddress.equals("")) {
			String[] myserverlistremoteread; 
			myserverlistremoteread = MyIni.serverlistremotereadaddress.split(" ");
			ArrayList<String> validServer = new ArrayList<String>();
				for(int i=0;i<myserverlistremoteread.length;i++) {
					if(Uti.CheckIfValidServer(myserverlistremoteread[i]))			   
						validServer.add(myserverlistremoteread[i]);
				} 
				if(validServer.size() > 0)
					SERVERLISTREMOTEREADADDRESS = validServer.toArray(new String[validServer.size()]);
		}
	}
	
	public static String GetMyDeviceId() {
	
		// Falls back to the MAC address lazily, only while no real id has been set. If reading the
		// MAC fails, the id becomes "" so the next call tries again.
		if(mydeviceid.equals("") || mydeviceid.equals("nodeviceid")){
			try {
				mydeviceid = Uti.GetMACAddress();
			} catch (Exception e) {
				mydeviceid = "";
				e.printStackTrace();
			}
		}
		
		return mydeviceid;
}
	
	/**
	 * Strict MAC-style check: exactly 17 characters, colons at 2, 5, 8, 11 and 14, each pair hex,
	 * and not all zeros. For example, "AA:BB:CC:DD:EE:FF" passes. Any failure shows a toast with
	 * the reason.
	 */
	public static boolean IsValidDeviceIdOld(String deviceid){
		boolean flag = true;
		String buffer = "";
	
			String aa;
			int len = deviceid.length(); 
			if(len != 17){
				flag = false;
				buffer = String.format("%s lenght not valid: %d", deviceid,len);
			}
			else if(deviceid.equals("00:00:00:00:00:00")){
				flag = false;
				buffer = String.format("%s is default.", deviceid);
			}
			else if (deviceid.charAt(2) == ':' && deviceid.charAt(5) == ':' && deviceid.charAt(8) == ':' && deviceid.charAt(11) == ':' && deviceid.charAt(14) == ':') {
				String hexdigit = "0123456789ABCDEFabcdef";
				// i takes the values 0, 3, …, 15, so substring(i, i+2) reads the six hex pairs
				// between the colons. Without a break, the message names the last bad pair found.
				for(int i=0;i<18;i=i+3){
					aa = deviceid.substring(i,i+2);
						for(int ii=0;ii<aa.length();ii++){
							if(hexdigit.indexOf(aa.charAt(ii)) < 0 ){
								buffer = String.format("%s is not hex number!", aa);
								flag = false;
							}				
						}
				}
			}
			else {
				flag = false;
				buffer = String.format("%s is not well formatted.", deviceid);
			}

		if(!flag)
			Uti.ShowToast(buffer);
		
		return flag;
	}

	/**
	 * A looser check than IsValidDeviceIdOld: it rejects only an empty id, the all-zero MAC, or
	 * any id containing a space. The reason is both toasted and logged.
	 */
	public static boolean IsValidDeviceId(String deviceid){
		boolean flag = true;
		String buffer = "";

			int len = deviceid.length(); 
			if(len == 0){
				flag = false;
				buffer = String.format("%s lenght not valid: %d", deviceid,len);
			}
			else if(deviceid.equals("00:00:00:00:00:00")){
				flag = false;
				buffer = String.format("%s is default.", deviceid);
			}
			else if(deviceid.indexOf(" ") >= 0) {
				flag = false;
				buffer = String.format("[%s] contains white space.", deviceid);
			}
		
		if(!flag) {
			Uti.ShowToast(buffer);
			Uti.Log(buffer);
		}
		return flag;
	}

	
	/**
	 * An invalid id is replaced by this device's MAC address; a valid one is used as read from the
	 * mainboard. Either way, the result is stored and passed to Bluetooth LE, so myBLueToothLe
	 * must already exist.
	 */
	public static void SetMyDeviceId(String deviceid) {
		
		 boolean flag = IsValidDeviceId(deviceid);
		 
		 if(!flag) {
				try {
					// The all-zero test must be made before deviceid is overwritten with the MAC.
					boolean isdefault = deviceid.equals("00:00:00:00:00:00");
					deviceid = Uti.GetMACAddress();
					// Only the all-zero case queues a writepar command to the engine to store the
					// MAC on the board. Other invalid ids are replaced locally only. If
					// GetMACAddress throws, the invalid id is kept.
					if(isdefault) {
						String command = String.format("writepar 0;20;0;%s;",deviceid);
						Glo.commandBoss.CreateCommand(command, "memorizedeviceid", "","engine",1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		 }
		 else{
			Uti.Log("deviceid readed from mainboard: [" + deviceid + "]");
		 }
		 
		 Uti.Log("caccasecca1");
		 mydeviceid = deviceid;
		 Glo.myBLueToothLe.SetDeviceId(mydeviceid);
	}

	/**
	 * Stores a valid id both on the board, through a writepar command, and locally. Unlike
	 * SetMyDeviceId, it leaves an invalid id ignored and does not update Bluetooth LE.
	 */
	public static void SetMyDeviceIdForce(String deviceid){
		if(IsValidDeviceId(deviceid)) {
			try {
				String command = String.format("writepar 0;20;0;%s;",deviceid);
				Glo.commandBoss.CreateCommand(command, "memorizedeviceid", "","engine",1000);
				mydeviceid = deviceid;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Loads public.pem from startPageDir into Cryptography and keeps it locked. A missing file is
	 * silently skipped, and any error is only logged.
	 */
	public static void ReadMyPublicKey() {
		try {
			File filename = new File(Glo.startPageDir,MYPUBLICKEYFILENAME);
			
			if(filename.exists()) {
				String content;
				content = Uti.ReadAllFile(filename.getPath());
				Cryptography.SetPublicKey(content);
				Glo.publickeylock = Uti.FileLock(filename);
				Uti.Log("public.pem locked");
			}
		} catch (Exception e) {
			Uti.Log("public.pem locked error:" + e.getMessage());
			e.printStackTrace();
			
		}
	}
	
	/**
	 * MyIni.Init runs first, so options missing from the file get MyIni's initial values before
	 * the optX defaults below apply. A missing file is first written with defaults, so the read
	 * that follows always finds one.
	 */
	public static void ReadMyLocalIni() {
			try {
				MyIni.Init();
				File filename = new File(Glo.startPageDir,MYINIFILENAME);
				String content;
				
				if(!filename.exists()) {
					WriteEmptyIniFile(filename);
				}
			
				MyIni.fileiniexist = true;
						
				content = Uti.ReadAllFile(filename.getPath());
				
				try {
					// If the content is not valid JSON, the catch below rewrites the file with
					// defaults, and myinijson stays as it was.
					JSONObject obj = new JSONObject(content);
					MyIni.rotation = obj.optString("rotation", "");
					MyIni.server = obj.optString("server", "");
					MyIni.serverlistremotereadaddress = obj.optString("serverlistremotereadaddress", "");

					String serverlistremoteread = obj.optString("serverlistremoteread", "yes");
					// An absent, "yes" or empty option means true; any other text disables it.
					if(serverlistremoteread.equals("yes") || serverlistremoteread.equals("")) {
						MyIni.serverlistremoteread = true;
					}
					else{
						MyIni.serverlistremoteread = false;
						}
					MyIni.port = obj.optString("port", "");
					MyIni.password = obj.optString("password", "");
					MyIni.interfaceinterface = obj.optString("interface", "");
					MyIni.iddevice = obj.optString("iddevice", "");
					MyIni.customer = obj.optString("customer", "");
					// optInt and optLong also accept numeric strings, so the quoted numbers
					// written by WriteEmptyIniFile read back as numbers.
					MyIni.baudrate = obj.optInt("baudrate", 38400);
					MyIni.apiserver = obj.optString("apiserver", "");
					MyIni.apitoken = obj.optString("apitoken", "");
					MyIni.apipingtime = obj.optInt("apipingtime", 900);
					Glo.apipingtime = MyIni.apipingtime;
					
					MyIni.socket_timerPing = obj.optLong("socket_timerPing", 60000);
					Glo.timerPing = MyIni.socket_timerPing;
					
					MyIni.timerforcesendstatus = obj.optLong("timerforcesendstatus", 600000);
					CommandBoss.TIMERFORCESENDSTATUS = MyIni.timerforcesendstatus;
					
					String trafficsaving = obj.optString("trafficsaving", "no");
					
					if(trafficsaving.equals("yes"))
						MyIni.trafficsaving = true;
					else
						MyIni.trafficsaving = false;
						
					MyIni.bluetoothpassword = obj.optString("bluetoothpassword", "");
					
					Glo.myinijson = obj;
				}
				 catch (Exception e) {
					 e.printStackTrace();
					WriteEmptyIniFile(filename);
				 }
				
				Uti.Log("myini.txt:"+ content);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Takes the value as everything after the key plus one separator character. For example, key
	 * "port" and command "setini port 5433 5434" give 7 + 4 + 1 = 12, so the value is "5433 5434".
	 * Only keys already in the file may be set, and the change is held in memory until
	 * SaveIniFile.
	 */
	public static String SetIniKey(String key,String command) throws JSONException {
		String value;
		int ini = command.indexOf(key);
		ini += key.length() + 1;
		value = command.substring(ini);
	
		if(myinijson == null)
			throw(new JSONException("myini.txt not read"));
		if(!myinijson.has(key))
			throw(new JSONException("key not exist")); 
		
		// The value is stored as a string and is not copied into MyIni or Glo, so it takes effect
		// only after the file is reread.
		myinijson.put(key,value);
		
		return value;
	}

	/**
	 * Writes myinijson with 2-space indentation over myini.txt; it throws if the ini has not been
	 * parsed.
	 */
	public static void SaveIniFile() throws Exception {
		String content = Glo.myinijson.toString(2);    
		File filename = new File(Glo.startPageDir,MYINIFILENAME);
		File destination = new File(filename.getPath());
		Uti.WriteAllFile(destination, content);
	}
	
	/**
	 * Writes every option with its default. The numbers are stored as strings, and
	 * ReadMyLocalIni's optInt and optLong convert them back.
	 */
	static void WriteEmptyIniFile(File filename) throws Exception {
		
		JSONObject obj  = new JSONObject();
		
		obj.put("rotation","");
		obj.put("server","");
		obj.put("serverlistremotereadaddress","");
		obj.put("serverlistremoteread","yes");
		obj.put("port","");
		obj.put("password","");
		obj.put("interface","");
		obj.put("iddevice","");
		obj.put("customer","");
		obj.put("baudrate","38400");
		obj.put("serialdebug", "");
		obj.put("apiserver","");
		obj.put("apitoken","");
		obj.put("apipingtime","900");
		obj.put("socket_timerPing","60000");
		obj.put("timerforcesendstatus","600000"); // miliseconds
		obj.put("trafficsaving","no");
		obj.put("bluetoothpassword","");
		
		String content = obj.toString(2);
		Uti.WriteAllFile(filename, content);	
	
	}

	/**
	 * Sets paths, flags and defaults before reading the ini, because the ini read and the Set
	 * calls below overwrite several of them, such as timerPing, passwordforupdate and
	 * interfaceinterface.
	 */
	public static void Init() {
		
		downloadDir = new File(Uti.GetPublicDir());
		
 		startPageDir = new File(Uti.GetPublicDir(),"www");
 		startPage = new File(Glo.startPageDir,"index.html");
 		engineUpdateFile = new File(Glo.startPageDir,"mytouch.apk");
 		uithreadcounter = new AtomicLong();
 		askForDataWaiting = new AtomicBoolean();
 		secretkeyResponse = new AtomicBoolean();
 		exitalltasks = new AtomicBoolean();
 		serialDebug = new AtomicBoolean();
 		resumeFromBackButton = new AtomicBoolean();
 		filedebugexist = new AtomicBoolean();
 		myInitExecuted  = new AtomicBoolean();
 		getStatusTaskRunning = new AtomicBoolean();
 		
 		resumeFromBackButton.set(false);
 		filedebugexist.set(false);
 		myInitExecuted.set(false);
 		getStatusTaskRunning.set(false);
 	
 		requestModelDownload = new AtomicBoolean();
 		requestModelDownload.set(false);
 		
 		exitalltasks.set(false);
 		
 		timerPing = 20000; //20 second
 		Glo.interfaceinterface = "00000000";
 		Glo.interfacecustomization = "00000000";
 		Glo.interfacecustomer = "00000000";
 		Glo.interfacemultimedia = "00000000";
 		Glo.machineconfiguration = "00000000";
 		Glo.groupName = "none";
 		Glo.userforupdate = "";
 		passwordforupdate = "userpwd";
 		Glo.locationAddress = "missing";
 		latitude = 0.0;
 		longitude = 0.0;
 		Glo.secretkey = "";
 		Glo.hourToRestart = 23;
 		Glo.mydeviceid = "nodeviceid";
 		Glo.boardYear = 0;
 		Glo.boardMounth = 0;
 		Glo.boardDay = 0;
 		Glo.boardHour = 0;
 		Glo.boardMinute = 0;
 		Glo.boardSeconds = 0;
 		Glo.fromAndroid = false;
 		Glo.webviewversion = "";
 		serialDebug.set(false); 
 		update=null;
 		TabletStateBoss.StateInit();
 		 
		// The order matters: the Set methods read MyIni fields that exist only after
		// ReadMyLocalIni.
		Glo.ReadMyLocalIni();
		Glo.ReadMyPublicKey();
		Glo.SetServer();
		Glo.SetServerRemoteRead();
		Glo.SetPorts();
		Glo.SetPassword("userpwd");
		Glo.SetInterfaceModel(Glo.interfaceinterface);
	}

	/**
	 * Shows debug text through the Android rendering helper instead of the log.
	 */
	public static void dbg(String str) {
		Uti.FROM_ANDROID_RenderText(str);
	}

	public static MyTouchDbHelper dbHelper;
	/**
	 * Used by SetMyDeviceId and SetMyDeviceIdForce to queue board commands, so it must be set
	 * before they run.
	 */
	public static CommandBoss commandBoss;
	public static Message message;
	public static FirmwareTask firmwareTask;
	public static GetFileData getFileData;	
	public static MyFServer myFServer = null;
	public static UpdateInterface update;
	/**
	 * Cleared by every SetServer call.
	 */
	public static String updateUrl;
}
