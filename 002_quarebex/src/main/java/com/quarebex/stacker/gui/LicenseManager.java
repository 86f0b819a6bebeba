package com.quarebex.stacker.gui;

import com.quarebex.util.LicenseKey;
import com.quarebex.util.TextUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JOptionPane;

/** LicenseManager encapsulates the license-key-related decisions for the app:
 *  which license key is in use, the license category, the global trial period,
 *  and the per-feature trials of "Pro" features.
*/
public class LicenseManager {
	// Key prefix used for persistent storage of trial information:
	static String trialPrefix = "trial";
	
	// Revoked keys (deleted from disk if seen):
	static String[] blacklistedKeys = {"8046abd2b13a7339a7da6e200b40f29ced81a670f1a41c",
	                                   "851c013b3bd49967be9f5c25d0b3526ff66a094bf5938d"};
	
	static String[] licenseHashes = {"2294bf0fae3ad746a592f2cf05b82ee2d8a24c5d72c326",
									 "a198b01052d1594220ed97181634d027eb242d0443eb18",
									 "743a38196228662ade728009b0a7ee73ade1df5fb34be3",
									 "7bd6ae05970b114d6db8c9d04e3c65e84216f04e893b28",
			                         "2c91c5361837cfe3f7a50edec3945ae3deadf165f63e8c"};
	
	// ------------------------------------------------------------------------------
	// Stored Data
	
	LicenseKey userLicense;    //-key installed by the user
	LicenseKey appLicense;     //-key installed with the application
	LicenseKey defaultLicense; //-default key delivered with app (fallback)
	
	LicenseKey activeLicense;  // Which license key are we using? (one of the three above)
	
	Date expirationDate;
	
	boolean hasTrialInfo;
	boolean trialInfoValid;
	boolean trialActive;       // Is trial period unexpired?
	String trialVersion; //version recorded in the trial info
	long firstUseTime;   //time of first use recorded in the trial info
	
	/** Level of license (or expiration or trial) in effect now.
	*/
	LicenseCategory licenseCategory;
	/** Level of Zerene Stacker license (or expiration or trial) in effect now.
	*/
	static enum LicenseCategory {
		UNKNOWN,             //unclassified
		EXPIREDLICENSE,      //license key has expired
		TRIAL,               //trial period
		STUDENT,             //Student Edition
		PERSONAL,            //Personal Edition
		PROFESSIONAL,        //Professional Edition
		INSTRUCTIONALLAB,    //Instructional Lab
		PROSUMER,            //Prosumer Edition
		PROMOTIONAL,         //Promotional versions
	}
	
	// ------------------------------------------------------------------------------
	// Remember which keys have already been reported in this session.
	
	static Vector<LicenseKey> loadedLicenses = new Vector<LicenseKey>(); //licenses loaded in this session
	
	/** Checks whether the given key is active, as in valid and unexpired
	*/
	public boolean isLicenseActive(LicenseKey key) {
		boolean activated = false;
		if (key != null && key.isLoaded()) {
			String id = key.getSignature();
			id = id.substring(0, Math.min(id.length(), 40));
			boolean keyIsValid = key.isLoaded();
			boolean keyIsUnexpired = true;
			Date expiration = getLicenseExpiration(key);
			if (expiration != null) {
				keyIsUnexpired = expiration.after(new Date());
			}
			activated = keyIsValid && keyIsUnexpired;
			if (!loadedLicenses.contains(key)) {
				loadedLicenses.add(key);
				System.out.println("license "+id+" expires on "+expiration);
				System.out.println("now = "+(new Date())); 
				System.out.println("relevant = "+activated);
			}
		}
		return activated;
	}
	
	/** Gets the expiration for the given key, but doesn't bother storing it.
	 * @param key
	 *     a license key in LicenseKey format
	 * @return
	 *     the Date after which the key will expire, or null if it never will
	*/
	public Date getLicenseExpiration(LicenseKey key) {
		return computeExpiration(key, firstUseTime);
	}
	
