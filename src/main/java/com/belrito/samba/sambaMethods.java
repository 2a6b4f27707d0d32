package com.belrito.samba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**********
 * This file implements the Android business logic for the Samba file share
 * app that connects to an Android filesystem (like a Motorola Droid SD
 * Card) over a WIFI network and displays that filesystem to other users on
 * the WIFI network via the SMB protocol.
 **********/

public class sambaMethods {

	public boolean IN_EMULATOR = false;
	public boolean DEBUG = false;
	private String BASEDIR = "/data/data/com.belrito.samba/files/";
	private int SHELLSU = 2;
	private int SHELL = 0;
	public String BUILD;
	public Context c;
	public SharedPreferences preferences;
	public WifiManager wifiManager;
	public String appInstallationStatus;
	public boolean loopUiRunnable;
	public boolean pauseUiRunnable;
	public boolean programIsInitialised;
	public boolean gotWakeLock;
	public TextView wifiStatusField;
	public TextView sambaStatusField;
	public TextView versionField;
	public TextView usernameField;
	public TextView ipAddressField;
	public TextView workgroupField;
	public TextView netbiosnameField;
	
	// Constructor
	public sambaMethods() {
		BUILD = "0.100924";
		loopUiRunnable = true;
	}
	
	// Set preferences for this object
	public void setContextPreferences(Context context,SharedPreferences prefs) {
		c = context;
		preferences = prefs;

		// Find out which shell method we can use
		String shell = preferences.getString("SHELLOK", "");
		// An empty SHELLOK means testShellCmd() has never stored a working method, so SHELL keeps
		// its default of 0. A stored value must parse as an integer or parseInt throws.
		if (shell.length() < 1) {
			// Haven't previously determined this has worked
			LOG("SHELLOK not set");
		}
		else {
			// The stored value must be 0, 1 or 2, since shellCmd() uses it as an array index.
			SHELL = Integer.parseInt(shell);
			LOG("SHELLOK = " + shell);
		}
	}
	



///////////////////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////  Various core Samba functions
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**********
	 * Function to create required Samba directory structure
	 **********/
	private boolean createDirStructure() {
		// Entries are created in order with mkdir (not mkdirs), so "var" must come before
		// "var/locks" and "var/tmp".
		String[] secdirs = {"lib","private","var","var/locks","var/tmp"};
	 
		for (String secdir : secdirs) {
			File dir = new File(BASEDIR+secdir);
			// Existing directories are skipped, so repeated runs succeed; the first failed mkdir
			// stops the loop and returns false.
			if (!dir.exists())
				{
				boolean result = dir.mkdir();
			
				if(!result) {
					LOG("Unable to mkdir: "+BASEDIR+secdir);
					return result;
					}
				}
		}
		return true;
	}

	/**********
	 * Function to set permissions on required files
	 **********/
	private boolean fixFilePermissions() {
		// Fix permissions in the Samba installation
		// The directories are writable by their owner only, and private (Samba's secrets) is
		// readable by its owner only
		String chmod_cmd = "chmod 755 "+BASEDIR+" "+BASEDIR+"var/tmp "+
				BASEDIR+"var/locks "+
				BASEDIR+"var ; chmod 700 "+
				BASEDIR+"private";
		shellCmd(chmod_cmd,SHELLSU);
		chmod_cmd = "chmod 775 "+BASEDIR+"samba-rc "+BASEDIR+"nmbd "+BASEDIR+"smbd "+BASEDIR+"smbpasswdbin";
		shellCmd(chmod_cmd,SHELLSU);
		return true;
	}

	/**********
	 * Function to remove old Samba log files
	 **********/
	private boolean rmLogs() {
		String rm_cmd = "rm "+BASEDIR+"var/log.*";
		shellCmd(rm_cmd,SHELLSU);
		return true;
	}

	/**********
	 * Function to cleanup previous execution of Samba
	 **********/
	private boolean cleanupSamba() {
		String rm_cmd = "rm "+BASEDIR+"var/tmp/* "+
				BASEDIR+"private/secrets.tdb";
		shellCmd(rm_cmd,SHELLSU);
		return true;
	}

