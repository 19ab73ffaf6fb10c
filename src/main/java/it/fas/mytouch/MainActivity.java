/*
 * Runs a full-screen kiosk screen that hosts a local web interface in a WebView and starts the
 * app's background services. onCreate starts logging and the command server, requests lock-task
 * mode, creates the message task, builds the WebView and then posts MyInit onto the WebView's
 * queue, where the power, engine, speech, location, database, telemetry, watchdog, Bluetooth LE
 * and API client parts are created. State is shared with other code through static fields on Glo,
 * such as Glo.web, Glo.pageLoaded and Glo.exitalltasks. Held volume keys and typed key sequences
 * trigger Uti actions, and onDestroy raises Glo.exitalltasks before ending the process.
 */
package it.fas.mytouch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import java.io.File;
import java.util.Locale;

public class MainActivity extends Activity {
	public MainActivity() {
		Log.d("2357", "MainActivity constructor");
	}

	private DevicePolicyManager dpm;

	WebView _web;
	long timer;
	long _keyTimer = 0;
	int _keyState = 0;
	int state = 0;
	int count = 0;
	int countpageloaded = 0;

	/**
	 * Start time of the current volume-key press, or 0 when no press is in progress; after an
	 * action fires it is pushed 10 s into the future so the held key cannot fire again right away.
	 */
	long volumeTimer = 0;

	/**
	 * Keys typed on an attached keyboard, collected by dispatchKeyEvent; programmingpwdstate
	 * becomes 1 after a delete key, which arms the check that runs on Enter.
	 */
	String programmingpwd = "";
	int programmingpwdstate = 0;

