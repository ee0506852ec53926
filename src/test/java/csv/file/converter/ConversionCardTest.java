/*
 * Drives the buttons on each conversion card: view and share start intents whose content Uri must
 * read back the converted file, print offers a page-size dialog and writes a PDF to the cache
 * folder, and delete asks before removing the file. Each test opens people.csv through the helpers
 * of CsvConversionsActivityTest, converts it, then taps a card; idle after every tap lets the
 * buttons' delayed work and the inline background tasks finish. The TSV and Excel PDF table
 * writers are also called directly to check ragged rows, formulas, column widths and the saved-PDF
 * dialog.
 */
package csv.file.converter;

import static csv.file.converter.CsvConversionsActivityTest.conversions;
import static csv.file.converter.CsvConversionsActivityTest.openPeople;
import static csv.file.converter.CsvConversionsActivityTest.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.FilteredTextRenderListener;
import com.itextpdf.text.pdf.parser.LocationTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RegionTextRenderFilter;
import com.itextpdf.text.pdf.parser.RenderFilter;

import csv.file.converter.print.PdfDocumentAdapter;
import csv.file.converter.utility.ExcelPrinterUtility;
import csv.file.converter.utility.TSVPrinterUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ConversionCardTest extends AppCase {

    /**
     * Lays the list out so the card at that position is bound, clicks one button on it and runs
     * what the click posted.
     */
    static void tap(RecyclerView list, int position, int action) {
        card(list, position).findViewById(action).performClick();
        idle();
    }

    static AlertDialog latestDialog() {
        // Cast to the support library AlertDialog, which the card dialogs use, unlike
        // latestMessage that reads the framework one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Picks a page size in the print dialog of the newest card; the PDF goes to the cache folder.
    static File print(CsvConversionsActivity activity, int page_size, String file_name) {
        tap(conversions(activity), 0, R.id.print);
        ListView sizes = latestDialog().getListView();
        // Five sizes are offered and index 3 is A3; index 2 gives A2, as
        // printsTextFilesOnThePickedPageSize checks.
        assertEquals(5, sizes.getCount());
        assertEquals("A3", sizes.getAdapter().getItem(3));
        sizes.performItemClick(null, page_size, page_size);
        idle();
        // The PDF is named after the converted file with ".pdf" appended, so "people.tsv" becomes
        // people.tsv.pdf in the cache.
        return new File(activity.getCacheDir(), file_name + ".pdf");
    }

    @Test
    public void viewOpensTheFileInAnotherApp() throws Exception {
        CsvConversionsActivity activity = openPeople();
        press(activity, R.id.to_json);
        tap(conversions(activity), 0, R.id.view);

        // The view intent must carry the JSON MIME type and a read grant, and its content Uri must
        // read back people.json byte for byte.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/json", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(documents("people.json").toPath()), IOUtils.toByteArray(in));
        }
    }

    @Test
    public void shareSendsTheFile() throws Exception {
        CsvConversionsActivity activity = openPeople();
        press(activity, R.id.to_tsv);
        tap(conversions(activity), 0, R.id.share);

        // Share wraps ACTION_SEND in a chooser; the stream extra is read through the content
        // resolver and compared as text with the TSV in Documents.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertEquals(read(documents("people.tsv")), IOUtils.toString(in, "UTF-8"));
        }
    }

    @Test
    public void printsATableOnThePickedPageSize() throws Exception {
        CsvConversionsActivity activity = openPeople();
        press(activity, R.id.to_tsv);
        File pdf = print(activity, 3, "people.tsv");

        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        Rectangle page = reader.getPageSize(1);
        // Index 3 picked A3, so the first page must match A3 within half a point each way.
        assertEquals(PageSize.A3.getWidth(), page.getWidth(), 0.5);
        assertEquals(PageSize.A3.getHeight(), page.getHeight(), 0.5);
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("alan@example.com"));

        // What the print service would receive is the PDF, whole.
        PdfDocumentAdapter adapter = new PdfDocumentAdapter(activity, pdf.getAbsolutePath(), "people.tsv");
        // A second file that receives what the adapter writes.
        File printed = new File(activity.getCacheDir(), "printed.pdf");
        // A one-slot array, so the anonymous callback can store its result through a local that
        // stays effectively final.
        final PageRange[][] written = new PageRange[1][];
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(printed,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written[0] = pages;
                        }
                    });
        }
        // The adapter must report all pages written, and its output must equal the cached PDF byte
        // for byte.
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, written[0]);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(printed.toPath()));
    }

    @Test
    public void printsAWorkbookAsATableAndJsonAsItsLines() throws Exception {
        CsvConversionsActivity activity = openPeople();
        press(activity, R.id.to_excel);
        PdfReader workbook = new PdfReader(print(activity, 4, "people.xlsx").getAbsolutePath());
        // The workbook prints as a table, so the header row's cells appear separated by spaces.
        assertTrue(PdfTextExtractor.getTextFromPage(workbook, 1).contains("First Name Phone Email"));

        press(activity, R.id.to_json);
        PdfReader json = new PdfReader(print(activity, 4, "people.json").getAbsolutePath());
        // The JSON prints as wrapped lines; once their breaks are removed the page text must equal
        // the file.
        assertEquals(read(documents("people.json")), PdfTextExtractor.getTextFromPage(json, 1).replace("\n", ""));
    }

    @Test
    public void printsTextFilesOnThePickedPageSize() throws Exception {
        CsvConversionsActivity activity = openPeople();
        int[] buttons = {R.id.to_json, R.id.to_xml, R.id.to_html};
        String[] names = {"people.json", "people.xml", "people.html"};
        // Each of the three text formats is converted, then printed at index 2, which must give an
        // A2 page.
        for (int i = 0; i < buttons.length; i++) {
            press(activity, buttons[i]);
            Rectangle page = new PdfReader(print(activity, 2, names[i]).getAbsolutePath()).getPageSize(1);
            assertEquals(names[i], PageSize.A2.getWidth(), page.getWidth(), 0.5);
            assertEquals(names[i], PageSize.A2.getHeight(), page.getHeight(), 0.5);
        }
    }

    @Test
    public void pdfTablesKeepEachRowAndColumnOfRaggedTablesAndNumbers() throws Exception {
        CsvConversionsActivity activity = openPeople();
        // The second row has one cell and the third has three; all of them must keep their own
        // rows in the PDF.
        TSVPrinterUtility.createPdfTable(activity, write(documents("ragged.tsv"), "a\tb\tc\n1\n2\t3\t4\n").getAbsolutePath(),
                "ragged.tsv", false, PrintAttributes.MediaSize.ISO_A4, PageSize.A4);
        idle();
        // Ragged rows print as they stand, with no padding: "a b c", then "1", then "2 3 4".
        assertEquals("a b c\n1\n2 3 4", PdfTextExtractor.getTextFromPage(new PdfReader(documents("ragged.tsv.pdf").getAbsolutePath()), 1));

        XSSFWorkbook book = new XSSFWorkbook();
        Sheet sheet = book.createSheet();
        Row head = sheet.createRow(0);
        String[] titles = {"Item", "Count", "Note", "Total"};
        for (int i = 0; i < titles.length; i++) head.createCell(i).setCellValue(titles[i]);
        Row pens = sheet.createRow(1);
        pens.createCell(0).setCellValue("pens");
        pens.createCell(1).setCellValue(4);
        pens.createCell(3).setCellFormula("B2*2");
        sheet.createRow(2).createCell(0).setCellValue("ink");
        // evaluateAll stores the result of B2*2 with B2 = 4, that is 8, as the cell's cached value
        // in the written file.
        book.getCreationHelper().createFormulaEvaluator().evaluateAll();
        try (FileOutputStream out = new FileOutputStream(documents("stock.xlsx"))) {
            book.write(out);
        }
        ExcelPrinterUtility.createPdfTable(activity, documents("stock.xlsx").getAbsolutePath(), "stock.xlsx",
                false, PrintAttributes.MediaSize.ISO_A4, PageSize.A4);
        idle();
        PdfReader pdf = new PdfReader(documents("stock.xlsx.pdf").getAbsolutePath());
        // The pens row prints as "pens 4 8": the empty Note cell adds no text and the formula cell
        // shows its result.
        assertEquals("Item Count Note Total\npens 4 8\nink", PdfTextExtractor.getTextFromPage(pdf, 1));
        // The last of four columns fills the right quarter of the page's 523pt wide table.
        RenderFilter last_column = new RegionTextRenderFilter(new Rectangle(36 + 523 * 3 / 4f, 0, 595, 842));
        // The region starts at 36 + 523 × 3/4 = 428.25 points and runs to the edge of the 595 by
        // 842 point A4 page, so only text in the Total column falls inside.
        assertEquals("Total\n8", PdfTextExtractor.getTextFromPage(pdf, 1,
                new FilteredTextRenderListener(new LocationTextExtractionStrategy(), last_column)));
    }

    @Test
    public void savesAConvertedFileAsPdfInDocuments() throws Exception {
        CsvConversionsActivity activity = openPeople();
        press(activity, R.id.to_tsv);
        press(activity, R.id.to_excel);

        // Called directly, the writer puts the PDF next to its source in Documents, as the asserts
        // below check.
        TSVPrinterUtility.createPdfTable(activity, documents("people.tsv").getAbsolutePath(), "people.tsv",
                false, PrintAttributes.MediaSize.ISO_A4, PageSize.A4);
        idle();
        File tsv_pdf = documents("people.tsv.pdf");
        // The dialog message is the saved prompt, a blank line, then the PDF's absolute path.
        assertEquals(activity.getString(R.string.prompt_pdf_saved) + "\n\n" + tsv_pdf.getAbsolutePath(), CsvConversionsActivityTest.latestMessage());
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(tsv_pdf.getAbsolutePath()), 1).contains("Ada"));

        ExcelPrinterUtility.createPdfTable(activity, documents("people.xlsx").getAbsolutePath(), "people.xlsx",
                false, PrintAttributes.MediaSize.ISO_A4, PageSize.A4);
        idle();
        File xlsx_pdf = documents("people.xlsx.pdf");
        assertTrue(CsvConversionsActivityTest.latestMessage().endsWith(xlsx_pdf.getAbsolutePath()));
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(xlsx_pdf.getAbsolutePath()), 1).contains("Alan"));
    }

    @Test
    public void deleteRemovesTheFileAndItsCardOnceConfirmed() throws Exception {
        CsvConversionsActivity activity = openPeople();
        press(activity, R.id.to_html);
        press(activity, R.id.to_tsv);
        RecyclerView list = conversions(activity);

        tap(list, 0, R.id.delete);
        AlertDialog confirm = latestDialog();
        // The confirmation quotes the file name between doubled single quotes.
        assertEquals("Delete ''people.tsv'' ?", ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(documents("people.tsv").exists());
        assertEquals(activity.getString(R.string.prompt_delete_successful), ShadowToast.getTextOfLatestToast());
        // The adapter counts one item beyond the conversions, hence the minus one; only
        // people.html is left.
        assertEquals(1, list.getAdapter().getItemCount() - 1);
        assertEquals("people.html", text(card(list, 0), R.id.file_name));
        // The deletion also reaches the saved preferences, not just the view.
        assertEquals(1, CsvConversionsActivity.getConvertedFiles(activity).size());
    }

    @Test
    public void aFileAlreadyGoneKeepsItsCard() throws Exception {
        CsvConversionsActivity activity = openPeople();
        press(activity, R.id.to_tsv);
        // The file is removed behind the card's back, so the delete action finds nothing left to
        // remove.
        assertTrue(documents("people.tsv").delete());

        tap(conversions(activity), 0, R.id.delete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A failed delete shows the fail toast and keeps the card.
        assertEquals(activity.getString(R.string.prompt_delete_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, conversions(activity).getAdapter().getItemCount() - 1);
    }
}
