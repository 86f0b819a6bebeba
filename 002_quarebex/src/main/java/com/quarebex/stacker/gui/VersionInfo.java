package com.quarebex.stacker.gui;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

public class VersionInfo {


    private static String releaseVersion = "1.04";
    private static String apiVersion = "1.0";


    private static String buildTag = "$Name: T2026-05-04-0750 $";


    private static int[] expiryDate = null;

    private static boolean environmentChecked = false;


    /**
     * Returns a concatenation of version string + " Build " + build date
     *
     * @return the version string
     */
    public static String getVersionString()
    {
        if (!environmentChecked) {
            if (MainFrame.getApplicationRootDirectory().getAbsolutePath().contains("EclipseWorkspace") && !buildTag.contains("Unknown")) {
                JOptionPane.showMessageDialog(MainFrame.getInstance(), "VersionNumber: the Eclipse testing version should always include \"Unknown\"", "Problem with Version Number", JOptionPane.ERROR_MESSAGE);
            }
            environmentChecked = true;
        }
        String version = releaseVersion;
        version += " Build " + getBuildDate();
        if (expiryDate != null) {
            version += " Expires " + expiryDate[0] + "-" + expiryDate[1] + "-" + expiryDate[2];
        }
        return version;
    }


    /**
     * Extracts the build date from the "$Name: ... $" build tag.
     */
    public static String getBuildDate()
    {
        return buildTag.substring(7, buildTag.lastIndexOf("$") - 1);
    }

    /**
     * Returns the current software API (application programming interface) version number
     *
     * @return the current software API (application programming interface) version number
     */
    public static String getApiVersion()
    {
        return apiVersion;
    }


    /**
     * Returns a date object corresponding to the expiration date, or null
     * if none is set.
     *
     * @return a date object corresponding to the expiration date,  null
     *         if none is set.
     */
    public static Date getExpiryDate()
    {
        Date date = null;
        if (expiryDate != null) {
            date = new GregorianCalendar(expiryDate[0], expiryDate[1] - 1, expiryDate[2]).getTime();
        }
        return date;
    }


    public static String getVersionLabel()
    {
        return "Version " + getVersionString();
    }


}
