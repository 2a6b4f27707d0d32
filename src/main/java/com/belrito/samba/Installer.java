/*
 * Brings the Samba install under BASEDIR into a usable state and checks it. checkInstall runs
 * checkInstallation, which first handles a version change after a successful install by stopping
 * Samba and clearing the old files. It then writes smb.conf through SambaControl and unpacks the
 * binaries from raw resources when any is missing. Next it creates the lib, private and var
 * directories, sets modes through su shells, and builds smbpasswd once a password preference
 * exists. quickInstallCheck is a cheaper test that only reads a preference and checks that paths
 * exist. State is shared through the default SharedPreferences and the files under BASEDIR.
 */
package com.belrito.samba;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Installer {

    private Context context;
    /**
     * Default preferences, read for the install result marker, the stored version number and the
     * Samba password.
     */
    private SharedPreferences preferences;
    private static final String BASEDIR = Misc.BASEDIR;

    // constructor
    public Installer(Context c) {
        this.context = c;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A null result from checkInstallation means success. Any other value is the error text, which
     * is logged here and turned into false.
     */
    public boolean checkInstall() {
        String result = checkInstallation();
        if (result == null) return true;
        LOG.i("The Samba installation failed verification: " + result );
        return false;
    }

    // quick install check - returns quickly if files exist and the pref saying we completed installs successfully is set
    public boolean quickInstallCheck() {
        // The "." entry makes BASEDIR itself one of the paths that must exist.
        String files[] = { ".", "smbd", "nmbd", "smbpasswdbin",  "samba-rc", "smbpasswd", "var/tmp", "var/locks" };
        String initialInstallResult = preferences.getString("InitialInstallResult", "");
        // Without the stored "SUCCESS" marker, no file is checked and the result is false.
        if ( (initialInstallResult != null) && initialInstallResult.equals("SUCCESS") ) {
            for (String f : files) {
                if ( ! FileOps.fileExists( BASEDIR + f ) ) {
                    LOG.e(" failed on file=" + f );
                    return false;
                }
            }
            LOG.i("quickinstchk returning true");
            return true;
        }
        LOG.e(" returning false");
        return false;
    }

    private String checkInstallation() {
        SambaControl smbCtl = new SambaControl(context);
        // Find out if an upgrade is required
        String installStatus = preferences.getString("InitialInstallResult", "");
        boolean thisIsVersionChange = false;
        int installedAppVersion = preferences.getInt("installedVersionInt", 0);
        int runningAppVersion = Misc.getAppVersionNum(context);
        // A version change counts only when the stored version differs from the running one and an
        // earlier install was marked SUCCESS. A first install, with stored version 0 and no
        // marker, skips the stop and cleanup.
        if ((installedAppVersion != runningAppVersion) && installStatus != null && installStatus.equals("SUCCESS")) {
            LOG.i(" Version change detected");
            thisIsVersionChange = true;
            if (SambaInfo.sambaIsRunning()) {
                LOG.i("       Samba detected as running - stopping ...");
                SambaControl.stopSamba();
            }

            // Do pre-install cleanup
            LOG.i("       Calling preInstallCleanup() ...");
            preInstallCleanup();
        }

        // mkdir files
        if (!FileOps.fileExists(BASEDIR)) {
            String cmd = "mkdir " + BASEDIR + "\nchmod 755 " + BASEDIR;
            ShellCmd.run(cmd, ShellCmd.SHELL);
            if (!FileOps.fileExists( BASEDIR + "." ))
                LOG.i("Was unable to mkdir files directory " + BASEDIR + " - will try to continue with installation.");
        }

        // build smb.conf
        if (smbCtl.rebuildSmbConfig() == false) return "Unable to save Samba configuration file";

        // Do some simple checks
        String[] binaries = new String[]{"nmbd", "smbd", "samba-rc", "smbpasswdbin"};
        boolean missingBinFiles = false;
        // If any one of these four files is missing, all of them are rewritten from resources,
        // together with the smbd parts, COPYING and diffs.
        for (String bin : binaries) {
            if (!FileOps.fileExists( BASEDIR + bin)) {
                missingBinFiles = true;
            }
        }
        if (missingBinFiles) {
            if ( writeSambaBinFiles() == false) {
                return "Unable to write required Samba executables to the Android device filesystem.";
            }
            // Once new binaries are on disk, samba-rc killallsamba is run to end Samba processes
            // started from the old files.
            SambaControl.killallSmbProcesses();
        }

        // create directory structure
        if (!createDirStructure()) {
            String errMsg = "Unable to create Samba directory structure under " + BASEDIR;
            LOG.e(errMsg);
            return errMsg;
        }

        // make scripts executable
        ShellCmd.run("chmod 755 " + BASEDIR + "samba-rc", ShellCmd.SHELL);

        //make Samba bins and files have the correct permissions
        fixFilePermissions();

        // create smbpassword if it doesnt exist
        if (!FileOps.fileExists(BASEDIR + "smbpasswd")) {
            // Check for sambapassword pref
            String password = preferences.getString("password", "");
            // An empty password leaves smbpasswd absent, yet the method still returns success.
            // quickInstallCheck, which lists smbpasswd, then fails until a password is set and
            // this step runs again.
            if (password.length() < 1) {
                LOG.i(" Cant start yet - Samba password has not been set.");
            } else {
                // This runs after fixFilePermissions, so smbpasswdbin is executable when
                // rebuildSmbPasswd pipes the password into it. Its result is not checked.
                smbCtl.rebuildSmbPasswd();
            }
        }

        // Complete upgrades by storing the new version num as latest
        if (thisIsVersionChange) {
            // The new version is stored last. An install that returns an error earlier keeps the
            // old number, so the next call detects the change again.
            SetPreference setPref = new SetPreference(context);
            setPref.IntPref("installedVersionInt", Misc.getAppVersionNum(context));
        }
        return null;
    }

    /**
     * Returns false when BASEDIR does not exist, or when the samba-rc fullcleanup run returns
     * null. Files that fail to delete are only logged and do not change the result.
     */
    public static final boolean preInstallCleanup() {
        if (FileOps.fileExists(BASEDIR)) {
            LOG.i("Found BASEDIR - performing cleanup of old install");
        } else {
            return false;
        }
        SambaControl.stopSamba();
        // The full cleanup goes through samba-rc, so it runs before samba-rc is deleted below.
        String res = "";
        if (FileOps.fileExists(BASEDIR + "var")) {
            LOG.i("Clearing up old " + BASEDIR + "var");
            String cmd = BASEDIR + "samba-rc fullcleanup";
            LOG.i(cmd + " SHELLSU=2");
            res = ShellCmd.run(cmd, ShellCmd.SHELLSU);
        }
        // deleting some known files from basedir
        String[] cleanupFiles = {"smbpasswd", "nmbd", "smbd", "smbpasswdbin", "secrets.tdb", "samba-rc", "smb.conf"};
        // rmFile's result is ignored. Each path is checked again instead, so a file that survives
        // deletion is logged and the loop goes on.
        for (String f : cleanupFiles) {
            FileOps.rmFile(BASEDIR + f);
            if (FileOps.fileExists(BASEDIR + f)) {
                LOG.e("Was unable to rmFile " + BASEDIR + f);
            }
        }
        if (res == null) return false;

        return true;
    }

    private boolean createDirStructure() {
        // Creates missing directories under BASEDIR. Returns false if failed to create an essential directory.
        String[] subDirs = new String[]{"lib", "private", "var", "var/locks", "var/tmp"};
        // File.mkdir does not create parents, so "var" must stay ahead of "var/locks" and
        // "var/tmp" in the list.
        for (String subDir : subDirs) {
            String d = BASEDIR + subDir;
            File dir = new File(d);
            if (!dir.exists()) {
                // Falls back first to a plain shell mkdir, then to one run through su, only when
                // the Java mkdir fails.
                if (dir.mkdir()) continue;
                // try creating the dir via shell
                ShellCmd.run("mkdir " + d, ShellCmd.SHELL);
                // Existence is checked again after each shell attempt because ShellCmd.run's
                // result is not used here.
                if (! dir.exists()) {
                    ShellCmd.run("mkdir " + d, ShellCmd.SHELLSU);
                    if (! dir.exists()) {
                    LOG.e("Unable to mkdir: " + d);
                    return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Appends smbd.2 and then smbd.3, in that order, to the smbd written by writeSambaBinFiles.
     * Because the parts are deleted at the end, a second call on a rebuilt smbd fails on the
     * missing part. A failure after the first append leaves smbd partly extended with the parts
     * still in place.
     */
    private boolean reassembleSmbd() {
        String[] parts = {"smbd.2", "smbd.3"};
        if (!FileOps.fileExists(BASEDIR + "smbd")) {
            LOG.e("reassembleSmbd(): Missing " + BASEDIR + "smbd");
            return false;
        }
        for (String p : parts) {
            String part = BASEDIR + p;
            if (!FileOps.fileExists(part)) {
                LOG.e("reassembleSmbd(): Missing " + part);
                return false;
            }
            FileInputStream ins;
            try {
                ins = new FileInputStream(part);
            } catch (FileNotFoundException e) {
                LOG.e(" " + part + " error=" + e);
                return false;
            }
            byte[] buffer = null;
            try {
                // Each part is taken into one buffer sized from available() and written out in a
                // single call.
                int size = ins.available();
                buffer = new byte[size];
                ins.read(buffer);
                ins.close();
                // The true flag opens smbd in append mode, which is what joins each part onto the
                // end of the first piece.
                FileOutputStream fos = new FileOutputStream(BASEDIR + "smbd", true);
                fos.write(buffer);
                fos.close();
            } catch (IOException e) {
                LOG.e("reassembleSmbd() Error rebuilding smbd, part:" + part + " error=" + e);
                return false;
            }
        }
        //remove the parts
        FileOps.rmFile(BASEDIR + "smbd.2");
        FileOps.rmFile(BASEDIR + "smbd.3");
        LOG.i("Successfully rebuilt smbd binary");
        return true;
    }

    /**
     * Copies a raw resource to dstPath, replacing any existing file. Returns false on a null
     * context, a null stream or an I/O error, and true once the bytes are written and the output
     * is closed.
     */
    private boolean copyFileFromResRaw(int resId, String dstPath) {
        boolean ok = false;
        if (context == null) {
            LOG.e(" context is null");
            return ok;
        }
        InputStream ins = context.getResources().openRawResource(resId);
        if (ins == null) {
            LOG.e("  oh-oh ins is null");
            return ok;
        }
        byte[] buffer;
        try {
            int size = ins.available();
            buffer = new byte[size];
            // readFully keeps reading until the buffer sized from available() is full. If the
            // stream ends first it throws EOFException, an IOException caught below.
            new DataInputStream(ins).readFully(buffer);
            ins.close();
            FileOutputStream fos = new FileOutputStream(dstPath);
            fos.write(buffer);
            fos.close();
            ok = true;
        } catch (IOException e) {
            LOG.e("resId=" + resId + ", dstPath=" + dstPath + ", e=" + e);
            return ok;
        }
        return ok;
    }

    /**
     * Stops at the first failed copy. smbd.2 and smbd.3 must be written before reassembleSmbd
     * joins them onto smbd, and COPYING and diffs are required just like the executables.
     */
    private boolean writeSambaBinFiles() {
        /* writes Samba bins out to BASEDIR */
        if (!copyFileFromResRaw(R.raw.nmbd, BASEDIR + "nmbd")) return false;
        if (!copyFileFromResRaw(R.raw.smbd, BASEDIR + "smbd")) return false;
        if (!copyFileFromResRaw(R.raw.smbd2, BASEDIR + "smbd.2")) return false;
        if (!copyFileFromResRaw(R.raw.smbd3, BASEDIR + "smbd.3")) return false;
        if (!copyFileFromResRaw(R.raw.sambarc, BASEDIR + "samba-rc")) return false;
        if (!copyFileFromResRaw(R.raw.smbpasswdbin, BASEDIR + "smbpasswdbin")) return false;
        if (!copyFileFromResRaw(R.raw.readme, BASEDIR + "COPYING")) return false;
        if (!copyFileFromResRaw(R.raw.diffs, BASEDIR + "diffs")) return false;
        if (!reassembleSmbd()) return false; // leaves final smbd
        return true;
    }


    /**
     * Runs through su. BASEDIR, var, var/tmp and var/locks get 755, private gets 700, and samba-rc
     * and the three binaries get 775. Shell results are not checked, and the method returns true
     * regardless of them.
     */
    public static final boolean fixFilePermissions() {
		String cmd =  "chmod 755 " + Misc.BASEDIR + " " + Misc.BASEDIR + "var/tmp " + Misc.BASEDIR + "var/locks " + Misc.BASEDIR + "var ; chmod 700 " + Misc.BASEDIR + "private ; echo ok";
		ShellCmd.run(cmd, ShellCmd.SHELLSU);
		ShellCmd.run("chmod 775 " + Misc.BASEDIR + "samba-rc " + Misc.BASEDIR + "nmbd " + Misc.BASEDIR + "smbd " + Misc.BASEDIR + "smbpasswdbin ; echo ok", ShellCmd.SHELLSU);
        return true;
    }

} // end class
