/*
 * Builds chart entries from the PDF files in the user directory whose names begin with an airport
 * code, ignoring case. Any failure, including a null code, is logged and returns the list
 * collected so far, which may be empty.
 */
package org.syrivan.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import org.syrivan.AviationTools;
import org.syrivan.mapindex.MapsRequest.MapInfo;
import org.syrivan.mapindex.MapsRequest.MapList;

/**
 * A class to load local maps
 *
 */
public class LocalMapLoader
{

    /**
     * List users charts
     * @param context The context
     * @param code The code to find (ex. "LFPG")
     * @return The maps
     */
    public static MapList loadUserMaps(Context context, final String code)
    {
        MapList chartsUser = new MapList();
        try {
            // Locale.US keeps lowercasing independent of the device language.
            final String lowerCode = code.toLowerCase(Locale.US); 

            FilenameFilter fileFilter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename)
                {
                    if (filename != null) {
                        String lf = filename.toLowerCase(Locale.US);
                        // Prefix match: the code "LFPG" accepts "lfpg_vac.PDF" but not
                        // "vac_LFPG.pdf".
                        if (lf.startsWith(lowerCode) && lf.endsWith(".pdf")) {
                            return true;
                        }
                    }
                    return false;
                }
            };

            File userDirectory = AviationTools.getInstance(context).getUserDirectory();
            // list() returns null when the directory is missing or unreadable, which leaves the
            // list empty.
            String files[] = userDirectory.list(fileFilter);
            if (files != null) {
                for (String f : files) {
                    MapInfo mi = new MapInfo();
                    mi.setCode(code);
                    mi.setActive(true);
                    mi.setFile(f);
                    // Drops the four-character ".pdf" extension: "LFPG_vac.pdf" becomes "User :
                    // LFPG_vac".
                    mi.setName("User : " + f.substring(0, f.length() - 4));
                    mi.setUrl("");
                    chartsUser.add(mi);
                }
            }
        } catch (Exception e) {
            Log.e("LocalMap", "Error while getting user files : " + e.getMessage());
        }
        return chartsUser; 
    }
}
