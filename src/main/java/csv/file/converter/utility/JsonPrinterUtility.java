/*
 * Turns a text file into a PDF on a background thread, one paragraph per line, and then either
 * sends it to the Android print framework or tells the user where it was saved. createPdfTable
 * builds a CreatePdfTable task and starts it. The constructor fixes the output folder and a free
 * file name, so created_file_path is set before the task runs. onPreExecute shows a spinner with a
 * Cancel button, and doInBackground writes the PDF and sets pdf_file_created. onPostExecute reads
 * that flag on the UI thread and chooses between printing, the saved-file dialog and a failure
 * message.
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

public class JsonPrinterUtility
{
    public static void createPdfTable(Context context, String json_file_path, String json_name, boolean should_print, PrintAttributes.MediaSize printer_page_size, Rectangle pdf_page_size)
    {
        // A new task is built on each call because an AsyncTask instance can be executed only
        // once, and execute must be called from the UI thread.
        CreatePdfTable task_createPDFTable = new CreatePdfTable(context, json_file_path, json_name, should_print, printer_page_size, pdf_page_size);
        task_createPDFTable.execute();
    }


    public static class CreatePdfTable extends AsyncTask<String, Integer, String>
    {
        Context context = null;
        ArrayList<List<String>> csv_data = new ArrayList<List<String>>();
        String json_file_path = null;
        /**
         * Set once in the constructor, then used by doInBackground to write the file and by
         * onPostExecute to print or show it.
         */
        String created_file_path = null;
        String json_name = null;
        boolean should_print = false;
        /**
         * Becomes true only after document.close() returns without throwing, so onPostExecute
         * never prints or shows a half-written file.
         */
        boolean pdf_file_created = false;
        ProgressDialog progressDialog;

        PrintAttributes.MediaSize printer_page_size = null;
        Rectangle pdf_page_size = null;


        public CreatePdfTable(Context context, String json_file_path, String json_name, boolean should_print, PrintAttributes.MediaSize printer_page_size, Rectangle pdf_page_size)
        {
            this.context = context;
            this.json_file_path = json_file_path;
            this.should_print = should_print;
            this.json_name = json_name;
            this.printer_page_size = printer_page_size;
            this.pdf_page_size = pdf_page_size;

            String pdf_folder = null;

            // Printing only needs a temporary file; saving goes to the public Documents folder
            if (should_print) {
                pdf_folder = context.getCacheDir().toString();
            } else {
                pdf_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
            }

            // The name is chosen before the folder is created; if the folder is missing, no file
            // can clash, so the result is json_name plus ".pdf".
            String file_name = getFileName(pdf_folder, json_name, ".pdf");
            if (!new File(pdf_folder).exists()) {
                new File(pdf_folder).mkdirs();
            }

            this.created_file_path = pdf_folder + "/" + file_name;

        }


        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(context);
            if (should_print) {
                progressDialog.setMessage(context.getResources().getString(R.string.prompt_preparing_pages));
            } else {
                progressDialog.setMessage(context.getResources().getString(R.string.prompt_creating_pdf));
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back presses and outside touches cannot dismiss the dialog, which leaves the Cancel
            // button as the only way to stop the task.
            progressDialog.setCancelable(false);

            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                    // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so none
                    // of the print or result dialogs below appear.
                    CreatePdfTable.this.cancel(true);
                }
            });

            progressDialog.show();
        }


        @Override
        protected String doInBackground(String... params)
        {
            // The output file is opened before the input, so a missing input file still leaves an
            // empty PDF behind, which the catch block then deletes; both streams close in reverse
            // order when the block ends.
            try (FileOutputStream outputStream = new FileOutputStream(created_file_path);
                 BufferedReader br = new BufferedReader(new FileReader(json_file_path)))
            {
                Document document = new Document(pdf_page_size);
                // The writer has to be attached before document.open() so that the content added
                // afterwards is written to outputStream.
                PdfWriter.getInstance(document, outputStream);

                document.open();

                // Each line of the JSON file becomes one paragraph
                String line;
                Font font = new Font(Font.FontFamily.TIMES_ROMAN, 12);
                // readLine drops line endings and treats each line as one paragraph, which iText
                // wraps to the width of pdf_page_size; an empty input adds nothing, and iText will
                // not close a document with no pages, so that case ends in the catch block.
                while ((line = br.readLine()) != null)
                {
                    document.add(new Paragraph(line, font));
                }

                // Closing the document finishes the PDF; the streams close when the try ends.
                document.close();


                pdf_file_created = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                pdf_file_created = false;
                // The streams are already closed when the catch block runs, so the partial file
                // can be deleted here.
                new File(created_file_path).delete();
            }

            // The result is never used; onPostExecute relies on pdf_file_created instead.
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

            if (should_print)
            {
                if (pdf_file_created)
                {
                    PrintManager printManager = (PrintManager)context.getSystemService(Context.PRINT_SERVICE);

                    try
                    {
                        // The page size comes from the caller, with a 600 by 600 dpi resolution
                        // and no minimum margins.
                        PrintAttributes printAttributes = new PrintAttributes.Builder().
                                setMediaSize(printer_page_size).
                                setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600)).
                                setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

                        // "Document" is the print job name; the adapter gets the cache file path
                        // and json_name.
                        printManager.print("Document", new PdfDocumentAdapter(context, created_file_path, json_name), printAttributes);
                    } catch (Exception e) {
                        Toast.makeText(context,context.getString(R.string.prompt_print_failed), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                else
                {
                    Toast.makeText(context,context.getString(R.string.prompt_print_failed), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                if (pdf_file_created)
                {
                    viewPDF(created_file_path);
                }
                else
                {
                    DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));
                }
            }
        }


        private void viewPDF(final String file_path)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(context).setCancelable(false).
                    setMessage(context.getText(R.string.prompt_pdf_saved) + "\n\n" + file_path).
                    setNegativeButton(context.getString(R.string.view), new DialogInterface.OnClickListener()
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


        // Returns a file name not yet used in the folder, appending "(n)" when needed
        public String getFileName(String folder_path, String file_name, String file_extension)
        {
            // Example: if report.pdf and report(1).pdf both exist, the first pass moves to
            // report(1) with count 2, the second pass moves to report(2) with count 3, and the
            // third pass finds no file and returns "report(2).pdf"; existence is only checked, and
            // nothing reserves the name.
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
    }

}
