package cloud.tormevex.ninjas.heaphunter.util;

import com.beust.jcommander.IStringConverter;

/**
 * Convert from comma separated string to list of strings
 */
public class CsvStringListConverter implements IStringConverter<String[]> {

    @Override
    public String[] convert(String value) {
        // Null or empty gives no entries; one non-word character beside each comma is dropped.
        return value != null && !value.isEmpty()
                ? value.split("\\W?,\\W?")
                : new String[0];
    }

}
