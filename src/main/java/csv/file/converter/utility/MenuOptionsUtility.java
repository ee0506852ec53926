package csv.file.converter.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import csv.file.converter.R;
import csv.file.converter.print.PdfDocumentAdapter;

import java.io.File;
import java.util.Locale;

/**
 * The actions on a converted file: open it in another app, share it, or print it when it is a PDF.
 */
public class MenuOptionsUtility {

    public static void viewFile(Context context, String file_path) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(getUri(context, file_path), getMimeType(file_path));
        context.startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    public static void shareFile(Context context, String file_path) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(getMimeType(file_path))
                .putExtra(Intent.EXTRA_STREAM, getUri(context, file_path))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /**
     * Sends a file that is already a PDF to the print service with the same attributes as the
     * printer utilities.
     */
    public static void printDocument(Context context, String file_path, String file_name, PrintAttributes.MediaSize media_size) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print("Document", new PdfDocumentAdapter(context, file_path, file_name),
                new PrintAttributes.Builder().setMediaSize(media_size)
                        .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
    }

    // Files in Documents and in the cache are handed out through the app's FileProvider.
    private static Uri getUri(Context context, String file_path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(file_path));
    }

    private static String getMimeType(String file_path) {
        String extension = file_path.substring(file_path.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
