/*
 * Part of the small working replacement for the printer SDK that PrintUtils uses (no registry
 * serves it): a table of text columns for Printer.table.
 */
package w;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class TableTemplate {
    private static final Charset GBK = Charset.forName("GBK");
    private final String[] titles;
    private final Integer[] widths;
    private final List<String[]> rows = new ArrayList<>();

    public TableTemplate(String[] titles, Integer[] widths) {
        this.titles = titles;
        this.widths = widths;
    }

    public void addRow(String... cells) {
        rows.add(cells);
    }

    /**
     * The titles, then each row, a line each, every cell padded with spaces to its column's width.
     * Widths count printer columns: a Chinese character takes two, as it does in GBK.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        line(text, titles);
        for (String[] row : rows) {
            line(text, row);
        }
        return text.toString();
    }

    private void line(StringBuilder text, String[] cells) {
        for (int i = 0; i < cells.length; i++) {
            text.append(cells[i]);
            for (int w = cells[i].getBytes(GBK).length; w < widths[i]; w++) {
                text.append(' ');
            }
        }
        text.append('\n');
    }
}
