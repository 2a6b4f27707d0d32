package com.belrito.samba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiWhitelist {
	private static String [][]existingWifiWhitelist;
	private static int wifiWhitelistEditorLength;
	private static String [][]wifiWhitelistEditorValues;
	private static Context ctx;
	public static final int maxSsidLength = 25;
	private static final String wifiWhitelistFile = "/data/data/com.belrito.samba/files/wifiWhitelist.conf";
	private static final int wifiWhitelistEditorIDStart = 1000;
	
	
	public static final boolean handleWifiWhiteListEdit(Context context) {
		SambaWifiInfo wifiInfo = new SambaWifiInfo(context);
		String bssid = null;
		String ssid = null;
		existingWifiWhitelist = ReadWifiWhitelist();

		boolean managedWifiIsEnabled = wifiInfo.managedWifiIsUp();
		ssid = wifiInfo.getWifiSsid();
		bssid = wifiInfo.getWifiBssid();
		int arrayCount = 0;
		
		// The editor holds at most 20 rows. The connected access point is offered only when fewer
		// than 20 entries exist, and the copy loop stops at 20, so the index never goes past 19.
		wifiWhitelistEditorValues = new String[20][3]; // maximum of 20 records
		View dialogTableLayout = View.inflate(context, R.layout.dialogsv, null);
		TableLayout table = (TableLayout) dialogTableLayout.findViewById(R.id.dyndialogtl);
		LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		/*
		 * the access point we are currently connected to, if it is not whitelisted yet, is offered
		 * unchecked (==0) at the top of the list.
		 */
		if (managedWifiIsEnabled && ssid != null && bssid != null && !BssidIsWhitelisted(bssid)
			// if we currently don't have an entry for the ap we are connected to and the access point list
				&& (existingWifiWhitelist==null || (existingWifiWhitelist != null && existingWifiWhitelist.length < 20))) {
			// then add it to our dialog and ultimately to the file
			wifiWhitelistEditorValues[arrayCount][0] = "0";  // not allowed at this time
			wifiWhitelistEditorValues[arrayCount][1] = bssid;
			wifiWhitelistEditorValues[arrayCount][2] = ssid;
			arrayCount++;
		}
		
		// add the existing entries, up to 20 records in total
		if (existingWifiWhitelist !=null && existingWifiWhitelist.length > 0) {
			for(int i=0;i<existingWifiWhitelist.length;i++) {
				wifiWhitelistEditorValues[arrayCount][0] = "1";  // allowed by default
				wifiWhitelistEditorValues[arrayCount][1] = existingWifiWhitelist[i][1];
				wifiWhitelistEditorValues[arrayCount][2] = existingWifiWhitelist[i][2];
				arrayCount++;
				// This guards the 20-row cap when the connected access point already took slot 0
				// and the file holds 20 or more entries.
				if (arrayCount == 20) { break; }
			}
		}
		
		// if there is nothing to configure...
		if (arrayCount < 1) {
			// say this to the user
			TableRow tr = (TableRow) dialogTableLayout.findViewById(R.id.messageToUserRow);
			tr.setVisibility(View.VISIBLE);
			TextView tv = (TextView) dialogTableLayout.findViewById(R.id.messageToUser);
			tv.setText("Wifi does not appear to be associated with any access point at the moment"
					+", and the whitelist does not contain any other entries of permitted" +
					" access points.\n\nTo add a wifi" +
					" access point to this whitelist, " +
					"establish a wifi connection to the access point then return to this menu and it" +
					" should be available for selection to add.");
			tr = (TableRow) dialogTableLayout.findViewById(R.id.headingRow);
			tr.setVisibility(View.GONE);
		} else { 
			// The limit note appears only when the file itself supplied all 20 rows. If the
			// connected access point took a slot, it was not yet whitelisted, so the list was
			// below the cap.
			if (arrayCount == 20 && existingWifiWhitelist.length==20) { 
				// say this to the user
				TableRow tr = (TableRow) dialogTableLayout.findViewById(R.id.messageToUserRow);
				tr.setVisibility(View.VISIBLE);
				TextView tv = (TextView) dialogTableLayout.findViewById(R.id.messageToUser);
				tv.setText("NOTE: Maximum number of entries (20) has been reached.  You will need to delete " +
						"an existing entry before another can be added.");
			}
				
			// show em what we got
			TextView tv = (TextView) dialogTableLayout.findViewById(R.id.apheading);
			SpannableString ss = new SpannableString(context.getText(R.string.apheading));
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
			tv.setText(ss);
			
			tv = (TextView) dialogTableLayout.findViewById(R.id.cbheading);
			ss = new SpannableString(context.getText(R.string.cbheading));
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
			tv.setText(ss);
			
			for (int i = 0; i < arrayCount; i++) {        
				// add this row as margin for 2nd and after rows
				if (i > 0) {
				    TableRow borderrow = (TableRow) inflater.inflate(R.layout.tableborder_row, table, false);
				    table.addView(borderrow);
				}
				
				// add this row
			    // inflate a new table row
				TableRow row = (TableRow)inflater.inflate(R.layout.wifiwhitelist_row, table, false);
			    // set data text
				tv = (TextView) row.findViewById(R.id.ssid);
	            tv.setText(wifiWhitelistEditorValues[i][2]);
	            tv = (TextView) row.findViewById(R.id.bssid);
	            tv.setText(wifiWhitelistEditorValues[i][1]);
	            CheckBox cb = (CheckBox) row.findViewById(R.id.apcb);
	            // Each checkbox id is its row index plus wifiWhitelistEditorIDStart, so the
	            // listener below can subtract the same offset to find the row in
	            // wifiWhitelistEditorValues. Row 3, for example, gets id 1003.
	            cb.setId(i + wifiWhitelistEditorIDStart);
	            if (wifiWhitelistEditorValues[i][0].equals("0")) {
	            	cb.setChecked(false);
	            } else {
	            	cb.setChecked(true);
	            }
	            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            	// the checkbox id maps back to the row index in wifiWhitelistEditorValues
	            	@Override
	            	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	            		int cbid = buttonView.getId();
	            		if (isChecked) {
	            			wifiWhitelistEditorValues[cbid - wifiWhitelistEditorIDStart][0] = "1";
	            		} else {
	            			wifiWhitelistEditorValues[cbid - wifiWhitelistEditorIDStart][0] = "0";
	            		}
	            	}
	            });
			    // add row to the table
			    table.addView(row);
			}
		}
		
       AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
       alertDialog.setTitle("Wifi White List Editor");
       alertDialog.setIcon(R.drawable.icon);
       alertDialog.setView(dialogTableLayout);
       // With no rows there is nothing to save, so only an OK button is shown and no static editor
       // state is set.
       if (arrayCount == 0) {
    	   alertDialog.setNegativeButton(android.R.string.ok, null);
    	   alertDialog.show();
       } else {
    	   // These are static because the Save listener reads them after this method returns.
    	   // Opening the editor again overwrites them for any dialog that is still showing.
    	   ctx = context;
    	   wifiWhitelistEditorLength = arrayCount;
           alertDialog.setNegativeButton(android.R.string.cancel, null);
           alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Only the first wifiWhitelistEditorLength rows are copied. The rest of the
				// 20-slot editor array stays null and is never read here.
				String newWhitelist[][] = new String[wifiWhitelistEditorLength][3];
				for(int i=0;i<wifiWhitelistEditorLength;i++) {
					// The enabled flag is always written as "1". A row's checked state is kept
					// only by whether it survives the write, not by this flag.
					newWhitelist[i][0] = "1";
					if (wifiWhitelistEditorValues[i][0].equals("1")) {
						newWhitelist[i][1] = wifiWhitelistEditorValues[i][1];
					} else {
						// an invalid bssid makes WriteWifiWhitelist drop the entry
						newWhitelist[i][1] = "_delete_me_";
					}
					newWhitelist[i][2] = wifiWhitelistEditorValues[i][2];
				}
				if (!WriteWifiWhitelist(newWhitelist)) {
					LOG.e("WriteWifiWhitelist returned false");
				}
				handleWhiteListChanges(ctx);
			}
		});
           alertDialog.show();

       }
		return true;
	}
	
	public static final void handleWhiteListChanges(Context context) {
		SambaInfo sambaInfo = new SambaInfo(context);
		// Without a samba password set, no whitelist prompt is shown at all, even when wifi is up.
		if (sambaInfo.passwdNotSet()) {
			return; // nothing to do until a samba password has been set
		}
		SambaWifiInfo wifiInfo = new SambaWifiInfo(context);
		String bssid = null;
		String ssid = null;

		boolean managedWifiIsEnabled = wifiInfo.managedWifiIsUp();
		
		/*
		 * we're only worried if the wifi is on.
		 */
		if (managedWifiIsEnabled) {
			// get some state/preference info
			boolean sambaIsRunning = SambaInfo.sambaIsRunning();
	    	ssid = wifiInfo.getWifiSsid();
	    	bssid = wifiInfo.getWifiBssid();
	    	SharedPreferences prefs = 
	    			PreferenceManager.getDefaultSharedPreferences(context);
	    	boolean wifiWhitelistEnabled = prefs.getBoolean("WifiWhitelistEnabled", false);
	    	prefs.getBoolean("WhiteListAllowManualStart", true);
			boolean currentBssidIsWhitelisted = BssidIsWhitelisted(bssid);
			String heading = "Wifi White List";
			String msg = "";

			View dialogLayout = View.inflate(context, R.layout.dialogd1, null);

	    	TextView text = (TextView) dialogLayout.findViewById(R.id.message);
	    	text.setMovementMethod(LinkMovementMethod.getInstance());
		    text.setClickable(false);
		    text.setLongClickable(false);
		    text.setLinksClickable(true);
		    ctx = context;
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
	    	alertDialog.setView(dialogLayout);
	    	alertDialog.setIcon(R.drawable.icon);
	    	alertDialog.setTitle(heading);
	    	if (wifiWhitelistEnabled) {
		    	// A dialog appears in only two cases: the access point is not whitelisted while
		    	// samba runs (offer to stop), or it is whitelisted while samba is stopped (offer
		    	// to start). Every other state shows nothing.
		    	if (!currentBssidIsWhitelisted && sambaIsRunning) {
					msg += "The connected Access Point:\n\n" + ssid + "\n" + bssid + 
							"\n\nis not a member of the Wifi White List.\n\n" +
							"Press 'Stop' to stop filesharing on this " +
							"Access Point now, or 'Ignore' to keep filesharing running on this " +
							"Access Point for now.";
					text.setText(msg);

					alertDialog.setNegativeButton("Ignore", null);
					alertDialog.setPositiveButton("Stop", 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int id) {
							Intent intent = new Intent();
							intent.setAction("com.belrito.samba.STOPSAMBA");
							// This uses the static ctx set just above, so it is the context from
							// the most recent call.
							ctx.sendBroadcast(intent);
						}
					});
					alertDialog.show();
		    	} else if (currentBssidIsWhitelisted && !sambaIsRunning) {
					msg += "The connected Access Point:\n\n" + ssid + 
							"\n" + bssid + "\n\n" +
							"is part of the White List.\n\n" +
							"Press 'Start' to start filesharing now, or 'Ignore' to leave " +
							"filesharing off for this Access Point for now.";
					text.setText(msg);
					alertDialog.setNegativeButton("Ignore", null);
					alertDialog.setPositiveButton("Start", 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int id) {
			    			SharedPreferences prefs = 
					    			PreferenceManager.getDefaultSharedPreferences(ctx);
			    			SharedPreferences.Editor prefEditor = prefs.edit();
			    		    // sambaenabled is set to "YES" and committed before the restart
			    		    // broadcast, so the receiver sees the preference already on when it
			    		    // runs.
			    		    prefEditor.putString("sambaenabled", "YES");
							prefEditor.commit();
			    		    Intent intent = new Intent();
			    		    intent.setAction("com.belrito.samba.RESTARTSAMBA");
			    			ctx.sendBroadcast(intent);
						}
					});
					alertDialog.show();
		    	}
	    	}
		}
	}
	/**
	 * returns true if the bssid is in the white list.
	 * returns false if the bssid is malformed or the whitelist is empty.
	 * @param bssid the access point's mac address
	 * @return whether the bssid is whitelisted
	 */
	public static final boolean BssidIsWhitelisted(String bssid) {
		// Strings shorter than 10 characters are rejected before the file is read. Callers get
		// false here for a null bssid, as when wifi is not associated.
		if (bssid==null || bssid.length() < 10) {
			LOG.e("bad bssid format:"+bssid);
			return false;
		}
		String whitelist[][] = ReadWifiWhitelist();
		if (whitelist == null || whitelist.length < 1) {
			return false;
		}
		for (int i=0;i < whitelist.length;i++) {
			// Entries returned by ReadWifiWhitelist were validated already. This check repeats
			// that, so only well-formed rows reach the comparison.
			if (!validateWifiWhitelistEntry(whitelist[i])) {
				continue;
			}
			// The match ignores case, so "AA:BB:..." and "aa:bb:..." count as the same access
			// point.
			if (whitelist[i][1].equalsIgnoreCase(bssid)) {
				return true;
			}
		}
		LOG.i(bssid +" not found in wifi whitelist");
		return false;
	}
	/**
	 * returns null if the file is empty or has no valid entries.
	 * ignores malformed lines, and returns the data in whitelist format as a return table if
	 * it can be determined.
	 * 
	 * read white list file, use new line as delimiter
	 * use "|" as delimiter to separate the fields enabled, bssid, ssid
	 * @return the whitelist entries, or null
	 */
	public static final String[][]ReadWifiWhitelist() {
		String retArray[][] = null;
		String whiteListFile[] = FileOps.readFile(wifiWhitelistFile);
		String []validFileLines = null;
		// A missing or empty file yields null rather than an empty array. Callers must check for
		// null.
		if (whiteListFile == null || whiteListFile.length < 1) {
			LOG.i("whitelist file is empty or non-existant.  fileExists=" + 
					FileOps.fileExists(wifiWhitelistFile));
			return retArray;
		}
		StringBuilder text = new StringBuilder();
		for (int i=0;i<whiteListFile.length;i++) {
			if (whiteListFile[i] == null) {
				LOG.e("whiteListFile["+i+"] entry is null. Skipping");
				continue;
			}
			String wlEntry[] = whiteListFile[i].split("\\|");
			if (null == wlEntry || wlEntry.length != 3 || !validateWifiWhitelistEntry(wlEntry)) {
				LOG.i("ignoring invalid format whitelist file entry: " + whiteListFile[i]);
				continue;
			}
			if (wlEntry[2].length() > maxSsidLength) {
				// An SSID longer than maxSsidLength is cut to maxSsidLength - 1 characters. With
				// the limit of 25, a 30-character name keeps its first 24 characters. The
				// shortened line is what gets returned.
				wlEntry[2] = wlEntry[2].substring(0, maxSsidLength -1);
				whiteListFile[i] = wlEntry[0]+"|"+wlEntry[1]+"|"+wlEntry[2];
			}
			text.append(whiteListFile[i] +"\n");
		}
		if (null == text || text.length() == 0) {
			LOG.i("wifi white list contains no valid entries");
			return retArray;
		}
		// Only lines that passed validation were appended, so the returned array has one row per
		// valid line. Its length can be smaller than the file's line count.
		validFileLines = text.toString().split("\\n");
		retArray = new String[validFileLines.length][3];
		for (int i = 0;i < validFileLines.length;i++) {
			// Each kept line already split into exactly 3 fields, so every row here has enabled,
			// bssid and ssid at indexes 0, 1 and 2.
			retArray[i] = validFileLines[i].split("\\|");
		}
		return retArray;
	}
	/**
	 * writes the white list file to /data/data/com.belrito.samba/files/wifiWhitelist.conf
	 * in the format whitelist[index][0] | whitelist[index][1] | whitelist[index][2] where: 
	 * 	whitelist[xx][0] is the enabled flag, "0" or "1"
	 * 	whitelist[xx][1] is the bssid aka mac address of the access point 
	 *  whitelist[xx][2] is the ssid aka human readable name of the access point
	 *  
	 *  invalid whitelist entries are not written
	 * @param whitelist the entries to write
	 * @return false if the file could not be written or the array was null/empty
	 */
	public static final boolean WriteWifiWhitelist(String whitelist[][]) {
		// A null or empty array removes the file and returns false. The editor's Save always
		// passes at least one row, so it does not reach this path.
		if (null == whitelist || whitelist.length < 1) {
			LOG.i("deleting whitelist file, received a null/empty array " + whitelist);
			FileOps.rmFile(wifiWhitelistFile);
			return false;
		}
		StringBuilder text = new StringBuilder();
		for (int index = 0; index <whitelist.length;index++) {
			// filter up front
			if (null == whitelist[index] || whitelist[index].length != 3 ||
					!validateWifiWhitelistEntry(whitelist[index])) {
				LOG.i("not writing invalid whitelist entry for entry: " +
						"enabled="+whitelist[index][0]+"  bssid="+whitelist[index][1]+"  ssid="+
						whitelist[index][2]);
				continue;
			}
			if (whitelist[index][2].length() > maxSsidLength) {
				// The same truncation as on read, to maxSsidLength - 1 characters. It changes the
				// caller's array in place.
				whitelist[index][2] = whitelist[index][2].substring(0, maxSsidLength -1);
			}
			text.append(whitelist[index][0] +"|" + whitelist[index][1] +"|" + whitelist[index][2]+"\n");
		}
		// When every entry was invalid, for example when all rows were unchecked in the editor,
		// the file is removed and true is returned. An empty whitelist is therefore stored as no
		// file.
		if (null == text || text.length() == 0)  {
			LOG.i("wifi white list contents to write ar empty. will remove the file");
			FileOps.rmFile(wifiWhitelistFile);
			return true;
		}
		// The text is split back into lines because FileOps.writeFile takes one string per line.
		// Each entry ends in "\n", so splitting leaves no trailing empty element.
		if (!FileOps.writeFile(wifiWhitelistFile, text.toString().split("\\n"))) {
			LOG.e("Error writing wifiWhitelistFile: " + wifiWhitelistFile);
			return false;
		}
		return true;
	}
	
	private static final boolean validateWifiWhitelistEntry(String wlEntry[]) {
		if (null == wlEntry || wlEntry.length != 3) {
			LOG.e("error: wlEntry='" + wlEntry +  "'");
			return false;
		}
		if (null == wlEntry[0] || !(wlEntry[0].equals("0") || wlEntry[0].equals("1"))) {
			LOG.e("error: wlEntry[0] is not a 0 or 1: wlEntry[0]=" + wlEntry[0] +
					",wlEntry[0].length()="+wlEntry[0].length());
			return false;
		} 
		if (null== wlEntry[1]) {
			LOG.e("error: wlEntry[1] null: wlEntry='" + wlEntry[1] + "'");
			return false;
		}
		// This accepts six colon-separated pairs of letters or digits, such as
		// "00:1a:2b:3c:4d:5e". The "_delete_me_" marker used by the editor fails it, and that is
		// what drops unchecked rows.
		Pattern pattern = Pattern.compile("^([A-Za-z\\d]{2}:){5}[A-Za-z\\d]{2}$");
		Matcher matcher = pattern.matcher(wlEntry[1]);
		if (!matcher.matches()) {
			LOG.e("error: wlEntry[1] not BSSID/MAC address format: wlEntry[1]=" + wlEntry);
			return false;
		}
		if (null== wlEntry[2] || wlEntry[2].length() < 1) {
			LOG.e("error: wlEntry[2] not valid string: wlEntry[2]=" + wlEntry[2]);
			return false;
		} 
		
		return true;
	}

}