	/**********
	 * Stop Samba daemons if they're running
	 **********/
	private boolean stopSambaDaemons() {
		String pid = getSambaPid("smbd");
		if (!pid.equals("-1")) {
			// smbd is running
			shellCmd("kill -9 "+pid,SHELLSU);
		}
		pid = getSambaPid("nmbd");
		if (!pid.equals("-1")) {
			// nmbd is running
			shellCmd("kill -9 "+pid,SHELLSU);
		}
		
		// Also kill any daemons by name
		shellCmd("pkill -9 smbd",SHELLSU);
		shellCmd("pkill -9 nmbd",SHELLSU);
		return true;
	}
	
	/**********
	 * Return whether the wakelock preference is set
	 **********/
	public boolean wakelockIsConfigured() {
		return preferences.getBoolean("useWakeLock",false);
	}
	
	/**********
	 * Get a Samba PID
	 **********/
	private String getSambaPid(String procName) {
		String mPidFilename = BASEDIR+"var/locks/"+procName+".pid";
		String mPidString="-1";
		boolean fileExists = fileExists(mPidFilename);

		try {
			if (fileExists) {
				BufferedReader in = new BufferedReader(new FileReader(mPidFilename));
				// If ready() is false the reader is never closed and "-1" is returned.
				if (in.ready()) {
					mPidString = in.readLine();
					in.close();				
					// The /proc check has an empty body, so a PID whose process has exited is
					// still returned. "-1" is returned when the file is missing, empty or
					// unreadable.
					if((mPidString.length() > 0) && (fileExists("/proc/"+mPidString))) { 
					}
				}
			}
		}
		catch (IOException e) {}
		return mPidString;
	}

	/**********
	 * Write smb.conf - the configuration file used by Samba
	 **********/
	private boolean writeSambaConfig() {
		String SMB_CONF = "smb.conf";
		// The presence of smb.conf.dnd keeps a hand-edited smb.conf from being overwritten; true
		// is returned as though it had been written.
		boolean fileExists = fileExists(BASEDIR+SMB_CONF+".dnd");
		if (fileExists) {
			LOG("Not rewriting smb.conf due to smb.conf.dnd presence");
			return true;
		}
		
		String workgroup = preferences.getString("workgroup",preferences.getString("workgroupDefault",""));
		String netbiosname = preferences.getString("netbiosname",preferences.getString("netbiosnameDefault",""));
		String wifiname;
		if(IN_EMULATOR) {
			wifiname = "eth0";
		}
		else {
			wifiname = getWifiName();
		}
		
		// No result, or one shorter than two characters, is taken to mean no WIFI interface
		// could be found.
		if(wifiname == null || wifiname.length() < 2) {
			LOG("writeSambaConfig():getWifiName() returned: "+wifiname);
			LOG(" Unable to determine WIFI interface. Installation cannot continue. Bailing out!");
			return false;
		}
		
		dbg("smbConf="+SMB_CONF+", workgroup="+workgroup+", netbiosname="+netbiosname+".");
		
		String smb_conf = "interfaces = "+wifiname+"\n"+
				"workgroup = "+workgroup+"\n"+
				"server string = Samba on Android\n"+
				"netbios name = "+netbiosname+"\n"+
				"remote announce = 255.255.255.255\n"+
				"encrypt passwords = yes\n"+
				"security = USER\n"+
				"restrict anonymous = 1\n"+
				"load printers = no\n"+
				"printcap name = /dev/null\n"+
				"disable spoolss = yes\n"+
				"deadtime = 5\n"+
				"delete readonly = yes\n"+
				"nt acl support = no\n"+
				"inherit permissions = yes\n"+
				"socket options = SO_SNDBUF=16384 SO_RCVBUF=16384\n"+
				"[sdcard]\n"+
				"vfs objects = fake_perms\n"+
				"comment = Android phone /sdcard\n"+
				"path = /sdcard\n"+
				"force user = root\n"+
				"read only = no\n"+
				"writable = yes\n"+
				"guest ok = no\n";

		try {
			// openFileOutput writes into the app's files directory, which is the BASEDIR path
			// checked just below.
			OutputStreamWriter osw = new OutputStreamWriter(c.openFileOutput(SMB_CONF,Context.MODE_PRIVATE));
			osw.write(smb_conf);
			osw.close();
		}
		catch (Exception e) {
			LOG("Error writing "+SMB_CONF+":  "+e.getMessage());
			LOG(" Unable to write configuration file. Installation cannot continue. Bailing out!");
			return false;
		}

		// Existence is checked again after writing so that a silent failure is reported as false.
		fileExists = fileExists(BASEDIR+SMB_CONF);
		if (!fileExists) {
			LOG("Samba config could not be written");
			return false;
		}
		else {
			shellCmd("chmod 755 "+BASEDIR+SMB_CONF,SHELL);
			LOG("Samba config written to disk");
			return true;
		}
	}

