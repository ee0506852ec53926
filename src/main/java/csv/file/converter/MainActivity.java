/*
 * Lists the CSV files FileUtility has cached, then checks storage permission and, once it is
 * granted, has FileUtility scan storage for ".csv" files using the list, the spinner and the
 * empty-state label. Each lifecycle method calls the ad handler, which onCreate must therefore
 * create first.
 */
package csv.file.converter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;
import android.widget.TextView;

import csv.file.converter.Revenue.Revenue;
import csv.file.converter.Revenue.StartApp;
import csv.file.converter.adapter.FileListAdapter;
import csv.file.converter.utility.FileUtility;

/**
 * The start: lists the CSV files of the last scan, then scans the storage again once it may be
 * read.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult; results carrying any other code are ignored.
     */
    static final int REQUEST_STORAGE = 1;

    RecyclerView file_list = null;
    ProgressBar loading = null;
    TextView no_media = null;
    Revenue.AdHandler ad_handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        file_list = findViewById(R.id.file_list);
        loading = findViewById(R.id.loading);
        no_media = findViewById(R.id.no_media);
        file_list.setLayoutManager(new LinearLayoutManager(this));
        // The cached list shows at once, before any scan has run.
        file_list.setAdapter(new FileListAdapter(this, FileUtility.getCachedFiles(this)));

        StartApp startApp = new StartApp(this, findViewById(R.id.ad_layout));
        startApp.setRevenue(new Revenue());
        ad_handler = startApp.initialize();

        // Only write permission is checked; when it is already held the scan starts right away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            scanStorage();
        } else {
            // Read is requested first, so grantResults[0] below holds the read result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, so a granted read starts the scan even if write is
        // refused; an empty result, as from a cancelled request, starts nothing.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scanStorage();
        }
    }

    void scanStorage() {
        // The three views go to FileUtility together with the ".csv" extension that filters the
        // scan.
        FileUtility.scanStorage(this, file_list, loading, no_media, ".csv");
    }

    @Override
    protected void onStart() {
        super.onStart();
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

    @Override
    public void onBackPressed() {
        ad_handler.onBackPressed();
        super.onBackPressed();
    }
}
