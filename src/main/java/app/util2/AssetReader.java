/*
 * Reads a text asset line by line into one string, using the platform default charset and adding
 * '\n' after each line, so any non-empty result ends with a newline. Errors are swallowed:
 * whatever was read before the failure is returned, and a file that cannot be opened gives "".
 */
package app.util2;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class AssetReader {
    public static String readAsset(String filename, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            AssetManager assetManager = context.getResources().getAssets();
            inputStream = assetManager.open(filename, AssetManager.ACCESS_UNKNOWN);
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            String tempString;
            // readLine strips CR and LF, so every line ending comes back as a single '\n'.
            while ((tempString = bufferedReader.readLine()) != null) {
                stringBuilder.append(tempString).append('\n');
            }
        }
        catch (Exception e) {
            e.getMessage();
        }
        finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
            catch (Exception e) {
                e.getMessage();
            }
        }
        return stringBuilder.toString();
    } 
}