	/** Gets the expiration for the given key, but doesn't store it or fetch it from anywhere
	*/
	public Date computeExpiration(LicenseKey key, long baseTime) {
		Date expiration = null;
		String licenseName = key.getExpirationDate();
		if (licenseName != null) {
			// If it's time-limited and has a hardcoded expiration date, use that:
			expiration = key.parseExpirationDate();
			if (expiration == null) {
				// Otherwise it must expire some number of days from first use:
				if (!licenseName.contains("days from first use")) {
					JOptionPane.showMessageDialog(MainFrame.getInstance(), 
							"Default license key has improper expiration: "+licenseName, 
							"Default License Key Missing", JOptionPane.ERROR_MESSAGE);
					MainFrame.writeLogsAndExit(1);
				}
				String maxLengthText = licenseName.substring(0, licenseName.indexOf("days")).trim();
				long maxLength = Long.parseLong(maxLengthText);
				long expirationTime = baseTime + maxLength * 24 * 60 * 60 * 1000;
				expiration = new Date(expirationTime);
			}
		}
		return expiration;
	}
	
	/** Computes how many days remain of the given license. (Could be negative or zero.)
	 * @return
	 *     The number of days left in the license before it expires.
	*/
	public int getDaysRemaining(LicenseKey key) {
		long now = System.currentTimeMillis();
		return (int)((getLicenseExpiration(key).getTime() - now) / (24*60*60*1000));
	}
	
	// -------------------------------------------------------------------------
	// initialization methods
	
	void validateTrialInfo() {
		
		// Clear trial info recorded by version 1.0.000:
		Object[] keywizInfo = readTrialInfo(null);
		if (keywizInfo != null && ((String)keywizInfo[0]).startsWith("1.0.000")) {
			clearTrialInfo();
		}
		
		// If the trial info is about a year old, and the preferences haven't been written for a year,
		// then ditch the trial info.
		long olderThan = System.currentTimeMillis() - (365*24*60*60*1000L);
		File prefs = MainFrame.getGUIPropertiesFile();
		boolean prefsExist = prefs.exists();
		boolean prefsAreOld = prefsExist && prefs.lastModified() < olderThan;
		if (keywizInfo != null && keywizInfo[2] != null && ((Long)keywizInfo[1]).longValue() < olderThan && (!prefsExist || prefsAreOld)) {
			clearTrialInfo();
		}
		
		// Read the trial info; if it had to be (re)written, read it once more.
		for (int attempt=1; attempt<=2; attempt++) {
			
			hasTrialInfo = false;
			trialInfoValid = false;
			
			Object[] trialInfo = readTrialInfo(null);
			if (trialInfo != null) {
				hasTrialInfo = true;
				trialVersion = (String)trialInfo[0];
				firstUseTime = ((Long)trialInfo[1]).longValue();
				if (trialInfo[2] != null) {
					trialInfoValid = true;
				}
			}
			
			if (!hasTrialInfo) {
				// No trial information: store new information.
				clearTrialInfo();
			}
			else {
				if (trialInfoValid) {
					// Check if current version is newer than the stored trial info.
					String currentVersion = VersionInfo.getApiVersion();
					if (currentVersion.compareTo(trialVersion) > 0) {
						// The trial information is from an older version, so replace it.
						clearTrialInfo();
					}
				}
			}
			
			// If valid, leave the loop:
			if (trialInfoValid) {
				break;
			}
		}
	}

	
	void updateTrialStatus() {

		// What is the current trial status like?
		trialActive = false;

		// Is there still time left in the current trial?
		if (trialInfoValid) {
			// Is the trial period still active?
			Date expiry = getLicenseExpiration(defaultLicense);
			
			// An installed Professional Trial key may extend the trial:
			if (userLicense != null && userLicense.isLoaded() && userLicense.getLicenseType().contains("Professional Trial")) {
				Date userExpiry = getLicenseExpiration(userLicense);
				if (userExpiry == null) {
					userExpiry = new Date(System.currentTimeMillis() + 1000000L);
				}
				if (userExpiry.after(expiry)) {
					expiry = userExpiry;
				}
			}
			if (appLicense != null && appLicense.isLoaded() && appLicense.getLicenseType().contains("Professional Trial")) {
				Date appExpiry = getLicenseExpiration(appLicense);
				if (appExpiry == null) {
					appExpiry = new Date(System.currentTimeMillis() + 1000000L);
				}
				if (appExpiry.after(expiry)) {
					expiry = appExpiry;
				}
			}
			
			Date now = new Date();
			boolean unexpired = expiry.after(now);
			trialActive = unexpired;
		}
		else {
			System.out.println("Current trial information exists but is not valid.");
		}
	}
	
