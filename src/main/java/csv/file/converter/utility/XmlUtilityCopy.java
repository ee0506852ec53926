/*
 * Converts CSV rows, given as lists of cells, into an XML file in the public Documents folder on a
 * background task, then adds the file to the activity's saved conversions and offers to open it.
 * The constructor fixes a free file name and takes the first row as the header whose cells name
 * each column's element. doInBackground writes a csv_data root with one numbered row element per
 * data row. Success passes from the worker thread to onPostExecute only through xml_file_created,
 * which decides between saving a Conversion record and showing the conversion-failed dialog.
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

public class XmlUtilityCopy {

    /**
     * Must be called on the UI thread, as AsyncTask.execute requires. The constructor removes the
     * first row from the list passed in.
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

        /**
         * The name is settled on the calling thread, and xml_name then holds the file name with
         * its extension. Example: "orders", when orders.xml exists, becomes "orders(1).xml".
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
                // The header moves from the caller's list into tags, so xml_data keeps only data
                // rows. If the list is empty, tags stays empty and the file holds just an empty
                // csv_data root.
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
            // Back and outside taps cannot close the dialog; only the button below can before the
            // task ends.
            progressDialog.setCancelable(false);

            // cancel(true) makes the per-row isCancelled check return early, so the finally
            // deletes the partial file. AsyncTask then calls onCancelled instead of onPostExecute,
            // so nothing is recorded.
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
                    if (isCancelled()) {
                        return null;
                    }
                    List<String> row = xml_data.get(r);
                    writer.writeStartElement("row");
                    // row_no starts at 1 for the first row after the header.
                    writer.writeAttribute("row_no", String.valueOf(r + 1));

                    // Each row is walked by its own length. A row shorter than the header writes
                    // fewer child elements. A row longer than the header makes tags.get throw, and
                    // a null header cell makes toLowerCase throw; either one ends in the catch
                    // with the file deleted.
                    for (int r1 = 0; r1 < row.size(); r1++) {
                        // The element name is lowercased with the device locale, spaces become
                        // hyphens, and brackets are removed. Example: "First Name (x)" becomes
                        // "first-name-x". Other characters that XML names can't hold are dropped,
                        // and a name that does not start with a letter gets a leading underscore.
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
                        writer.writeStartElement(tag_name.trim());

                        // A null cell still gets an empty element. Other text is escaped by
                        // writeCharacters, so characters such as < and & stay valid XML.
                        if (row.get(r1) == null) {
                            writer.writeCharacters("");
                        } else {
                            writer.writeCharacters(row.get(r1));
                        }
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                    // Truncated percentage of rows done: with 4 rows it reads 25, 50, 75, 100.
                    // rows is at least 1 inside the loop.
                    progressDialog.setProgress((int) ((r + 1) * 100 / (double) rows));
                }

                writer.writeEndElement();
                writer.writeEndDocument();
                // If writing fails or is cancelled before this point, the partial file at
                // xml_file_path is removed and nothing is recorded.
                writer.close();
                xml_file_created = true;
            } catch (Exception e) {
                // The cause is only printed, so onPostExecute can show nothing more specific than
                // conversion failed.
                e.printStackTrace();
                xml_file_created = false;
            } finally {
                // Also runs after the early return for a cancel, so a partial file never stays
                // behind.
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

                // The saved list is loaded, the new record is appended, and the whole list is
                // written back before the activity refreshes its view.
                ArrayList<Conversion> conversion_list = CsvConversionsActivity.getConvertedFiles(context);
                conversion_list.add(c);
                CsvConversionsActivity.saveConvertedFiles(context, conversion_list);
                context.refreshConversionList();

                // to view file
                viewFile(xml_file_path);
            } else {
                // Every failure path shows this one message.
                DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Returns a name only. Example: with log.xml and log(1).xml present, it tries log(1).xml,
         * then log(2).xml, and returns log(2).xml.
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
         * The alert cannot be dismissed with the back key and shows "XML " before the saved-file
         * text and full path. The negative slot opens the file, and the positive slot only closes
         * the alert.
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
