/*
 * Turns a text file into a PDF on a background task, one Times Roman 12-point paragraph per line
 * on pages of the given size, then either prints it or saves it and offers to open it. The
 * constructor picks the output directory (app cache when printing, public Documents otherwise) and
 * a collision-free name before execute runs. onPreExecute shows a spinner and doInBackground
 * writes the PDF and sets pdf_file_created. onPostExecute reads that flag and either hands the
 * file to PrintManager through PdfDocumentAdapter or shows a saved or failure message.
 */
package csv.file.converter.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import csv.file.converter.R;
import csv.file.converter.print.PdfDocumentAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class HtmlPrinterUtility {

    /**
     * Starts the task and returns at once; the print job or dialog comes later on the UI thread.
     */
    public static void createPdfTable(Context context, String html_file_path, String html_name, boolean print, PrintAttributes.MediaSize printer_media_size, Rectangle pdf_media_size) {
        new CreatePdfTable(context, html_file_path, html_name, print, printer_media_size, pdf_media_size).execute();
    }

    public static class CreatePdfTable extends AsyncTask<String, Integer, String> {
        Context context = null;
        ArrayList<List<String>> csv_data = new ArrayList<>();
        String html_file_path = null;
        String created_file_path = null;
        String html_name = null;

        /**
         * Set in doInBackground and read in onPostExecute to choose between the success and
         * failure paths.
         */
        boolean pdf_file_created = false;
        boolean should_print = false;
        ProgressDialog progressDialog;

        /**
         * Page size sent to the printer; pdf_page_size separately sets the size of the PDF pages
         * themselves.
         */
        PrintAttributes.MediaSize printer_page_size = null;
        Rectangle pdf_page_size = null;


        public CreatePdfTable(Context context, String html_file_path, String html_name, boolean print, PrintAttributes.MediaSize printer_media_size, Rectangle pdf_media_size) {
            this.context = context;
            this.html_file_path = html_file_path;
            this.should_print = print;
            this.html_name = html_name;
            this.printer_page_size = printer_media_size;
            this.pdf_page_size = pdf_media_size;

            // When printing, the PDF goes to the private cache and only feeds the print job; saved
            // PDFs go to Documents.
            String directory;
            String file_name;
            if (print)
                directory = context.getCacheDir().toString();

            else
                directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();

            file_name = getFileName(directory, html_name, ".pdf");

            // Creates the directory before any write, so FileOutputStream does not fail on a
            // missing parent.
            if (!new File(directory).exists())
                new File(directory).mkdirs();

            created_file_path = directory + "/" + file_name;

        }

        @Override
        protected void onPreExecute() {


            progressDialog = new ProgressDialog(context);

            if (should_print)
                progressDialog.setMessage(context.getResources().getString(R.string.prompt_preparing_pages));

            else
                progressDialog.setMessage(context.getResources().getString(R.string.prompt_creating_pdf));

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Touching outside does not close the dialog; only the Cancel button stops the task.
            progressDialog.setCancelable(false);
            // Cancel dismisses the dialog and cancels the task, and AsyncTask then calls
            // onCancelled instead of onPostExecute, so no print job or dialog follows.
            // doInBackground does not check isCancelled, so it may still run to the end.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancel(true);
                }
            });
            progressDialog.show();
        }


        protected String doInBackground(String... uri) {

            // Both streams close automatically after the block, including on failure.
            try (FileOutputStream outputStream = new FileOutputStream(created_file_path);
                 BufferedReader bufferedReader = new BufferedReader(new FileReader(html_file_path))) {

                Document document = new Document(pdf_page_size);

                // The writer is attached before open so that content added later is written to
                // outputStream.
                PdfWriter.getInstance(document, outputStream);
                document.open();

                String line = "";
                Font font = new Font(Font.FontFamily.TIMES_ROMAN, 12);

                // Each line becomes literal paragraph text, tags included; no markup is rendered.
                while ((line = bufferedReader.readLine()) != null) {
                    document.add(new Paragraph(line, font));
                }

                // close finishes the PDF; without it the file would be incomplete.
                document.close();

                pdf_file_created = true;

            } catch (Exception e) {
                e.printStackTrace();
                pdf_file_created = false;
                // On any failure the partial PDF is removed, so no broken file is left in the
                // target directory.
                new File(created_file_path).delete();

            }


            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (should_print) {
                if (pdf_file_created) {

                    // The print attributes request the chosen page size, a 600x600 dpi resolution
                    // and no margins. The job is named "Document", and PdfDocumentAdapter supplies
                    // created_file_path to the print framework.
                    PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

                    try {

                        printManager.print("Document", new PdfDocumentAdapter(context, created_file_path, html_name),
                                new PrintAttributes.Builder().setMediaSize(printer_page_size).setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());

                    } catch (Exception e) {
                        // An exception while starting the print job gets the same toast as a
                        // failed PDF.
                        Toast.makeText(context, context.getString(R.string.prompt_print_failed), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                } else
                    Toast.makeText(context, context.getString(R.string.prompt_print_failed), Toast.LENGTH_SHORT).show();


            } else {

                // On the saving path, success shows the file location with a view option, and
                // failure shows a generic conversion-failed dialog.
                if (pdf_file_created)
                    viewPDF(created_file_path);

                else
                    DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));


            }

        }

        /**
         * Shows a non-cancelable dialog with the saved path. The negative button opens the file
         * through MenuOptionsUtility.viewFile; the positive button only closes.
         */
        private void viewPDF(final String file_path) {
            AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(context);
            alert_dialog_builder.setCancelable(false);
            alert_dialog_builder.setMessage(context.getText(R.string.prompt_pdf_saved) + "\n\n" + file_path);
            alert_dialog_builder.setNegativeButton(context.getString(R.string.view), new DialogInterface.OnClickListener() {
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


        /**
         * Tries name plus extension, then name(1), name(2), ... until no such file exists in path,
         * and returns only the file name. For example, with table.pdf present, "table" gives
         * "table(1).pdf".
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

    }

}
