/*
 * Parses a CSV source into rows of strings off the main thread and hands the result to
 * CsvConversionsActivity.initializeConverter. Either entry point builds a GetCsvData task around a
 * file or a stream and starts it. onPreExecute shows a horizontal progress dialog, doInBackground
 * fills csv_data row by row, and onPostExecute closes the dialog and passes csv_data on.
 */
package csv.file.converter.utility;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import csv.file.converter.CsvConversionsActivity;
import csv.file.converter.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvUtility {

    public static void getCsvData(CsvConversionsActivity context, File csv_file) {
        GetCsvData csvData = new GetCsvData(context, csv_file);
        csvData.execute();
    }

    public static void getCsvData(CsvConversionsActivity context, InputStream inputStream) {
        GetCsvData csvData = new GetCsvData(context, inputStream);
        csvData.execute();
    }

    /**
     * Each instance is set up with one source: the File constructor leaves the stream null and the
     * stream constructor leaves the file null, and doInBackground picks its branch from whether
     * the stream is null.
     */
    public static class GetCsvData extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;
        CsvConversionsActivity context = null;
        File csv_file_path = null;
        InputStream csv_file_inputStream = null;
        ArrayList<List<String>> csv_data = new ArrayList<>();

        public GetCsvData(CsvConversionsActivity context, File csv_file_path) {
            this.context = context;
            this.csv_file_path = csv_file_path;
        }

        public GetCsvData(CsvConversionsActivity context, InputStream file_InputStream) {
            this.context = context;
            this.csv_file_inputStream = file_InputStream;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.prompt_extracting_csv));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancelling the task and finishing the activity together mean
                    // initializeConverter is not reached, since AsyncTask skips onPostExecute for
                    // a cancelled task.
                    GetCsvData.this.cancel(true);
                    context.finish();
                }
            });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            //Using uniVocity CSV Parser
            if (csv_file_inputStream == null) {
                CsvParserSettings parserSettings = new CsvParserSettings();

                // The parser guesses delimiter, quote and line ending from the input instead of
                // using fixed settings.
                parserSettings.detectFormatAutomatically();
                CsvParser parser = new CsvParser(parserSettings);
                List<String[]> allRows = parser.parseAll(csv_file_path);
                int size = allRows.size();
                for (int i = 0; i < allRows.size(); i++) {
                    // Each parsed row becomes its own modifiable list, so later code can change
                    // rows without touching the parser's arrays.
                    csv_data.add(new ArrayList<>(Arrays.asList(allRows.get(i))));
                    // Progress is the share of rows done: with 4 rows, row index 0 gives 25 and
                    // index 3 gives 100. An empty input gives no rows, so the loop never divides
                    // by zero.
                    int progress = (int) ((double) ((i + 1) * 100) / size);
                    progressDialog.setProgress(progress);
                }
            } else {
                CsvParserSettings parserSettings = new CsvParserSettings();

                parserSettings.detectFormatAutomatically();
                CsvParser parser = new CsvParser(parserSettings);
                List<String[]> allRows = parser.parseAll(csv_file_inputStream);
                int size = allRows.size();
                for (int i = 0; i < allRows.size(); i++) {
                    csv_data.add(new ArrayList<>(Arrays.asList(allRows.get(i))));
                    int progress = (int) ((double) ((i + 1) * 100) / size);
                    progressDialog.setProgress(progress);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // An empty source still reaches initializeConverter, with an empty list.
            context.initializeConverter(csv_data);
        }
    }
}
