/*
 * Writes table rows to an HTML file on a background task and records it as a conversion of the
 * calling activity. The constructor fixes a unique file name in public Documents. doInBackground
 * builds one table row per list and one cell per value, updates a horizontal percentage bar, stops
 * early on cancel and writes the page as UTF-8. On success, onPostExecute appends a Conversion to
 * the list kept by CsvConversionsActivity, refreshes its view and shows where the file was saved.
 */
package csv.file.converter.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import csv.file.converter.CsvConversionsActivity;
import csv.file.converter.R;
import csv.file.converter.model.Conversion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class HtmlUtility {


    /**
     * Starts the task and returns at once; file_name carries no extension, and the task adds
     * ".html".
     */
    public static void createHtml(CsvConversionsActivity context, String file_name, ArrayList<List<String>> html_array_content) {
        new CreateHtmlFile(context, file_name, html_array_content).execute();
    }

    public static class CreateHtmlFile extends AsyncTask<String, Integer, String> {
        CsvConversionsActivity context = null;
        ArrayList<List<String>> html_data = null;
        String html_file_path = null;
        String html_name = null;
        boolean html_file_created = false;
        /**
         * Copy of the first row's values, taken in the constructor.
         */
        ArrayList<String> tags = new ArrayList<>();

        ProgressDialog progressDialog;


        public CreateHtmlFile(CsvConversionsActivity context, String html_name, ArrayList<List<String>> html_array_content) {
            this.context = context;
            this.html_data = html_array_content;
            this.html_name = html_name;

            String file_name;
            String directory;

            directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
            // html_name is replaced by the unique name including its extension, so the stored
            // Conversion name reads, for example, "data(1).html" when data.html already exists.
            file_name = this.html_name = getFileName(directory, html_name, ".html");

            if (!new File(directory).exists())
                new File(directory).mkdirs();

            html_file_path = directory + "/" + file_name;

            // Copies a first row only when one exists; an empty list still produces an empty
            // table.
            if (html_array_content.size() >= 1)
                this.tags.addAll((html_array_content.get(0)));

        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.prompt_creating_html));
            // The horizontal bar runs from 0 to 100, matching the percentage computed per row.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancel(true);
                }
            });
            progressDialog.show();
        }


        @Override
        protected String doInBackground(String... strings) {

            try {
                int total_count = html_data.size();
                int done_count = 0;

                // The page is a bare table, with no surrounding html or body tags.
                String page = "<table border=1 width='100%25' style=border-spacing:0px;>";

                for (int x = 0; x < html_data.size(); x++) {
                    // Checked once per row, so a cancel takes effect before the next row.
                    // Returning here skips writing the file, and AsyncTask then calls onCancelled
                    // rather than onPostExecute.
                    if (isCancelled()) {
                        return null;
                    }
                    List<String> data = html_data.get(x);

                    page = page + "<tr>";

                    String temp = "";

                    for (int y = 0; y < data.size(); y++) {
                        // Each value passes through String.valueOf, so a null cell becomes "null".
                        // htmlEncode then escapes characters such as < and & so that cell text
                        // does not alter the table markup.
                        temp = temp + "<td style='font-size:14; padding: 15px; text-align: center;'>" + TextUtils.htmlEncode(String.valueOf(data.get(y))) + " </td>";

                    }

                    page = page + temp + "</tr>";

                    done_count++;

                    // Percentage of rows done; for example, 3 rows give 33, 66 and then 100 after
                    // integer truncation.
                    progressDialog.setProgress((int) ((double) (done_count * 100) / total_count));

                }

                page = page + "</table>";

                // Writes the whole page in one call, replacing any file already at that path.
                FileUtils.writeStringToFile(new File(html_file_path), page, "utf-8");
                html_file_created = true;


            } catch (Exception e) {
                e.printStackTrace();
                html_file_created = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (html_file_created) {

                Conversion conversion = new Conversion();
                conversion.CONVERTED_FILE_PATH = html_file_path;
                conversion.CONVERTED_FILE_NAME = html_name;

                // Reads the saved list, appends the new entry and saves it back, so the entry is
                // added to whatever was stored before.
                ArrayList<Conversion> conversions = CsvConversionsActivity.getConvertedFiles(context);
                conversions.add(conversion);
                CsvConversionsActivity.saveConvertedFiles(context, conversions);

                // The refresh runs after saving so that the activity lists the new entry.
                context.refreshConversionList();

                viewFile(html_file_path);

            } else
                DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));


        }

        /**
         * Probes name.ext, then name(1).ext, name(2).ext, ... in path, and returns the first free
         * file name without the directory.
         */
        public String getFileName(String path, String name, String extension) {
            int x = 1;
            boolean find = true;
            String file_name = name + extension;
            String file_path = path + "/" + name + extension;
            while (find) {
                if (new File(file_path).exists()) {
                    file_path = path + "/" + name + "(" + x + ")" + extension;
                    file_name = name + "(" + x + ")" + extension;
                    x++;
                } else {
                    find = false;
                }
            }
            return file_name;
        }


        /**
         * Shows a non-cancelable dialog with the saved path. The negative button opens the file
         * through MenuOptionsUtility.viewFile; the positive button only closes.
         */
        private void viewFile(final String file_path) {
            AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(context);
            alert_dialog_builder.setCancelable(false);
            alert_dialog_builder.setMessage("HTML " + context.getText(R.string.prompt_pdf_saved) + "\n\n" + file_path);
            alert_dialog_builder.setNegativeButton(context.getString(R.string.view_file), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    MenuOptionsUtility.viewFile(context, file_path);
                    dialog.dismiss();
                }
            });
            alert_dialog_builder.setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                }
            });
            alert_dialog_builder.create().show();

        }
    }
}