	// The stored info string consists of the following fields, separated by commas:
	// version,startTime,signature
	//
	// signature is md5hex("Z" + version + "S" + startTime + "salt")
	//
	// Returns {version, startTime, signature}, with a null signature if it is invalid,
	// or null if there is no properly formatted info.
	// Results are cached per key; key is null for the global trial info,
	// otherwise the feature name.
	
	HashMap<String, Object[]> persistentCache = new HashMap<String, Object[]>();
	
	Object[] readTrialInfo(String key) {
	
		// trials may have been disabled by the license:
		
		Object[] info = null;
		if (isTrialDisabled()) {
			return info;
		}
		
		// First check if we've already read the info in this run/session:
		
		if (persistentCache.containsKey(key)) {
			info = (Object[]) persistentCache.get(key);
		}
		else {		
			String infoKey = getTrialKey(key);
			
			// We haven't been here before, so read it from scratch:
	
			String infoString = ComputerConfiguration.getPersistentParameter(infoKey);
			
			if (infoString != null) {
				System.out.println(infoKey+".info="+infoString);
				String[] infoStringParts = infoString.split(",");
				
				// to be properly formatted, it needs to have exactly 3 parts
				if (infoStringParts.length==3) {
					String version = infoStringParts[0];
					long startTime = -999999999999999L;
					try {
						startTime = Long.parseLong(infoStringParts[1]);
					}
					catch (NumberFormatException ex) {
						// keep the placeholder start time
					}
					info = new Object[3];
					// a signature of OK is accepted as well
					info[0] = version;
					info[1] = new Long(startTime);
					if (infoStringParts[2].equals(signParameters(infoStringParts[0],infoStringParts[1])) || infoStringParts[2].equals("OK")) {
						// info is valid
						info[2] = infoStringParts[2];
						// feature trial info older than the global trial info is ignored
						if (key!=null && startTime < firstUseTime) info=null;
					}
					else {
						// info is not valid
						info[2] = null;
						System.out.println("Trial info invalid: "+infoKey+"="+infoString);
					}
				}
			}

			persistentCache.put(key, info);
		}
		
		return info;
	}
	
	private String signParameters(String versionText, String firstUseText) {
		String plaintext = "Z" + versionText + "S" + firstUseText + "salt";
        String hash = TextUtils.md5Hex(plaintext); 
        return hash;
	}

	private void clearTrialInfo() {
		// forget the cached global trial info and store fresh info for the current version
		persistentCache.put(null, null);
		storeTrialInfo(null);
	}
	
