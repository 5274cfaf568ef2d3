package com.dorratro.toddlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

import util.Base64;

public class ToosmartUtils extends Activity {
	private WebView mAppView;
	private MainActivity mGap;
	private Context _context;
	private boolean facebookInstalled = false;
	/**
	 * Read once when the object is built, so later mounts or unmounts are not seen by
	 * isSDCardPresent or getAppFolder.
	 */
	boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	/* variables to check storage */
	private File file;
	
	/**
	 * Holds whatever the page last set; null until setAppStatus is first called.
	 */
	private String appStatus;

	
	// Constructor
	public ToosmartUtils(MainActivity gap,WebView view) {
		mAppView = view;
		mGap = gap;
		_context = mGap;
	}

	/* checks if javascript debugging mode is on. */
	@JavascriptInterface
	public boolean DebugMode(){
		if(MainActivity.DEBUGjavascript)
			return true;
			else
			return false;
	}
	
	/* checks if inAppBillingActivated. */
	@JavascriptInterface
	public boolean inAppBillingActivated(){
		return MainActivity.inAppBillingActivated;
	}
	
	/* checks if the Google Play Store promotion is enabled. */
	@JavascriptInterface
	public boolean googlePlayStorePromotion(){
		return MainActivity.googlePlayStorePromotion;
	}
	
	/* pauses all JavaScript timers of the WebView; MainActivity resumes them when it comes back. */
	@JavascriptInterface
	public void pauseJavascript() { 
		 // WebView.pauseTimers affects every WebView in the process, not only this one. Bridge calls
		 // come from another thread, and the WebView takes calls on the UI thread only.
		 mGap.runOnUiThread(new Runnable() {
			 public void run() {
				 mAppView.pauseTimers();
			 }
		 });
	}

	@JavascriptInterface
	public String getPlatform() {
	    return "Android";
	}
	
	@JavascriptInterface
    public boolean isSDCardPresent() {
		return isSDPresent;
	}
	
	@JavascriptInterface
	public void moveToBackground(){
		mGap.moveTaskToBack(true);
	}
	@JavascriptInterface
	public int getSDKBuildnr(){
		return android.os.Build.VERSION.SDK_INT;
	}
	
	@JavascriptInterface
	public String getAppStatus() {
		return appStatus;
	}
	
	@JavascriptInterface
	public String getDeviceModel() {
		return android.os.Build.MODEL;
	}
	
	@JavascriptInterface
	public void setAppStatus(String status) {
		appStatus = status;
	}
	
	@JavascriptInterface
	public boolean appInstalled(String uri) {
	    PackageManager pm = mGap.getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed;
	}
	
	@JavascriptInterface
	public void setFacebookInstalled() {
		// The cached value stays false until the page calls this, so call it before
		// getFacebookInstalled.
		facebookInstalled =  appInstalled("com.facebook.katana");
	}
	
	@JavascriptInterface
	public boolean getFacebookInstalled() {
		return facebookInstalled;
	}
	
	// get the DPI of the device
	@JavascriptInterface
	public double getDpi() {
	    DisplayMetrics metrics = mGap.getResources().getDisplayMetrics();
	    return metrics.densityDpi;
	}
	
	@JavascriptInterface
	public void sendMail() {
		String lang = "";
		String subject = Uri.encode(mGap.getResources().getString(R.string.app_name));
		// For any language code not containing "en", the English app name is added in parentheses,
		// e.g. "Name (EnglishName)".
		mGap.Logger("Language: "+Locale.getDefault().getLanguage());
		if (!Locale.getDefault().getLanguage().contains("en")) {
			subject += " (";
			lang = mGap.getResources().getString(R.string.app_name_en);
			subject += Uri.encode(lang);
			subject += ")";
		}

		Intent sendIntent = new Intent(Intent.ACTION_SENDTO); 
		sendIntent.setType("text/plain");
		// Subject parts are already Uri-encoded above and are concatenated here unencoded, so they
		// are not encoded twice.
		String uriText = "mailto:" + Uri.encode("contact@mail.example") + 
	              "?subject=" + subject + 
	              "&body=" + Uri.encode("");
		Uri uri = Uri.parse(uriText);
		sendIntent.setData(uri);
		mGap.startActivity(Intent.createChooser(sendIntent, "Send mail via..."));
	}

