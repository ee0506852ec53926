/*
 * Writes CSV rows, already split into cells, to a new XML file in the public Documents folder on a
 * background task, then records it in the activity's list of conversions and offers to open it.
 * The constructor settles the file name and takes the first row off xml_data as the header that
 * names each cell's element. doInBackground then writes a csv_data root with one numbered row
 * element per remaining row. xml_file_created and message are set on the worker thread and read by
 * onPostExecute, which either saves a Conversion record and shows the path or shows an error
 * dialog.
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
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.javax.xml.stream.XMLOutputFactory;
import org.apache.poi.javax.xml.stream.XMLStreamWriter;

public class XmlUtility {

    /**
     * Must be called on the UI thread, as AsyncTask.execute requires. The list passed in is
     * changed, because the constructor removes its first row.
     */
    public static void createXml(CsvConversionsActivity context, String xml_name, ArrayList<List<String>> xml_data) {
        new CreateXmlFile(context, xml_name, xml_data).execute();
    }

    public static class CreateXmlFile extends AsyncTask<String, Integer, String> {
        CsvConversionsActivity context = null;
        ArrayList<List<String>> xml_data = null;
        String xml_file_path = null, xml_name;
        boolean xml_file_created = false;
        ArrayList<String> tags = new ArrayList<>();
        ProgressDialog progressDialog;
        String message = null;

        /**
         * xml_name is replaced by the chosen file name with its extension, and the Conversion
         * record later stores that name. Example: "sales", when sales.xml already exists, becomes
         * "sales(1).xml".
         */
        public CreateXmlFile(CsvConversionsActivity context, String xml_name, ArrayList<List<String>> xml_data) {
            this.context = context;
            this.xml_data = xml_data;
            this.xml_name = xml_name;

            // to get file path
            String xml_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
            String file_name = getFileName(xml_path, xml_name, ".xml");
            this.xml_name = file_name;
            File dir = new File(xml_path);
            if (!dir.exists()) {
                new File(xml_path).mkdirs();
            }
            xml_file_path = xml_path + "/" + file_name;

            // to get tags
            if (xml_data.size() > 0) {
                // The header is copied into tags and then removed from the caller's own list, so
                // xml_data holds only data rows. If the list is empty, tags stays empty and the
                // file gets only an empty csv_data root.
                tags.addAll(xml_data.get(0));
                xml_data.remove(0);
            }
        }

        @Override
        protected void onPreExecute() {
            // to show progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.prompt_creating_xml));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            // The back key and outside taps cannot close the dialog, so the button below is the
            // only way out before the task ends.
            progressDialog.setCancelable(false);

            // After cancel(true), the isCancelled check in doInBackground stops at the next row
            // and the finally deletes the partial file. AsyncTask then calls onCancelled instead
            // of onPostExecute, so no record is saved and no dialog is shown.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            cancel(true);
                        }
                    });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(new File(xml_file_path));
                 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "utf-8")) {

                XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
                XMLStreamWriter writer = outputFactory.createXMLStreamWriter(outputStreamWriter);

                writer.writeStartDocument();
                writer.writeStartElement("csv_data");
                int rows = xml_data.size();

                for (int r = 0; r < rows; r++) {
                    // Checked once per row, so a cancel takes effect between rows. Returning here
                    // leaves xml_file_created false.
                    if (isCancelled()) {
                        return null;
                    }
                    List<String> row = xml_data.get(r);
                    writer.writeStartElement("row");
                    // row_no counts data rows from 1, so the first row after the header gets
                    // row_no="1".
                    writer.writeAttribute("row_no", String.valueOf(r + 1));

                    // A row whose cell count differs from the header stops the whole export with
                    // this message; xml_file_created stays false, so the partly written file is
                    // removed.
                    if (row.size() != tags.size()) {
                        message = "Invalid CSV File.";
                        return null;
                    }

                    for (int r1 = 0; r1 < row.size(); r1++) {
                        // A null header cell is replaced in tags itself, so later rows find "null"
                        // already set. That text starts with a letter, so the element is named
                        // null.
                        if (tags.get(r1) == null) {
                            tags.set(r1, "null");
                        }
                        // Header text becomes the element name: lowercased with the device locale,
                        // spaces turned into hyphens, and brackets dropped. Example: "Unit Price
                        // (USD)" becomes "unit-price-usd". Other characters that are invalid in
                        // XML names are dropped, and a name that does not start with a letter
                        // gets a leading underscore: "1st" becomes "_1st", "" becomes "_".
                        String tag_name = tags.get(r1).toLowerCase(Locale.getDefault());
                        if (tag_name.contains(" ")) {
                            tag_name = tag_name.replace(" ", "-");
                        }
                        if (tag_name.contains("(")) {
                            tag_name = tag_name.replace("(", "");
                        }
                        if (tag_name.contains(")")) {
                            tag_name = tag_name.replace(")", "");
                        }
                        tag_name = tag_name.replaceAll("[^\\p{L}\\p{Nd}._-]", "");
                        if (!tag_name.matches("\\p{L}.*")) {
                            tag_name = "_" + tag_name;
                        }
                        // Each cell becomes a child element named after its header column, so the
                        // child order follows the header order.
                        writer.writeStartElement(tag_name.trim());

                        // A null cell still gets its element, written empty, so every valid row
                        // has one child per header cell. writeCharacters escapes characters such
                        // as < and & as XML text requires.
                        if (row.get(r1) == null) {
                            writer.writeCharacters("");
                        } else {
                            writer.writeCharacters(row.get(r1));
                        }
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                    // Progress is the share of rows done, truncated to an int. With 3 rows it
                    // reads 33, 66, then 100. Inside the loop rows is at least 1, so there is no
                    // division by zero.
                    progressDialog.setProgress((int) ((r + 1) * 100 / (double) rows));
                }

                writer.writeEndElement();
                writer.writeEndDocument();
                // The writer is closed here; the streams under it close when the try ends.
                writer.close();
                xml_file_created = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as a name the writer rejects, ends here. message stays null,
                // so the user gets the generic conversion-failed text.
                xml_file_created = false;
            } finally {
                // Runs on every exit from the try, including the returns for cancel and for a bad
                // row, so only a finished file stays on disk.
                if (!xml_file_created) {
                    new File(xml_file_path).delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (xml_file_created) {
                // to save converted file
                Conversion c = new Conversion();
                c.CONVERTED_FILE_PATH = xml_file_path;
                c.CONVERTED_FILE_NAME = xml_name;

                // The stored list is read fresh, the new record is appended, and the whole list is
                // saved back before the activity redraws its list.
                ArrayList<Conversion> conversion_list = CsvConversionsActivity.getConvertedFiles(context);
                conversion_list.add(c);
                CsvConversionsActivity.saveConvertedFiles(context, conversion_list);
                context.refreshConversionList();

                // to view file
                viewFile(xml_file_path);
            } else {
                // Only the row-length check sets message, so null here means some other failure.
                if (message == null) {
                    DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));
                } else {
                    DialogUtility.showDialog(context, message);
                }
            }

            // The progress dialog closes after the result dialog has been shown, on both paths.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Returns the name only, never the path. Example: with data.xml present and data(1).xml
         * free, it returns data(1).xml. The loop ends only once a name is free.
         */
        public String getFileName(String dir_path, String file_name, String extension) {
            int index = 1;
            String name = file_name + extension;
            String file_path = dir_path + "/" + file_name + extension;
            boolean should_continue = true;
            while (should_continue) {
                File file = new File(file_path);
                if (!file.exists()) {
                    should_continue = false;
                } else {
                    file_path = dir_path + "/" + file_name + "(" + index + ")" + extension;
                    name = file_name + "(" + index + ")" + extension;
                    index++;
                }
            }
            return name;
        }

        /**
         * The alert prefixes "XML " to the saved-file text and shows the full path. The negative
         * slot opens the file through MenuOptionsUtility.viewFile, and the positive slot only
         * closes it.
         */
        private void viewFile(final String file_path) {
            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage("XML " + context.getText(R.string.prompt_pdf_saved) + "\n\n" + file_path)
                    .setNegativeButton(context.getString(R.string.view_file), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MenuOptionsUtility.viewFile(context, file_path);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }
}
