/*
 * Writes table rows to a JSON file in the public Documents folder on a background thread, then
 * records the file in the activity's list of conversions. The constructor picks a free file name
 * and takes the first row off as header keys. doInBackground builds an object whose "csv_data"
 * array holds one key/value object per row and writes it as UTF-8, updating a horizontal progress
 * dialog as it goes. It reports through json_file_created and message, which onPostExecute reads
 * to either save and offer the new file or show an error.
 */
package csv.file.converter.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;

import csv.file.converter.CsvConversionsActivity;
import csv.file.converter.R;
import csv.file.converter.model.Conversion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtility
{
    public static void createJson(CsvConversionsActivity context, String json_name, ArrayList<List<String>> json_data)
    {
        CreateJsonFile task_createJsonFile = new CreateJsonFile(context, json_name, json_data);
        task_createJsonFile.execute();
    }

    public static class CreateJsonFile extends AsyncTask<String, Integer, String>
    {
        CsvConversionsActivity context = null;
        ArrayList<List<String>> json_data = null;
        String json_file_path = null;
        String json_name = null;
        boolean json_file_created = false;
        ProgressDialog progressDialog;
        /**
         * Header cells from the first row; a null header is replaced in this list, but the
         * lowered, dash-joined key is rebuilt for every cell.
         */
        ArrayList<String> tags = new ArrayList<String>();
        /**
         * Set only when a row's length does not match the header; when it stays null,
         * onPostExecute shows the generic failure text.
         */
        String message = null;

        public CreateJsonFile(CsvConversionsActivity context, String json_name, ArrayList<List<String>> json_data)
        {
            this.context = context;
            this.json_data = json_data;
            this.json_name = json_name;

            String json_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();

            // json_name now holds the unique file name with ".json", and that is the name stored
            // in the Conversion and shown to the user.
            this.json_name = getFileName(json_folder, json_name, ".json");

            if (!new File(json_folder).exists()) {
                new File(json_folder).mkdirs();
            }

            this.json_file_path = json_folder + "/" + this.json_name;

            // The first row holds the column headers used as JSON keys
            if (json_data.size() > 0){
                tags.addAll(json_data.get(0));
                // json_data refers to the caller's list, so removing the header here shortens that
                // list too; with only a header row, total is 0, the loop never runs, and the file
                // holds an empty "csv_data" array.
                json_data.remove(0);
            }
        }


        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.prompt_creating_json));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);

            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                    CreateJsonFile.this.cancel(true);
                }
            });

            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                JSONObject jJson_main = new JSONObject();
                JSONArray jArray_csv_data = new JSONArray();

                int count = 0;
                int total = json_data.size();
                for (List<String> row_data : json_data)
                {
                    // Cancellation is checked once per row and returns before anything is written,
                    // so a cancelled run leaves no file.
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject jInner = new JSONObject();

                    // Every data row must have exactly as many cells as the header; for example,
                    // with 3 headers, a 2-cell row stops the whole conversion and nothing is
                    // written.
                    if (row_data.size() != tags.size()){
                        message = "Invalid CSV File.";
                        return null;
                    }

                    for (int i = 0; i < row_data.size(); i++){
                        String data = row_data.get(i);

                        if (data == null) {
                            data = "";
                        }

                        if (tags.get(i) == null) {
                            // A null header turns into the literal key "null" for this column in
                            // every row.
                            tags.set(i, "null");
                        }

                        // Normalize the header into a key: lower case, spaces to dashes, no parentheses
                        String tag = tags.get(i).toLowerCase(Locale.getDefault());
                        // Example: "Unit Price (USD)" is lowered to "unit price (usd)", becomes
                        // "unit-price-(usd)" and then "unit-price-usd".
                        if (tag.contains(" ")) {
                            tag = tag.replace(" ", "-");
                        }
                        if (tag.contains("(")) {
                            tag = tag.replace("(", "");
                        }
                        if (tag.contains(")")) {
                            tag = tag.replace(")", "");
                        }

                        // Spaces are already dashes here, so trim only strips other whitespace
                        // such as tabs; if two headers normalize to the same key, put keeps the
                        // later column's value.
                        jInner.put(tag.trim(), data);

                    }


                    jArray_csv_data.put(jInner);

                    count++;
                    // Multiplying by 100.0 keeps the fraction until the cast; with total 3, the
                    // bar reads 33, 66 and then 100, and total is never 0 inside the loop.
                    int value = (int) ((count * 100.0) / total);
                    progressDialog.setProgress(value);
                }

                jJson_main.put("csv_data", jArray_csv_data);

                // The whole document is built in memory first and written in one call, so a
                // failure before this line leaves no file.
                FileUtils.writeStringToFile(new File(json_file_path), jJson_main.toString(), "utf-8");

                json_file_created = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                json_file_created = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            if (json_file_created)
            {
                Conversion converted_file = new Conversion();

                converted_file.CONVERTED_FILE_PATH = json_file_path;
                converted_file.CONVERTED_FILE_NAME = json_name;

                // The new entry is added to the list returned for the activity, and that whole
                // list is passed back to be saved.
                ArrayList<Conversion> file_list = CsvConversionsActivity.getConvertedFiles(context);
                file_list.add(converted_file);
                CsvConversionsActivity.saveConvertedFiles(context,file_list);

                // The activity's list is refreshed before the dialog opens, so the new file is
                // already listed behind it.
                context.refreshConversionList();

                viewFile(json_file_path);
            }
            else
            {
                // Any exception, including a failed write, leaves message null and falls back to
                // the generic failure prompt.
                if (message == null) {
                    DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));
                } else {
                    DialogUtility.showDialog(context, message);
                }
            }
        }

        // Returns a file name not yet used in the folder, appending "(n)" when needed
        public String getFileName(String folder_path, String file_name, String file_extension)
        {
            // Same search as in the PDF task; for example, if data.json is free, it is returned
            // unchanged.
            String result = file_name + file_extension;

            boolean create_file_name = true;
            String check_file_path = folder_path + "/" + file_name + file_extension;

            int count = 1;
            while (create_file_name)
            {
                if (!new File(check_file_path).exists())
                {
                    create_file_name = false;
                }
                else
                {
                    check_file_path = folder_path + "/" + file_name + "(" + count + ")" + file_extension;
                    result = file_name + "(" + count + ")" + file_extension;
                    count++;
                }

            }

            return result;
        }

        private void viewFile(final String file_path)
        {
            // The dialog cannot be cancelled, so the user must choose View or OK; the saved-file
            // prompt is prefixed with "JSON ".
            AlertDialog alertDialog = new AlertDialog.Builder(context).setCancelable(false).
                    setMessage("JSON " + context.getText(R.string.prompt_pdf_saved) + "\n\n" + file_path).
                    setNegativeButton(context.getString(R.string.view_file), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            MenuOptionsUtility.viewFile(context,file_path);
                            dialog.dismiss();
                        }
                    }).
                    setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).create();
            alertDialog.show();
        }
    }
}
