/*
 * Describes one selectable map. These are five fixed online entries with ids from 1 to 6, and
 * offline files found in up to three directories from the settings: .map files that pass
 * F.isValidOSMfile and every .sqlitedb file. Two maps are equal when their filename is equal,
 * which lets getMaps drop a file found twice, and maps sort by displayname.
 */
package nl.selriro.wrnpro.locatie;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.instellingen.Settings;

public class WrnProMap implements Comparable<WrnProMap>
{
    public int id;
    public String filename;
    public String displayname;

    /**
     * Incremented before use, so the first file gets 101; it is never reset, so one file's id can
     * differ between getMaps calls.
     */
    private static int uId = 100;

    public WrnProMap(int id, String filename)
    {
        this.id = id;
        // Ids of 100 and up belong to files and get a derived name; fixed maps pass their label as
        // filename and show it unchanged.
        if (id >= 100) displayname = filename2displayname(filename); else displayname = filename;
        this.filename = filename;
    }

    public static ArrayList<WrnProMap> getMaps(Context ctx)
    {
        ArrayList<WrnProMap> maplist = new ArrayList<>();

        //First the fixed maps

        maplist.add(new WrnProMap(1, ctx.getString(R.string.GOOGLE_SAT_MAPS)));
        maplist.add(new WrnProMap(2, ctx.getString(R.string.GOOGLE_ROAD_MAPS)));
        maplist.add(new WrnProMap(3, ctx.getString(R.string.GOOGLE_HYBRID_MAPS)));
        maplist.add(new WrnProMap(5, ctx.getString(R.string.BING_ROAD_MAPS)));
        maplist.add(new WrnProMap(6, ctx.getString(R.string.BING_HYBRID_MAPS)));

        //Second: the maps on the SD card

        ArrayList<WrnProMap> maps = new ArrayList<>();

        Settings settings = new Settings(ctx);
        
        // An empty location setting is skipped.
        if (settings.getMapLocation_0().length() > 0) maps.addAll(getDirMaps(settings.getMapLocation_0()));
        if (settings.getMapLocation_1().length() > 0) maps.addAll(getDirMaps(settings.getMapLocation_1()));
        if (settings.getMapLocation_2().length() > 0) maps.addAll(getDirMaps(settings.getMapLocation_2()));

        //Remove duplicates
        HashSet<WrnProMap> hs = new HashSet<>(maps);
        maps.clear();
        maps.addAll(hs);
        Collections.sort(maps);

        //Add the maps to the list and return
        maplist.addAll(maps);

        return maplist;
    }

    //Get a map directory
    private static ArrayList<WrnProMap> getDirMaps(String directory)
    {
        ArrayList<WrnProMap> list = new ArrayList<>();
        File folder = new File(directory);
        File[] folderList = folder.listFiles();

        if (folderList != null)
        {
            for (File file: folderList)
            {
                String filename = file.toString();
    
                if (filename.endsWith(".map"))
                {
                    //Select the valid OSM files
                    if (F.isValidOSMfile(filename))
                    {
                        // An id is used up only when a map is actually added.
                        list.add(new WrnProMap(++uId, filename));
                    }
                }
                if (filename.endsWith(".sqlitedb"))
                {
                    //Add all the Locus databases
                    list.add(new WrnProMap(++uId, filename));
                }
            }
        }

        return list;
    }

    private String filename2displayname(String filename)
    {
        String displayname;

        if (filename.endsWith(".sqlitedb"))
        {
            // For /sdcard/maps/holland.sqlitedb this gives "holland (Locus)"; a .map file of the
            // same name gives "holland (OSM)".
            displayname = filename.substring(filename.lastIndexOf("/") + 1, filename.lastIndexOf(".sqlitedb"));
            displayname = displayname + " (Locus)";
        }
        else if (filename.endsWith(".map"))
        {
            displayname = filename.substring(filename.lastIndexOf("/") + 1, filename.lastIndexOf(".map"));
            displayname = displayname + " (OSM)";
        }
        else
        {
            displayname = filename;
        }

        return displayname;
    }

    //Take care of the correct sort order
    @Override
    public int compareTo(WrnProMap compareMap)
    {
        // Case-sensitive string order of display names, so two different files with the same
        // display name compare as 0.
        return this.displayname.compareTo(compareMap.displayname);
    }

    //The same file is the same map, whatever its id
    @Override
    public boolean equals(Object o)
    {
        return o instanceof WrnProMap && filename.equals(((WrnProMap) o).filename);
    }

    @Override
    public int hashCode()
    {
        return filename.hashCode();
    }

}
