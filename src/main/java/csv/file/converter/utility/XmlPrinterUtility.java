/*
 * Turns a text file into a PDF on a background task, then either sends the PDF to the Android
 * print framework or leaves it in the public Documents folder and offers to open it.
 * createPdfTable builds a CreatePdfTable and starts it. The constructor fixes the output path,
 * onPreExecute shows a blocking spinner, doInBackground writes one paragraph per input line, and
 * onPostExecute closes the spinner and branches on should_print. The worker thread reports success
 * only through pdf_file_created, which onPostExecute reads once AsyncTask is back on the UI
 * thread.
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

public class XmlPrinterUtility {
    /**
     * AsyncTask.execute must run on the UI thread, so this method must be called there too. The
     * input is read as plain text, so any markup in it appears in the PDF as literal characters.
     * printer_page_size is used only when should_print is true.
     */
    public static void createPdfTable(Context context, String xml_file_path, String xml_name, boolean should_print, PrintAttributes.MediaSize printer_page_size, Rectangle pdf_page_size) {
        new CreatePdfTable(context, xml_file_path, xml_name, should_print, printer_page_size, pdf_page_size).execute();
    }

    public static class CreatePdfTable extends AsyncTask<String, Integer, String> {
        Context context = null;
        ArrayList<List<String>> csv_data = new ArrayList<>();
        String xml_file_path = null, created_file_path = null, xml_name = null;
        boolean should_print = false, pdf_file_created = false;
        ProgressDialog progressDialog;
        PrintAttributes.MediaSize printer_page_size = null;
        Rectangle pdf_page_size = null;

        /**
         * The folder and a free file name are chosen here, on the calling thread, so
         * created_file_path is fixed before the task runs. Printing writes into the app cache, and
         * saving writes into public Documents. If the folder is missing, nothing in it exists, so
         * getFileName returns the plain name at once.
         */
        public CreatePdfTable(Context context, String xml_file_path, String xml_name, boolean should_print, PrintAttributes.MediaSize printer_page_size, Rectangle pdf_page_size) {
            this.context = context;
            this.xml_file_path = xml_file_path;
            this.should_print = should_print;
            this.xml_name = xml_name;
            this.printer_page_size = printer_page_size;
            this.pdf_page_size = pdf_page_size;

            String pdf_path = null;
            if (!should_print) {
                pdf_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
            } else {
                pdf_path = context.getCacheDir().toString();
            }
            String file_name = getFileName(pdf_path, xml_name, ".pdf");

            File dir = new File(pdf_path);
            // If the folder still cannot be made, the FileOutputStream in doInBackground throws,
            // and its catch marks the PDF as not created.
            if (!dir.exists()) {
                new File(pdf_path).mkdirs();
            }
            String file_path = pdf_path + "/" + file_name;
            this.created_file_path = file_path;
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);

            if (should_print) {
                progressDialog.setMessage(context.getResources().getString(R.string.prompt_preparing_pages));
            } else {
                progressDialog.setMessage(context.getResources().getString(R.string.prompt_creating_pdf));
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);

            // The cancel label sits in the positive button slot, and with setCancelable(false)
            // this button is the only way to close the spinner early. cancel(true) interrupts the
            // worker, and AsyncTask then calls onCancelled instead of onPostExecute, so no print
            // job or result dialog follows.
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
            // The output stream opens before the reader. If the input file is missing, an empty
            // PDF file already exists, and the catch deletes it.
            try (FileOutputStream outputStream = new FileOutputStream(created_file_path);
                 BufferedReader br = new BufferedReader(new FileReader(xml_file_path))) {
                Document document = new Document(pdf_page_size);
                // getInstance registers the writer as a listener of the document, so it has to
                // come before open() for the content to reach outputStream.
                PdfWriter.getInstance(document, outputStream);
                document.open();

                String line;

                // A single 12-point Times Roman font is used for every line. Each source line
                // becomes its own Paragraph, so the PDF keeps the input's line breaks.
                Font font = new Font(Font.FontFamily.TIMES_ROMAN, 12);
                while ((line = br.readLine()) != null) {
                    document.add(new Paragraph(line, font));
                }

                // close() flushes the PDF to disk, so the flag is only set after a complete file
                // exists; an exception removes the partial file at created_file_path.
                document.close();
                pdf_file_created = true;
            } catch (Exception e) {
                // The stack trace is the only record of the cause. onPostExecute sees just the
                // false flag and shows a generic failure.
                e.printStackTrace();
                pdf_file_created = false;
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

            // Four outcomes: print and created starts a print job; print and not created shows a
            // toast; save and created shows the path dialog; save and not created shows the
            // conversion-failed dialog.
            if (should_print) {
                if (pdf_file_created) {

                    PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                    try {
                        // 600 x 600 dpi with no margins; printer_page_size sets the paper, and
                        // pdf_page_size the Document's pages.
                        printManager.print("Document",
                                new PdfDocumentAdapter(context, created_file_path, xml_name),
                                new PrintAttributes.Builder().setMediaSize(printer_page_size).setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
                    } catch (Exception e) {
                        // An exception while starting the print job shows the same toast as a PDF
                        // that was never made.
                        Toast.makeText(context, context.getString(R.string.prompt_print_failed), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(context, context.getString(R.string.prompt_print_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (pdf_file_created) {
                    viewPDF(created_file_path);
                } else {
                    DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));
                }
            }
        }

        /**
         * The alert cannot be dismissed with the back key and shows the saved path. The negative
         * slot opens the file through MenuOptionsUtility.viewFile, and the positive slot only
         * closes the alert.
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
                    })
                    .setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }

        /**
         * Returns only a file name, never a path, and the caller joins it to dir_path. Example: if
         * report.pdf and report(1).pdf exist, the first check fails, index 1 gives report(1).pdf,
         * which also exists, and index 2 gives report(2).pdf, which is free and is returned.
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
    }
}
