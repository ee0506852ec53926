/*
 * Opens CSV files in CsvConversionsActivity, presses each convert button and checks the file
 * written to Documents, the result dialog and the new card in the conversion list. The helpers
 * here are shared with ConversionCardTest: open starts the activity with a CSV_FILE extra and
 * press clicks a button, and both call idle so the inline background work and its posted UI
 * updates finish before anything is asserted. The last test opens a content Uri instead of a path,
 * the other way the activity takes its input.
 */
package csv.file.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import csv.file.converter.utility.XmlUtilityCopy;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

public class CsvConversionsActivityTest extends AppCase {
    /**
     * A header and two data rows, so csv_data holds three lists once parsed.
     */
    static final String PEOPLE = "First Name,Phone,Email\nAda,555-0100,ada@example.com\nAlan,555-0199,alan@example.com\n";

    static CsvConversionsActivity open(File csv) {
        // setup runs create, start and resume, so onCreate has started reading the file before
        // idle runs what it posted.
        CsvConversionsActivity activity = Robolectric.buildActivity(CsvConversionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CsvConversionsActivity.class)
                        .putExtra("CSV_FILE", csv.getAbsolutePath())).setup().get();
        idle();
        return activity;
    }

    static CsvConversionsActivity openPeople() throws Exception {
        // Rewrites people.csv at the same storage path each time, so reopening it finds the same
        // saved conversions.
        return open(write(storage("people.csv"), PEOPLE));
    }

    static void press(CsvConversionsActivity activity, int button) {
        activity.findViewById(button).performClick();
        idle();
    }

    static RecyclerView conversions(CsvConversionsActivity activity) {
        return activity.findViewById(R.id.conversion_list);
    }

    static String latestMessage() {
        // Reads the message of the latest framework AlertDialog, the kind the conversion results
        // and errors are shown in.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void opensTheCsvFromTheListUnderItsName() throws Exception {
        CsvConversionsActivity activity = openPeople();
        assertEquals("people.csv", activity.getTitle().toString());
        // Header plus two rows; row 2, column 1 is Alan's phone.
        assertEquals(3, activity.csv_data.size());
        assertEquals("555-0199", activity.csv_data.get(2).get(1));
    }

    @Test
    public void convertsToJsonWithTheHeaderAsKeysAndListsTheResult() throws Exception {
        CsvConversionsActivity activity = openPeople();
        press(activity, R.id.to_json);

        File json = documents("people.json");
        // The header "First Name" becomes the key "first-name" and "Email" becomes "email"; only
        // the two data rows become objects.
        JSONArray rows = new JSONObject(read(json)).getJSONArray("csv_data");
        assertEquals(2, rows.length());
        assertEquals("Alan", rows.getJSONObject(1).getString("first-name"));
        assertEquals("ada@example.com", rows.getJSONObject(0).getString("email"));
        assertEquals("JSON file saved in\n\n" + json.getAbsolutePath(), latestMessage());

        View card = card(conversions(activity), 0);
        assertEquals("people.json", text(card, R.id.file_name));
        assertEquals(json.getAbsolutePath(), text(card, R.id.file_path));
        assertEquals("JSON", text(card, R.id.extension));
        // The parsed rows keep their header for the next conversion.
        assertEquals(3, activity.csv_data.size());
    }

    @Test
    public void convertsToXmlUnderItsOwnProgressMessage() throws Exception {
        CsvConversionsActivity activity = openPeople();
        press(activity, R.id.to_xml);

        String xml = read(documents("people.xml"));
        // row_no counts data rows from 1, so Alan, the second, gets row_no "2".
        assertTrue(xml, xml.contains("<row row_no=\"2\"><first-name>Alan</first-name><phone>555-0199</phone>"));
        assertTrue(xml, xml.endsWith("</csv_data>"));
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog in the shown list, skipping the result dialogs shown after
        // it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) progress = (ProgressDialog) dialog;
        }
        assertEquals(activity.getString(R.string.prompt_creating_xml), shadowOf(progress).getMessage().toString());
        assertEquals("XML", text(card(conversions(activity), 0), R.id.extension));
    }

    @Test
    public void anyHeaderGivesWellFormedXmlInAClosedFile() throws Exception {
        // Headers with spaces, a leading digit and symbols.
        CsvConversionsActivity activity = open(write(storage("odd.csv"), "Item #,1st,Unit/Price & Tax\n1,2,3\n"));
        press(activity, R.id.to_xml);
        // XmlUtilityCopy runs on a copy of the rows, as convert does, and must give the same
        // element names.
        XmlUtilityCopy.createXml(activity, "copy", new ArrayList<>(activity.csv_data));
        idle();

        for (File xml : new File[]{documents("odd.xml"), documents("copy.xml")}) {
            Element row = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                    .getElementsByTagName("row").item(0);
            // "Item #" must give "item-", "1st" must give "_1st" and "Unit/Price & Tax" must give
            // "unitprice--tax": lower case, spaces turned to hyphens, other symbols dropped and a
            // leading digit prefixed with an underscore.
            assertEquals("item-", row.getChildNodes().item(0).getNodeName());
            assertEquals("_1st", row.getChildNodes().item(1).getNodeName());
            assertEquals("unitprice--tax", row.getChildNodes().item(2).getNodeName());
            assertEquals("3", row.getChildNodes().item(2).getTextContent());
        }
        // Once idle returns, the copy's writer must have closed its file.
        assertFalse(held(documents("copy.xml")));
    }

    // Whether this process still has the file open.
    static boolean held(File file) throws Exception {
        // Resolved through any links, so it can equal the targets read from the descriptor links.
        Path path = file.toPath().toRealPath();
        // Each entry of /proc/self/fd is a link to a file this process holds open, so the check
        // works only where Linux procfs exists.
        try (DirectoryStream<Path> handles = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path handle : handles) {
                try {
                    if (Files.readSymbolicLink(handle).equals(path)) return true;
                } catch (IOException closed) {
                    // Closed while the list was read.
                }
            }
        }
        return false;
    }

    @Test
    public void convertsToHtmlTsvAndExcel() throws Exception {
        CsvConversionsActivity activity = openPeople();
        press(activity, R.id.to_html);
        press(activity, R.id.to_tsv);
        press(activity, R.id.to_excel);

        String html = read(documents("people.html"));
        assertTrue(html, html.startsWith("<table"));
        assertTrue(html, html.contains(">First Name </td>") && html.contains(">ada@example.com </td>"));
        assertEquals("First Name\tPhone\tEmail\nAda\t555-0100\tada@example.com\nAlan\t555-0199\talan@example.com\n",
                read(documents("people.tsv")).replace("\r\n", "\n"));
        XSSFSheet sheet = new XSSFWorkbook(documents("people.xlsx")).getSheetAt(0);
        // Rows count from zero, so 2 means the header and two data rows.
        assertEquals(2, sheet.getLastRowNum());
        assertEquals("alan@example.com", sheet.getRow(2).getCell(2).getStringCellValue());

        // Newest first.
        RecyclerView list = conversions(activity);
        // Three conversions, newest first: the Excel file pressed last sits at position 0.
        assertEquals(3, list.getAdapter().getItemCount() - 1);
        assertEquals("XLSX", text(card(list, 0), R.id.extension));
        assertEquals("TSV", text(card(list, 1), R.id.extension));
        assertEquals("HTML", text(card(list, 2), R.id.extension));
    }

    @Test
    public void convertsToVcardWithTheColumnsTheUserMapped() throws Exception {
        CsvConversionsActivity activity = openPeople();
        press(activity, R.id.to_vcf);

        AlertDialog mapping = ShadowAlertDialog.getLatestAlertDialog();
        Spinner first = mapping.findViewById(R.id.name_first_option);
        // Option 0 of every spinner is the unmapped choice; selections 1, 2 and 3 map the columns
        // First Name, Phone and Email.
        assertEquals(activity.getString(R.string.not_mapped), first.getAdapter().getItem(0));
        first.setSelection(1);
        ((Spinner) mapping.findViewById(R.id.mobile_option)).setSelection(2);
        ((Spinner) mapping.findViewById(R.id.email_work_option)).setSelection(3);
        mapping.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        List<VCard> cards = Ezvcard.parse(documents("people.vcf")).all();
        assertEquals(2, cards.size());
        assertEquals("Alan", cards.get(1).getStructuredName().getGiven());
        assertEquals("555-0199", cards.get(1).getTelephoneNumbers().get(0).getText());
        assertEquals("ada@example.com", cards.get(0).getEmails().get(0).getValue());
        // Fields left unmapped add no address and no note to a card.
        assertTrue(cards.get(0).getAddresses().isEmpty());
        assertTrue(cards.get(0).getNotes().isEmpty());
        assertEquals("VCF", text(card(conversions(activity), 0), R.id.extension));
    }

    @Test
    public void aRowOfTheWrongLengthIsAnInvalidCsvForJsonAndXml() throws Exception {
        // The last row has one field where the header has two.
        CsvConversionsActivity activity = open(write(storage("broken.csv"), "a,b\n1,2\n3\n"));
        press(activity, R.id.to_json);
        assertEquals("Invalid CSV File.", latestMessage());
        assertFalse(documents("broken.json").exists());
        press(activity, R.id.to_xml);
        assertEquals("Invalid CSV File.", latestMessage());

        // A failed conversion adds no card and saves nothing.
        assertEquals(0, conversions(activity).getAdapter().getItemCount() - 1);
        assertTrue(CsvConversionsActivity.getConvertedFiles(activity).isEmpty());
    }

    @Test
    public void aSecondConversionGetsANumberedName() throws Exception {
        CsvConversionsActivity activity = openPeople();
        press(activity, R.id.to_json);
        press(activity, R.id.to_json);
        // A second JSON from the same CSV gets "(1)" before the extension instead of overwriting,
        // and its card comes first.
        assertTrue(documents("people(1).json").exists());
        assertEquals("people(1).json", text(card(conversions(activity), 0), R.id.file_name));
        assertEquals("people.json", text(card(conversions(activity), 1), R.id.file_name));
    }

    @Test
    public void eachCsvListsOnlyItsOwnConversions() throws Exception {
        CsvConversionsActivity people = openPeople();
        press(people, R.id.to_tsv);

        CsvConversionsActivity other = open(write(storage("other.csv"), "a\n1\n"));
        // other.csv has its own key, so people's TSV is not listed there, while reopening
        // people.csv shows it again.
        assertEquals(0, conversions(other).getAdapter().getItemCount() - 1);
        assertEquals(1, conversions(openPeople()).getAdapter().getItemCount() - 1);
    }

    @Test
    public void opensACsvThatAnotherAppHandsOver() {
        Uri uri = Uri.parse("content://mail.attachments/42/orders.csv");
        // Robolectric serves this stream for the Uri, so opening it needs no real provider.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream("item,count\npens,4\n".getBytes(StandardCharsets.UTF_8)));

        CsvConversionsActivity activity = Robolectric.buildActivity(CsvConversionsActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/csv")).setup().get();
        idle();
        // The title must be the Uri's last segment, orders.csv.
        assertEquals("orders.csv", activity.getTitle().toString());
        assertEquals("pens", activity.csv_data.get(1).get(0));

        press(activity, R.id.to_tsv);
        // Output from a Uri still goes to Documents, named after the display name without ".csv".
        assertTrue(documents("orders.tsv").exists());
        assertEquals(1, conversions(activity).getAdapter().getItemCount() - 1);
    }
}