	/**
	 * Returns the decor view so onCreate can attach its visibility listener to the same view it
	 * just configured.
	 */
	public  View hideSystemUI() {
		// Set the IMMERSIVE flag.
		// Set the content to appear under the system bars so that the
		// content doesn't resize when the system bars hide and show.
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		decorView.setSystemUiVisibility(uiOptions);
		return decorView;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemUI();

		}
	}

	/**
	 * If the main thread stays blocked for 10 s, the listener logs the stack trace and ends the
	 * process with exit code 4.
	 */
	void CreateANRWatchDog() {
		ANRWatchDog anr = new ANRWatchDog(10000);
		anr.setANRListener(new ANRWatchDog.ANRListener() {
			@Override
			public void onAppNotResponding(ANRError error) {
				error.printStackTrace();
				Log.d("2357", "ANRWatchDog:" + error.getMessage());
				System.exit(4);
			}
		});
		anr.setIgnoreDebugger(true);
		anr.start();
	}

	/**
	 * Screen on/off broadcasts reach only receivers registered at runtime, so the receiver is
	 * registered here instead of being declared statically.
	 */
	void RegisterForScreenState() {
		RemoteControlReceiver rec = new RemoteControlReceiver();

		IntentFilter screenStateFilter = new IntentFilter();
		screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(rec, screenStateFilter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.pressHome = false;

		Log.d("stucco", "*** MainActicity->onCreate ***");

		// The watchdog service is started before any other setup, so it runs even if a later step
		// fails.
		Intent intent = new Intent(this, MyWatchDog.class);
		startService(intent);

		RegisterForScreenState();
		// Glo.activity must be set before CreateLog and the other creators below, since they may
		// reach the activity through Glo.
		Glo.activity = this;
		CreateLog();

	
		CreteIpCommandServer();
		Glo.mylog.Log("onCreate");

		

		Uti.RotateScreen();

		// requestWindowFeature has to run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// FLAG_SECURE keeps the window out of screenshots and out of non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final View decorView = hideSystemUI();

		// This listener is replaced later by RegisterNotifyVisibility, because a view holds only
		// one visibility listener.
		decorView
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						hideSystemUI();
					}
				});

		setContentView(R.layout.activity_main);

		AddTmpSplash();
		Uti.Log("MyLockTask:in onCreate");
		MyLockTask();

		// Must come before InitMyWeb, which calls Glo.message.AddMessage and would hit a null
		// Glo.message otherwise.
		CreateTaskForMessage();

		InitMyWeb();

		// Posting to the WebView defers MyInit until the current main-thread work is done and the
		// view is attached to the layout.
		Glo.web.post(new Runnable() {
			@Override
			public void run() {
				Log.d("stucco", "MyInit()");
				MyInit();
			}

		});
		CheckHomeApp();

	}

	/**
	 * Compares the package of the default home activity with this app's own package and shows a
	 * long error toast when another app is the launcher.
	 */
	void CheckHomeApp() {
		PackageManager packageManager = getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		ResolveInfo defaultHomeInfo = packageManager.resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		String defaultHomePackageName = defaultHomeInfo.activityInfo.packageName;
		String defaultHomeClassName = defaultHomeInfo.activityInfo.name;

		if (!defaultHomePackageName.equals("it.fas.mytouch")) {
			Toast.makeText(Glo.activity,
					"ERROR SET mytounch AS HOME APP IN SETTINGS",
					Toast.LENGTH_LONG).show();
		} else {
			Uti.ShowToast("Home app: " + defaultHomePackageName + ":"
					+ defaultHomeClassName);
		}
	}

	/**
	 * Fills the layout with a yellow version label; InitMyWeb later removes it when it adds the
	 * WebView to the same layout.
	 */
	void AddTmpSplash() {
		RelativeLayout myLayout = (RelativeLayout) findViewById(R.id.myLayout);
		myLayout.removeAllViews();

		TextView l = new TextView(this);
		String msg = String.format("mytouch version %d wait please... :-)",
				Glo.VERSION);
		l.setText(msg);
		l.setTextColor(Color.YELLOW);
		myLayout.addView(l);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("2357", "MainActivity->onStart");
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	private void MyStopLockTaskApi() {
		stopLockTask();

	}

	private void MyStopLockTask() {
		MyStopLockTaskApi();

	}

	@Override
	public void onLowMemory() // call when RAM is low
	{
		super.onLowMemory();
		Uti.FROM_ANDROID_RenderText("*** Low memory state detected ***");
	}

	void CreateSpeech() {
		Glo.textToSpeech = new TextToSpeech(getApplicationContext(),
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status != TextToSpeech.ERROR) {
							int result = Glo.textToSpeech
									.setLanguage(Locale.ITALIAN);
							if (result == TextToSpeech.LANG_MISSING_DATA
									|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
								Toast.makeText(getApplicationContext(),
										"Language is not supported",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	void InitEngine() {

		FasEngine.Init();
	}

	/**
	 * A partial wake lock keeps the CPU running while the screen is off; it is acquired here and
	 * not released in the code shown.
	 */
	void InitPowerManager() {
		Context c = getApplicationContext();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		Glo.wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"mytouch:mywakelocktag");
		Glo.wl.acquire();

		Uti.KeepScreenOn(true);

	}

	void CreateLocation() {
		try {
			Glo.myLocation = new MyLocation();
		} catch (Exception e) {
			Uti.Log("CreateLocation: " + e.getMessage());
		}

	}

	/**
	 * The zoom settings are applied 1 s later on the main thread to whatever Glo.web holds at that
	 * moment.
	 */
	void DisableZoom() {
		// questa sezione serve a disabilitare gli strumenti di ingradimento
				// dello zoom che vengono visualizzati
				Handler handler;
				handler = new Handler(); 
				    handler.postDelayed(new Runnable() {

			    @Override
			         public void run() {

			        	Glo.web.getSettings().setSupportZoom(false); 
						Glo.web.getSettings().setBuiltInZoomControls(false); 
						Glo.web.getSettings().setDisplayZoomControls(false);

			         }
			        }, 1000); 
		
		
	}
	/**
	 * Reacts only to errors whose description contains ERR_FILE_NOT_FOUND: if the start page is
	 * missing or its path string is empty it asks for a model download, otherwise it reloads the
	 * start page.
	 */
	@SuppressLint("NewApi")
	void CheckIfInvalidAddress(String description) {
		if (description.indexOf("ERR_FILE_NOT_FOUND") >= 0) {
			if (!Uti.FileExist(Glo.startPage)) {
				Log.d("stucco",
						"CheckIfInvalidAddress !Uti.FileExist(Glo.startPage)");
				Glo.requestModelDownload.set(true);
				Uti.CheckDownloadRequest("CheckIfInvalidAddress startPage not exist");
			} else {
				if (Glo.startPage.length() == 0) {
					Log.d("stucco",
							"CheckIfInvalidAddress Glo.startPage.length() == 0");

					Glo.requestModelDownload.set(true);
					Uti.CheckDownloadRequest("CheckIfInvalidAddress startPage is zero byte");
				} else {
					String url = "file:///" + Glo.startPage;
					Glo.web.loadUrl(url);
				}
			}
		}
	}

	/**
	 * Replaces any previous WebView with a new one, configures it, shows the bundled message page
	 * and then loads the start page unless CheckStartPage found a problem.
	 */
	public void InitMyWeb() {
		Uti.Log("InitMyWeb start " + Glo.web);
		// The old view is cleared and destroyed before a new one is created, so only one WebView
		// is ever in the layout.
		if (Glo.web != null) {
			Glo.web.clearHistory();
			Glo.web.clearCache(true);
			Glo.web.destroy();

			Glo.web = null;
		}
		Glo.web = new WebView(this) {
		};

		Glo.web.clearCache(true);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		Glo.web.setLayoutParams(params);

		RelativeLayout myLayout = (RelativeLayout) findViewById(R.id.myLayout);
		// Removing all views also removes the splash text added by AddTmpSplash.
		myLayout.removeAllViews();
		myLayout.addView(Glo.web);




		Glo.web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every link itself instead of handing it to
				// another app.
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				String msg = String
						.format("YHEEEEEEE errorCode:%s description:%s failingUrl: %s",
								errorCode, description, failingUrl);
				Glo.mylog.Log(msg);
				Uti.Log(msg);

				CheckIfInvalidAddress(description);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Glo.pageLoaded gates Message.MessageTask, so queued messages are sent to the
				// page only after some page has finished loading.
				Glo.pageLoaded = true;
				// countpageloaded stops at 1, so only the first finished page is logged.
				if (countpageloaded == 0) {
					countpageloaded++;
					Uti.Log("onPageFinished: " + countpageloaded);
				}
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Pages with certificate errors are not loaded.
				handler.cancel();

			}
		});

		Glo.web.setLongClickable(true);
		Glo.web.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Consuming every long click suppresses the WebView's own text-selection and
				// context menu.
				return true;
			}
		});

		if (Glo.webChrome != null) {
			Glo.webChrome = null;
		}
		Glo.webChrome = new WebChromeClient() {
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				// Camera, microphone and other page requests are granted only to pages loaded from
				// file: URLs; all other origins are denied.
				if ("file".equals(request.getOrigin().getScheme())) // the interface in www alone
					request.grant(request.getResources());
				else
					request.deny();
			}

		};

		Glo.web.setWebChromeClient(Glo.webChrome);

		Glo.web.getSettings().setDomStorageEnabled(true); // to make create
															// json work
		Glo.web.getSettings().setDatabaseEnabled(true); // to make create json
														// work
		Glo.web.getSettings().setAllowUniversalAccessFromFileURLs(false);
		Glo.web.getSettings().setAllowFileAccessFromFileURLs(true); // the interface reads its own files
		Glo.web.getSettings().setAllowFileAccess(true);
		Glo.web.getSettings().setAllowContentAccess(true);
		DisableZoom();

		Glo.web.setBackgroundColor(Color.BLACK);

		Glo.web.getSettings().setJavaScriptEnabled(true);
		Glo.web.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// Page scripts reach WebAppInterface through the global name Android.
		Glo.web.addJavascriptInterface(new WebAppInterface(this), "Android");

		String databasePath = Glo.web.getContext()
				.getDir("databases", Context.MODE_PRIVATE).getPath();
		Uti.FROM_ANDROID_RenderText("local storage database path:"
				+ databasePath);

		// The bundled message page is loaded first, so text is shown while the file check below
		// runs.
		Glo.web.loadUrl("file:///android_asset/message.html");
		// set the message
		Glo.message.AddMessage("...checking files... wait please");

		// A nonzero result means empty files were deleted and a download was requested, so the
		// start page is not loaded.
		if (CheckStartPage() != 0) { // base check files exist
			Log.d("stucco", "CheckStartPage()!=0");
		} else {

			if (Uti.FileExist(Glo.startPage)) {
				Glo.pageLoaded = false;
				String url;
				// Glo.fromAndroid selects the control panel for one load only, because it is
				// cleared right after.
				if (Glo.fromAndroid) // params from resumed activity
					url = "file:///" + Glo.startPageDir
							+ "/user_interface1/_programming/controlpanel.html";
				else {
					url = "file:///" + Glo.startPage;
				}
				Glo.fromAndroid = false;
				Uti.Log(url);
				Glo.web.loadUrl(url);

				Glo.webviewversion=Glo.web.getSettings().getUserAgentString();
			} else {
				Uti.Log(Glo.startPage + " non esiste");
			}
		}
		Glo.web.setInitialScale(100);
		
	}

	/**
	 * Walks the tree depth first, deletes every empty .html, .js or .css file and returns how many
	 * it deleted; a path that does not exist returns 0.
	 */
	public int RecursiveScan(File startFile) {
		int zerosizecounter = 0;
		if (!startFile.exists())
			return zerosizecounter;
		File[] files = startFile.listFiles();

		for (File f : files) {

			if (f.isDirectory()) {
				zerosizecounter += RecursiveScan(f);
			} else {
				if (f.isFile()) {

					// The extension is taken from the last dot of the whole path, so a file
					// without a dot under a dotted folder yields a string with a slash in it,
					// which never matches.
					int dotIndex = f.getAbsolutePath().lastIndexOf(".");
					String extension = dotIndex >= 0 ? f.getAbsolutePath().substring(dotIndex) : null;
					String extensionlist= ".html.js.css";
					// filter for this extension
					if (extension != null && (extensionlist + ".").indexOf(extension + ".")>=0)
					{
						if (f.length()==0) {
							Uti.ShowToast(f.getAbsolutePath()  + " is zero size");

							f.delete();
							zerosizecounter++;

						}
					}
					
				}
			}
		}
		return zerosizecounter;
	}

	/**
	 * Returns the number of deleted empty files; a missing start page also requests a model
	 * download but still returns 0, so InitMyWeb then logs that the page does not exist.
	 */
	int CheckStartPage() {
		int zerisizecounter = RecursiveScan(Glo.startPageDir);
		if (zerisizecounter > 0) {
			Log.d("stucco","CheckStartPage zerisizecounter > 0");
			Glo.requestModelDownload.set(true);
		} else {
			if (!Uti.FileExist(Glo.startPage)) {
				Log.d("stucco","CheckStartPage !Uti.FileExist(Glo.startPage) Glo.requestModelDownload.set(true)");
				Glo.requestModelDownload.set(true);
			} else {
				Uti.ShowToast("All files are ok");
			}
		}
		return zerisizecounter;

	}

	/**
	 * A failure here is only logged, so Glo.ipCommandServer can stay null.
	 */
	void CreteIpCommandServer() {
		try {
			Glo.ipCommandServer = new IpCommandServer(this);
		} catch (Exception e) {
			Uti.Log(e.getMessage());
		}

	}

	/**
	 * The two loggers are created in separate try blocks, so a failure in the first does not stop
	 * the second.
	 */
	void CreateLog() {
		try {
			Glo.mylog = new MyLog(this);
		} catch (Exception e) {
			Uti.Log(e.getMessage());
		}
		try {
			Glo.mylogServer = new MyLogServer(this);
		} catch (Exception e) {
			Uti.Log(e.getMessage());
		}

	}

	void MyInit()
	{
		// A repeat call is only logged; the flag does not keep the steps below from running again.
		if (Glo.myInitExecuted.get()) {
			Uti.Log("MyInit already executed **** GO AWAY THE SAME");
		}
		Glo.myInitExecuted.set(true);

		// An exception in any step skips the steps after it and hands control to Uti.Restart.
		try {

			InitPowerManager();
			InitEngine();
			Uti.AskForData("MyInit");

			CreateSpeech();

			CreateLocation();
			CreateDatabase();
			RegisterNotifyVisibility();
			Uti.CreateTaskForTelemetry();
			CreateANRWatchDog();
			CreateBluetoothLeServer();
			CreateApiClient();
		} catch (Exception e) {
			Uti.Log("MyInit:" + e.getMessage());
			Uti.Restart("MyInit");
		}
		
		// The system bars are hidden again 10 s later, after the services above have started.
		Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() { 
	     public void run() { 
	    	 Uti.Log("Glo.activity.hideSystemUI start...");
	    	 Glo.activity.hideSystemUI();
	    	 Uti.Log("Glo.activity.hideSystemUI end.");
	     } 
	    }, 10000); 
		Log.d("stucco","MyInit() end.");
	}

	/**
	 * Replaces the listener set in onCreate with one that re-hides the bars only when the
	 * fullscreen flag has been cleared.
	 */
	void RegisterNotifyVisibility() {
		View decorView = getWindow().getDecorView();
		decorView
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							hideSystemUI();
						}
					}
				});
	}

	private void CreateTaskForMessage() {
		Glo.message = new Message();
	}

	private void CreateDatabase() {
		Glo.dbHelper = new MyTouchDbHelper(Glo.activity);
	}

	@SuppressWarnings("static-access")
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("2357", "MainActivity->onNewIntent");
		if (intent.getAction() != null) {
			String action = intent.getAction();
			Log.d("2357", action);
			// A CLOSE_CLICKED intent ends the whole process, not only this activity.
			if (action.equals("CLOSE_CLICKED")) {
				System.exit(0);
			}
		}

	}

	@SuppressWarnings("static-access")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The message task's loop checks Glo.exitalltasks and ends once it is set, before the
		// process exits below.
		Glo.exitalltasks.set(true);
		Log.d("2357", "MainActivity->onDestroy");
		Glo.myBLueToothLe.StopServer();
		System.exit(0);
	}

	void MyLockTask() {
		Uti.MyDeviceAdmin();
		Uti.SendNotifyForReturn();

	}

	/**
	 * The bars are hidden now and again 1 s later; lock task is requested again only when the app
	 * returns via the back button.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("2357", "MainActivity->onResume");
		
		
		Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() { 
	     public void run() { 
	    	 MainActivity.this.hideSystemUI();
	     } 
	    }, 1000); 

		hideSystemUI();
		if (Glo.resumeFromBackButton.get()) {
			Glo.resumeFromBackButton.set(false);
			MyLockTask();
			Uti.ShowToast("resume from back button");
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("2357", "MainActivity->onPause");
	}

	/**
	 * Requests 1 and 2 are passed to Uti; request 100 copies the machine model file from the
	 * public folder to the URI the user picked, and shows any copy error as text.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Uti.OnActivityResultCopyFile(resultData);
		}
		if (requestCode == 2 && resultCode == RESULT_OK) {
			Uti.OnActivityResultSaveFile(resultData);
		}

		if (requestCode == 100 && resultCode == RESULT_OK) {

			Uri uri = resultData.getData();
			File srcFileName = new File(Uti.GetPublicDir(),
					Uti.CreateMachineModelFileName());

			Uti.FROM_ANDROID_RenderText("Save file started " + uri);
			try {
				Uti.CopyFile(srcFileName, uri);
			} catch (Exception e) {
				Uti.FROM_ANDROID_RenderText("ERR: " + e.getMessage());
			}

		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing a volume key resets the press timer, so the next press starts a new
		// measurement.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			volumeTimer = 0; // clear timer
		}
		return super.onKeyUp(keyCode, event);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On models whose name contains "Tinker", volume presses are passed through without any
		// action.
		if (Build.MODEL.contains("Tinker")) {
			Uti.Log("keyunicode: volume disable for " + Build.MODEL);
			return super.onKeyDown(keyCode, event);
		}

		Uti.Log("keyunicode: " + keyCode + " " + Build.MODEL);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Uti.Log("keyunicode: volume pressed");
			// The first key-down starts the timer; key repeats while the key is held measure how
			// long it has been down. Example: pressed at 0 ms, a repeat at 600 ms gives 600 > 500,
			// so the action runs and the timer moves to 10600 ms; repeats stay below 500 ms
			// elapsed until 11100 ms.
			if (volumeTimer == 0) {
				volumeTimer = System.currentTimeMillis();
			} else {
				long elapsed = System.currentTimeMillis() - volumeTimer;
				if (elapsed > 500) {
					Uti.Log("keyunicode: volume long pressed. Elapsed:"
							+ elapsed);

					volumeTimer = System.currentTimeMillis() + 10000;
					Uti.MyAction();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only key-down events are examined, and every event is still passed on to the normal
		// dispatch below.
		int keyaction = event.getAction();
		if (keyaction == KeyEvent.ACTION_DOWN) {

			int keyunicode = event.getUnicodeChar(event.getMetaState());
			int keycode = event.getKeyCode();
			// A delete key arms the check but does not clear the buffer; Enter (unicode 10) then
			// compares the buffer with two codes, and the buffer is always cleared afterwards.
			if (keyunicode == 0 && keycode == KeyEvent.KEYCODE_DEL) {
				programmingpwdstate = 1;

			} else if (keyunicode == 10 && programmingpwdstate == 1) {
				if (programmingpwd.equals("fas1234")) {
					Uti.MyAction();
				} else if (programmingpwd.equals("fas1235")) {
				Uti.ShowTabletSettings();
				}
				programmingpwdstate = 0;
				programmingpwd = "";

			} else {
				// Keys with no character add a zero char, and an Enter without the delete key
				// first adds a newline, so both end up in the buffer.
				char character = (char) keyunicode;
				programmingpwd += character;

				// A ninth character empties the buffer, so a code must be typed from an empty
				// buffer and fit in 8 characters.
				if (programmingpwd.length() > 8)
					programmingpwd = "";
				Uti.Log("keyunicode programmingpwd: [" + programmingpwd + "]"
						+ keyunicode);
			}

		}


		return super.dispatchKeyEvent(event);

	}

	void CreateApiClient() {

		Glo.apiClient = new ApiClient();

	}

	void CreateBluetoothLeServer() {



		// Connect, disconnect, progress and mouse events are ignored; received files and new-file
		// requests are turned into commands for Glo.commandBoss.
		Glo.myBLueToothLe = new MyBlueToothLe(this, new MyBlueToothLeCallBack() {
			@Override
			void onConnected(BluetoothDevice device) {
			}

			@Override
			void onDisconnected(BluetoothDevice device) {

			}

			@Override
			void onMessage(String key, String text) {
				// When the connection is set to erase data after a saved file, a received file
				// queues a command that clears interim data; any other key is shown as a toast.
				if (key.equals("setfile")) { //binary file
					if (Glo.myBLueToothLe.erasedataaftersavefile) {
						Glo.commandBoss.CreateCommand("clearinterimdata","clearinterimdata" ,"", "bluetoothaskfordata", 1000);//clear interim data after new file received
					}
				} else
					Uti.ShowToast(String.format("%s: %s", key, text));

			}

			@Override
			void onFileProgress(int filelen, int fileindex) {

			}

			@Override
			void onMousePosition(float x, float y) {
			}

			@Override
			void onRequestNewFile() {
				Glo.commandBoss.CreateCommand("forcefilerequest eva",
						"forcefilerequest", "", "bluetoothaskfordata", 1000);

			}
		});
		// trigger get load password and name
		Glo.commandBoss.CreateCommand("readpar 34 20", "bluetoothpassword", "",
				"bluetoothaskfordata", 1000);

	}

}