	private void removeInvalidLicenseKey() {
		// delete the user's key file if it contains a revoked key
		
		String invalidHandling = MainFrame.staticLoadGUIProperties().getProperty(PreferenceDefaults.invalidLicenseHandlingKey);
		boolean saveInvalidKey = invalidHandling!=null && invalidHandling.equalsIgnoreCase("suppress");
		File invalidKeyFile = MainFrame.getLicenseKeyFile();
		if (!saveInvalidKey && invalidKeyFile.exists() && invalidKeyFile.canRead()) {
			StringBuffer buffy = new StringBuffer();
			String invalidKey = null;
			try {
				java.io.FileReader reader = new java.io.FileReader(invalidKeyFile);
				java.io.BufferedReader in = new java.io.BufferedReader(reader);
				String line = null;
				while ((line = in.readLine()) != null) {
					buffy.append(line);
					buffy.append("\n");
				}
				in.close();
			}
			catch (Exception ee) {
				ee.printStackTrace();
			}
			invalidKey = buffy.toString();
			for (String blacklistedKey : blacklistedKeys) {
				if (invalidKey.contains(blacklistedKey)) {
					invalidKeyFile.delete();
					System.out.println("Invalid key deleted.");
					JOptionPane.showMessageDialog(null, "The following license key is no longer valid and is being deleted:\n\n"+invalidKey, "Invalid key", JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}

	/** Reads in the license keys (user- and application-installed, and also default),
	 *  validates the trial information and determines the license category.
	 */
	public void initLicensing() {
		
		// Check for a no-longer-valid key file and delete it:
		removeInvalidLicenseKey();
	
		// Validate the stored trial information, if any:
		validateTrialInfo();
		
		// Read in user-installed key:
		userLicense = new LicenseKey();
		userLicense.setCurrentVersion(VersionInfo.getVersionString());
		userLicense.loadFile(MainFrame.getLicenseKeyFile());
		
		// Read in application-installed key:
		appLicense = new LicenseKey();
		appLicense.setCurrentVersion(VersionInfo.getVersionString());
		appLicense.loadFile(MainFrame.getApplicationLicenseKeyFile());
		
		// Read in default key as fallback:
		defaultLicense = new LicenseKey();
		defaultLicense.setCurrentVersion(VersionInfo.getVersionString());
		defaultLicense.loadResource("DefaultLicenseKey.txt");
		if (!defaultLicense.isLoaded()) {
			JOptionPane.showMessageDialog(MainFrame.getInstance(),"Software installation error -- default license key is missing or invalid.", 
									"Default License Key Missing", JOptionPane.ERROR_MESSAGE);
			MainFrame.writeLogsAndExit(1);
		}
		
		// Get whichever key is currently active, preferring the user-installed one:
		if (isLicenseActive(userLicense)) {
			activeLicense = userLicense;
		}
		else if (isLicenseActive(appLicense)) {
			activeLicense = appLicense;
		}
		else {
			activeLicense = defaultLicense;
		}
		
		// What is the current trial status like?
		updateTrialStatus();
		
		// Compute the current license category:
		licenseCategory = LicenseCategory.EXPIREDLICENSE;
		if (trialActive) {
			licenseCategory = LicenseCategory.TRIAL;
		}
		if (isLicenseActive(activeLicense)) {
			licenseCategory = classifyLicense(activeLicense);
		}
		
		// Print out status info:
		String keyType = "default";
		if (activeLicense == userLicense) {
			keyType = "user-installed";
		}
		if (activeLicense == appLicense) {
			keyType = "application-installed";
		}
		System.out.println("Using "+keyType+" license key");
		System.out.println("License category = "+licenseCategory);
		System.out.println("ID = "+getActiveLicense().getSignature().substring(0,40));
	}
	
	public LicenseCategory classifyLicense(LicenseKey key) {
		LicenseCategory category = LicenseCategory.UNKNOWN;
		String editionName = key.getLicenseType();
		if (editionName.startsWith("Student")) {
			category = LicenseCategory.STUDENT;
		}
		if (editionName.startsWith("Personal")) {
			category = LicenseCategory.PERSONAL;
		}
		if (editionName.startsWith("Prosumer")) {
			category = LicenseCategory.PROSUMER;
		}
		if (editionName.trim().equals("Professional Edition")) {
			category = LicenseCategory.PROFESSIONAL;
		}
		if (editionName.startsWith("Professional Trial")) {
			category = LicenseCategory.TRIAL;
		}
		if (editionName.startsWith("Instructional Lab")) {
			category = LicenseCategory.INSTRUCTIONALLAB;
		}
		if (editionName.startsWith("Promotional")) {
			category = LicenseCategory.PROMOTIONAL;
		}
		return category;
	}

	/** Outputs the descriptions of the installed keys (and of the default key, if it is in use)
	 *  as a single multiline String for display to humans.
	 * @return
	 *     the description text
	*/
	public String getLicenseDescription() {
		String text = "";
		if (appLicense != null && appLicense.isLoaded()) {
			text += describeLicense(appLicense);
		}
		if (userLicense != null && userLicense.isLoaded()) {
			text += describeLicense(userLicense);
		}
		if (activeLicense == defaultLicense) {
			text += describeLicense(defaultLicense);
		}
		return text;
	}
	
	private String describeLicense(LicenseKey key) {
		String licenseType = key.getLicenseType();
		String licensee = key.getLicensee();
		String text = "";
		if ("Professional Trial".equals(licenseType) && "Trial Version".equals(licensee)) {
			text += "Trial Version"+"\n";
		}
		else {
			text += "License type: "+licenseType+"\n";
			text += "Licensed to: "+licensee+"\n";
		}
		String specialTerms = key.getSpecialTerms();
		if (specialTerms != null) {
			text += "Special terms: "+specialTerms+"\n";
		}
		Date expiration = getLicenseExpiration(key);
		if (isLicenseActive(key)) {
			if (expiration == null) {
				text += "This license does not expire.\n";
			}
			else {
				text += "This license expires on "+expiration+"\n";
				text += "Time left: "+(expiration.getTime() - System.currentTimeMillis())/(24*60*60*1000)+"+ days\n";
			}
		}
		else {
			text += "This license expired on "+expiration+"\n";
		}
		text += "\n";
		return text;
	}

	public LicenseKey getActiveLicense() {
		return activeLicense;
	}

	public LicenseKey getDefaultLicense() {
		return defaultLicense;
	}
	public LicenseKey getUserLicense() {
		return userLicense;
	}
	public LicenseKey getAppLicense() {
		return appLicense;
	}

	/** Returns true if the license category is EXPIREDLICENSE.
	*/
	public boolean isLicenseExpired() {
		boolean expired = false;
		if (licenseCategory == LicenseCategory.EXPIREDLICENSE) {
			expired = true;
		}
		return expired;
	}

	/** Returns true unless the license category is EXPIREDLICENSE.
	*/
	public boolean isLicensed() {
		boolean licensed = true;
		if (licenseCategory == LicenseCategory.EXPIREDLICENSE) {
			licensed = false;
		}
		return licensed;
	}

	/** Same as isLicensed().
	*/
	public boolean isActivated() {
		return isLicensed();
	}
	
	HashMap<String, Boolean> permissionCache = new HashMap<String, Boolean>();
	
	/** Returns true if use of the named Pro-only feature should be allowed,
	 *  based on the global trial, the license category and the stored trial info of the feature.
	 * @param featureName 
	 *     key under which the trial info for this feature may be found
	*/
	public boolean canUseFeature(String featureName) {
		
		// In case trials have been disabled:
		
		if (isTrialDisabled()) {
			return false;
		}
	
		// If there's a universal trial period in effect then anything is permitted:
		
		if (trialActive) {
			boolean universal = true;
			return universal;
		}
		
		// Trial and promotional licenses permit it, too:

		if (licenseCategory == LicenseCategory.TRIAL || licenseCategory == LicenseCategory.PROMOTIONAL) {
			boolean perFeatureTrial = true;
			return perFeatureTrial;
		}

		// Otherwise look up the trial information and act accordingly:

		boolean ok = false;
		
		Boolean feat = (Boolean) permissionCache.get(featureName);
		if (feat != null) {
			// we've been here before
			ok = feat.booleanValue();
		}
		else {
			// we haven't been here before
			Object[] trialInfo = readTrialInfo(featureName);
			if (trialInfo == null) {
				ok = true;	//no trial record
			}
			else {
				String oldVersion = (String)trialInfo[0];
				String currentVersion = VersionInfo.getApiVersion();
				if (oldVersion.compareTo(currentVersion) < 0) {
					ok = true; //trial record from an older version
				}
				else {
					long startTime = ((Long)trialInfo[1]).longValue();
					if (trialInfo[2] != null) {
						// the feature trial lasts as long as the default license, counted from its start
						Date expiration = computeExpiration(defaultLicense, startTime);
						ok = expiration.after(new Date());
					}
				}
			}
			permissionCache.put(featureName, new Boolean(ok));
		}
		
		return ok;
	}

	/** Returns true if the named pro-only feature has a trial record.
	 * @param featureName 
	 *     key under which the trial info for this feature may be found
	*/
	public boolean hasTrialRecord(String featureName) {
		// In case trials have been disabled:
		if (isTrialDisabled()) {
			return false;
		}
		return (readTrialInfo(featureName) != null);
	}
	
	/** Returns true if use of the named Pro-only feature is permanently licensed.
	 *  Currently this is true if and only if the license is Professional, Prosumer or Instructional Lab.
	 * @param featureName 
	 *     key under which the trial info for this feature may be found
	*/
	public boolean isProFeatureLicensed(String featureName) {
		boolean proLicense = 
					licenseCategory == LicenseCategory.PROFESSIONAL || 
					licenseCategory == LicenseCategory.PROSUMER || 
					licenseCategory == LicenseCategory.INSTRUCTIONALLAB;
		return proLicense;
	}
	
	/** Returns true if use of the named Pro-only feature is permitted by either a license
	 *  or a (current) trial.
	 * @param featureName 
	 *     key under which the trial info for this feature may be found
	*/
	public boolean isFeatureEnabled(String featureName) {
		return isProFeatureLicensed(featureName) || canUseFeature(featureName);
	}
	
	/** Returns true if the license category is EXPIREDLICENSE.
	*/
	public boolean isUnlicensed() {
		boolean noLicense = licenseCategory == LicenseCategory.EXPIREDLICENSE;
		return noLicense;
	}
	
	String getTrialKey(String functionName) {
		String key = trialPrefix;
		if (functionName != null) {
			key = key+"_"+functionName;
		}
		return key;
	}
	
	/** Stores trial information (current version and time) for the whole product
	 *  (functionName null) or for the named function, unless trial info
	 *  for the current or a newer version is already stored.
	*/
	public void storeTrialInfo(String functionName) {
		
		// In case trials have been disabled:

		if (isTrialDisabled()) {
			return;
		}
		
		// Bail if there's already trial info for this version:

		Object[] regInfo = readTrialInfo(functionName);
		if (regInfo != null && VersionInfo.getApiVersion().compareTo((String)(regInfo[0])) <= 0) {
			return;
		}
		
		persistentCache.remove(functionName);
		permissionCache.remove(functionName);
		
		// Construct next trial-key information:
		String infoKey = getTrialKey(functionName);
		String version = VersionInfo.getApiVersion();
		String startTime = Long.toString(System.currentTimeMillis());
		String signature = signParameters(version, startTime);

		// Write next entry into persistent store:
		ComputerConfiguration.storePersistentParameter(infoKey, version+","+startTime+","+signature);
	}
	
	/** Pops up an OptionDialog asking if we should start a Pro trial, and go ahead and
	 *  start it if the user presses yes.
	*/
	public boolean promptStartTrial(String featureName) {
		// If it's licensed, start (or resume) it with no questions asked:
		boolean canStart = true; 
		// Otherwise, if it hasn't been trialed yet, ask the user:
		if (isProFeatureLicensed(featureName) || hasTrialRecord(featureName)) {
			return canStart;
		}
		else {
			if (MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.proFeaturesSilentlyBeginTrialKey)) {
				return canStart;
			}
			String[] options = new String[] {"Yes, start trial", "No, not yet", "Yes, and never ask again"};
			String text = 
				"We apologize for the interruption, but we thought you'd like to know...\n\n" +
				"In Personal and Student Editions, the \"Pro\" feature you have just selected\n" +
				"is available only for 30-day trial, beginning with its first use.\n\n" +
				"After the trial period is finished you will have to upgrade\n"+
				"to Professional Edition or Prosumer Edition to continue using this feature.\n\n" +
				"Do you want to begin your 30-day trial of this feature?";
			int response = JOptionPane.showOptionDialog(MainFrame.getInstance(), text, 
					"Start trial of Pro feature?", JOptionPane.YES_NO_CANCEL_OPTION,
			        JOptionPane.QUESTION_MESSAGE, 
			        null, options, options[1]);
			if (response == 0) {
				canStart = true;
			}
			else if (response == 2) {
				canStart = true;
				MainFrame.getInstance().getGUIProperties().setBoolean(PreferenceDefaults.proFeaturesSilentlyBeginTrialKey, true);
				String message = "<html>OK, for other Pro features we'll start the trial on first use without bothering you.<br><br>"+
				"If you change your mind and want warnings, go to Options > Preferences > Look & Feel<br>"+
				"and remove the checkmark on \"Silently start trials of Pro-only features.\"</html>";
				JOptionPane.showMessageDialog(MainFrame.getInstance(), message);
			}
			else {
				canStart = false;
			}
			return canStart;
		}
	}
	
	// Trials are disabled if the user license's special terms say "no trials"
	private boolean isTrialDisabled() {
		boolean disabled = false;
		if (userLicense != null && userLicense.getSpecialTerms() != null && userLicense.getSpecialTerms().toLowerCase().contains("no trials")) {
			disabled = true;
		}
		return disabled;
	}
}
