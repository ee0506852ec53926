package csv.file.converter.utility;

import android.app.AlertDialog;
import android.content.Context;

import csv.file.converter.R;

/**
 * Shows a message in a dialog that the okay button closes.
 */
public class DialogUtility {

    public static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.okay, null).create().show();
    }
}
