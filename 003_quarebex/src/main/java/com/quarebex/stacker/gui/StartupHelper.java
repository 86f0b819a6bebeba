/*
 * Decides at startup which license key governs the program and which license category applies, and
 * tracks trial periods for the program as a whole and for single features. initialize() must run
 * before any query method, because it fills the key fields, trialActive and licenseCategory that
 * every other public method reads. Trial records are kept through ComputerConfiguration persistent
 * parameters as "version,time,checksum" strings. Each record is cached per feature in
 * persistentInfoCache, with null meaning the general trial. Feature decisions made outside an
 * active general trial are cached in featureAllowedCache, and storeTrialInfo clears both caches
 * for the feature it writes.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.LicenseKey;
import com.quarebex.util.GuiProperties;
import com.quarebex.debug.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class StartupHelper 
{
	public StartupHelper()
	{
	}

	/**
	 * Name of the general trial's persistent parameter; getParameterName appends "_" plus the
	 * feature name for feature trials, e.g. "trial_X".
	 */
	static String trialParameterPrefix = "trial";
	// A local license key file containing one of these is deleted at startup.
	static String [] invalidKeyHashes =
		new String []
		{
		"8046abd2b13a7339a7da6e200b40f29ced81a670f1a41c",
		"851c013b3bd49967be9f5c25d0b3526ff66a094bf5938d",
		};

	// Legacy key hashes; not currently checked.
	static String [] legacyKeyHashes =
		new String []
		{
		"2294bf0fae3ad746a592f2cf05b82ee2d8a24c5d72c326",
		"a198b01052d1594220ed97181634d027eb242d0443eb18",
		"743a38196228662ade728009b0a7ee73ade1df5fb34be3",
		"7bd6ae05970b114d6db8c9d04e3c65e84216f04e893b28",
		"2c91c5361837cfe3f7a50edec3945ae3deadf165f63e8c",
		};

	/**
	 * Loaded from the local key file, falling back to the application root key file, and may still
	 * be invalid afterwards; it stays null until initialize runs, which isTrialDisabled relies on.
	 */
	LicenseKey userLicenseKey;
	
	/**
	 * Embedded key whose expiration text sets both the general trial length and each feature
	 * trial's length, measured from the matching first-use time.
	 */
	LicenseKey defaultLicenseKey;
	
	/**
	 * The user key when isLicenseValid accepts it, otherwise the default key.
	 */
	LicenseKey activeLicenseKey;
	Date expirationDate;
	
	/**
	 * Only initialize sets the category, and a later match there overrides an earlier one.
	 */
	enum LicenseCategory { EXPIREDLICENSE, TRIAL, STUDENT, PERSONAL, PROFESSIONAL, INSTRUCTIONALLAB, PROSUMER };
	// note that prosumer qualifies for all features
	
	
	// trial-related info
	boolean trialInfoFound;
	/**
	 * True only when a stored general trial record exists and its checksum matched.
	 */
	boolean trialInfoValid;
	boolean trialActive;
	String storedVersion;
	long firstUseTime; // System.currentTimeMillis() at first use, or 0 if not stored
	/**
	 * Null until initialize finishes; EXPIREDLICENSE remains when there is no active trial and no
	 * valid key of a recognised type.
	 */
	LicenseCategory licenseCategory;
	
	
	/**
	 * The stored third field must equal this MD5 of the version and time wrapped in fixed text, so
	 * any change here makes every existing record fail its check.
	 */
	private String computeChecksum(String version, String timeText)
	{
		return StringUtil.md5("Z" + version +"S" + timeText + "salt");
	}
	
	
	/**
	 * Caching null makes the storeTrialInfo call see no record and skip its version test, so it
	 * writes a new record with the current version and time; the general trial clock therefore
	 * restarts rather than vanishing, unless trials are disabled, in which case only the null
	 * stays cached.
	 */
	private void clearTrialInfo()
	{
		persistentInfoCache.put(null,null);
		storeTrialInfo(null);
	}
	
	
	/**
	 * A key passes only if it is valid itself, covers the running version, and has either no
	 * expiration or one strictly after now; a relative expiration is measured from firstUseTime,
	 * so the result depends on validateTrialInfo having run.
	 */
	public boolean isLicenseValid(LicenseKey licenseKey)
	{
		boolean result = false;
		if (licenseKey.isValid())
		{
			boolean versionOK = licenseKey.isVersionCovered();
			boolean expirationOK = true;
			Date expiresOn = getExpirationDate(licenseKey);
			System.out.println("expiresOn = " + expiresOn);
			   System.out.println("new Date() = " + new Date());
			if (expiresOn!=null)
			{
				expirationOK = expiresOn.after(new Date());
			}
			result = (versionOK && expirationOK);
		}
		return result;
	}

	// computeExpirationDate might return null
	// this doesn't verify validity, it just returns the time alleged as expiration date
	public Date getExpirationDate(LicenseKey licenseKey)
	{
		// Uses the general trial's first use, so a "days from first use" key evaluated while
		// firstUseTime is 0 expires that many days after time 0.
		return computeExpirationDate(licenseKey, firstUseTime);
	}
	
	// might return null
	public Date computeExpirationDate(LicenseKey licenseKey, long firstUse)
	{
		// Stays null when the key carries no expiration text at all.
		Date date = null;
		String expirationText = licenseKey.getExpirationDate();
		if (expirationText!=null)
		{
			date = licenseKey.parseExpirationDate();
			if (date==null)
			{
				// Didn't parse.
				// It must be "[xxx] days from first use", a keyword.
				// If firstUse is 0 then there is no stored first use, meaning you've called this too soon;
				// this can cause an invalid return value.
				if (!expirationText.contains("days from first use"))
				{
					// Any unparseable text without the relative-expiration phrase ends the
					// program.
					JOptionPane.showMessageDialog(MainFrame.getInstance(), "Default license key has improper expiration: " + expirationText, "Default License Key Missing", JOptionPane.ERROR_MESSAGE);
					System.exit(1);
				}
				// The text before "days" must parse as a whole number; e.g. "30 days from first
				// use" with firstUse 1,000,000 gives 1,000,000 + 30 × 86,400,000 = 2,593,000,000
				// ms.
				long expiry = firstUse + Long.parseLong(expirationText.substring(0,expirationText.indexOf("days")).trim()) * 24 * 60 * 60 * 1000;
				date = new Date(expiry);
			}
		}
		return date;
	}
	
	
	// Fetches the stored info (if any)
	// and sets class vars firstUseTime, trialInfoFound, and trialInfoValid,
	// removing clearly-invalid stored info.
	// The firstUseTime index will be 0 if not found, which produces an invalid return value if you
	// use it without regard for that.
	void validateTrialInfo()
	{
		// old version 1.0.000 is a special case
		Object [] oldStored = loadTrialInfo(null);
		// A record from version 1.0.000 is restarted; oldStored is loaded once and reused by the
		// age test below, even after this clear.
		if (oldStored!=null && ((String)(oldStored[0])).startsWith("1.0.000"))
		{
			clearTrialInfo();
		}

		// if there is a valid stored trial more than 365 days old, and the preferences file
		// is missing or also older than 365 days, get rid of the trial
		long year = 365L * 24 * 60 * 60 * 1000;
		long cutoff = System.currentTimeMillis() - year;
		File guiPreferencesFile = MainFrame.getGUIPropertiesFile();
		boolean exists = guiPreferencesFile.exists();
		// A missing preferences file is never counted as old; the test below treats missing and
		// old alike.
		boolean old = exists && guiPreferencesFile.lastModified() < cutoff;
		// Only a checksummed record whose first use is before the cutoff is restarted, and only
		// when the preferences file is missing or untouched for a year.
		if (oldStored!=null && oldStored[2]!=null && ((Long)(oldStored[1])) < cutoff)
		{
			if (!exists || old)
			{
				// preferences file is missing or old, suspicious
				clearTrialInfo();
			}
		}
		// The first pass may clear, and so rewrite, the record; clearing drops the cache entry, so
		// the second pass reads the fresh record. A record with a bad checksum is never cleared
		// here, so both passes see it and trialInfoValid stays false.
		for (int pass=1; pass<=2; pass++)
		{
			trialInfoFound = false;
			trialInfoValid = false;
			Object [] stored = loadTrialInfo(null);
			if (stored!=null)
			{
				trialInfoFound = true;
				storedVersion = (String)(stored[0]);
				// With a bad checksum this may be the sentinel value loadTrialInfo uses for a
				// non-numeric time.
				firstUseTime = ((Long)(stored[1])).longValue();
				if (stored[2]!=null)
				{
					trialInfoValid = true;
				}
			}
			if (trialInfoFound==false)
			{
				clearTrialInfo();
			}
			else if (trialInfoValid)
			{
				// Versions are compared as strings; a stored version below the running base
				// version restarts the trial for the new version, and that rewritten record
				// compares equal on the next pass.
				if (ProgramVersion.getBaseVersion().compareTo(storedVersion)>0)
				{
					clearTrialInfo();
				}
			}
			if (trialInfoValid) break;
		}
	}
	
	// Uses firstUseTime and default license key to see if it's time for a trial
	// sets class var trialActive
	void updateTrialActive()
	{
		// Precondition: validateTrialInfo has set trialInfoValid and firstUseTime, and
		// defaultLicenseKey is loaded. The trial ends at the default key's expiration, or later if
		// a valid user key of the "Professional Trial" type expires later.
		trialActive = false;
		if (trialInfoValid)
		{
			// determine whether the current time is on or before the trial expiration date
			Date date = getExpirationDate(defaultLicenseKey);
			if (userLicenseKey!=null && userLicenseKey.isValid())
			{
				if (userLicenseKey.getLicenseType().contains("Professional Trial"))
				{
					Date userDate = getExpirationDate(userLicenseKey);
					if (userDate==null)
					{
						// A user trial key without expiration is treated as ending 1,000,000 ms,
						// about 16.7 minutes, from now.
						userDate = new Date(System.currentTimeMillis()+1000000);
					}
					if (userDate.after(date))
					{
						date = userDate;
					}
				}
			}
			trialActive = date.after(new Date());
		}
		else
		{
			System.out.println("Current trial information exists but is not valid.");
		}
	}

	/**
	 * A null value is cached too, so containsKey tells a record known to be absent from one not
	 * yet read.
	 */
	HashMap persistentInfoCache = new HashMap(); // keys null or feature name; values Object[3] or null
	// Loads the stored trial, returning null if trials are disabled, nothing is stored,
	// or a feature's trial began before the general trial.
	// The trial info is returned in a 3-element array:
	// [0] = version (String)
	// [1] = timestamp (Long.longValue())
	// [2] = if valid, the stored checksum String
	//     = if invalid, null
	Object [] loadTrialInfo(String feature)
	{
		// Precondition for feature lookups: firstUseTime already holds the general trial's first
		// use, because feature records are compared against it.
		Object [] info = null;
		// Nothing is read or cached while trials are disabled.
		if (isTrialDisabled()) return null;
		if (persistentInfoCache.containsKey(feature))
		{
			info = (Object [])(persistentInfoCache.get(feature));
		}
		else
		{
			String paramName = getParameterName(feature);
			String persistentParameter = ComputerConfiguration.getPersistentParameter(paramName);
			if (persistentParameter!=null)
			{
				System.out.println(paramName + ".info=" + persistentParameter);
				String [] parts = persistentParameter.split(",");
				// Any text without exactly three comma-separated parts leaves info null, which is
				// then cached like a missing record.
				if (parts.length == 3)
				{
					String version = parts[0];
					// Sentinel kept when the time text is not numeric; the record is still built
					// and its checksum is checked against the raw text.
					long firstUse = -999999999999999L;
					try
					{
						firstUse = Long.parseLong(parts[1]);
					}
					catch (NumberFormatException ex)
					{
					}
					info = new Object[3];
					info[0] = version;
					info[1] = new Long(firstUse);
					// The literal "OK" is accepted in place of a computed checksum.
					if (parts[2].equals(computeChecksum(parts[0],parts[1])) || parts[2].equals("OK"))
					{
						info[2] = parts[2]; // valid checksum
						if (feature!=null)
						{
							// A feature trial that began before the general trial doesn't count
							if (firstUse < firstUseTime)
							{
								// treat this feature as untried
								info = null;
							}
						}
					}
					else
					{
						info[2] = null; // invalid checksum
						System.out.println("Trial info invalid: " + paramName + "=" + persistentParameter);
					}
				}
			}
			// Cached even when null, so each parameter is read at most once until storeTrialInfo
			// or clearTrialInfo changes the cache.
			persistentInfoCache.put(feature, info);
		}
		return info;
	}


	/**
	 * The whole local key file is read into one string and searched for each blocked hash; a read
	 * error keeps only the text read before it. Setting the invalid-license preference to
	 * "suppress", in any letter case, skips the check.
	 */
	private void deleteInvalidLicenseKey()
	{
		// Delete the local user license key if it contains one of the invalidKeyHashes,
		// unless the preference says to suppress this.
		GuiProperties properties = MainFrame.staticLoadGUIProperties();
		String invalidLicenseHandling = properties.getProperty(PreferenceKeys.invalidLicenseHandling);
		if (invalidLicenseHandling==null || !invalidLicenseHandling.equalsIgnoreCase("suppress"))
		{
			File licenseKeyFile = MainFrame.getLicenseKeyFile();
			if (licenseKeyFile.exists() && licenseKeyFile.canRead())
			{
				StringBuffer sb = new StringBuffer();
				try 
				{
					FileReader fileReader = new FileReader(licenseKeyFile);
					BufferedReader bufferedReader = new BufferedReader(fileReader);
					String line;
					while ((line=bufferedReader.readLine()) != null)
					{
						sb.append(line);
						sb.append("\n");
					}
					bufferedReader.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				String s = sb.toString();
				for (String invalidKeyHash : invalidKeyHashes)
				{
                    if (s.contains(invalidKeyHash))
                    {
                        // The file is deleted and a warning shown once for each hash found in the
                        // text.
                        licenseKeyFile.delete();
                        System.out.println("Invalid key deleted.");
                        JOptionPane.showMessageDialog(null, "The following license key is no longer valid and is being deleted:\n\n" + s, "Invalid key", JOptionPane.WARNING_MESSAGE);
                    }
                }
			}
		}
	}


	public void initialize()
	{
		// Runs first so that a blocked key file is gone before the user key is loaded.
		deleteInvalidLicenseKey();

		// Validate trial info once at startup time.
		validateTrialInfo();

		// Read the user's current license key, if any.
		userLicenseKey = new LicenseKey();
		userLicenseKey.setCurrentVersion(ProgramVersion.getVersionWithBuild());
		userLicenseKey.loadFile(MainFrame.getLicenseKeyFile());
		if (!isLicenseValid(userLicenseKey))
		{
        	System.out.println("No user local license key found, trying for application root license key.");
			// The same LicenseKey object is reloaded from the application root file, so a failed
			// local key is replaced by the root key when that file loads.
			userLicenseKey.loadFile(MainFrame.getRootLicenseKeyFile());
			if (!isLicenseValid(userLicenseKey))
			{
	        	System.out.println("No application root license key found.");
			}
		}

		// Read the embedded default license key.
		defaultLicenseKey = new LicenseKey();
		defaultLicenseKey.setCurrentVersion(ProgramVersion.getVersionWithBuild());
		defaultLicenseKey.loadResource("DefaultLicenseKey.txt");
		// A missing or invalid embedded key is fatal, since trial dates and the fallback active
		// key depend on it.
		if (!defaultLicenseKey.isValid())
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), "Software installation error -- default license key is missing or invalid.", "Default License Key Missing", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		
		// Identify the active license key
		activeLicenseKey = defaultLicenseKey;
		if (isLicenseValid(userLicenseKey))
		{
			activeLicenseKey = userLicenseKey;
		}
		
		// Must follow the key loading because it reads both keys.
		updateTrialActive(); // sets trialActive
		
		// determine the license category
		licenseCategory = LicenseCategory.EXPIREDLICENSE;
		if (trialActive)
		{
			licenseCategory = LicenseCategory.TRIAL;
		}
		if (isLicenseValid(activeLicenseKey))
		{
			String type = activeLicenseKey.getLicenseType();
			if (type.startsWith("Student"))
			{
				licenseCategory = LicenseCategory.STUDENT;
			}
			if (type.startsWith("Personal"))
			{
				licenseCategory = LicenseCategory.PERSONAL;
			}
			if (type.startsWith("Prosumer"))
			{
				// note that prosumer qualifies for all features
				licenseCategory = LicenseCategory.PROSUMER;
			}
			if (type.startsWith("Professional") && activeLicenseKey != defaultLicenseKey)
			{
				licenseCategory = LicenseCategory.PROFESSIONAL;
			}
			if (type.startsWith("Professional Trial"))
			{
				licenseCategory = LicenseCategory.TRIAL;
			}
			if (type.startsWith("Instructional Lab"))
			{
				licenseCategory = LicenseCategory.INSTRUCTIONALLAB;
			}
		}
		System.out.println("License category = " + licenseCategory);
		System.out.println("ID = " + getActiveLicense().getSignature().substring(0,40));
	}
	
	
	
	public LicenseKey getActiveLicense()
	{
		return activeLicenseKey;
	}
	public LicenseKey getDefaultLicense()
	{
		return defaultLicenseKey;
	}
	public LicenseKey getUserLicense()
	{
		return userLicenseKey;
	}
	
	
	/**
	 * The exact complement of isLicensed; an active trial counts as licensed.
	 */
	public boolean isExpired()
	{
		boolean result = false;
		if (licenseCategory == LicenseCategory.EXPIREDLICENSE)
		{
			result = true;
		}
		return result;
	}
	
	public boolean isLicensed()
	{
		boolean result = false;
		if (licenseCategory != LicenseCategory.EXPIREDLICENSE)
		{
			result = true;
		}
		return result;
	}
	
	// This does not actually activate, it just indicates whether the customer has a valid license.
	// It is the same as isLicensed().
	public boolean isActivated()
	{
		return isLicensed();
	}
	

	/**
	 * Feature name to Boolean; only filled outside an active general trial, and storeTrialInfo
	 * drops the entry for the feature it rewrites.
	 */
	HashMap featureAllowedCache = new HashMap();
	public boolean isFeatureEnabled(String feature)
	{
		boolean result = false;
		if (isTrialDisabled()) return false;
		// An active general trial enables every feature without reading or caching any feature
		// record.
		if (trialActive)
		{
			result = true;
		}
		else
		{
			Boolean cached = (Boolean)(featureAllowedCache.get(feature));
			if (cached!=null)
			{
				result = cached.booleanValue();
			}
			else
			{
				Object [] archived = loadTrialInfo(feature);
				// This also covers a feature record that loadTrialInfo discarded for starting
				// before the general trial.
				if (archived==null)
				{
					// Feature not tried at all, it's allowed
					result = true;
				}
				else
				{
					String version = (String)(archived[0]);
					// A record from an older version (string comparison) allows the feature again
					// without checking dates.
					if (version.compareTo(ProgramVersion.getBaseVersion())<0)
					{
						// It was tried in a prior version, give it another shot
						result = true;
					}
					else
					{
						long firstUse = ((Long)(archived[1])).longValue();
						// A bad-checksum record leaves the result false.
						if (archived[2]==null)
						{
							// invalid trial record for this feature
						}
						else
						{
								// A feature trial lasts as long as the default key's relative
								// expiration, counted from the feature's own first use; e.g. with
								// 30 days, first use at T enables it until T + 30 days.
								result = computeExpirationDate(defaultLicenseKey, firstUse).after(new Date());
						}
					}
				}
				featureAllowedCache.put(feature, new Boolean(result));
			}
		}
		return result;
	}

	// True if trial info is stored for the feature.
	public boolean hasStoredTrial(String feature)
	{
		// Also false when the feature's record predates the general trial, because loadTrialInfo
		// returns null for it.
		if (isTrialDisabled()) return false;
		return (loadTrialInfo(feature) != null);
	}

	public boolean isProfessionalFeature(String feature)
	{
		// The feature argument is not examined; only the license category decides.
		boolean result = false;

		if (licenseCategory==LicenseCategory.PROFESSIONAL || licenseCategory==LicenseCategory.PROSUMER || licenseCategory==LicenseCategory.INSTRUCTIONALLAB)
		{
			result = true;
		}

		return result;
	}
	
	
		

	public boolean isFeatureAvailable(String feature)
	{
		// Professional categories need no trial record; otherwise the per-feature trial rules of
		// isFeatureEnabled apply.
		return isProfessionalFeature(feature) || isFeatureEnabled(feature);
	}
	public boolean isExpiredLicense()
	{
		return (licenseCategory==LicenseCategory.EXPIREDLICENSE);
	}
	
	// null feature means general trial
	String getParameterName(String feature)
	{
		// E.g. null gives "trial" and "X" gives "trial_X".
		String name = trialParameterPrefix; 
		if (feature!=null)
		{
			name += "_" + feature;
		}
		return name;
	}
	
	// version,time,checksum
	// checksum = computeChecksum(version,time);
	public void storeTrialInfo(String feature)
	{
		// Nothing is written while the user key's terms disable trials.
		if (isTrialDisabled()) return;
		// don't store if already stored for this or a higher version
		Object [] info = loadTrialInfo(feature);
		if (info!=null)
		{
			String baseVersion = ProgramVersion.getBaseVersion();
			String storedVersion = (String)(info[0]);
			// Keeping an existing record for this or a higher version preserves its first-use
			// time, so repeated calls cannot extend a trial.
			if (baseVersion.compareTo(storedVersion)<=0)
			{
				// already tried out this or a higher version
				return;
			}
		}
		// Both caches must be dropped, or later lookups would keep returning the old record and
		// decision.
		persistentInfoCache.remove(feature);
		featureAllowedCache.remove(feature);
		
		// store version, current time, checksum
		String paramName = getParameterName(feature);
		String version = ProgramVersion.getBaseVersion();
		String time = Long.toString(System.currentTimeMillis());
		String checksum = computeChecksum(version,time);
		// Written in the three-part form that loadTrialInfo splits and checks.
		ComputerConfiguration.storePersistentParameter(paramName, version + "," + time + "," + checksum);
	}

	// Asks whether to start a trial of a Pro feature; returns true if the feature may be used.
	public boolean promptStartTrial(String feature)
	{
		// This method never writes a trial record itself; it only reports whether the feature may
		// be used.
		boolean result = false;
		if (isProfessionalFeature(feature) || hasStoredTrial(feature))
		{
			result = true;
		}
		else
		{
			// With the silent-trial preference set, the feature is allowed without asking.
			if (!MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceKeys.uiProFeaturesSilentlyBeginTrial))
			{
				String buttons [] = 
					{
					"Yes, start trial",
					"No, not yet",
					"Yes, and please don't ask again",
					};
				// The return value is the index of the chosen button, so 0, 1 and 2 line up with
				// YES_OPTION, NO_OPTION and CANCEL_OPTION; closing the dialog returns
				// CLOSED_OPTION and leaves the result false.
				int answer = JOptionPane.showOptionDialog(
					MainFrame.getInstance(),
					"We apologize for the interruption, but we thought you'd like to know...\n\n" +
					"In Personal and Student Editions, the \"Pro\" feature you have just selected\n" +
					"is available only for 30-day trial, beginning with its first use.\n\n" +
					"After the trial period is finished you will have to upgrade\n" +
					"to Professional Edition or Prosumer Edition to continue using this feature.\n\n" +
					"Do you want to begin your 30-day trial of this feature?", 
					"Start trial of Pro feature?", 
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, 
					null, 
					buttons,
					buttons[1]);
				if (answer==JOptionPane.YES_OPTION)
				{
					result = true;
				}
				else if (answer==JOptionPane.CANCEL_OPTION)
				{
					// The third button also allows the feature and turns on the silent-trial
					// preference for later features.
					result = true;
					MainFrame.getInstance().getGUIProperties().setBoolean(PreferenceKeys.uiProFeaturesSilentlyBeginTrial,true);
					JOptionPane.showMessageDialog(MainFrame.getInstance(), "<html>OK, for other Pro features we'll start the trial on first use without bothering you." +
						"<br><br>If you change your mind and want warnings, go to Options > Preferences > Look & Feel" +
						"<br>and remove the checkmark on \"Silently start trials of Pro-only features.\"</html>");
				}
			}
			else
			{
				result = true;
			}
		}
		return result;
	}

	private boolean isTrialDisabled()
	{
		boolean result = false;
		// Case-insensitive search of the user key's terms; while userLicenseKey is null this is
		// always false.
		if (userLicenseKey!=null && userLicenseKey.getTerms()!=null &&
			userLicenseKey.getTerms().toLowerCase().contains("no trials"))
		{
			result = true;
		}
		return result;
	}

}
