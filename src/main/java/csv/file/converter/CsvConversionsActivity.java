/*
 * Shows one CSV file, either a path handed in as the CSV_FILE extra or a content Uri from the
 * intent's data, and turns its rows into JSON, XML, HTML, TSV, Excel or vCard files. onCreate
 * reads the file, sets csv_key and csv_name, and fills the conversion list; initializeConverter
 * replaces csv_data with parsed rows, and every convert call works on a copy of them. Saved
 * conversions live in shared preferences as a JSON array under CONVERSIONS plus csv_key, so each
 * CSV keeps its own list, which refreshConversionList rereads and reverses. Every lifecycle method
 * calls the ad handler, so onCreate must create it before onStart runs.
 */
package csv.file.converter;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import csv.file.converter.Revenue.Revenue;
import csv.file.converter.Revenue.StartApp;
import csv.file.converter.adapter.ConversionsAdapter;
import csv.file.converter.model.Conversion;
import csv.file.converter.utility.CsvUtility;
import csv.file.converter.utility.DialogUtility;
import csv.file.converter.utility.ExcelUtility;
import csv.file.converter.utility.HtmlUtility;
import csv.file.converter.utility.JsonUtility;
import csv.file.converter.utility.PreferenceUtility;
import csv.file.converter.utility.SortUtility;
import csv.file.converter.utility.TSVUtility;
import csv.file.converter.utility.VcfUtility;
import csv.file.converter.utility.XmlUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One CSV file, opened from the list (CSV_FILE extra) or from another app (a VIEW Uri): converts
 * it with a button for each format and lists what was converted from it, newest first.
 */
public class CsvConversionsActivity extends AppCompatActivity {
    /**
     * Prefix of the preference key: a file opened as /storage/people.csv is saved under
     * "CONVERSIONS_/storage/people.csv", and a Uri under the prefix plus the Uri's full string.
     */
    protected static final String CONVERSIONS = "CONVERSIONS_";

