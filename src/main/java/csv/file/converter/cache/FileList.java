/*
 * Holds one lazily created, shared instance whose public list of strings any caller can read and
 * change directly.
 */
package csv.file.converter.cache;

import java.util.ArrayList;

public class FileList {

    static FileList instance;
    public ArrayList<String> file_list = new ArrayList<>();

    private FileList() {

    }

    public static FileList instance() {
        if (instance == null) {
            instance = new FileList();
        }
        return instance;
    }
}