	@JavascriptInterface
	public boolean isConnectingToInternet(){

		ConnectivityManager connectivity = 
				(ConnectivityManager) _context.getSystemService( 
						Context.CONNECTIVITY_SERVICE); 
		if (connectivity != null) { 

			// get all network info 
			NetworkInfo[] info = connectivity.getAllNetworkInfo(); 
			if (info != null) 
				for (int i = 0; i < info.length; i++) 
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true; 
					}

		}
		return false;
	}
	/**
	 * returns the external storage directory prefixed with "file:///"
	 */
	@JavascriptInterface
	public String getStoragePath(){ 
		return "file:///"+Environment.getExternalStorageDirectory().toString();
	}
	
	/**
	 * resolves a path below the external storage directory and makes sure it does not leave that directory
	 */
	private File storageFile(String path) throws IOException {
		// Canonical paths resolve ".." and symlinks before the prefix test. The separator suffix
		// stops a sibling from matching: with base /storage/emulated/0, "../0x/a" resolves to
		// /storage/emulated/0x/a and is rejected. An empty path resolves to the base itself and is
		// allowed.
		File target = new File(Environment.getExternalStorageDirectory() + File.separator + path);
		String basePath = Environment.getExternalStorageDirectory().getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Path outside storage directory: " + path);
		}
		return target;
	}
	
	@JavascriptInterface
	public String getAllSavedColoringPages(String folder) {
		String tempString = "";
		try {
			file = storageFile(folder);
		} catch (IOException e) {
			mGap.Logger("getAllSavedColoringPages: " + e.getMessage());
			return tempString;
		}
		// listFiles returns null when the path is missing or not a directory, and the result has
		// no guaranteed order.
		File[] list = file.listFiles();
		if (list == null) {
			return tempString;
		}
		for (int i = 0; i < list.length; i++)
		{
			String filename = list[i].getName();
			// Every name is prefixed by a comma, so "a.png" and "b.png" give ",a.png,b.png". An
			// empty folder and a failure both give "".
			tempString += ","+filename;
		}
		return tempString;
	}
	
	@JavascriptInterface
	public void saveImageB64(String b64String, String fileName, String dirName, Boolean overwrite) throws IOException {
		mGap.Logger("Saving B64: "+Environment.getExternalStorageDirectory()+File.separator+dirName+"/"+fileName);
		
		try {
			File file = storageFile(dirName+"/"+fileName);
			String cb64String;
			if (b64String.startsWith("data:image")){
				// Input starting with "data:image" loses its header, up to the first comma, before
				// decoding. Anything else is decoded as given.
				cb64String= b64String.substring(b64String.indexOf(",") + 1);
			}else{
				cb64String= b64String;
			}
			byte[] decodedBytes = Base64.decode(cb64String.getBytes());
			mGap.Logger("B64String: "+b64String.length());
			mGap.Logger("decodedBytes: "+decodedBytes.toString().length());

			// Any existing file is removed before writing. Failures are logged and thrown, so the
			// page sees an error.
			file.delete();
			file.createNewFile();
		    try (FileOutputStream fOut = new FileOutputStream(file)) {
		    	fOut.write(decodedBytes);
		    }
		}
		catch (FileNotFoundException e) {
			mGap.Logger("Saving B64: "+ e.getMessage());
			throw e;
		}
		
		catch (IOException e) {
			mGap.Logger("Saving B64: "+ e.getMessage());
			throw e;
		}
	}
	
	@JavascriptInterface
	public void saveContent(String fName, String content, String folder) throws IOException{
		mGap.Logger("saveContent: Save Saving: " + Environment.getExternalStorageDirectory() + File.separator + folder + "/"  +fName);
		try{
			File myFile = storageFile(folder + "/"  +fName);
			// Existing content is replaced, not appended. Errors, including a rejected path, are
			// logged and thrown, so the page sees an error.
			myFile.delete();
			myFile.createNewFile();
			try (FileOutputStream fOut = new FileOutputStream(myFile);
					OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut)) {
				myOutWriter.write(content);
			}
			mGap.Logger("saveContent Saving succeeded");
		}catch (Exception e){
			mGap.Logger("storeLoader Saving failed due to: " +  e.getMessage());
			throw e;
		}
	}
	
	@JavascriptInterface
	public String loadContent(String folder,String fName) throws IOException{
		String aBuffer = "";
		mGap.Logger("Loading: " + Environment.getExternalStorageDirectory() + File.separator + folder + "/" + fName);
		try{
			File myFile = storageFile(folder + "/" + fName);
			try (FileInputStream fIn = new FileInputStream(myFile);
					BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn))) {
				char[] aDataBlock = new char[8192];
				int aLength;

				// Reads whole blocks, so line breaks come back as they were saved.
				while ((aLength = myReader.read(aDataBlock)) != -1) {
					aBuffer += new String(aDataBlock, 0, aLength);
				}
			}
			
		}catch (Exception e){
			mGap.Logger("loadContent failed: " + e.getMessage());
			// A failed read returns "", the same as an empty file.
			aBuffer="";
		}
		mGap.Logger("loadContent: " + aBuffer);
		return aBuffer;
	}
	
	/** 
	 * checks if appFolder is present. If not, a new folder is created.
	 */
	@JavascriptInterface
	public boolean getAppFolder(String folder) {
		boolean succeeded = false;
		mGap.Logger("Check if folder is present...");
		// Returns false when storage was not mounted at construction, the path leaves storage or
		// the folder cannot be made.
		if (isSDCardPresent()) {
			mGap.Logger( "getAppFolder: SD CARD Present");
			File f;
			try {
				f = storageFile(folder);
			} catch (IOException e) {
				mGap.Logger("getAppFolder: " + e.getMessage());
				return false;
			}
			if ( !f.isDirectory() ) {
				succeeded = f.mkdirs();
				mGap.Logger("getAppFolder: Folder ("+folder+") created");
			} else {
				mGap.Logger("getAppFolder: Folder ("+folder+") already existed");
				succeeded = true;
			} 
		} 
		return succeeded;
	}
	}
