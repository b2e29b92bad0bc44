package persistence;

import android.location.Location;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.model.RegionPolygon;
import su.zenlebex.client54_deliveio.service.SkatService;

/**
 * Tells whether a fix lies in the region of the current rate. The regions come from the file
 * "rateregions" that the service writes: one RegionPolygon JSON object per line, or "none".
 */
public class RegionTracker {
    private final SkatService service;
    private Map<String, RegionPolygon> polygons = new HashMap<>();
    private String regionId = null;

    public RegionTracker(SkatService service) {
        this.service = service;
    }

    /**
     * Reads the file again. Lines that are not region JSON are skipped. Returns false when the
     * file is missing or cannot be read, and the regions read before are kept then.
     */
    public boolean load() {
        Map<String, RegionPolygon> read = new HashMap<>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(service.openFileInput("rateregions"), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.equals("none"))
                    continue;
                try {
                    RegionPolygon polygon = new RegionPolygon(new JSONObject(line));
                    read.put(String.valueOf(polygon.getId()), polygon);
                } catch (JSONException e) {
                    LogUtils.logDebug("RegionTracker", "skip rate region line: " + line);
                }
            }
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("RegionTracker", "no rate regions file");
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException ignored) {
            }
        }
        polygons = read;
        return true;
    }

    public void refresh() {
        load();
    }

    /**
     * null means the current rate has no region.
     */
    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    /**
     * True when the current rate has a region and that region's polygon is loaded.
     */
    public boolean isReady() {
        return regionId != null && polygons.containsKey(regionId);
    }

    public boolean contains(Location location) {
        RegionPolygon polygon = regionId == null ? null : polygons.get(regionId);
        return polygon != null && polygon.containsPoint(location.getLatitude(), location.getLongitude());
    }
}
