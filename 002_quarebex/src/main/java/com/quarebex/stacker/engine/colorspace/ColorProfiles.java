package com.quarebex.stacker.engine.colorspace;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.InputStream;

/**
 * ICC profiles the engine assigns to images that carry none. Java ships only sRGB, linear RGB,
 * CIEXYZ, PYCC and GRAY, so Adobe RGB (1998) is read from the resource AdobeRGB1998.icc next to
 * this class; when that resource is missing or unreadable, sRGB is used instead.
 */
public class ColorProfiles {

	static String ADOBE_RGB_RESOURCE = "AdobeRGB1998.icc";

	private static ICC_Profile adobeRgbProfile = null;

	public static synchronized ICC_Profile adobeRgb() {
		if (adobeRgbProfile == null) {
			try (InputStream is = ColorProfiles.class.getResourceAsStream(ADOBE_RGB_RESOURCE)) {
				if (is != null)
					adobeRgbProfile = ICC_Profile.getInstance(is);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			if (adobeRgbProfile == null) {
				System.out.println("Adobe RGB profile " + ADOBE_RGB_RESOURCE + " not available, using sRGB");
				adobeRgbProfile = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
			}
		}
		return adobeRgbProfile;
	}
}