	/**********
	 * Convenience function for copying a file from the resource dir to a public destination.
	 **********/
	private boolean copyFileFromResRaw(int srcId, String dstFile) {
		if (c == null) {
			LOG("c context is null");
			return false;
		}
		InputStream ins = c.getResources().openRawResource(srcId);
		if (ins == null) {
			LOG("ins is null");
			return false;
		}
		int size;
		try {
			// available() is used as the whole resource length and readFully() fills the
			// buffer, or throws when the resource ends early.
			size = ins.available();
			byte[] buffer = new byte[size];
			new DataInputStream(ins).readFully(buffer);
			ins.close();
			FileOutputStream fos = new FileOutputStream(dstFile);
			fos.write(buffer);
			fos.close();
		}
		catch (IOException e) {
			LOG("copyFileFromResRaw: resId="+srcId+", dstPath="+dstFile+", e="+e);
			return false;
		}
		return true;
	}

	/**********
	 * Write the various Samba binary files to the filesystem under /data/data/.../files and reassemble smbd
	 **********/
	private boolean writeSambaBinFiles() {
		if (!copyFileFromResRaw(R.raw.nmbd,BASEDIR+"nmbd"))
			return false;
		if (!copyFileFromResRaw(R.raw.smbd,BASEDIR+"smbd"))
			return false;
		// smbd must be copied before its two extra parts, and all three before reassembleSmbd()
		// runs.
		if (!copyFileFromResRaw(R.raw.smbd2,BASEDIR+"smbd.2"))
			return false;
		if (!copyFileFromResRaw(R.raw.smbd3,BASEDIR+"smbd.3"))
			return false;
		if (!copyFileFromResRaw(R.raw.sambarc,BASEDIR+"samba-rc"))
			return false;
		if (!copyFileFromResRaw(R.raw.smbpasswdbin,BASEDIR+"smbpasswdbin"))
			return false;
		if (!copyFileFromResRaw(R.raw.readme,BASEDIR+"README"))
			return false;
		if (!copyFileFromResRaw(R.raw.diffs,BASEDIR+"diffs"))
			return false;
		// Reassembly comes last because it needs smbd, smbd.2 and smbd.3 already on disk.
		if (!reassembleSmbd())
			return false;
		return true;
	}

	/**********
	 * Control function to get the WIFI network connection name
	 **********/
	private String getWifiName() {
		String wifiname = shellCmd("getprop wifi.interface",SHELL);
		dbg("getprop wifiname="+wifiname);
		return wifiname;
	}
	
	/**********
	 * Check that the Samba program is installed ok
	 **********/
	public boolean checkInstall() {
		String rc = checkInstallation();
		if(rc == null) {
			return true;
		}
		else {
			LOG("The Samba installation failed verifivation: "+rc);
			return false;
		}
	}

	/**********
	 * Control function to check that core Samba program components are installed ok
	 **********/
	private String checkInstallation() {
		// BASEDIR is created only when it is missing, and chmod 755 lets the root-run daemons read
		// it while only its owner writes to it.
		if (!fileExists(BASEDIR)) {
			// Create Samba directory - normal operation
			shellCmd("mkdir "+BASEDIR,SHELL);
			shellCmd("chmod 755 "+BASEDIR,SHELL);
		}
		/*
		 * Write out samba configuration file
		 */
		if(!rebuildSmbConfig()) {
			return("Unable to save Samba configuration file");
		}
		
		/*
		 * Check for Samba binary files under the filesystem.
		 */
		String [] runfiles = {"nmbd","smbd","samba-rc","smbpasswdbin"};
		boolean rebuild = false;
		// If any one of the runtime files is missing, every binary is rewritten and smbd is
		// rebuilt.
		for (String runfile : runfiles) {
			if (!fileExists(BASEDIR+runfile)) {
				rebuild = true;
			}
		}
		if (rebuild) {
			if (!writeSambaBinFiles())
				return "Unable to write required Samba executables to the Android device filesystem.";
		}
		
		/*
		 * Build the Samba directory structure, where required
		 */
		if (!createDirStructure()) {
			String rc = "Unable to create Samba directory structure under "+BASEDIR;
			LOG(rc);
			return rc;
		}
		
		/*
		 * Make samba-rc executable
		 */
		shellCmd("chmod 755 "+BASEDIR+"samba-rc",SHELL);

		/*
		 * Fix permissions on key files
		 */
		fixFilePermissions();

		/*
		 * Only set the password here if the smbpasswd file is missing.
		 */
		if (!fileExists(BASEDIR+"smbpasswd")) {
			String password = preferences.getString("password","");
			if (password.length() < 1) {
				String error = "checkInstallation(): Cant start yet - Samba password has not been set.";
				LOG(error);
			}
			else {
				changePassword("sdcard",password);
			}
		}
		
		// Samba's all configured
		
		if (IN_EMULATOR) {
			LOG("HEY - WE'RE IN ANDROID EMULATOR MODE");
		}
		

		
		return null;			// Samba's installed ok - yay!
	}

