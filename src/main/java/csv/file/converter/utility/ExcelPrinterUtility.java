/*
 * Turns the first sheet of an Excel workbook into a one-table PDF, then either sends that PDF to
 * the system print service or tells the user where it was saved. createPdfTable starts a
 * CreatePdfTable task. Its constructor fixes the output path, onPreExecute shows a cancellable
 * dialog, doInBackground reads the sheet into rows of text and lays them out as a PDF table, and
 * onPostExecute branches on print_pdf and on whether the file was created. Printing reads the
 * finished file back through PdfDocumentAdapter.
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
import com.itextpdf.text.Element;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import csv.file.converter.R;
import csv.file.converter.print.PdfDocumentAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelPrinterUtility {

    /**
     * print_pdf chooses between printing and saving; printer_page_size is used only for the print
     * job and pdf_page_size only for the PDF page.
     */
    public static void createPdfTable(Context context,
                                      String excel_file_path,
                                      String excel_name,
                                      boolean print_pdf,
                                      PrintAttributes.MediaSize printer_page_size,
                                      Rectangle pdf_page_size) {
        CreatePdfTable pdfTable = new CreatePdfTable(context, excel_file_path, excel_name, print_pdf, printer_page_size, pdf_page_size);
        pdfTable.execute();
    }

    public static class CreatePdfTable extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;
        Context context = null;
        String excel_file_path = null;
        String created_file_path = null;
        String excel_name = null;
        boolean print_pdf = false;
        /**
         * Set only by doInBackground and read by onPostExecute to pick success or failure
         * handling.
         */
        boolean created_pdf_file = false;
        PrintAttributes.MediaSize printer_page_size = null;
        Rectangle pdf_page_size = null;

        public CreatePdfTable(Context context,
                              String excel_file_path,
                              String excel_name,
                              boolean print_pdf,
                              PrintAttributes.MediaSize printer_page_size,
                              Rectangle pdf_page_size) {
            this.context = context;
            this.excel_file_path = excel_file_path;
            this.print_pdf = print_pdf;
            this.excel_name = excel_name;
            this.printer_page_size = printer_page_size;
            this.pdf_page_size = pdf_page_size;

            String file_path;
            // A PDF made only for printing goes to the app cache directory, while a saved PDF goes
            // to the public Documents directory.
            if (print_pdf) {
                file_path = context.getCacheDir().toString();
            } else {
                file_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
            }
            // The name is made unique before the directory is created; if the directory does not
            // exist yet, no candidate exists either, so the plain name is chosen.
            String pdf_name = getFileName(file_path, excel_name, ".pdf");
            if (!new File(file_path).exists()) {
                new File(file_path).mkdirs();
            }
            // The path is fixed here, before execute, so doInBackground writes to it and the catch
            // there can delete it on failure.
            created_file_path = file_path + "/" + pdf_name;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            if (print_pdf) {
                progressDialog.setMessage(context.getResources().getString(R.string.prompt_preparing_pages));
            } else {
                progressDialog.setMessage(context.getResources().getString(R.string.prompt_creating_pdf));
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            // Cancelling stops the task; AsyncTask then skips onPostExecute, so neither printing
            // nor the saved-file dialog happens.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CreatePdfTable.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Both streams close when this block ends, before the catch below runs, so the failed
            // output can be deleted there.
            try (FileInputStream inputStream = new FileInputStream(new File(excel_file_path));
                 FileOutputStream outputStream = new FileOutputStream(created_file_path)) {
                List<List<String>> list = new ArrayList<>();
                // Cells are read as the text they show; a formula shows the result saved with it.
                DataFormatter formatter = new DataFormatter();
                formatter.setUseCachedValuesForFormulaCells(true);
                // The format is chosen by extension alone: a name ending in .xls in any case, such
                // as Data.XLS, is read as the old binary format, and every other name, .xlsx
                // included, as the newer format.
                if (excel_file_path.toLowerCase(Locale.getDefault()).endsWith(".xls")) {
                    HSSFWorkbook workbook = new HSSFWorkbook(inputStream);
                    // Only the first sheet is read; other sheets are ignored.
                    HSSFSheet sheet = workbook.getSheetAt(0);
                    Iterator<Row> iterator = sheet.iterator();
                    while (iterator.hasNext()) {
                        // The row iterator skips rows the sheet has no record for, so they do not
                        // appear as empty rows in the table.
                        Row nextRow = iterator.next();
                        Iterator<Cell> cellIterator = nextRow.cellIterator();
                        List<String> cells = new ArrayList<>();
                        while (cellIterator.hasNext()) {
                            Cell cell = cellIterator.next();
                            // Missing cells before this one are blank, so it stays in its column.
                            while (cells.size() < cell.getColumnIndex()) {
                                cells.add("");
                            }
                            // Example: a row with cells only at columns 0 and 3 gives four
                            // entries, two of them blank.
                            cells.add(formatter.formatCellValue(cell));
                        }
                        list.add(cells);
                    }
                    inputStream.close();
                } else {
                    XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
                    XSSFSheet sheet = workbook.getSheetAt(0);
                    Iterator<Row> iterator = sheet.iterator();
                    while (iterator.hasNext()) {
                        Row nextRow = iterator.next();
                        Iterator<Cell> cellIterator = nextRow.cellIterator();
                        List<String> cells = new ArrayList<>();
                        while (cellIterator.hasNext()) {
                            Cell cell = cellIterator.next();
                            while (cells.size() < cell.getColumnIndex()) {
                                cells.add("");
                            }
                            cells.add(formatter.formatCellValue(cell));
                        }
                        list.add(cells);
                    }
                    inputStream.close();
                }

                // The page size comes from the caller; the writer is tied to the output stream
                // before open, so everything added is written to the file.
                Document document = new Document(pdf_page_size);
                PdfWriter.getInstance(document, outputStream);
                document.open();

                // The column count comes from the widest row. An empty sheet gives none and throws
                // here, which is caught and reported as a failure.
                int columns = 0;
                for (List<String> row : list) {
                    columns = Math.max(columns, row.size());
                }
                PdfPTable table = new PdfPTable(columns);
                // The table spans the full page width, and the columns share it equally because no
                // widths are set.
                table.setWidthPercentage(100.0f);
                int size = list.size();
                for (int i = 0; i < list.size(); i++) {
                    List<String> row = list.get(i);
                    for (int j = 0; j < row.size(); j++) {
                        // Every cell gets the same padding and centred text, so content sits in
                        // the middle of each cell.
                        PdfPCell cell = new PdfPCell(new Phrase(row.get(j)));
                        cell.setPadding(5);
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        table.addCell(cell);
                    }
                    // A shorter row is filled with empty cells, so the next row starts on its own.
                    table.completeRow();
                    // Progress is rows done as a percentage, e.g. row index 2 of 12 rows gives 25.
                    progressDialog.setProgress((int) (((i + 1) * 100) / (double) size));
                }

                document.add(table);
                document.close();
                // Reached only after the document is closed, so a true value means the file is
                // complete.
                created_pdf_file = true;
            } catch (Exception e) {
                e.printStackTrace();
                created_pdf_file = false;
                // Removes any partial PDF so a failed run leaves no half-written file; the name
                // was new, so no older file is lost.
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
            if (print_pdf) {
                if (created_pdf_file) {
                    // The print dialog gets PdfDocumentAdapter over the created file, with the
                    // caller's media size, a 600 by 600 resolution and no minimum margins.
                    PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                    try {
                        String jobName = "Document";
                        printManager.print(jobName,
                                new PdfDocumentAdapter(context, created_file_path, excel_name),
                                new PrintAttributes.Builder()
                                        .setMediaSize(printer_page_size)
                                        .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                        .build());
                    } catch (Exception e) {
                        // A printing failure and a creation failure both end in the same short
                        // toast.
                        Toast.makeText(context, context.getString(R.string.prompt_print_failed), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.prompt_print_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (created_pdf_file) {
                    // A saved PDF is reported with its full path and a choice to open it.
                    viewPDF(created_file_path);
                } else {
                    DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));
                }
            }
        }

        /**
         * Shows a non-cancellable dialog with the saved path; the view button hands the path to
         * MenuOptionsUtility.viewFile.
         */
        private void viewPDF(final String file_path) {

            new AlertDialog.Builder(context).setCancelable(false).setMessage(context.getText(R.string.prompt_pdf_saved) + "\n\n" + file_path).setNegativeButton(context.getString(R.string.view), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MenuOptionsUtility.viewFile(context, file_path);
                    dialogInterface.dismiss();
                }
            }).setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            })
                    .create()
                    .show();
        }

        /**
         * Finds a name not yet used in path by trying fileName+type, then fileName(1)+type,
         * fileName(2)+type and so on. Example: if report.pdf exists and report(1).pdf does not,
         * the first pass sets the candidate to report(1), the second pass finds it free and
         * returns report(1).pdf. Only the name is returned, not the path.
         */
        public String getFileName(String path, String fileName, String type) {
            boolean search = true, new_file_name = false;
            int name_counter = 1;
            String new_name = fileName + type;
            String new_path = path + "/" + fileName + type;
            while (search) {
                if (!new File(new_path).exists()) {
                    new_file_name = true;
                    search = false;
                }
                if (!new_file_name) {
                    new_path = path + "/" + fileName + "(" + name_counter + ")" + type;
                    new_name = fileName + "(" + name_counter + ")" + type;
                }
                name_counter++;
            }
            return new_name;
        }
    }
}
