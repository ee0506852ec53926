/*
 * Turns a delimited text file into a PDF table, then either sends it to the system print service
 * or offers to open it. createPdfTable starts a CreatePdfTable task: its constructor fixes the
 * output path, onPreExecute shows a cancellable progress dialog, and doInBackground parses the
 * file and writes the PDF. onPostExecute then reads the pdf_file_created flag set there to choose
 * between printing and the saved-file dialog. Output goes to the cache directory when printing and
 * to the public Documents directory otherwise, under a name made unique by getFileName.
 */
package csv.file.converter.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import csv.file.converter.R;
import csv.file.converter.print.PdfDocumentAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* contains methods that are related to converting a Table like structure (TSV) to pdf */
public class TSVPrinterUtility {

    /**
     * Must be called on the UI thread, since AsyncTask.execute runs onPreExecute there and the
     * dialog needs it.
     */
    public static void createPdfTable(Context context, String tsv_file_path, String tsv_name, boolean shouldPrint, PrintAttributes.MediaSize printer_page_size, Rectangle pdf_page_size) {
        new CreatePdfTable(context, tsv_file_path, tsv_name, shouldPrint, printer_page_size, pdf_page_size).execute();
    }

    public static class CreatePdfTable extends AsyncTask<String, Integer, String> {

        Context context = null;
        /**
         * Parsed rows, each a list of cell strings; filled in doInBackground and read back when
         * building the table.
         */
        ArrayList<List<String>> csv_data = new ArrayList<>();
        /**
         * created_file_path is fixed in the constructor and is the file that is written, deleted
         * on failure, printed or shown.
         */
        String tsv_file_path = null, created_file_path = null, tsv_name = null;
        /**
         * pdf_file_created is set in doInBackground and read in onPostExecute, which AsyncTask
         * runs after it on the UI thread.
         */
        boolean should_print = false, pdf_file_created = false;
        PrintAttributes.MediaSize printer_page_size = null;
        Rectangle pdf_page_size = null;
        ProgressDialog progressDialog;

        public CreatePdfTable(Context context, String tsv_file_path, String tsv_name, boolean shouldPrint, PrintAttributes.MediaSize printer_page_size, Rectangle pdf_page_size) {
            this.context = context;
            this.tsv_file_path = tsv_file_path;
            this.should_print = shouldPrint;
            this.tsv_name = tsv_name;
            this.printer_page_size = printer_page_size;
            this.pdf_page_size = pdf_page_size;
            String path = null;
            // Printing needs only a temporary file, so it goes in the app cache; a saved PDF goes
            // to the shared Documents directory.
            if (shouldPrint) {
                path = context.getCacheDir().toString();
            } else {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
            }
            // The name is picked before the directory is created; a missing directory holds no
            // files, so the plain name is kept in that case.
            String final_file_name = getFileName(path, tsv_name, ".pdf");
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
            created_file_path = path + "/" + final_file_name;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            if (should_print){
                progressDialog.setMessage(context.getResources().getString(R.string.prompt_preparing_pages));
            }
            else{
                progressDialog.setMessage(context.getResources().getString(R.string.prompt_creating_pdf));
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            // The cancel button dismisses the dialog and asks the task to stop. AsyncTask then
            // calls onCancelled instead of onPostExecute, so no result dialog appears.
            progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CreatePdfTable.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try (FileOutputStream outputStream = new FileOutputStream(created_file_path)) {
                CsvParserSettings settings = new CsvParserSettings();
                // Lets the parser guess the delimiter and quoting from the input, so both tab- and
                // comma-separated files parse.
                settings.detectFormatAutomatically();

                CsvParser parser = new CsvParser(settings);

                List<String[]> allRows = parser.parseAll(new File(tsv_file_path));
                int length_of_tsv = allRows.size(), i = 0;
                while (i < allRows.size()) {
                    csv_data.add(new ArrayList<String>(Arrays.asList(allRows.get(i))));
                    i++;
                    // Progress reaches 100 once over parsing, e.g. 4 rows give 25, 50, 75, 100. It
                    // then runs from 25 to 100 again for the table pass below.
                    progressDialog.setProgress((int) (i * 100 / (double) length_of_tsv));
                }

                int width = 100;
                Document document = new Document(pdf_page_size);
                // Binds the writer to the stream before open, so all content added afterwards is
                // written into created_file_path.
                PdfWriter.getInstance(document, outputStream);
                document.open();
                // The column count comes from the widest row, so an empty file gives no columns,
                // throws here and the conversion is reported as failed.
                int columns = 0;
                for (List<String> row : csv_data) {
                    columns = Math.max(columns, row.size());
                }
                PdfPTable table = new PdfPTable(columns);
                // The table spans the full width between the page margins.
                table.setWidthPercentage(width);
                int index = 0;
                // Iterates by the row count from parsing, which equals csv_data's size because
                // every parsed row was copied.
                while (index < length_of_tsv) {
                    List<String> row = csv_data.get(index);
                    for (int j = 0; j < row.size(); j++) {
                        PdfPCell cell = new PdfPCell(new Phrase(row.get(j)));
                        cell.setPadding(5);
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        table.addCell(cell);
                    }
                    // A shorter row is filled with empty cells, so the next row starts on its own.
                    table.completeRow();
                    index++;
                    progressDialog.setProgress((int) (index * 100 / (double) length_of_tsv));
                }
                // The whole table is added at once, after every cell is in place. close then
                // finishes the PDF, and try-with-resources closes the stream.
                document.add(table);
                document.close();
                pdf_file_created = true;
            } catch (Exception e) {
                e.printStackTrace();
                pdf_file_created = false;
                // A partly written file is removed, so a broken PDF is not left behind in
                // Documents or the cache.
                new File(created_file_path).delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (should_print){
                if (pdf_file_created) {
                    PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                    try {
                        // The print job uses the chosen paper size, a 600 by 600 dpi resolution
                        // and no minimum margins.
                        PrintAttributes printAttrs = new PrintAttributes.Builder()
                                .setMediaSize(printer_page_size)
                                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                        PrintDocumentAdapter pda = new PdfDocumentAdapter(context, created_file_path, tsv_name);
                        String jobName = "Document";
                        printManager.print(jobName, pda, printAttrs);
                    } catch (Exception ex) {
                        // A failure from the print service is reported with the same toast as a
                        // missing PDF.
                        Toast.makeText(context, context.getString(R.string.prompt_print_failed), Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.prompt_print_failed), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                if (pdf_file_created) {
                    viewPDF(created_file_path);
                } else {
                    DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));
                }
            }

        }

        /**
         * Shows the saved path in a non-cancelable dialog. View hands the path to
         * MenuOptionsUtility.viewFile, and Okay only closes the dialog.
         */
        private void viewPDF(final String file_path) {

            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage(context.getText(R.string.prompt_pdf_saved) + "\n\n" + file_path)
                    .setNegativeButton(context.getString(R.string.view), new DialogInterface.OnClickListener() {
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

        /**
         * Tries name plus extension, then name(1), name(2) and so on until no file exists at that
         * path; e.g. with report.pdf and report(1).pdf present, it returns report(2).pdf. Only the
         * file name is returned, not the full path.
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
    }
}