	/**********
	 * The smbd binary is shipped split up into three files for distribution with the app
	 * This routine appends the two extra parts onto smbd
	 **********/
	private boolean reassembleSmbd() {
		// Order matters: the parts are appended in this sequence to rebuild smbd.
		String[] runfiles = {"smbd.2","smbd.3"};

		if (!fileExists(BASEDIR+"smbd")) {
			LOG("reassembleSmbd(): Missing "+BASEDIR+"smbd");
			return false;
		}

		for (String runfile : runfiles) {
			String runf = BASEDIR+runfile;
			if (!fileExists(runf)) {
				LOG("reassembleSmbd(): Missing "+runf);
				return false;
			}
			FileInputStream fis;
			try {
				fis = new FileInputStream(runf);
			}
			catch (FileNotFoundException e) {
				LOG("reassembleSmbd() "+runf+" error="+e);
				return false;
			}
			try {
				int size = fis.available();
				byte[] buffer = new byte[size];
				fis.read(buffer);
				fis.close();
				// Opening with append=true tacks each part onto the end of the existing smbd, so
				// smbd must hold part 1 first and the loop must process smbd.2 before smbd.3.
				FileOutputStream fos = new FileOutputStream(BASEDIR+"smbd", true);		// Note the append=true option
				fos.write(buffer);
				fos.close();
			}
			catch (IOException e) {
				LOG("reassembleSmbd() Error rebuilding smbd, part:"+runf+" error="+e);
				return false;
			}
		}
		// rmFile() prefixes BASEDIR itself, so only the bare file names are passed.
		rmFile("smbd.2");
		rmFile("smbd.3");
		LOG("reassembleSmbd() Successfully rebuilt smbd binary");
		return true;
	}


	/**********
	 * Rebuild Samba password from the one stored in shared prefs
	 **********/
	public boolean rebuildSmbPasswd() {
		return updatePasswordFromSharedPrefs();
	}

	/**********
	 * Recreate the Samba configuration file with current settings
	 **********/
	public boolean rebuildSmbConfig() {
		/*
		 * Build the Samba configuration file
		 */		
		if (!writeSambaConfig()) {
			return false;
		}
		return true;
	}

	/**********
	 * Update to current password from shared preferences
	 **********/
	private boolean updatePasswordFromSharedPrefs() {
		String password = preferences.getString("password",null);
		if (password == null) {
			LOG("updatePasswordFromSharedPrefs(): couldnt change sdcard password - returned null");
			return false;
		}
		else {
			LOG("updatePasswordFromSharedPrefs(): changing sdcard password");
			return changePassword("sdcard",password);
		}
	}
	
	/**********
	 * Change the Samba password
	 * Note that this runs through the Super User shell
	 **********/
	private boolean changePassword(String usern, String newpass) {
		String cmdrm = "rm "+BASEDIR+"smbpasswd";
		// Single-quote the password so the shell passes it through literally
		String cmd = "echo '"+newpass.replace("'","'\\''")+"' | "+BASEDIR+"smbpasswdbin -as "+usern;
		// The old smbpasswd is removed first so that its presence afterwards proves this run of
		// smbpasswdbin created it; the return value depends on that.
		shellCmd(cmdrm,SHELLSU);
		shellCmd(cmd,SHELLSU);
		return fileExists(BASEDIR+"smbpasswd");
	}

