/*
 * Decides which license key governs the application and whether a global trial or per-feature
 * trials are running. initialize() must run first: it screens the user key file, loads the global
 * trial record, loads the user, application and default keys, makes the first relevant one active,
 * and sets licenseCategory, which the isExpired, isLicensed and isProfessionalFeature queries only
 * read. Trial records are persistent parameters of the form version,start-millis,checksum, named
 * by trialKeyFor, cached in trialInfoCache and written by storeTrialInfo.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.GuiProperties;
import com.quarebex.util.Hashing;
import com.quarebex.util.LicenseKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JOptionPane;

public class LicenseManager {
	//These strings are used to identify license keys that are no longer valid and should be deleted.
	static String trialKeyPrefix="trial";
	static String[] invalidKeyHashes={
		"8046abd2b13a7339a7da6e200b40f29ced81a670f1a41c",
		"851c013b3bd49967be9f5c25d0b3526ff66a094bf5938d"};
	static String[] knownKeyHashes={
		"2294bf0fae3ad746a592f2cf05b82ee2d8a24c5d72c326",
		"a198b01052d1594220ed97181634d027eb242d0443eb18",
		"743a38196228662ade728009b0a7ee73ade1df5fb34be3",
		"7bd6ae05970b114d6db8c9d04e3c65e84216f04e893b28",
		"2c91c5361837cfe3f7a50edec3945ae3deadf165f63e8c",
	};
	LicenseKey userLicense; //the license that the user installed
	LicenseKey applicationLicense; //the license installed with the application
	LicenseKey defaultLicense; //the default license shipped with the app
	LicenseKey activeLicense;//the one in force now

	Date expirationDate;
	/**
	 * trialInfoFound means a global record parsed into three fields, and trialInfoValid means its
	 * checksum matched. trialActive is set by updateTrialStatus.
	 */
	boolean trialInfoFound,trialInfoValid,trialActive;
	String trialVersion;
	/**
	 * Start of the global trial in milliseconds. Every day-count expiration is measured from it,
	 * and feature records older than it are discarded.
	 */
	long trialTimestamp;
	