    /**
     * Key under which this CSV's conversions are saved: its path, or the Uri it came in by.
     */
    String csv_key = null;
    // The CSV's name without its extension, the base name of every converted file.
    String csv_name = null;
    /**
     * Parsed rows, header first; until initializeConverter replaces this list, a convert call
     * hands every converter an empty list.
     */
    ArrayList<List<String>> csv_data = new ArrayList<>();
    /**
     * The same list object handed to the adapter in onCreate; refreshConversionList refills it in
     * place instead of assigning a new list.
     */
    ArrayList<Conversion> conversions = new ArrayList<>();
    ConversionsAdapter adapter = null;
    Revenue.AdHandler ad_handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csv_conversions);

        RecyclerView conversion_list = findViewById(R.id.conversion_list);
        conversion_list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ConversionsAdapter(this, conversions);
        conversion_list.setAdapter(adapter);

        StartApp startApp = new StartApp(this, findViewById(R.id.ad_layout));
        startApp.setRevenue(new Revenue());
        ad_handler = startApp.initialize();

        // The path extra wins; the intent's data Uri is used only when the extra is absent.
        String csv_path = getIntent().getStringExtra("CSV_FILE");
        Uri uri = getIntent().getData();
        String file_name;
        if (csv_path != null) {
            csv_key = csv_path;
            file_name = new File(csv_path).getName();
            CsvUtility.getCsvData(this, new File(csv_path));
        } else {
            csv_key = uri.toString();
            file_name = getDisplayName(uri);
            try {
                CsvUtility.getCsvData(this, getContentResolver().openInputStream(uri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                DialogUtility.showDialog(this, getString(R.string.prompt_conversion_failed));
            }
        }
        setTitle(file_name);
        // Only the last extension is dropped: "people.csv" gives "people", "a.b.csv" gives "a.b",
        // and a name with no dot is kept whole.
        csv_name = file_name.contains(".") ? file_name.substring(0, file_name.lastIndexOf(".")) : file_name;
        refreshConversionList();
    }

    // The name another app gives its content Uri, else the Uri's last segment.
    private String getDisplayName(Uri uri) {
        String name = uri.getLastPathSegment();
        // Asks the providing app for its display name column alone.
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    public void initializeConverter(ArrayList<List<String>> csv_data) {
        this.csv_data = csv_data;
    }

    /**
     * Runs the converter of the pressed button on its own copy of the rows, since the JSON, XML
     * and vCard converters take the header row out of the list they are handed.
     */
    public void convert(View button) {
        // Shallow copy: the outer list is new, but each row list is still shared with csv_data.
        ArrayList<List<String>> rows = new ArrayList<>(csv_data);
        switch (button.getId()) {
            case R.id.to_json:
                JsonUtility.createJson(this, csv_name, rows);
                break;
            case R.id.to_xml:
                XmlUtility.createXml(this, csv_name, rows);
                break;
            case R.id.to_html:
                HtmlUtility.createHtml(this, csv_name, rows);
                break;
            case R.id.to_tsv:
                TSVUtility.createTSV(this, csv_name, rows);
                break;
            case R.id.to_excel:
                ExcelUtility.createExcelFile(this, csv_name, rows);
                break;
            case R.id.to_vcf:
                // Option 0 leaves a contact field unmapped; option n is column n-1.
                ArrayList<String> options = new ArrayList<>();
                options.add(getString(R.string.not_mapped));
                // The options come from csv_data, not from the copy, so the header is read before
                // any converter changes the rows; with no data only the unmapped option is
                // offered.
                if (!csv_data.isEmpty()) {
                    // For the header "First Name,Phone,Email" the options are not mapped, First
                    // Name, Phone and Email, so picking option 2 maps Phone.
                    options.addAll(csv_data.get(0));
                }
                VcfUtility.createVcfFile(this, csv_name, rows, options.toArray(new String[0]));
                break;
        }
    }

    public static ArrayList<Conversion> getConvertedFiles(CsvConversionsActivity context) {
        ArrayList<Conversion> conversions = new ArrayList<>();
        try {
            // Reads the array saved under this CSV's key, or "[]" when none is saved yet, and
            // keeps its stored order.
            JSONArray saved = new JSONArray(PreferenceUtility.getStringPrefrence(context, CONVERSIONS + context.csv_key, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                Conversion conversion = new Conversion();
                conversion.CONVERTED_FILE_PATH = saved.getJSONObject(i).getString("path");
                conversion.CONVERTED_FILE_NAME = saved.getJSONObject(i).getString("name");
                conversions.add(conversion);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return conversions;
    }

    /**
     * Overwrites the whole saved array for the context's key with the given list, in its order.
     */
    public static void saveConvertedFiles(CsvConversionsActivity context, ArrayList<Conversion> conversions) {
        JSONArray saved = new JSONArray();
        try {
            for (Conversion conversion : conversions) {
                saved.put(new JSONObject().put("path", conversion.CONVERTED_FILE_PATH).put("name", conversion.CONVERTED_FILE_NAME));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Written even after a failed entry, so the saved array then holds only the entries built
        // before the failure.
        PreferenceUtility.saveStringPrefrence(context, CONVERSIONS + context.csv_key, saved.toString());
    }

    public void refreshConversionList() {
        conversions.clear();
        // Rereads preferences on every call and shows them in reverse of their saved order.
        conversions.addAll(SortUtility.reverseConversions(getConvertedFiles(this)));
        adapter.notifyDataSetChanged();
    }

    /**
     * Drops the saved conversion with this path.
     */
    public void deleteSavedConversion(String file_path) {
        ArrayList<Conversion> saved = getConvertedFiles(this);
        // Walks backward so that removing index i does not shift entries not yet checked; every
        // entry with this path is removed, duplicates included.
        for (int i = saved.size() - 1; i >= 0; i--) {
            if (saved.get(i).CONVERTED_FILE_PATH.equals(file_path)) {
                saved.remove(i);
            }
        }
        // Only preferences change here; the shown list changes once refreshConversionList runs.
        saveConvertedFiles(this, saved);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The handler gets start and resume after the activity's own steps, and pause, stop and
        // destroy before them.
        ad_handler.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ad_handler.onResume();
    }

    @Override
    protected void onPause() {
        ad_handler.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        ad_handler.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ad_handler.onDestroy();
        super.onDestroy();
    }

    // Leaving this screen with back shows the interstitial.
    @Override
    public void onBackPressed() {
        ad_handler.onBackPressed();
        // The interstitial is requested before super.onBackPressed finishes the activity.
        ad_handler.onShowInterstitial();
        super.onBackPressed();
    }
}