	/**********
	 * Remove a file
	 **********/
	public boolean rmFile(String file) {
		File f = new File(BASEDIR+file);
	
		if (f.exists()) {
			if (f.delete()) return(true);
			else return(false);
		}
		else {
			// file doesnt exist - just return true
			return(true);
		}
	}

	/**********
	 * Test if a file exists
	 **********/
	public static boolean fileExists(String file) {
		File f = new File(file);
		return(f.exists());
	}

	/**********
	 * Return file size
	 **********/
	public String getFileSize(String file) {
		File f = new File(file);
		if (!f.exists()) {
			return null;
		}
		else {
			return String.valueOf(f.length());
		}
	}

	/**********
	 * Create a dialog
	 **********/
	public void dialog(String heading, String msg, String okButton) {
		AlertDialog.Builder ad=new AlertDialog.Builder(c);

		ad.setTitle(heading); 
		ad.setMessage(msg); 
		ad.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Let the user click the dialog away
			}
		});
		ad.show();
	}

	/**********
	 * Run the program that stops and starts Samba
	 **********/
	private boolean runSambaRc(String rc_command) {
		LOG("runSambaRc(): "+BASEDIR+"samba-rc "+rc_command+" .");
		String res = shellCmd(BASEDIR+"samba-rc "+rc_command,SHELLSU);

		// A null result, from an exception or from no output, is reported as failure.
		return (res != null);
	}

	/**********
	 * Test for Super User access
	 **********/
	public boolean testSu() {
		LOG("testSu() About to check for SuperUser access");
		String [] sus = {"/system/bin/su","/system/xbin/su","/system/bin/bb/su","/system/xbin/bb/su"};
		for (String su : sus) {
			if (fileExists(su)) {
				String len = getFileSize(su);
				LOG("testSu() found"+su+" filesize="+len);
			}
		}
		// Super User access counts as working only when the first output line through su is
		// exactly "testsu123".
		String res = shellCmd("echo testsu123",SHELLSU);
		
		if (res == null) {
			return false;
		}
		else if(res.equals("testsu123")) {
			return true;
		}
		else {
			return false;
		}
	}

	/******************************************************************************
	 * Delete old versions of files to achieve a clean install
	 ******************************************************************************/
	public boolean preInstallCleanup() {
		if (fileExists(BASEDIR)) {
			/*
			 * Delete existing configuration files on update install
			 */
			LOG("Found BASEDIR - performing cleanup of old install");
			// rmFile() prepends BASEDIR itself.
			rmFile("smbpasswd");
			rmFile("nmbd");
			rmFile("smbd");
			rmFile("smbpasswdbin");
			rmFile("secrets.tdb");
			rmFile("samba-rc");
			rmFile("smb.conf");
			rmFile("../shared_prefs/com.belrito.samba_preferences.xml");
			return true;
		}
		else {
			return false;
		}
	}


	/**********
	 * Find a working way of running shell commands and store it in the SHELLOK preference
	 **********/
	public boolean testShellCmd() {

		/*
		 * First see if we can run a simple command directly
		 * through the Java runtime.
		 */
		String res = shellCmd("ls /etc",0);

		LOG("testShellCmd() About to check shell access method 0");
		// Method 0 passes when the first output line of "ls /etc" is exactly "/etc"; null output
		// counts as failure.
		if ((res == null) || (! res.equals("/etc"))) {
			LOG("testShellCmd() Test 0 failed");
		}
		else {
			SHELL = 0;
			setPreference("SHELLOK","0");
				return true;
		}

		// Now try running the command through sh
		LOG("testShellCmd() About to check shell access method 1");
	    // SHELL is set to -1 while a method is under test, so it holds a usable value only once a
	    // test has passed.
	    SHELL = -1;
		res = shellCmd("ls /etc",1);
		if ((res == null) || (! res.equals("/etc"))) {
			LOG("testShellCmd() Test 1 failed");
		}
		else {
			setPreference("SHELLOK","1");
			SHELL = 1;
			return true;
		}

		/*
		 * Finally try running the command through su
		 */
		LOG("testShellCmd() About to check shell access method 2");
	    SHELL = -1;
		res = shellCmd("ls /etc",2);
		if ((res == null) || (! res.equals("/etc"))) {
			LOG("testShellCmd() Test 2 failed");
		}
		else {
			setPreference("SHELLOK","2");
			SHELL = 2;
			return true;
		}

		// If we got to here, then things really are screwed...
		LOG("testShellCmd(): Unable to find a way to run shell commands - installation cannot continue!");
		return false;
	}

	/**********
	 * Helper function to get ANDROID system property
	 **********/
	public String getProp(String prop) {
		return shellCmd("getprop "+prop,SHELL);
	}

	/**********
	 * Run a shell command with the given method and return the first line of its output
	 * (0 = exec directly, 1 = through sh, 2 = through su)
	 **********/
	private String shellCmd(String cmd,int shellType) {
		
		String res = null;
		// Index into this array is the shell type: 0 runs cmd itself, 1 starts "sh", 2 starts "su
		// -". Any other value throws ArrayIndexOutOfBoundsException before the try, so callers
		// must pass 0, 1 or 2.
		String execs[] = {cmd,"sh\n","su -\n"};
		dbg("shellCmd() Entered, cmd="+cmd+",shellType="+execs[shellType]+"execs="+execs[shellType]);
		Process child=null;

		if (shellType == 0) {
			// Run the command directly
			try {
				child = Runtime.getRuntime().exec(execs[shellType]);

				dbg("shellCmd() os = new DataInputStream");
				DataInputStream osRes = new DataInputStream(child.getInputStream());

				dbg("shellCmd() readline");
				// Only the first line of output is captured; callers such as testSu() and
				// testShellCmd() compare against that single line. A command with no output yields
				// null, which callers treat the same as failure.
				res = osRes.readLine();
				dbg("shellCmd() process.waitFor ");
				child.waitFor();
				dbg("shellCmd() done");
			}
			catch (Exception e) {
				LOG("shellCmd()0: try-catch Detail:  " + e.getMessage());
				res = null;
			}
			finally {
				try {
					// If exec() threw, child is still null here and destroy() throws; that is
					// caught below and res stays null.
					child.destroy();
				}
				catch (Exception e) {
					LOG("shellCmd()0: try-catch Detail:  " + e.getMessage());
					res = null;
				}
			}
		}
		else {
			/*
			* Start the shell program and write the command to its input.
			*/
			try {
				child = Runtime.getRuntime().exec(execs[shellType]);
				DataOutputStream os = null;

				dbg("shellCmd() os = new DataOutputStream");
				os = new DataOutputStream(child.getOutputStream());
				dbg("shellCmd() os = new DataInputStream");
				DataInputStream osRes = new DataInputStream(child.getInputStream());
				dbg("shellCmd() writeBytes cmd");
				// The command is written to the shell's stdin followed by "exit", so the shell
				// terminates after one command and waitFor() can return.
				os.writeBytes(cmd+"\n");
				dbg("shellCmd() flush");
				os.flush();
				dbg("shellCmd() writeBytes exit");
				os.writeBytes("exit \n");
				os.flush();
				dbg("shellCmd() readline");
				// readLine() blocks until the shell prints a line or closes stdout; the "exit"
				// written above makes sure stdout is eventually closed.
				res = osRes.readLine();
				dbg("shellCmd() process.waitFor ");
				child.waitFor();
				dbg("shellCmd() done");
			}
			catch (Exception e) {
				LOG("shellCmd()1: try-catch Detail:  " + e.getMessage());
				res = null;
			}
			finally
			{
				try {
					child.destroy();
				}
				catch (Exception e) {
					LOG("shellCmd()1: try-catch Detail:  " + e.getMessage());
					res = null;
				}
			}
		}
		return(res);
	}

	/**********
	 * Write logcat, directory listings, config, Samba logs and system properties to a file on the sdcard
	 **********/
	public boolean createLogcatOnSdcard() {
		String res;
		
		if (!fileExists("/sdcard")) {
			return false;
		}
		else {
			GregorianCalendar d = new GregorianCalendar();
			// Zero-padded year, month, day, 24-hour time: 9 Sep 2010 15:05:09 gives
			// "20100909150509". MONTH is zero-based, hence the + 1.
			String filename = String.format("/sdcard/Samba-Install-Logcat-%d%02d%02d%02d%02d%02d",
					d.get(Calendar.YEAR),d.get(Calendar.MONTH) + 1,
					d.get(Calendar.DAY_OF_MONTH),d.get(Calendar.HOUR_OF_DAY),
					d.get(Calendar.MINUTE),d.get(Calendar.SECOND));

			// Write out the logcat to the file
			res = createLog(filename);

			if (!fileExists(filename)) {
				LOG("createLogcatOnSdcard() Failed to create logcat log: "+res);
				return false;
			} else {
				// Write out the smb.conf and log files to the file
				String cmd = "ls -l "+BASEDIR+".. "+BASEDIR+" "+BASEDIR+"var "+BASEDIR+"var/locks "+BASEDIR+"var/tmp "+BASEDIR+"private "+BASEDIR+"lib >>"+filename;
				shellCmd(cmd,SHELLSU);

				cmd = "cat "+BASEDIR+"smb.conf "+BASEDIR+"var/log.smbd "+BASEDIR+"var/log.nmbd >>"+filename;
				shellCmd(cmd,SHELLSU);

				cmd = "getprop >>"+filename;
				shellCmd(cmd,SHELLSU);
			}
		}
		return true;
	}

	/**********
	 * Dump logcat to the given file
	 **********/
	private String createLog(String filename) {
		return(shellCmd("logcat -df "+" "+filename,SHELLSU));
	}

	/**********
	 * Start Samba
	 **********/
	public boolean startSamba() {
		// The return value of runSambaRc() is ignored; success is judged only from the pid files.
		runSambaRc("start");

		if (!sambaIsRunning()) {
			return false;
		}

		return true;
	}

	/**********
	 * Stop Samba
	 **********/
	public boolean stopSamba() {
		runSambaRc("stop");
		
		if (sambaIsRunning()) {
			return false;
		}
		
		return true;
	}

	/**********
	 * Return the running state of Samba
	 **********/
	public boolean sambaIsRunning() {
		// retVal starts true and any missing, empty or stale pid file clears it, so both smbd and
		// nmbd must be alive to report running.
		boolean retVal = true;
		
		String [] pidFiles = {"smbd.pid","nmbd.pid"};
		
		for(String pidFileName : pidFiles) {
			// BASEDIR already ends in '/', so the path has a doubled slash, which the filesystem
			// accepts.
			pidFileName = BASEDIR+"/var/locks/"+pidFileName;
		
			boolean fileExists = fileExists(pidFileName);
			String mPid;
		    try {
			    if (fileExists){
					BufferedReader in = new BufferedReader(new FileReader(pidFileName), 16384);
					// A pid file with nothing ready to read is treated the same as a stale one,
					// through the catch below.
					if (!in.ready()) { 
						in.close();
						throw new IOException();
					}
					mPid = in.readLine();
					in.close();				
					// A pid counts as alive when /proc/<pid> exists; an empty first line marks
					// Samba as not running.
					if((mPid.length() > 0) && (fileExists("/proc/"+mPid))) { 
					} else {
						retVal = false;
					}
				}
				else {
					retVal = false;		// PID file does not exist
				}
		    } catch(IOException e) {
				retVal = false;
		    }
		}
	    return(retVal);
	}

	/**********
	 * Set a preference
	 **********/
	public boolean setPreference(String key, String newvalue) {
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString(key,newvalue);
		ed.commit();
		dbg("setPreferance() set "+key+" to "+newvalue);
		return true;
	}

	/**********
	 * Return device IP address
	 **********/
	private int getWifiIpRaw() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return(wifiInfo.getIpAddress());
	}

	/**********
	 * Return device IP address
	 **********/
	public String getWifiIp() {
		return getWifiIpLive();
	}
	public String getWifiIpLive() {
		return Formatter.formatIpAddress(getWifiIpRaw());
	}

	/**********
	 * Return the name of the WIFI SSID that we are connected to
	 **********/
	public String getWifiSsid() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return(wifiInfo.getSSID());
	}

	/**********
	 * Get current Samba status
	 **********/
	public String getSambaStatus() {
		String s = "Not running";
		if (sambaIsRunning()) {
			s = "Running";
		}
		if (sambaIsEnabled()) {
			s = "Enabled/"+s;
		} else {
			s = "Disabled/"+s;
		}
		if (gotWakeLock) {
			s = s + "/WakeLock";
		}
		return(s);
	}

	/**********
	 * Update the WIFI status
	 **********/
	public void updateWifiStatus() {
		String strStatus;
		String netName = getWifiSsid();
		String ipAddr = getWifiIp();

		// ipAddr.equals() runs before the null test, so a null address would throw rather than
		// reach the check.
		if ((netName != null) && (!ipAddr.equals("0.0.0.0")) && (ipAddr != null)) {
			strStatus = "IP = \\\\"+ipAddr;
		} else {
			strStatus = "WIFI is down";
		}

		ipAddressField.setText(strStatus);
	}

	/**********
	 * Return current WIFI status
	 **********/
	public boolean wifiIsUp() {
		String netName = getWifiSsid();
		String ipAddr = getWifiIp();

		// In emulator mode the WIFI state is reported up, but the SSID and IP are still read
		// first.
		if (IN_EMULATOR) {
			return true;
		}
		else if ((netName != null) && (!ipAddr.equals("0.0.0.0")) && (ipAddr != null)) {
			return true;
		} else {
			return false;
		}
	}

	/**********
	 * Update the Samba status
	 **********/
	public void updateSambaStatus() {
		sambaStatusField.setText(getSambaStatus());
	}

	/**********
	 * Update the username
	 **********/
	public void updateUsername() {
		String username="sdcard";
		usernameField.setText("User = "+username);
	}

	/**********
	 * Determine whether or not the password has been set by the user
	 **********/
	public boolean passwdNotSet() {
		String password = preferences.getString("password","");
		if (password.length() < 1) {
			return true;
		}
		return false;
	}

	/**********
	 * Update the statuses displayed on the main window after Samba startup
	 **********/
	public void updateAllStatus() {
		// Fields are filled only after the initial install has recorded "SUCCESS"; before that the
		// screen is left untouched.
		String rc = preferences.getString("InitialInstallResult","");

		if (rc.equals("SUCCESS")) {
			clearAllStatus();
			
            // If the user's password hasn't been set, then tell them to do it
			if (passwdNotSet()) {
				this.sambaStatusField.setText("Pls set up a password.");
				this.usernameField.setText("Menu Button             ");
				this.ipAddressField.setText("   --> Preferences");
				this.netbiosnameField.setText("             --> Set Password");
			}
			else {
				// If password has been set, then show everything
				updateSambaStatus();
				updateUsername();

				if (wifiIsUp()) {
					this.ipAddressField.setText("IP = \\\\"+getWifiIp());
				}
				else {
					this.ipAddressField.setText("wifi is down");
				}

				if (getWorkgroup()!=null) {
					this.workgroupField.setText("Workgroup = "+getWorkgroup());
				}

				if (getNetbiosname()!=null) {
					this.netbiosnameField.setText("Host = \\\\"+getNetbiosname());
				}	
			}
		}
	}
	
	/**********
	 * Basic Samba status widget functions
	 **********/
	public void clearAllStatus() {
		sambaStatusField.setText("");
		usernameField.setText("");
		ipAddressField.setText("");
		workgroupField.setText("");
		netbiosnameField.setText("");
	}

	/**********
	 * Set Samba enabled flag
	 **********/
	public void setSambaEnabled(String yesNo) {
		setPreference("sambaenabled",yesNo);
		LOG("setSambaEnabled() Samba auto start/stop set to "+yesNo);
	}

	/**********
	 * Check to see if Samba has been set to autorun
	 **********/
	public boolean sambaIsEnabled() {
		String isEnabled = preferences.getString("sambaenabled","");
		// Only the exact string "YES" enables autorun; any other value, including "yes", counts as
		// disabled.
		if (isEnabled.equals("YES")) {
			return true;
		} else {
			return false;
		}
	}

	/**********
	 * Get Samba netbios name
	 **********/
	private String getNetbiosname() {
		String nName = preferences.getString("netbiosname","");
		// Names shorter than two characters count as unset and are hidden from the status display.
		return nName.length()>1?nName:null;
	}

	/**********
	 * Get Samba workgroup
	 **********/
	private String getWorkgroup() {
		String wName = preferences.getString("workgroup","");
		return wName.length()>1?wName:null;
	}

	/**********
	 * Debug logging
	 **********/
	public void dbg(String msg) {
		// Debug output depends on the R.string.DEBUG resource, not on the DEBUG field, and needs c
		// to be set first.
		if (c.getString(R.string.DEBUG).equals("Y")) {
			LOG("Debug:"+msg);
		}
	}
	public void LOG(String msg) {
		Log.d("belriToSamba:",msg);
	}
}
