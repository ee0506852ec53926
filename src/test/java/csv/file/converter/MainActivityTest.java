/*
 * Runs MainActivity under Robolectric with files written to the emulated storage, and checks the
 * list it builds: which files appear, their order, each card's text, the empty-state message, the
 * intent a tapped card starts, and the cached list shown once the write permission is taken away.
 * Storage permission is either granted before start, so setup scans at once, or granted afterwards
 * through allowWhatItAsks.
 */
package csv.file.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import csv.file.converter.utility.FileUtility;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppCase {

    /**
     * setup() drives the activity through create, start and resume before handing it back.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void grantStorage() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // The user allows the storage permission that the app asks for.
    static void allowWhatItAsks(MainActivity activity) {
        // Reads the request the activity made during setup and answers it with the same request
        // code and names, each marked granted; the shadow application is granted them first so
        // later permission checks agree.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        grantStorage();
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        idle();
    }

    @Test
    public void listsTheCsvFilesSortedByNameOnceStorageMayBeRead() throws Exception {
        File zebra = write(storage("Download/zebra.csv"), "a,b\n1,2\n");
        // 3000 'x' characters give a 3000-byte file, expected on its card as 2KB: 3000 / 1024 ≈
        // 2.93, cut down.
        File apples = write(storage("work/lists/apples.csv"), new String(new char[3000]).replace('\0', 'x'));
        write(storage("Download/notes.txt"), "not a csv");

        MainActivity activity = start();
        // The adapter holds one item more than there are CSV cards, so every count here subtracts
        // one; before permission is given none are listed.
        assertEquals(0, activity.file_list.getAdapter().getItemCount() - 1);
        allowWhatItAsks(activity);

        assertEquals(2, activity.file_list.getAdapter().getItemCount() - 1);
        View first = card(activity.file_list, 0);
        // apples.csv comes first though it lies in a different, deeper folder, as the order goes
        // by file name, not path.
        assertEquals("apples.csv", text(first, R.id.file_name));
        assertEquals(apples.getAbsolutePath(), text(first, R.id.file_path));
        assertEquals("2KB", text(first, R.id.file_size));
        assertEquals("zebra.csv", text(card(activity.file_list, 1), R.id.file_name));
        assertEquals(View.GONE, activity.no_media.getVisibility());
        assertEquals(View.GONE, activity.loading.getVisibility());
        assertEquals(Arrays.asList(apples.getAbsolutePath(), zebra.getAbsolutePath()), FileUtility.getCachedFiles(activity));
    }

    @Test
    public void saysSoWhenThereAreNoCsvFiles() {
        grantStorage();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.no_media.getVisibility());
        assertEquals(0, activity.file_list.getAdapter().getItemCount() - 1);
    }

    @Test
    public void aTappedCardOpensItsCsv() throws Exception {
        File csv = write(storage("data.csv"), "a\n1\n");
        // Granting before start lets setup fill the list without a permission request.
        grantStorage();
        MainActivity activity = start();

        card(activity.file_list, 0).performClick();
        idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CsvConversionsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(csv.getAbsolutePath(), started.getStringExtra("CSV_FILE"));
    }

    @Test
    public void theCachedListLeavesOutFilesDeletedSinceTheLastScan() throws Exception {
        File kept = write(storage("kept.csv"), "a\n");
        File gone = write(storage("gone.csv"), "a\n");
        grantStorage();
        start();
        // The file is deleted after the first scan has cached it, so the second start below must
        // drop it from the cached list.
        assertTrue(gone.delete());

        // Without the permission the screen shows only the last scan.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        assertEquals(1, activity.file_list.getAdapter().getItemCount() - 1);
        assertEquals(kept.getAbsolutePath(), text(card(activity.file_list, 0), R.id.file_path));
    }
}
