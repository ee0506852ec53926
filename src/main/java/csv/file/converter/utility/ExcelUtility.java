/*
 * Writes table rows into a new single-sheet Excel workbook in the public Documents directory,
 * records the result in the activity's saved conversion list and offers to open it.
 * createExcelFile starts a CreateExcelFile task. Its constructor picks the format and a unique
 * file name, doInBackground fills and writes the workbook while updating a progress dialog, and
 * onPostExecute either saves a Conversion record and shows the path or shows a failure dialog.
 */
package csv.file.converter.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import csv.file.converter.CsvConversionsActivity;
import csv.file.converter.R;
import csv.file.converter.model.Conversion;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtility {

    public static void createExcelFile(CsvConversionsActivity context, String excel_file_name, ArrayList<List<String>> data) {
        CreateExcelFile createExcelFile = new CreateExcelFile(context, excel_file_name, data);
        createExcelFile.execute();
    }

    public static class CreateExcelFile extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;
        CsvConversionsActivity context = null;
        /**
         * Rows to write, each a list of cell strings; the outer list gives the row order.
         */
        ArrayList<List<String>> excel_data = null;
        String excel_file_path = null;
        String excel_name = null;
        /**
         * Set true only after the workbook has been written without an exception; onPostExecute
         * reads it.
         */
        boolean excel_file_created = false;

        public CreateExcelFile(CsvConversionsActivity context, String excel_file_name, ArrayList<List<String>> data) {
            this.context = context;
            this.excel_data = data;
            this.excel_name = excel_file_name;
            String file_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
            String file_type;
            // Devices below API level 21 get the older .xls format and later ones .xlsx;
            // doInBackground repeats the same check, so extension and workbook type always match.
            if (Build.VERSION.SDK_INT < 21) {
                file_type = ".xls";
            } else {
                file_type = ".xlsx";
            }
            // excel_name ends up as the unique file name with its extension, for example
            // contacts(1).xlsx, and that string is also used as the sheet name.
            excel_file_name = getFileName(file_path, excel_file_name, file_type);
            this.excel_name = excel_file_name;
            if (!new File(file_path).exists()) {
                new File(file_path).mkdirs();
            }
            excel_file_path = file_path + "/" + excel_file_name;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.prompt_creating_excel));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancelling makes the row loop return early without writing the file, and
                    // AsyncTask then skips onPostExecute, so no record is saved.
                    CreateExcelFile.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                if (Build.VERSION.SDK_INT < 21) {
                    HSSFWorkbook workbook = new HSSFWorkbook();
                    // Only one sheet is created, and it holds every row.
                    HSSFSheet sheet = workbook.createSheet(excel_name);

                    int rowNumber = 0;
                    int size = excel_data.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked once per row, before any cell of that row is
                        // written.
                        if (isCancelled()) {
                            return null;
                        }
                        List<String> stringList = excel_data.get(i);
                        Row row = sheet.createRow(rowNumber++);
                        int cellNumber = 0;
                        // Cells are written left to right from column 0, all as text, so numbers
                        // in the data are stored as strings.
                        for (String writable : stringList) {
                            Cell cell = row.createCell(cellNumber++);
                            cell.setCellValue(writable);
                        }
                        // Progress is rows done as a percentage: with 200 rows, index 0 gives 0,
                        // index 1 gives 1 and index 199 gives 100.
                        progressDialog.setProgress((int) (((i + 1) * 100) / (double) size));
                    }
                    // The file is opened only after every row is in memory, so a failure while
                    // filling leaves no file; the stream closes even if writing throws.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(new File(excel_file_path))) {
                        workbook.write(fileOutputStream);
                    }
                } else {
                    XSSFWorkbook workbook = new XSSFWorkbook();
                    XSSFSheet sheet = workbook.createSheet(excel_name);

                    int rowNumber = 0;
                    int size = excel_data.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            return null;
                        }
                        List<String> stringList = excel_data.get(i);
                        Row row = sheet.createRow(rowNumber++);
                        int cellNumber = 0;
                        for (String writable : stringList) {
                            Cell cell = row.createCell(cellNumber++);
                            cell.setCellValue(writable);
                        }
                        progressDialog.setProgress((int) (((i + 1) * 100) / (double) size));
                    }

                    try (FileOutputStream fileOutputStream = new FileOutputStream(new File(excel_file_path))) {
                        workbook.write(fileOutputStream);
                    }
                }
                // Reached only when the chosen branch finished writing without throwing.
                excel_file_created = true;
            } catch (Exception e) {
                e.printStackTrace();
                excel_file_created = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (excel_file_created) {
                // The new record carries the path and the unique file name; it is appended to the
                // stored list and saved back, and the activity's list is refreshed before the
                // dialog opens.
                Conversion conversion = new Conversion();
                conversion.CONVERTED_FILE_PATH = excel_file_path;
                conversion.CONVERTED_FILE_NAME = excel_name;

                ArrayList<Conversion> conversionList = CsvConversionsActivity.getConvertedFiles(context);
                conversionList.add(conversion);
                CsvConversionsActivity.saveConvertedFiles(context, conversionList);
                context.refreshConversionList();
                viewFile(excel_file_path);
            } else {
                DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));
            }
        }

        /**
         * Same search as in ExcelPrinterUtility: tries fileName+type, then fileName(1)+type,
         * fileName(2)+type, and returns the first name with no existing file in path, e.g.
         * data.xlsx taken gives data(1).xlsx.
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

        /**
         * Non-cancellable dialog with the saved path; the view button passes the path to
         * MenuOptionsUtility.viewFile, and both buttons close it.
         */
        private void viewFile(final String file_path) {
            new AlertDialog.Builder(context).setCancelable(false).setMessage("Excel " + context.getText(R.string.prompt_pdf_saved) + "\n\n" + file_path).setNegativeButton(context.getString(R.string.view_file), new DialogInterface.OnClickListener() {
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
    }
}
