/*
 * Turns parsed CSV rows into a vCard file. A mapping dialog lets the user choose, for each contact
 * field, which CSV column feeds it. A background task then builds one VCard per row and writes
 * them all to a .vcf file in the public Documents directory. createVcfFile attaches one shared
 * options adapter to every spinner; on confirm it copies each spinner position into a VcfMap and
 * starts CreateVCF. CreateVCF removes the header row, shows a progress dialog, converts rows
 * through createVCard and getValue, and on success records the file in the activity's saved
 * conversions list before offering to open it. Spinner position 0 means an unmapped field
 * everywhere, and getDate parses birthday text in yyyy-MM-dd form.
 */
package csv.file.converter.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import csv.file.converter.CsvConversionsActivity;
import csv.file.converter.R;
import csv.file.converter.model.Conversion;
import csv.file.converter.model.VcfMap;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Impp;
import ezvcard.property.RawProperty;
import ezvcard.property.Role;
import ezvcard.property.StructuredName;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Only static members; all working state is passed in as arguments or held by a CreateVCF
 * instance.
 */
public class VcfUtility {
    /**
     * Names of the extended properties that createVCard writes when phonetic name columns are
     * mapped; the middle and last constants are used the same way.
     */
    public static final String PROPERTY_PHONETIC_FIRST_NAME = "X-PHONETIC-FIRST-NAME";
    public static final String PROPERTY_PHONETIC_MIDDLE_NAME = "X-PHONETIC-MIDDLE-NAME";
    public static final String PROPERTY_PHONETIC_LAST_NAME = "X-PHONETIC-LAST-NAME";
    /**
     * Pattern that getDate expects for birthday cells; text in any other form makes getDate return
     * null.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Builds and shows the column mapping dialog. getValue treats spinner position 0 as unmapped
     * and position n as column n-1, so options[0] must be the "not mapped" entry and options[n]
     * must name CSV column n-1. csv_data must still include its header row, because CreateVCF
     * removes the first row. Nothing is converted unless the user presses the convert button.
     */
    public static void createVcfFile(final CsvConversionsActivity context, String vcf_name, ArrayList<List<String>> csv_data, String[] options) {
        LinearLayout layout = new LinearLayout(context);
        // View.inflate with a non-null root attaches the layout to that root and returns it, so
        // view and layout are the same object; the click handler and the adapter setup both find
        // the spinners through it.
        final View view = View.inflate(context, R.layout.dialog_contact_mapping, layout);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout)
                .setPositiveButton(R.string.convert_to_vcf, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The spinner reads below still work after dismiss because view keeps the
                        // inflated widgets. Closing first means the mapping dialog is gone before
                        // CreateVCF shows its progress dialog.
                        dialog.dismiss();

                        // Each field gets the selected spinner position, so 0 leaves that contact
                        // field out of every card and n reads column n-1 of every row.
                        VcfMap vcf_mapping = new VcfMap();
                        // name mapping
                        vcf_mapping.name_first = ((Spinner) view.findViewById(R.id.name_first_option)).getSelectedItemPosition();
                        vcf_mapping.name_middle = ((Spinner) view.findViewById(R.id.name_middle_option)).getSelectedItemPosition();
                        vcf_mapping.name_last = ((Spinner) view.findViewById(R.id.name_last_option)).getSelectedItemPosition();
                        vcf_mapping.name_prefix = ((Spinner) view.findViewById(R.id.name_prefix_option)).getSelectedItemPosition();
                        vcf_mapping.name_suffix = ((Spinner) view.findViewById(R.id.name_suffix_option)).getSelectedItemPosition();
                        // nickname mapping
                        vcf_mapping.nickname = ((Spinner) view.findViewById(R.id.nickname_option)).getSelectedItemPosition();
                        // phonetic name mapping
                        vcf_mapping.phonetic_name_first = ((Spinner) view.findViewById(R.id.phonetic_name_first_option)).getSelectedItemPosition();
                        vcf_mapping.phonetic_name_last = ((Spinner) view.findViewById(R.id.phonetic_name_last_option)).getSelectedItemPosition();
                        vcf_mapping.phonetic_name_middle = ((Spinner) view.findViewById(R.id.phonetic_name_middle_option)).getSelectedItemPosition();
                        // job mapping
                        vcf_mapping.job_title = ((Spinner) view.findViewById(R.id.job_title_option)).getSelectedItemPosition();
                        vcf_mapping.job_description = ((Spinner) view.findViewById(R.id.job_description_option)).getSelectedItemPosition();
                        vcf_mapping.company = ((Spinner) view.findViewById(R.id.company_option)).getSelectedItemPosition();
                        // telephone mapping
                        vcf_mapping.mobile = ((Spinner) view.findViewById(R.id.mobile_option)).getSelectedItemPosition();
                        vcf_mapping.home = ((Spinner) view.findViewById(R.id.home_option)).getSelectedItemPosition();
                        vcf_mapping.work = ((Spinner) view.findViewById(R.id.work_option)).getSelectedItemPosition();
                        // The "main" choice is later written as a telephone number with the PREF
                        // type.
                        vcf_mapping.main = ((Spinner) view.findViewById(R.id.main_option)).getSelectedItemPosition();
                        vcf_mapping.work_fax = ((Spinner) view.findViewById(R.id.work_fax_option)).getSelectedItemPosition();
                        vcf_mapping.home_fax = ((Spinner) view.findViewById(R.id.home_fax_option)).getSelectedItemPosition();
                        vcf_mapping.pager = ((Spinner) view.findViewById(R.id.pager_option)).getSelectedItemPosition();
                        vcf_mapping.other = ((Spinner) view.findViewById(R.id.other_option)).getSelectedItemPosition();
                        // email mapping
                        vcf_mapping.email_personal = ((Spinner) view.findViewById(R.id.email_home_option)).getSelectedItemPosition();
                        vcf_mapping.email_work = ((Spinner) view.findViewById(R.id.email_work_option)).getSelectedItemPosition();
                        vcf_mapping.email_other = ((Spinner) view.findViewById(R.id.email_other_option)).getSelectedItemPosition();
                        // address mapping
                        vcf_mapping.address_home = ((Spinner) view.findViewById(R.id.address_home_option)).getSelectedItemPosition();
                        vcf_mapping.city_home = ((Spinner) view.findViewById(R.id.city_home_option)).getSelectedItemPosition();
                        vcf_mapping.state_home = ((Spinner) view.findViewById(R.id.state_home_option)).getSelectedItemPosition();
                        vcf_mapping.country_home = ((Spinner) view.findViewById(R.id.country_home_option)).getSelectedItemPosition();
                        vcf_mapping.zip_home = ((Spinner) view.findViewById(R.id.zip_home_option)).getSelectedItemPosition();
                        vcf_mapping.address_work = ((Spinner) view.findViewById(R.id.address_work_option)).getSelectedItemPosition();
                        vcf_mapping.city_work = ((Spinner) view.findViewById(R.id.city_work_option)).getSelectedItemPosition();
                        vcf_mapping.state_work = ((Spinner) view.findViewById(R.id.state_work_option)).getSelectedItemPosition();
                        vcf_mapping.country_work = ((Spinner) view.findViewById(R.id.country_work_option)).getSelectedItemPosition();
                        vcf_mapping.zip_work = ((Spinner) view.findViewById(R.id.zip_work_option)).getSelectedItemPosition();
                        vcf_mapping.address_other = ((Spinner) view.findViewById(R.id.address_other_option)).getSelectedItemPosition();
                        vcf_mapping.city_other = ((Spinner) view.findViewById(R.id.city_other_option)).getSelectedItemPosition();
                        vcf_mapping.state_other = ((Spinner) view.findViewById(R.id.state_other_option)).getSelectedItemPosition();
                        vcf_mapping.country_other = ((Spinner) view.findViewById(R.id.country_other_option)).getSelectedItemPosition();
                        vcf_mapping.zip_other = ((Spinner) view.findViewById(R.id.zip_other_option)).getSelectedItemPosition();
                        // internet mapping
                        vcf_mapping.aim = ((Spinner) view.findViewById(R.id.aim_option)).getSelectedItemPosition();
                        vcf_mapping.fb = ((Spinner) view.findViewById(R.id.fb_option)).getSelectedItemPosition();
                        vcf_mapping.hangout = ((Spinner) view.findViewById(R.id.hangout_option)).getSelectedItemPosition();
                        vcf_mapping.icq = ((Spinner) view.findViewById(R.id.icq_option)).getSelectedItemPosition();
                        vcf_mapping.irc = ((Spinner) view.findViewById(R.id.irc_option)).getSelectedItemPosition();
                        vcf_mapping.jabber = ((Spinner) view.findViewById(R.id.jabber_option)).getSelectedItemPosition();
                        vcf_mapping.msn = ((Spinner) view.findViewById(R.id.msn_option)).getSelectedItemPosition();
                        vcf_mapping.net_meeting = ((Spinner) view.findViewById(R.id.net_meeting_option)).getSelectedItemPosition();
                        vcf_mapping.qq = ((Spinner) view.findViewById(R.id.qq_option)).getSelectedItemPosition();
                        vcf_mapping.sip = ((Spinner) view.findViewById(R.id.sip_option)).getSelectedItemPosition();
                        vcf_mapping.skype = ((Spinner) view.findViewById(R.id.skype_option)).getSelectedItemPosition();
                        vcf_mapping.xmpp = ((Spinner) view.findViewById(R.id.xmpp_option)).getSelectedItemPosition();
                        vcf_mapping.whatsapp = ((Spinner) view.findViewById(R.id.whatsapp_option)).getSelectedItemPosition();
                        vcf_mapping.yahoo = ((Spinner) view.findViewById(R.id.yahoo_option)).getSelectedItemPosition();
                        // date mapping
                        vcf_mapping.anniversary = ((Spinner) view.findViewById(R.id.anniversary_option)).getSelectedItemPosition();
                        // Birthday is the only date field that createVCard parses into a Date;
                        // anniversary and other date are written as raw text.
                        vcf_mapping.birthday = ((Spinner) view.findViewById(R.id.birthday_option)).getSelectedItemPosition();
                        vcf_mapping.date_other = ((Spinner) view.findViewById(R.id.date_other_option)).getSelectedItemPosition();
                        // relation mapping
                        vcf_mapping.assistant = ((Spinner) view.findViewById(R.id.assistant_option)).getSelectedItemPosition();
                        vcf_mapping.brother = ((Spinner) view.findViewById(R.id.brother_option)).getSelectedItemPosition();
                        vcf_mapping.child = ((Spinner) view.findViewById(R.id.child_option)).getSelectedItemPosition();
                        vcf_mapping.domestic_partner = ((Spinner) view.findViewById(R.id.domestic_partner_option)).getSelectedItemPosition();
                        vcf_mapping.father = ((Spinner) view.findViewById(R.id.father_option)).getSelectedItemPosition();
                        vcf_mapping.friend = ((Spinner) view.findViewById(R.id.friend_option)).getSelectedItemPosition();
                        vcf_mapping.manager = ((Spinner) view.findViewById(R.id.manager_option)).getSelectedItemPosition();
                        vcf_mapping.mother = ((Spinner) view.findViewById(R.id.mother_option)).getSelectedItemPosition();
                        vcf_mapping.parent = ((Spinner) view.findViewById(R.id.parent_option)).getSelectedItemPosition();
                        vcf_mapping.partner = ((Spinner) view.findViewById(R.id.partner_option)).getSelectedItemPosition();
                        vcf_mapping.referred_by = ((Spinner) view.findViewById(R.id.referred_by_option)).getSelectedItemPosition();
                        vcf_mapping.relative = ((Spinner) view.findViewById(R.id.relative_option)).getSelectedItemPosition();
                        vcf_mapping.sister = ((Spinner) view.findViewById(R.id.sister_option)).getSelectedItemPosition();
                        vcf_mapping.spouse = ((Spinner) view.findViewById(R.id.spouse_option)).getSelectedItemPosition();
                        // website mapping
                        vcf_mapping.website = ((Spinner) view.findViewById(R.id.website_option)).getSelectedItemPosition();
                        // notes mapping
                        vcf_mapping.note = ((Spinner) view.findViewById(R.id.note_option)).getSelectedItemPosition();

                        // A new task is created for each click and executed once. vcf_name is only
                        // the base name; the constructor picks a free file name and also removes
                        // the first row of csv_data.
                        new CreateVCF(context, vcf_name, csv_data, vcf_mapping).execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling only closes the dialog; no task is created and csv_data keeps
                        // its header row.
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        // Cancelable, so a back press or an outside tap closes it the same way the cancel button
        // does.
        dialog.setCancelable(true);
        // The spinners were created by the inflate call, so attaching adapters after show() still
        // reaches them.
        dialog.show();

        // One adapter is shared by every spinner. Each spinner keeps its own selection, so all
        // start at position 0 (unmapped) until the user changes them.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item,
                options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // name mapping
        ((Spinner) view.findViewById(R.id.name_first_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.name_middle_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.name_last_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.name_prefix_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.name_suffix_option)).setAdapter(adapter);
        // nickname mapping
        ((Spinner) view.findViewById(R.id.nickname_option)).setAdapter(adapter);
        // phonetic name mapping
        ((Spinner) view.findViewById(R.id.phonetic_name_first_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.phonetic_name_middle_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.phonetic_name_last_option)).setAdapter(adapter);
        // job mapping
        ((Spinner) view.findViewById(R.id.job_title_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.job_description_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.company_option)).setAdapter(adapter);
        // telephone mapping
        ((Spinner) view.findViewById(R.id.mobile_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.home_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.work_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.main_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.work_fax_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.home_fax_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.pager_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.other_option)).setAdapter(adapter);
        // email mapping
        ((Spinner) view.findViewById(R.id.email_home_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.email_work_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.email_other_option)).setAdapter(adapter);
        // address mapping
        ((Spinner) view.findViewById(R.id.address_home_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.city_home_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.state_home_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.country_home_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.zip_home_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.address_work_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.city_work_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.state_work_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.country_work_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.zip_work_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.address_other_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.city_other_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.state_other_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.country_other_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.zip_other_option)).setAdapter(adapter);
        // internet mapping
        ((Spinner) view.findViewById(R.id.aim_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.fb_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.hangout_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.icq_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.irc_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.jabber_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.msn_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.net_meeting_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.qq_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.sip_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.skype_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.xmpp_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.whatsapp_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.yahoo_option)).setAdapter(adapter);
        // date mapping
        ((Spinner) view.findViewById(R.id.anniversary_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.birthday_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.date_other_option)).setAdapter(adapter);
        // relation mapping
        ((Spinner) view.findViewById(R.id.assistant_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.brother_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.child_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.domestic_partner_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.father_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.friend_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.manager_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.mother_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.parent_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.partner_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.referred_by_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.relative_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.sister_option)).setAdapter(adapter);
        ((Spinner) view.findViewById(R.id.spouse_option)).setAdapter(adapter);
        // website mapping
        ((Spinner) view.findViewById(R.id.website_option)).setAdapter(adapter);
        // notes mapping
        ((Spinner) view.findViewById(R.id.note_option)).setAdapter(adapter);
    }