enum LicenseCategory{UNKNOWN,EXPIREDLICENSE,TRIAL,STUDENT,PERSONAL,PROFESSIONAL,
		INSTRUCTIONALLAB,PROSUMER,PROMOTIONAL}

	LicenseCategory licenseCategory;

	/**
	 * storeTrialInfo and readTrialInfo must hash the same two fields, or stored records would read
	 * back as invalid.
	 */
	private String computeChecksum(String trialVersion,String trialTimestamp){
		return Hashing.hash("Z"+trialVersion+"S"+trialTimestamp+"salt");
	}
	// use this when the trial info that is in persistent storage is no longer valid
	private void resetTrialInfo(){
		// A cached null makes readTrialInfo(null) report no record, so storeTrialInfo writes a
		// fresh one with the current version and time. It then drops this cache entry, so the next
		// read parses the new value.
		trialInfoCache.put(null, null);
		storeTrialInfo(null);
	}
	/**
	 * Shared by all instances; it only limits the diagnostic output below to once per key.
	 */
	static Vector<LicenseKey>relevantLicenses=new Vector<LicenseKey>();
	/**
	 * A key is relevant when it is valid and processed, and either has no expiration or expires
	 * after now. A null or invalid key returns false without logging.
	 */
	public boolean isLicenseRelevant(LicenseKey key){
		boolean retval=false;
		if((key!=null)&&key.isValid()){
			String keyId=key.getId();
			String shortId=keyId.substring(0,Math.min(keyId.length(),40));
			boolean processedKey=key.isProcessed();
			boolean notTime=true;
			Date expirationDate=getLicenseExpiration(key);
			if(expirationDate!=null){
				notTime=expirationDate.after(new Date());
			}
			retval=processedKey&&notTime;
			if(!relevantLicenses.contains(key)){
				relevantLicenses.add(key);
				System.out.println("license "+shortId+" expires on "+expirationDate);
				System.out.println("now = "+new Date());
				System.out.println("relevant = "+retval);
			}
		}
		return retval;
	}
	public Date getLicenseExpiration(LicenseKey key){
		return computeExpiration(key,trialTimestamp);
	}
	/**
	 * Returns null when the key states no expiration, and the key's own date when that parses.
	 * Otherwise the text is read as a day count from the given start: "30 days from first use"
	 * with start T gives T+2,592,000,000 ms. Text without that phrase first shows an error and
	 * sets stacking mode 1.
	 */
	public Date computeExpiration(LicenseKey key,long trialTimestamp){
		Date expirationDate=null;
		String expiration=key.getExpiration();
		if(expiration!=null){
			expirationDate=key.getExpirationDate();
			if(expirationDate==null){
				if(!expiration.contains("days from first use")){
					JOptionPane.showMessageDialog(MainFrame.getInstance(), "Default license key has improper expiration: "+expiration, "Default License Key Missing", JOptionPane.ERROR_MESSAGE);
					MainFrame.setStackingMode(1);
				}
				long days=Long.parseLong(expiration.substring(0,expiration.indexOf("days")).trim());
				long expirationMiliseconds=trialTimestamp+days*24*60*60*1000;
				expirationDate=new Date(expirationMiliseconds);
			}
		}
		return expirationDate;
	}
	/**
	 * Counts whole days, truncated: 36 hours left gives 1, and a past expiration gives zero or
	 * less. The key must have an expiration.
	 */
	public int daysRemaining(LicenseKey key){
		long now=System.currentTimeMillis();
		long remaining=getLicenseExpiration(key).getTime()-now;
		return (int)(remaining/(24L*60L*60L*1000L));
	}

	// Loads the global trial info, resetting it when it is missing,
	// invalid or recorded by an older version.
	void loadTrialInfo(){
		Object[] trial=readTrialInfo(null);
		// check for invalid 1.0.000 builds
		if((trial!=null)&&((String)trial[0]).startsWith("1.0.000"))
			resetTrialInfo();
		// reset a valid trial older than 365 days when the prefs file is missing or also older
		long minusTime=System.currentTimeMillis()-(365L*24*60*60*1000);
		File prefFile=MainFrame.getGUIPropertiesFile();
		boolean hasPrefFile=prefFile.exists();
		// True only when the prefs file exists and was last modified more than 365 days
		// (31,536,000,000 ms) ago.
		boolean prefsUpdated=hasPrefFile&&prefFile.lastModified()<minusTime;
		if(trial!=null&&trial[2]!=null){
			if((Long)trial[1]<minusTime&&(!hasPrefFile||prefsUpdated))
				resetTrialInfo();
		}

		
		// Runs at most two passes. The first pass writes a fresh record when none exists or when
		// the stored version compares lower than the current one, and the second pass re-reads it.
		// A record with a bad checksum is not rewritten, so it stays invalid through both passes.
		for(int pass=1;pass<=2;pass++){
			trialInfoFound=false;
			trialInfoValid=false;
			trial=readTrialInfo(null);
			if(trial!=null){
				trialInfoFound=true;
				trialVersion=(String)trial[0];
				trialTimestamp=(Long)trial[1];
				if(trial[2]!=null){
					trialInfoValid=true;
				}
			}
			if(trialInfoFound==false){
				resetTrialInfo();
			} else {
				if(trialInfoValid){
					if(Version.getVersionNumber().compareTo(trialVersion)>0){
						resetTrialInfo();
					}
				}
			}
			if(trialInfoValid){
				break;
			}
		}

	}
	// do this after loading trial info, to discover if the trial is actually expired or not	
	void updateTrialStatus(){
		// The global trial is active while the latest of these expirations lies in the future:
		// the default license counted from the trial start, and any valid
		// "Professional Trial" user or application license.
		// Feature-specific trial info is handled by hasFeatureAccess() and isTrialStarted().
		trialActive=false;
		if(trialInfoValid){
			Date maxExpiration=getLicenseExpiration(defaultLicense);
			if(userLicense!=null&&userLicense.isValid()&&userLicense.getLicenseType().contains("Professional Trial")){
				// the user license is a Professional Trial; a missing expiration counts as still running
				Date userExpiration=getLicenseExpiration(userLicense);
				if(userExpiration==null)
					userExpiration=new Date(System.currentTimeMillis()+1000000L);
				if(userExpiration.after(maxExpiration)){
					maxExpiration=userExpiration;
				}
			}
			if(applicationLicense!=null&&applicationLicense.isValid()&&applicationLicense.getLicenseType().contains("Professional Trial")){
				// the application license is a Professional Trial; a missing expiration counts as still running
				Date applicationExpiration=getLicenseExpiration(applicationLicense);
				if(applicationExpiration==null)
					applicationExpiration=new Date(System.currentTimeMillis()+1000000L);
				if(applicationExpiration.after(maxExpiration)){
					maxExpiration=applicationExpiration;
				}
			}
			// The result is stored, so hasFeatureAccess sees the status from the last call, not
			// from a fresh clock reading.
			trialActive=maxExpiration.after(new Date());
		} else {
			System.out.println("Current trial information exists but is not valid.");
		}
	}
