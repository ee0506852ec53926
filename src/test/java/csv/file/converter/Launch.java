package csv.file.converter;

import android.view.View;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app under Robolectric on the CSV files of a folder (-Dcsv.folder=...), copied onto
 * the emulated storage, and prints what the screen shows. It is run by name only (README).
 */
public class Launch extends AppCase {

    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("csv.folder", ".")).getAbsoluteFile();
        FileUtils.copyDirectory(folder, storage(folder.getName()));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.allowWhatItAsks(activity);

        System.out.println("== " + activity.getTitle());
        if (activity.no_media.getVisibility() == View.VISIBLE) {
            System.out.println(activity.no_media.getText());
        }
        for (int i = 0; i < activity.file_list.getAdapter().getItemCount() - 1; i++) {
            View card = card(activity.file_list, i);
            System.out.println(text(card, R.id.file_name) + "  " + text(card, R.id.file_size) + "  " + text(card, R.id.file_path));
        }
    }
}