    /**
     * Background job that writes the file. The parameters passed to execute are not used, and
     * progress goes straight to the dialog rather than through publishProgress. The String result
     * is always null; success is carried in vcf_file_created instead.
     */
    public static class CreateVCF extends AsyncTask<String, Integer, String> {
        CsvConversionsActivity context = null;
        ArrayList<List<String>> csv_data = null;
        VcfMap vcf_mapping = null;
        /**
         * Created in onPreExecute; closed in onPostExecute or by its own cancel button.
         */
        ProgressDialog progressDialog;
        /**
         * Full output path built by the constructor from the Documents directory and the free file
         * name.
         */
        String vcf_file_path = null;
        /**
         * After the constructor this holds the chosen name, including ".vcf" and any "(n)" suffix,
         * not the base name that was passed in.
         */
        String vcf_name = null;
        /**
         * Set only by doInBackground; onPostExecute reads it to choose between recording the file
         * and showing the failure dialog.
         */
        boolean vcf_file_created = false;

        /**
         * Does file-system work up front: it resolves the public Documents directory, picks a name
         * that does not collide, creates the directory if it is missing, and removes the header
         * row. The removal acts on the list that was passed in, since only the reference is
         * stored, so the caller's list loses its first row. An empty list throws
         * IndexOutOfBoundsException here.
         */
        public CreateVCF(CsvConversionsActivity context, String vcf_name, ArrayList<List<String>> csv_data, VcfMap vcf_mapping) {
            this.context = context;
            this.csv_data = csv_data;
            this.vcf_mapping = vcf_mapping;
            this.vcf_name = vcf_name;

            String vcf_dir_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
            // Runs before the mkdirs below; if the directory does not exist yet, no file can exist
            // in it, so the plain name is chosen.
            this.vcf_name = getFileName(vcf_dir_path, vcf_name, ".vcf");
            if (!(new File(vcf_dir_path)).exists())
                (new File(vcf_dir_path)).mkdirs();
            // For example, base "contacts" with contacts.vcf already present gives
            // <Documents>/contacts(1).vcf.
            vcf_file_path = vcf_dir_path + "/" + this.vcf_name;

            // first row holds the column headers
            this.csv_data.remove(0);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.prompt_creating_vcf));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // A maximum of 100 matches the percentage that doInBackground computes after each row.
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            // Not cancelable, so a back press cannot close it; only the button below stops the
            // task.
            progressDialog.setCancelable(false);
            // The positive slot carries the cancel label. Pressing it closes the dialog and calls
            // cancel(true). Once an AsyncTask is cancelled, onPostExecute is not called, so
            // neither the success record nor the failure dialog appears. doInBackground checks
            // isCancelled before each row and then writes no file.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CreateVCF.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arguments) {
            // Converts every remaining row in order, then writes all cards in one call as vCard
            // 2.1. Any exception in either step is caught and logged, and vcf_file_created is set
            // to false. Examples are a mapped column beyond a short row's length, or an IO error
            // while writing. The returned string is null in both cases.
            try {
                ArrayList<VCard> vcards = new ArrayList<>();
                // Counts data rows only, since the header was removed in the constructor. With
                // zero rows the loop body never runs, so the division never sees zero, and an
                // empty card list is written.
                int total_data = csv_data.size();
                int row_count = 0;
                int percentage = 0;
                for (List<String> row_data : csv_data) {
                    if (isCancelled()) {
                        return null;
                    }
                    vcards.add(createVCard(row_data, vcf_mapping));
                    // Pre-increment makes the first row count as 1, and the result is truncated to
                    // an int. With 3 rows progress goes 33, 66, 100; with 4 rows it goes 25, 50,
                    // 75, 100.
                    percentage = (int) (((double) (++row_count * 100)) / total_data);
                    progressDialog.setProgress(percentage);
                }
                // Runs only after every row has converted, so a failure in any row means this call
                // writes no file at all.
                Ezvcard.write(vcards).version(VCardVersion.V2_1).go(new File(vcf_file_path));
                // Reached only if the write returned without throwing.
                vcf_file_created = true;
                return null;
            } catch (Exception exception) {
                exception.printStackTrace();
                vcf_file_created = false;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground, unless the task was cancelled.
            super.onPostExecute(result);
            // The checks allow for the dialog never having been created or already being closed.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (vcf_file_created) {
                // The record stores the full path and the chosen name, including any "(n)" suffix.
                Conversion conversion = new Conversion();
                conversion.CONVERTED_FILE_PATH = vcf_file_path;
                conversion.CONVERTED_FILE_NAME = vcf_name;

                // Reads the saved list, appends the new entry at the end, and writes the list
                // back; refreshConversionList is called only after the save.
                ArrayList<Conversion> converted_file_paths = CsvConversionsActivity.getConvertedFiles(context);
                converted_file_paths.add(conversion);
                CsvConversionsActivity.saveConvertedFiles(context, converted_file_paths);

                context.refreshConversionList();

                // Offers to open the new file.
                viewVCF(vcf_file_path);
            } else {
                // Shown for any exception caught in doInBackground, with no detail about its
                // cause.
                DialogUtility.showDialog(context, context.getString(R.string.prompt_conversion_failed));
            }
        }

        /**
         * Shows a dialog that cannot be cancelled, so the user must pick view or OK. View passes
         * the same path to MenuOptionsUtility.viewFile and then closes the dialog; OK only closes
         * it.
         */
        private void viewVCF(final String file_path) {
            // create dialog box
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            // The message is "VCF " followed by the prompt_pdf_saved text, a blank line, and the
            // full path.
            AlertDialog alertDialog = alertDialogBuilder
                    .setCancelable(false)
                    .setMessage("VCF " + context.getText(R.string.prompt_pdf_saved) + "\n\n" + file_path)
                    .setNegativeButton(context.getString(R.string.view_file), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            MenuOptionsUtility.viewFile(context, file_path);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();
        }

        /**
         * Returns a file name, not a path, that does not yet exist in filePath. That is the bare
         * name if it is free, otherwise the first free "name(n)" counting from 1. For example,
         * with contacts.vcf and contacts(1).vcf present, it checks contacts(2).vcf, finds it
         * absent, and returns "contacts(2).vcf".
         */
        public String getFileName(String filePath, String fileName, String extension) {
            String file_name = fileName + extension;
            String file_full_path = filePath + "/" + fileName + extension;
            boolean is_checking = true;
            int file_number = 1;
            while (is_checking) {
                if (!(new File(file_full_path)).exists()) {
                    is_checking = false;
                } else {
                    // Both path and name are rebuilt from the base each time, so suffixes do not
                    // pile up: the tries go (1), (2) and so on, never (1)(2).
                    file_full_path = filePath + "/" + fileName + "(" + file_number + ")" + extension;
                    file_name = fileName + "(" + file_number + ")" + extension;
                    file_number++;
                }
            }
            return file_name;
        }

        // option 0 means "not mapped"; other options are 1-based column indexes
        private static String getValue(List<String> data, int option) {
            // Returning an empty string for unmapped fields lets the name and address builders set
            // every part without checking. For example, option 3 returns data.get(2), the third
            // cell. A position past the row's last cell throws IndexOutOfBoundsException, which
            // doInBackground catches, and the whole file then fails.
            if (option == 0) return "";
            return data.get(option - 1);
        }

        /**
         * Builds one card from one row. Simple fields are read through VcfMap and added only when
         * their position is nonzero. The compound properties (the structured name and the three
         * addresses) are filled from all their parts and added when at least one part is mapped,
         * so unmapped parts become empty strings.
         */
        private static VCard createVCard(final List<String> data, VcfMap vcf_mapping) throws IOException {
            VCard vcard = new VCard();

            // name
            StructuredName structured_name = new StructuredName();
            // For example, with name_first 2 and the other name parts 0: the given name is the
            // text of column 1, the family name is "", and empty strings go into the additional,
            // prefix and suffix lists. The name is still attached, because one part is mapped.
            structured_name.setGiven(getValue(data, VcfMap.name_first));
            structured_name.setFamily(getValue(data, VcfMap.name_last));
            structured_name.getAdditionalNames().add(getValue(data, VcfMap.name_middle));
            structured_name.getPrefixes().add(getValue(data, VcfMap.name_prefix));
            structured_name.getSuffixes().add(getValue(data, VcfMap.name_suffix));
            // The check is on the mapping, not on cell contents, so a row whose mapped cells are
            // empty still gets a name with empty values.
            if (VcfMap.name_first != 0 ||
                    VcfMap.name_last != 0 ||
                    VcfMap.name_middle != 0 ||
                    VcfMap.name_prefix != 0 ||
                    VcfMap.name_suffix != 0)
                vcard.setStructuredName(structured_name);

            // nick-name
            if (VcfMap.nickname != 0)
                vcard.setNickname(getValue(data, VcfMap.nickname));

            //phonetic name
            if (VcfMap.phonetic_name_first != 0)
                vcard.addExtendedProperty(PROPERTY_PHONETIC_FIRST_NAME, getValue(data, VcfMap.phonetic_name_first));
            // Each phonetic part becomes its own extended property, named by the constants at the
            // top of the class.
            if (VcfMap.phonetic_name_middle != 0)
                vcard.addExtendedProperty(PROPERTY_PHONETIC_MIDDLE_NAME, getValue(data, VcfMap.phonetic_name_middle));
            if (VcfMap.phonetic_name_last != 0)
                vcard.addExtendedProperty(PROPERTY_PHONETIC_LAST_NAME, getValue(data, VcfMap.phonetic_name_last));

            // organization/job
            if (VcfMap.job_title != 0)
                vcard.addTitle(getValue(data, VcfMap.job_title));
            // The job description becomes a Role property, while the job title is added as a
            // title.
            if (VcfMap.job_description != 0)
                vcard.addRole(new Role(getValue(data, VcfMap.job_description)));
            if (VcfMap.company != 0)
                vcard.setOrganization(getValue(data, VcfMap.company));

            // telephone number
            if (VcfMap.mobile != 0)
                vcard.addTelephoneNumber(getValue(data, VcfMap.mobile), TelephoneType.CELL);
            if (VcfMap.home != 0)
                vcard.addTelephoneNumber(getValue(data, VcfMap.home), TelephoneType.HOME);
            if (VcfMap.work != 0)
                vcard.addTelephoneNumber(getValue(data, VcfMap.work), TelephoneType.WORK);
            // "main" is written with the PREF type and "other" below with VOICE; the remaining
            // numbers use their matching type.
            if (VcfMap.main != 0)
                vcard.addTelephoneNumber(getValue(data, VcfMap.main), TelephoneType.PREF);
            // Fax numbers carry two types: FAX plus WORK or HOME.
            if (VcfMap.work_fax != 0)
                vcard.addTelephoneNumber(getValue(data, VcfMap.work_fax), TelephoneType.FAX, TelephoneType.WORK);
            if (VcfMap.home_fax != 0)
                vcard.addTelephoneNumber(getValue(data, VcfMap.home_fax), TelephoneType.FAX, TelephoneType.HOME);
            if (VcfMap.pager != 0)
                vcard.addTelephoneNumber(getValue(data, VcfMap.pager), TelephoneType.PAGER);
            if (VcfMap.other != 0)
                vcard.addTelephoneNumber(getValue(data, VcfMap.other), TelephoneType.VOICE);

            // email
            if (VcfMap.email_personal != 0)
                vcard.addEmail(getValue(data, VcfMap.email_personal), EmailType.HOME);
            if (VcfMap.email_work != 0)
                vcard.addEmail(getValue(data, VcfMap.email_work), EmailType.WORK);
            // The "other" email is typed INTERNET.
            if (VcfMap.email_other != 0)
                vcard.addEmail(getValue(data, VcfMap.email_other), EmailType.INTERNET);

            // address
            Address home_address = new Address();
            home_address.setStreetAddress(getValue(data, VcfMap.address_home));
            home_address.setLocality(getValue(data, VcfMap.city_home));
            home_address.setRegion(getValue(data, VcfMap.state_home));
            home_address.setCountry(getValue(data, VcfMap.country_home));
            home_address.setPostalCode(getValue(data, VcfMap.zip_home));
            // The type is added before the check, but the address reaches the card only if at
            // least one of its five parts is mapped.
            home_address.getTypes().add(AddressType.HOME);
            if (VcfMap.address_home != 0 ||
                    VcfMap.city_home != 0 ||
                    VcfMap.state_home != 0 ||
                    VcfMap.country_home != 0 ||
                    VcfMap.zip_home != 0)
                vcard.addAddress(home_address);
            Address work_address = new Address();
            work_address.setStreetAddress(getValue(data, VcfMap.address_work));
            work_address.setLocality(getValue(data, VcfMap.city_work));
            work_address.setRegion(getValue(data, VcfMap.state_work));
            work_address.setCountry(getValue(data, VcfMap.country_work));
            work_address.setPostalCode(getValue(data, VcfMap.zip_work));
            work_address.getTypes().add(AddressType.WORK);
            if (VcfMap.address_work != 0 ||
                    VcfMap.city_work != 0 ||
                    VcfMap.state_work != 0 ||
                    VcfMap.country_work != 0 ||
                    VcfMap.zip_work != 0)
                vcard.addAddress(work_address);
            Address other_address = new Address();
            other_address.setStreetAddress(getValue(data, VcfMap.address_other));
            other_address.setLocality(getValue(data, VcfMap.city_other));
            other_address.setRegion(getValue(data, VcfMap.state_other));
            other_address.setCountry(getValue(data, VcfMap.country_other));
            other_address.setPostalCode(getValue(data, VcfMap.zip_other));
            // The "other" address carries the PREF type.
            other_address.getTypes().add(AddressType.PREF);
            if (VcfMap.address_other != 0 ||
                    VcfMap.city_other != 0 ||
                    VcfMap.state_other != 0 ||
                    VcfMap.country_other != 0 ||
                    VcfMap.zip_other != 0)
                vcard.addAddress(other_address);

            // internet properties
            if (VcfMap.aim != 0)
                vcard.addProperty(new RawProperty("X-AIM", getValue(data, VcfMap.aim)));
            // Each messaging handle becomes a raw X- property with the cell text as its value; SIP
            // is the one exception.
            if (VcfMap.fb != 0)
                vcard.addProperty(new RawProperty("X-FACEBOOK", getValue(data, VcfMap.fb)));
            if (VcfMap.hangout != 0)
                vcard.addProperty(new RawProperty("X-GOOGLE-TALK", getValue(data, VcfMap.hangout)));
            if (VcfMap.icq != 0)
                vcard.addProperty(new RawProperty("X-ICQ", getValue(data, VcfMap.icq)));
            if (VcfMap.irc != 0)
                vcard.addProperty(new RawProperty("X-IRC", getValue(data, VcfMap.irc)));
            if (VcfMap.jabber != 0)
                vcard.addProperty(new RawProperty("X-JABBER", getValue(data, VcfMap.jabber)));
            if (VcfMap.msn != 0)
                vcard.addProperty(new RawProperty("X-MSN", getValue(data, VcfMap.msn)));
            if (VcfMap.net_meeting != 0)
                vcard.addProperty(new RawProperty("X-NETMEETING", getValue(data, VcfMap.net_meeting)));
            if (VcfMap.qq != 0)
                vcard.addProperty(new RawProperty("X-QQ", getValue(data, VcfMap.qq)));
            // SIP goes through ez-vcard's Impp.sip factory as an IMPP property instead of a raw X-
            // property.
            if (VcfMap.sip != 0)
                vcard.addImpp(Impp.sip(getValue(data, VcfMap.sip)));
            if (VcfMap.skype != 0)
                vcard.addProperty(new RawProperty("X-SKYPE-USERNAME", getValue(data, VcfMap.skype)));
            if (VcfMap.xmpp != 0)
                vcard.addProperty(new RawProperty("X-XMPP", getValue(data, VcfMap.xmpp)));
            if (VcfMap.whatsapp != 0)
                vcard.addProperty(new RawProperty("X-WHATSAPP", getValue(data, VcfMap.whatsapp)));
            if (VcfMap.yahoo != 0)
                vcard.addProperty(new RawProperty("X-YAHOO", getValue(data, VcfMap.yahoo)));


            // dates
            if (VcfMap.anniversary != 0) {
                // Anniversary and other date are written as raw X-ANDROID-CUSTOM values rather
                // than typed date properties. Each value is a fixed event prefix, the unparsed
                // cell text, a type number (1 for anniversary, 2 for other date) and trailing
                // empty fields.
                String anniversary_property = "vnd.android.cursor.item/contact_event;" + getValue(data, VcfMap.anniversary) + ";1;;;;;;;;;;;;;;";
                RawProperty anniversary = new RawProperty("X-ANDROID-CUSTOM", anniversary_property);
                vcard.addProperty(anniversary);
            }
            if (VcfMap.birthday != 0) {
                // getDate returns null when the cell is not in yyyy-MM-dd form, and that null is
                // passed to Birthday as is.
                vcard.setBirthday(new Birthday(getDate(getValue(data, VcfMap.birthday)), false));
            }
            if (VcfMap.date_other != 0) {
                String other_date_property = "vnd.android.cursor.item/contact_event;" + getValue(data, VcfMap.date_other) + ";2;;;;;;;;;;;;;;";
                RawProperty other_date = new RawProperty("X-ANDROID-CUSTOM", other_date_property);
                vcard.addProperty(other_date);
            }

            // relations
            if (VcfMap.assistant != 0) {
                // Relations use the same X-ANDROID-CUSTOM layout with the relation prefix. The
                // number after the value runs from 1 to 14 in field order, assistant through
                // spouse, and it is the only part that tells the relations apart.
                String assistant_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.assistant) + ";1;;;;;;;;;;;;;;";
                RawProperty assistant = new RawProperty("X-ANDROID-CUSTOM", assistant_property);
                vcard.addProperty(assistant);
            }
            if (VcfMap.brother != 0) {
                String brother_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.brother) + ";2;;;;;;;;;;;;;;";
                RawProperty brother = new RawProperty("X-ANDROID-CUSTOM", brother_property);
                vcard.addProperty(brother);
            }
            if (VcfMap.child != 0) {
                String child_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.child) + ";3;;;;;;;;;;;;;;";
                RawProperty child = new RawProperty("X-ANDROID-CUSTOM", child_property);
                vcard.addProperty(child);
            }
            if (VcfMap.domestic_partner != 0) {
                String domestic_partner_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.domestic_partner) + ";4;;;;;;;;;;;;;;";
                RawProperty domestic_partner = new RawProperty("X-ANDROID-CUSTOM", domestic_partner_property);
                vcard.addProperty(domestic_partner);
            }
            if (VcfMap.father != 0) {
                String father_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.father) + ";5;;;;;;;;;;;;;;";
                RawProperty father = new RawProperty("X-ANDROID-CUSTOM", father_property);
                vcard.addProperty(father);
            }
            if (VcfMap.friend != 0) {
                String friend_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.friend) + ";6;;;;;;;;;;;;;;";
                RawProperty friend = new RawProperty("X-ANDROID-CUSTOM", friend_property);
                vcard.addProperty(friend);
            }
            if (VcfMap.manager != 0) {
                String manager_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.manager) + ";7;;;;;;;;;;;;;;";
                RawProperty manager = new RawProperty("X-ANDROID-CUSTOM", manager_property);
                vcard.addProperty(manager);
            }
            if (VcfMap.mother != 0) {
                String mother_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.mother) + ";8;;;;;;;;;;;;;;";
                RawProperty mother = new RawProperty("X-ANDROID-CUSTOM", mother_property);
                vcard.addProperty(mother);
            }
            if (VcfMap.parent != 0) {
                String parent_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.parent) + ";9;;;;;;;;;;;;;;";
                RawProperty parent = new RawProperty("X-ANDROID-CUSTOM", parent_property);
                vcard.addProperty(parent);
            }
            if (VcfMap.partner != 0) {
                String partner_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.partner) + ";10;;;;;;;;;;;;;;";
                RawProperty partner = new RawProperty("X-ANDROID-CUSTOM", partner_property);
                vcard.addProperty(partner);
            }
            if (VcfMap.referred_by != 0) {
                String referred_by_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.referred_by) + ";11;;;;;;;;;;;;;;";
                RawProperty referred_by = new RawProperty("X-ANDROID-CUSTOM", referred_by_property);
                vcard.addProperty(referred_by);
            }
            if (VcfMap.relative != 0) {
                String relative_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.relative) + ";12;;;;;;;;;;;;;;";
                RawProperty relative = new RawProperty("X-ANDROID-CUSTOM", relative_property);
                vcard.addProperty(relative);
            }
            if (VcfMap.sister != 0) {
                String sister_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.sister) + ";13;;;;;;;;;;;;;;";
                RawProperty sister = new RawProperty("X-ANDROID-CUSTOM", sister_property);
                vcard.addProperty(sister);
            }
            if (VcfMap.spouse != 0) {
                String spouse_property = "vnd.android.cursor.item/relation;" + getValue(data, VcfMap.spouse) + ";14;;;;;;;;;;;;;;";
                RawProperty spouse = new RawProperty("X-ANDROID-CUSTOM", spouse_property);
                vcard.addProperty(spouse);
            }

            // website
            if (VcfMap.website != 0)
                vcard.addUrl(getValue(data, VcfMap.website));

            // notes
            if (VcfMap.note != 0)
                vcard.addNote(getValue(data, VcfMap.note));

            // If every spinner was left at position 0, the returned card has no properties.
            return vcard;
        }
    }

    /**
     * Parses text in DATE_FORMAT with a new SimpleDateFormat on each call, so no formatter is
     * shared with the background thread. Unparsable or null input is logged and returns null.
     * DateFormat.parse(String) parses from the start of the text, so text that only begins with a
     * valid date still parses.
     */
    public static Date getDate(String date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            return sdf.parse(date);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
