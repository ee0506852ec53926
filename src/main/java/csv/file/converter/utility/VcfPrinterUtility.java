/*
 * Renders a text file line by line into a PDF and then prints it or offers to open it.
 * createPdfTable starts a CreatePdfTable task: the constructor fixes a unique output path,
 * onPreExecute shows a cancellable spinner, and doInBackground writes one paragraph per input
 * line. onPostExecute checks pdf_file_created to either send the file to the print service or show
 * the saved-path dialog. Output for printing goes to the app cache, and saved output goes to the
 * public Documents directory.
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

/* contains methods that are related to VCF to pdf conversion */
public class VcfPrinterUtility {

    /**
     * Must be called on the UI thread, as AsyncTask.execute requires.
     */
    public static void createPdfTable(Context context, String vcf_file_path, String vcf_name, boolean shouldPrint, PrintAttributes.MediaSize printer_page_size, Rectangle pdf_page_size) {
        new CreatePdfTable(context, vcf_file_path, vcf_name, shouldPrint, printer_page_size, pdf_page_size).execute();
    }

    public static class CreatePdfTable extends AsyncTask<String, Integer, String> {

        Context context = null;
        ArrayList<List<String>> csv_data = new ArrayList<>();
        String vcf_file_path = null, created_file_path = null, vcf_name = null;
        /**
         * should_print picks the output directory and the branch taken in onPostExecute;
         * pdf_file_created carries the result from the background thread to the UI thread.
         */
        boolean should_print = false, pdf_file_created = false;
        PrintAttributes.MediaSize printer_page_size = null;
        Rectangle pdf_page_size = null;
        ProgressDialog progressDialog;

        public CreatePdfTable(Context context, String vcf_file_path, String vcf_name, boolean shouldPrint, PrintAttributes.MediaSize printer_page_size, Rectangle pdf_page_size) {
            this.context = context;
            this.vcf_file_path = vcf_file_path;
            this.should_print = shouldPrint;
            this.vcf_name = vcf_name;
            this.printer_page_size = printer_page_size;
            this.pdf_page_size = pdf_page_size;
            String path = null;
            // A file used only for printing goes to the cache; a saved one goes to the shared
            // Documents directory.
            if (shouldPrint) {
                path = context.getCacheDir().toString();
            } else {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
            }
            // Computed before mkdirs, which works because a missing directory has no files to
            // clash with.
            String final_file_name = getFileName(path, vcf_name, ".pdf");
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
            // A spinner is used because lines are read one at a time and the total count is never
            // known, so no percentage can be shown.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            // Cancel dismisses the dialog and cancels the task, after which AsyncTask calls
            // onCancelled rather than onPostExecute.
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
            // Both streams are closed by try-with-resources, and they are closed before the catch
            // block runs, so the delete below acts on a closed file.
            try (FileOutputStream outputStream = new FileOutputStream(created_file_path);
                 BufferedReader br = new BufferedReader(new FileReader(vcf_file_path))) {
                Document document = new Document(pdf_page_size);

                PdfWriter.getInstance(document, outputStream);
                document.open();

                String line;

                // Every line read becomes its own paragraph in 12-point Times Roman, so the PDF
                // follows the input's line breaks.
                Font font = new Font(Font.FontFamily.TIMES_ROMAN, 12);
                while ((line = br.readLine()) != null) {
                    document.add(new Paragraph(line,font));
                }

                // Closing the document writes the trailing PDF structure, and only after that is
                // the result marked as created.
                document.close();
                pdf_file_created = true;
            } catch (Exception e) {
                e.printStackTrace();
                pdf_file_created = false;
                // Removes the partial output so a failed run leaves no broken PDF behind.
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
                        // The print job uses the chosen paper size, 600 by 600 dpi and no minimum
                        // margins.
                        PrintAttributes printAttrs = new PrintAttributes.Builder()
                                .setMediaSize(printer_page_size)
                                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                        PrintDocumentAdapter pda = new PdfDocumentAdapter(context, created_file_path, vcf_name);
                        String jobName = "Document";
                        printManager.print(jobName, pda, printAttrs);
                    } catch (Exception ex) {
                        // Print service errors get the same toast as a failed conversion.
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
                    // Saving failed, so a failure dialog is shown instead of the saved-path
                    // dialog.
                    DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));
                }
            }

        }

        /**
         * The dialog is not cancelable, so one of its two buttons must be used: View opens the
         * file through MenuOptionsUtility.viewFile, and Okay just closes it.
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
         * Appends (1), (2) and so on until the name is free; e.g. with card.pdf present and
         * card(1).pdf absent, it returns card(1).pdf. Only the file name is returned.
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
