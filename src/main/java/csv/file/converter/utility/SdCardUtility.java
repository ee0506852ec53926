/*
 * Finds storage roots other than primary external storage by cutting each app-specific external
 * files directory at "/Android/data". Callers get an empty list when no other volume is mounted or
 * the lookup throws.
 */
package csv.file.converter.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/* contains methods that are related to sd card */
public class SdCardUtility {

    private SdCardUtility() {

    }

    public static ArrayList<String> getSdCardPaths(Context context) {

        ArrayList<String> sdCardPaths = new ArrayList<>();

        try {
            for (File file : context.getExternalFilesDirs(null)) {
                if (file != null && file.toString().contains("/Android/data")) {
                    // storage root is the part before the app specific directory
                    String path = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("/Android/data"));
                    // The primary volume also has such a directory, so its root is dropped here,
                    // leaving only roots like "/storage/XXXX-XXXX".
                    if (!path.equals(Environment.getExternalStorageDirectory().toString())) {
                        sdCardPaths.add(path);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sdCardPaths;
    }
}
