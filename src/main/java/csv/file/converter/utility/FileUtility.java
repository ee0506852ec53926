/*
 * Finds files by extension across device storage on a background task, caches the sorted result
 * list in preferences and hands it to the list adapter. It also offers small helpers for copying,
 * deleting, sizing, naming and media-registering files. ScanStorage fills its list in
 * doInBackground, then in onPostExecute sorts it, publishes it through FileList, writes it with
 * cacheFiles and updates or creates the RecyclerView adapter. cacheFiles and getCachedFiles share
 * two preference keys: a JSON object mapping index keys to paths, and a separate count.
 */
package csv.file.converter.utility;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import csv.file.converter.adapter.FileListAdapter;
import csv.file.converter.cache.FileList;

import eu.amirs.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class FileUtility {
    /**
     * Preference key holding the JSON object that maps "0", "1", ... to absolute paths.
     */
    protected static final String CACHE_FILES = "CACHE_FILES";
    /**
     * Preference key holding how many index keys getCachedFiles reads back.
     */
    protected static final String CACHE_NUMBER_OF_FILES = "CACHE_NUMBER_OF_FILES";
    /**
     * Public Documents directory; getFileName checks name collisions here.
     */
    public static final String STORAGE = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();

    /**
     * Copies in 1024-byte chunks until read returns -1 (or 0). Errors are only printed, not
     * thrown. The finally block closes the output when it was opened and closes the input stream
     * in every case, even if the file could not be opened.
     */
    public static void copyInputStreamToFile(InputStream inputStream, File file) {

        OutputStream outputStream = null;
        try {

            outputStream = new FileOutputStream(file);

            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                inputStream.close();

            } catch (IOException e) {
                e.printStackTrace();

            }

        }
    }

    /**
     * Starts an asynchronous scan and returns at once; the views are updated later on the UI
     * thread by onPostExecute.
     */
    public static void scanStorage(Context context, RecyclerView recyclerView, ProgressBar loading, TextView no_media, String file_extension) {
        new ScanStorage(context, recyclerView, loading, no_media, file_extension).execute();
    }

    /**
     * Rebuilds the list from the last scan without rescanning. It reads keys "0" to count-1 from
     * the stored JSON and keeps only paths whose files still exist, so deleted files drop out.
     * With no cached JSON the result is empty.
     */
    public static ArrayList<String> getCachedFiles(Context context) {
        ArrayList<String> cached_files = new ArrayList<>();

        String cache = PreferenceUtility.getStringPrefrence(context, CACHE_FILES, null);
        int count = PreferenceUtility.getIntegerPrefrence(context, CACHE_NUMBER_OF_FILES, 0);

        if (cache != null) {
            JSON json = new JSON(cache);
            for (int x = 0; x < count; x++)
                if (new File(json.key(String.valueOf(x)).stringValue()).exists())
                    cached_files.add(json.key(String.valueOf(x)).stringValue());

        }

        return cached_files;
    }


    /**
     * Stores the count first, then an alternating key/value array such as ["0", "/a.csv", "1",
     * "/b.csv"]. That array is passed to JSON.dic to form the object that getCachedFiles reads by
     * index key.
     */
    private static void cacheFiles(Context context, ArrayList<String> paths) {

        PreferenceUtility.saveIntegerPrefrence(context, CACHE_NUMBER_OF_FILES, paths.size());
        ArrayList<String> cache = new ArrayList<>();
        for (int x = 0; x < paths.size(); x++) {
            cache.add(String.valueOf(x));
            cache.add(paths.get(x));

        }

        PreferenceUtility.saveStringPrefrence(context, CACHE_FILES, JSON.create(JSON.dic(cache.toArray(new String[cache.size()]))).toString());

    }


    /**
     * Deletes silently; nothing is reported whether or not the file was removed.
     */
    public static void deleteCacheFile(String path) {

        try {
            if (new File(path).exists())
                new File(path).delete();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer-divides the byte count by 1024 first, so files under 1 KB print as "0KB". For
     * example, 500,000 bytes gives 488 and prints "488KB". 1,536,000 bytes gives 1500, which is at
     * least 1024, and prints "1.46MB" with at most two decimals.
     */
    public static String getFileSize(String path) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        long file_length = new File(path).length() / 1024;

        if (file_length >= 1024)
            return df.format((double) file_length / 1024) + "MB";
        else
            return df.format((double) file_length) + "KB";
    }


    /**
     * Returns true only when the file existed and File.delete succeeded; a missing file or an
     * exception gives false.
     */
    public static boolean deleteFile(String path) {

        try {
            if (new File(path).exists())
                return new File(path).delete();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Appends "(1)", "(2)", ... until no file of that name exists in STORAGE. For example, with
     * report.csv and report(1).csv present, "report" and ".csv" yield "report(2).csv". The
     * returned name has no directory.
     */
    public static String getFileName(String name, String extension) {

        String file_name = name;
        int file_number = 1;
        while (new File(STORAGE + "/" + file_name + extension).exists()) {
            file_name = name + "(" + file_number + ")";
            file_number++;
        }
        return file_name + extension;
    }

    /**
     * Inserts a row into the external images table of the media store for the given path and
     * returns the content Uri that insert gives back.
     */
    public static Uri updateMediaDB(Context context, final String path, String MIME_type) {
        long current_time_milli = System.currentTimeMillis();
        // The display name is the text after the last "/", or the whole path if there is none.
        String name = path.substring(path.lastIndexOf("/") + 1);
        File file = new File(path);
        ContentValues values = new ContentValues();
// set the values
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, MIME_type);
        values.put(MediaStore.Images.Media.DATA, path);
        // Media store dates are in seconds, hence the division of the millisecond clock.
        values.put(MediaStore.Images.Media.DATE_ADDED, current_time_milli / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, current_time_milli / 1000);
        // The size is recorded only when the file is on disk.
        if(file.exists())
            values.put(MediaStore.Images.Media.SIZE,file.length());
// request to insert
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


    }


    /**
     * Background scan; its views are touched only in onPreExecute and onPostExecute, which
     * AsyncTask runs on the UI thread.
     */
    public static class ScanStorage extends AsyncTask<String, Integer, String> {

        Context context = null;
        RecyclerView rv = null;
        ProgressBar loading = null;
        TextView no_media = null;
        String suffix = null;

        /**
         * Filled on the worker thread and read in onPostExecute after doInBackground has finished.
         */
        ArrayList<String> files = new ArrayList<>();

        public ScanStorage(Context context, RecyclerView rv, ProgressBar loading, TextView no_media, String suffix) {
            this.context = context;
            this.rv = rv;
            this.loading = loading;
            this.no_media = no_media;
            this.suffix = suffix;
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner and hides the empty message while scanning.
            loading.setVisibility(View.VISIBLE);
            no_media.setVisibility(View.INVISIBLE);


        }


        /**
         * Walks external storage recursively, with TrueFileFilter admitting every subdirectory,
         * and collects absolute paths whose names end with suffix. It then repeats the walk on the
         * first SD card path, if there is one. The return value is always null; results go to
         * files.
         */
        protected String doInBackground(String... uri) {
            Iterator<File> fileIterator = FileUtils.iterateFiles(Environment.getExternalStorageDirectory(), FileFilterUtils.suffixFileFilter(suffix), TrueFileFilter.INSTANCE);

            while (fileIterator.hasNext()) {
                files.add(fileIterator.next().getAbsolutePath());
            }


            ArrayList<String> sd_card = SdCardUtility.getSdCardPaths(context);
            String media = null;
            if (sd_card.size() > 0) {
                media = sd_card.get(0);
            }
            if (media != null) {

                Iterator<File> fileIterator1 = FileUtils.iterateFiles(new File(media), FileFilterUtils.suffixFileFilter(suffix), TrueFileFilter.INSTANCE);

                while (fileIterator1.hasNext()) {
                    files.add(fileIterator1.next().getAbsolutePath());
                }
            }


            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            loading.setVisibility(View.GONE);

            // The empty message is shown only when neither walk found anything.
            if (files.size() > 0)
                no_media.setVisibility(View.GONE);

            else
                no_media.setVisibility(View.VISIBLE);

            files = SortUtility.sortFilesByName(files);

            // Publishes the sorted list through the FileList singleton.
            FileList.instance().file_list = files;

            // Caches on every scan so that getCachedFiles can restore this list later.
            cacheFiles(context, files);


            // Reuses an existing adapter by swapping its data, or otherwise creates one. The cast
            // expects any adapter already on rv to be a FileListAdapter.
            if (rv.getAdapter() != null) {
                FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
                adapter.setFiles(files);

                adapter.notifyDataSetChanged();

            } else {
                FileListAdapter adapter = new FileListAdapter(context, files);
                rv.setAdapter(adapter);

            }

        }

    }
}
