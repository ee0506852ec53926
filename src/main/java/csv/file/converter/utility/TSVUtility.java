/*
 * Writes table rows held in memory to a new .tsv file in the public Documents directory and
 * records it in the activity's saved list of conversions. createTSV runs a CreateTSV task: the
 * constructor fixes a unique file name and path, and onPreExecute shows a cancellable progress
 * dialog. doInBackground serializes every row into a byte buffer and writes the file in one step.
 * onPostExecute uses the tsv_file_created flag either to register the file and show where it was
 * saved, or to show a failure dialog.
 */
package csv.file.converter.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;

import com.univocity.parsers.tsv.TsvWriter;
import com.univocity.parsers.tsv.TsvWriterSettings;

import csv.file.converter.CsvConversionsActivity;
import csv.file.converter.R;
import csv.file.converter.model.Conversion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/* contains methods that are related to TSV files */
public class TSVUtility {

    /**
     * The context must be CsvConversionsActivity, because a successful run calls its static list
     * helpers and refreshConversionList on it.
     */
    public static void createTSV(CsvConversionsActivity context, String tsv_name, ArrayList<List<String>> table_data) {
        new CreateTSV(context, tsv_name, table_data).execute();
    }

    public static class CreateTSV extends AsyncTask<String, Integer, String> {

        CsvConversionsActivity context = null;
        ArrayList<List<String>> tsv_data = null;
        String tsv_file_path = null, tsv_name = null;
        boolean tsv_file_created = false;
        ProgressDialog progressDialog;

        public CreateTSV(CsvConversionsActivity context, String tsv_name, ArrayList<List<String>> table_data) {
            this.context = context;
            this.tsv_data = table_data;
            this.tsv_name = tsv_name;
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
            // tsv_name is replaced with the unique name including .tsv, e.g. data(1).tsv, since
            // that is the name stored with the conversion later.
            String final_file_name = getFileName(path, this.tsv_name, ".tsv");
            this.tsv_name = final_file_name;
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
            this.tsv_file_path = path + "/" + final_file_name;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.prompt_creating_tsv));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CreateTSV.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // Rows go to an in-memory buffer first, so a failure or cancel before the end
                // leaves no partial file on disk.
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(bao);
                TsvWriterSettings settings = new TsvWriterSettings();
                TsvWriter tsvWriter = new TsvWriter(writer, settings);

                int length_of_tsv = tsv_data.size(), index = 0;
                while (index < length_of_tsv) {
                    // On cancel the loop exits before any file is written, and AsyncTask then
                    // skips onPostExecute.
                    if (isCancelled()) {
                        return null;
                    }
                    tsvWriter.writeRow(tsv_data.get(index));
                    index++;
                    // Progress is the share of rows written, e.g. 3 of 4 rows gives 75.
                    progressDialog.setProgress((int) (index * 100 / (double) length_of_tsv));
                }

                // Closing flushes the writer into the buffer; without it, toByteArray could miss
                // buffered text.
                tsvWriter.close();

                // The false flag overwrites rather than appends, though the unique name normally
                // means no file is there yet.
                FileUtils.writeByteArrayToFile(new File(tsv_file_path), bao.toByteArray(), false);
                tsv_file_created = true;
            } catch (Exception e) {
                e.printStackTrace();
                tsv_file_created = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (tsv_file_created) {
                Conversion item = new Conversion();
                item.CONVERTED_FILE_PATH = tsv_file_path;
                item.CONVERTED_FILE_NAME = tsv_name;
                // The stored list is read, the new entry appended and the whole list saved back,
                // then the activity redraws it.
                ArrayList<Conversion> converted_items = CsvConversionsActivity.getConvertedFiles(context);
                converted_items.add(item);
                CsvConversionsActivity.saveConvertedFiles(context, converted_items);
                context.refreshConversionList();
                viewFile(tsv_file_path);
            } else {
                DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));
            }
        }

        /**
         * Tries data.tsv, then data(1).tsv, data(2).tsv and so on until a path is free. Only the
         * file name is returned.
         */
        public String getFileName(String path, String fileName, String extension) {
            String final_file_name = fileName + extension;
            boolean iterateLoop = true;
            String path_to_check = path + "/" + fileName + extension;
            int i = 1;
            while (iterateLoop) {
                File file = new File(path_to_check);
                if (file.exists()) {
                    path_to_check = path + "/" + fileName + "(" + i + ")" + extension;
                    final_file_name = fileName + "(" + i + ")" + extension;
                    i++;
                } else {
                    iterateLoop = false;
                }
            }
            return final_file_name;
        }

        /**
         * Offers to open the saved file through MenuOptionsUtility.viewFile or just close it; the
         * dialog cannot be dismissed by tapping outside it or pressing back.
         */
        private void viewFile(final String file_path) {

            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage("TSV " + context.getText(R.string.prompt_pdf_saved) + "\n\n" + file_path)
                    .setNegativeButton(context.getString(R.string.view_file), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MenuOptionsUtility.viewFile(context, file_path);
                            dialog.dismiss();
                        }
                    }).setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }
}
