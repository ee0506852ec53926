/*
 * Sorts file paths in place by the initial of their file name, and builds a reversed copy of a
 * conversion list.
 */
package csv.file.converter.utility;

import csv.file.converter.model.Conversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/* contains methods that are related to sorting objects*/
public class SortUtility {

    public static ArrayList<String> sortFilesByName(ArrayList<String> files){
        Collections.sort(files, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Only the part after the last slash counts, and only its lowercased first
                // character decides the order. Names with the same initial compare equal and keep
                // their earlier order, since Collections.sort is stable.
                o1 = o1.substring(o1.lastIndexOf("/")+1);
                o2 = o2.substring(o2.lastIndexOf("/")+1);
                if (o1.toLowerCase(Locale.getDefault()).charAt(0) == o2.toLowerCase(Locale.getDefault()).charAt(0))
                    return 0;
                return (o1.toLowerCase(Locale.getDefault()).charAt(0) > o2.toLowerCase(Locale.getDefault()).charAt(0)) ? 1 : -1;

            }
        });
        return files;
    }

    public static ArrayList<Conversion> reverseConversions(ArrayList<Conversion> conversions){

        ArrayList<Conversion> reversed = new ArrayList<>();
        // Walks the source from its last index down while the new list fills from the front; e.g.
        // [a, b, c] gives [c, b, a], and an empty input gives an empty list.
        int lastIndex = conversions.size()-1;
        for (int i=0;i<conversions.size();i++){
            reversed.add(conversions.get(lastIndex));
            lastIndex -= 1;
        }
        return reversed;

    }
}