// 1) read from preferences - parse, put in cache HashMap
// 2) storeTrialInfo writes to prefs.
// 3) return the cached value						
	HashMap<String,Object[]>trialInfoCache=new HashMap<String,Object[]>();
	/**
	 * Returns {version, start time as Long, checksum or null} for trialName, where null means the
	 * global trial, and parses storage only on a cache miss. Missing or malformed records are
	 * cached as null, and so are feature records older than the global start. Under a "no trials"
	 * license it returns null without caching.
	 */
	Object[]readTrialInfo(String trialName){
		Object[] trialInfo=null;
		// for computers to not have trials:
		if(hasNoTrials())
			return null;
		if(trialInfoCache.containsKey(trialName)){
			trialInfo=trialInfoCache.get(trialName);
		}else {
			String trialKey=trialKeyFor(trialName);
			String trial=ComputerConfiguration.getPersistentParameter(trialKey);
			if(trial!=null){
				System.out.println(trialKey+".info="+trial);
				String[] tok=trial.split(",");
				if(tok.length==3){
					String version=tok[0];
					// Kept when the time field is not a number, so the age checks treat such a
					// record as very old.
					long timestamp=-999999999999999L;
					try {
						timestamp=Long.parseLong(tok[1]);
					}catch(NumberFormatException e){
						//leave -9999..
					}
					trialInfo=new Object[3];
					trialInfo[0]=version;
					trialInfo[1]=new Long(timestamp);
					// "OK" is accepted in place of the checksum
					if(tok[2].equals(computeChecksum(tok[0],tok[1]))||tok[2].equals("OK")){
						trialInfo[2]=tok[2];
						if(trialName!=null){
							// Depends on loadTrialInfo having set trialTimestamp first.
							if(timestamp< trialTimestamp){
								trialInfo=null;
							}
						}
					}else{
						// The version and time are kept, but the null third field marks the record
						// as invalid to callers.
						trialInfo[2]=null;
						System.out.println("Trial info invalid: "+trialKey+"="+trial);
					}
				}
			}	
			trialInfoCache.put(trialName, trialInfo);
		}
		
		return trialInfo;
	}
	/**
	 * Unless the invalidLicenseHandling preference is "suppress" (in any case), deletes the user
	 * key file when its text contains any entry of invalidKeyHashes. The removed text is shown in
	 * a warning.
	 */
	private void removeInvalidLicenseKey(){
		//get the licensekeyfile -- read its contents 
		GuiProperties prefs=MainFrame.staticLoadGUIProperties();
		String invalidHandling=prefs.getProperty(PreferenceDefaults.invalidLicenseHandling);
		if((invalidHandling!=null)&&invalidHandling.equalsIgnoreCase("suppress")){
			return;
		}
		File invalidKeyFile=MainFrame.getLicenseKeyFile();
		if(invalidKeyFile.exists()&&invalidKeyFile.canRead()){
			StringBuffer invalidKeyTextBuffer=new StringBuffer();
			try{
				FileReader fileReader=null;
				fileReader=new FileReader(invalidKeyFile);
				BufferedReader inputFile=new BufferedReader(fileReader);
				String lineFromFile;
				while ((lineFromFile = inputFile.readLine()) != null) {
					invalidKeyTextBuffer.append(lineFromFile);
					invalidKeyTextBuffer.append("\n");
				}
				inputFile.close();
			} catch (Exception ex) {				
				ex.printStackTrace();
		    }
			// do we recognize this license key as no longer valid 
			String keyText=invalidKeyTextBuffer.toString();
			
				for(String hash:invalidKeyHashes){
					if(keyText.contains(hash)){
						// delete the file and complain
						invalidKeyFile.delete();
						System.out.println("Invalid key deleted.");
						JOptionPane.showMessageDialog(null,"The following license key is no longer valid and is being deleted:\n\n"+keyText, "Invalid key",JOptionPane.WARNING_MESSAGE);
					}
				}			
		}
			
	}
	
	/**
	 * Order matters: the user key file is screened before it is loaded, and trial info is loaded
	 * before relevance checks, because day-count expirations need trialTimestamp.
	 */
	public void initialize(){
		//step one: read the user's stored key -- if invalid, remove it
		removeInvalidLicenseKey();
		//set up the trial info
		loadTrialInfo();
		//create the user's license
		userLicense=new LicenseKey();
		userLicense.setVersion(Version.getVersion());
		userLicense.load(MainFrame.getLicenseKeyFile());
		//create the application's license
		applicationLicense=new LicenseKey();
		applicationLicense.setVersion(Version.getVersion());
		applicationLicense.load(MainFrame.getApplicationLicenseKeyFile());
		//create the default license
		defaultLicense=new LicenseKey();
		defaultLicense.setVersion(Version.getVersion());
		defaultLicense.loadResource("DefaultLicenseKey.txt");
		if(!defaultLicense.isValid()){
			JOptionPane.showMessageDialog(MainFrame.getInstance(), "Software installation error -- default license key is missing or invalid.", "Default License Key Missing", JOptionPane.ERROR_MESSAGE);
			MainFrame.setStackingMode(1);
		}
		// step two: determine which key is the active keY.  the user's. if not, then the app's. if not that, then the default.
		if(isLicenseRelevant(userLicense)){
			activeLicense=userLicense;
		} else if(isLicenseRelevant(applicationLicense)){
			activeLicense=applicationLicense;
		} else {
			activeLicense=defaultLicense;
		}
		updateTrialStatus();

		// step three: determine the license category
		licenseCategory=LicenseCategory.EXPIREDLICENSE;
		if(trialActive)
			licenseCategory=LicenseCategory.TRIAL;
		if(isLicenseRelevant(activeLicense))
			licenseCategory=getLicenseCategory(activeLicense);
		String activeDescription="default";
		if(activeLicense==userLicense)
			activeDescription="user-installed";
		if(activeLicense==applicationLicense)
			activeDescription="application-installed";
		System.out.println("Using "+activeDescription+" license key");
		System.out.println("License category = "+licenseCategory);
		System.out.println("ID = "+getActiveLicense().getId().substring(0,40));

	}
	/**
	 * Later checks override earlier ones. "Professional Trial" also matches "Professional" but
	 * ends as TRIAL. Plain Professional gives PROFESSIONAL only when the active key is not the
	 * default; otherwise the result stays UNKNOWN.
	 */
	public LicenseCategory getLicenseCategory(LicenseKey key){
		LicenseCategory licenseCategory=LicenseCategory.UNKNOWN;
		String product=key.getLicenseType();
		if(product.startsWith("Student"))licenseCategory=LicenseCategory.STUDENT;
		if(product.startsWith("Personal"))licenseCategory=LicenseCategory.PERSONAL;
		if(product.startsWith("Prosumer"))licenseCategory=LicenseCategory.PROSUMER;
		if(product.startsWith("Professional") && activeLicense!=defaultLicense)licenseCategory=LicenseCategory.PROFESSIONAL;
		if(product.startsWith("Professional Trial"))licenseCategory=LicenseCategory.TRIAL;
		if(product.startsWith("Instructional Lab"))licenseCategory=LicenseCategory.INSTRUCTIONALLAB;
		if(product.startsWith("Promotional"))licenseCategory=LicenseCategory.PROMOTIONAL;

		return licenseCategory;
	}
	/**
	 * Appends the valid application key, then the valid user key, then the default key only when
	 * it is active. The result is empty if none of these apply.
	 */
	public String describeLicenses(){
		String shortDescription="";
		if((applicationLicense!=null)&&applicationLicense.isValid()){
			shortDescription+=describeLicense(applicationLicense);
		}
		if((userLicense!=null)&&userLicense.isValid()){
			shortDescription+=describeLicense(userLicense);
		}
		if(activeLicense==defaultLicense){
			shortDescription+=describeLicense(defaultLicense);
		}
		return shortDescription;

	}
	private String describeLicense(LicenseKey key){
		String description="";
		String type=key.getLicenseType();
		String user=key.getLicensee();
		if("Professional Trial".equals(type)&&"Trial Version".equals(user)){
			description+="Trial Version\n";
		}else{
			description+="License type: "+type+"\n";
			description+="Licensed to: "+user+"\n";
		}
		String specialTerms=key.getSpecialTerms();
		if(specialTerms!=null)
			description+="Special terms: "+specialTerms+"\n";
		Date expirationDate=getLicenseExpiration(key);
		if(isLicenseRelevant(key)){//relevant licenses
			if(expirationDate==null){
				description+="This license does not expire.\n";
			}else{
				description+="This license expires on "+expirationDate+"\n";
				long now=System.currentTimeMillis();
				// Integer division floors the result, hence the "+": 2.5 days left prints "2+
				// days".
				long daysLeft=(expirationDate.getTime()-now)/(1000L*60*60*24);
				description+="Time left: "+daysLeft+"+ days\n";
			}
		} else {//irrelevant (expired)
			description+="This license expired on "+expirationDate+"\n";
		}
		description+="\n";
		return description;
	}
	public LicenseKey getActiveLicense(){
		return activeLicense;
	}
	public LicenseKey getDefaultLicense(){
		return defaultLicense;
	}
	public LicenseKey getUserLicense(){
		return userLicense;
	}
	public LicenseKey getApplicationLicense(){
		return applicationLicense;
	}
	/**
	 * These status queries read only licenseCategory, so they mean something only after
	 * initialize.
	 */
	public boolean isExpired(){
		boolean retval=false;
		if(licenseCategory==LicenseCategory.EXPIREDLICENSE){
			retval=true;
		}
		return retval;
	}
	public boolean isLicensed(){
		boolean retval=false;
		if(licenseCategory!=LicenseCategory.EXPIREDLICENSE){
			retval=true;
		}
		return retval;
	}
	public boolean isLicensedNow(){
		return isLicensed();
	}
	/**
	 * storeTrialInfo removes a feature's entry, so its next check is recomputed.
	 */
	HashMap<String,Boolean> featureTrialCache=new HashMap<String,Boolean>();
	/**
	 * Returns false under "no trials" and true while the global trial runs. Otherwise access is
	 * granted when the feature has no record, or when its record comes from an older version. A
	 * valid record grants access until the default key's day count from the feature's start has
	 * passed, e.g. 30 days after start F. A record with a bad checksum denies access.
	 */
	public boolean hasFeatureAccess(String feature){
		boolean hasAccess=false;
		if(hasNoTrials())
			return hasAccess;
		if(trialActive){
			hasAccess=true;
		// trial is not active		
		} else {
			
				if(featureTrialCache.containsKey(feature)){
					hasAccess=featureTrialCache.get(feature);
				}else{
					Object[]featureTrial=readTrialInfo(feature);
					if(featureTrial==null){
						// no trial has ever been started for this feature
						hasAccess=true; 
					} else {
						if(((String)featureTrial[0]).compareTo(Version.getVersionNumber())<0){
							hasAccess=true;
						} else {
							long fTime=(Long)featureTrial[1];
							if(featureTrial[2]!=null){
								hasAccess=computeExpiration(defaultLicense,fTime).after(new Date());
							}
						}
					}
					featureTrialCache.put(feature,new Boolean(hasAccess));
				}		
			}

		return hasAccess;		
	}
	/**
	 * A record with a failed checksum still counts as started.
	 */
	public boolean isTrialStarted(String feature){
		if(hasNoTrials())
			return false;
		boolean started=false;
		Object[]featureTrial=readTrialInfo(feature);
		if(featureTrial!=null)
			started=true;
		return started;
	}
	/**
	 * Depends only on the license category, not on the feature passed in.
	 */
	public boolean isProfessionalFeature(String feature){
		boolean proFeature=false;
		if((licenseCategory==LicenseCategory.PROFESSIONAL)||(licenseCategory==LicenseCategory.PROSUMER)||(licenseCategory==LicenseCategory.INSTRUCTIONALLAB))
			proFeature=true;
		return proFeature;
	}
	public boolean isFeatureUnlocked(String feature){
		boolean retval=isProfessionalFeature(feature)||hasFeatureAccess(feature);
		return retval;
		
	}
	public boolean isExpiredLicense(){
		return licenseCategory==LicenseCategory.EXPIREDLICENSE;
	}
	/**
	 * "trial" names the global record; a feature's record is "trial_" followed by its name.
	 */
	String trialKeyFor(String trialName){
		String trialKey=trialKeyPrefix;
		if(trialName!=null)
			trialKey+="_"+trialName;
		return trialKey;
	}
	/**
	 * Writes only when no record exists or the stored version is older, so an existing trial's
	 * start is never moved within the same version.
	 */
	public void storeTrialInfo(String trialName){
		if(hasNoTrials())
			return;
		Object[] trial=readTrialInfo(trialName);
		boolean modify=(trial==null);
		if(!modify){
			String trialVersion=(String)trial[0];
			if(Version.getVersionNumber().compareTo(trialVersion)>0)
				modify=true;
		}
		if(modify){
			// Clears both caches so the next read parses the value written below.
			trialInfoCache.remove(trialName);
			featureTrialCache.remove(trialName);
			String trialKey=trialKeyFor(trialName);
			String trialV=Version.getVersionNumber();
			String trialT=""+System.currentTimeMillis();
			String checkSum=computeChecksum(trialV,trialT);
			ComputerConfiguration.storePersistentParameter(trialKey,trialV+","+trialT+","+checkSum);
		}
	}
	/**
	 * Returns true without asking when the feature counts as professional, its trial has started,
	 * or the silent-start preference is set. Otherwise the first option returns true, and the
	 * third returns true and sets that preference. The default second option, or closing the
	 * dialog, returns false. No trial record is written here.
	 */
	public boolean confirmTrialStart(String feature){
		boolean startTrial=false;
		if(!isProfessionalFeature(feature)&&!isTrialStarted(feature)){
			if(!MainFrame.getInstance().getGUIProperties().getBooleanProperty(PreferenceDefaults.proFeaturesSilentlyBeginTrial)){
				Object[] options={"Yes, start trial","No, not yet","Yes, and please don't ask again"};
				int clicked=JOptionPane.showOptionDialog(MainFrame.getInstance(), "We apologize for the interruption, but we thought you'd like to know...\n\n"
						+"In Personal and Student Editions, the \"Pro\" feature you have just selected\n"
						+"is available only for 30-day trial, beginning with its first use.\n\n"
						+"After the trial period is finished you will have to upgrade\n"
						+"to Professional Edition or Prosumer Edition to continue using this feature.\n\n"
						+"Do you want to begin your 30-day trial of this feature?", "Start trial of Pro feature?", 
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if(clicked==0)startTrial=true;
				if(clicked==2){
					startTrial=true;
					MainFrame.getInstance().getGUIProperties().setBooleanProperty(PreferenceDefaults.proFeaturesSilentlyBeginTrial, true);
					JOptionPane.showMessageDialog(MainFrame.getInstance(),"<html>OK, for other Pro features we'll start the trial on first use without bothering you.<br><br>If you change your mind and want warnings, go to Options > Preferences > Look & Feel<br>and remove the checkmark on \"Silently start trials of Pro-only features.\"</html>");
				}
			}else{
				startTrial=true;
			}
		}else{
			startTrial=true;
		}
		return startTrial;
	}
	// true when the user license's special terms say "no trials"
	private boolean hasNoTrials(){
		boolean noTrials=false;
		if(userLicense!=null
				&&userLicense.getSpecialTerms()!=null
				&&userLicense.getSpecialTerms().toLowerCase().contains("no trials")){
			noTrials=true;
		}
		return noTrials;
	}

}
