package csv.file.converter.model;

/**
 * One file converted from a CSV file: where it was written and the name it was given.
 */
public class Conversion {
    public String CONVERTED_FILE_PATH = null;
    public String CONVERTED_FILE_NAME = null;
}
