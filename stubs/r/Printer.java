/*
 * Part of the small working replacement for the printer SDK that PrintUtils uses (no registry
 * serves it): builds one print job of ESC/POS bytes and sends it on a PrinterConnection. Text
 * goes out in GBK, which Chinese receipt printers read.
 */
package r;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import w.TableTemplate;

public class Printer {
    private static final Charset GBK = Charset.forName("GBK");
    private final PrinterConnection connection;
    private final ByteArrayOutputStream job = new ByteArrayOutputStream();

    public Printer(PrinterConnection connection) {
        this.connection = connection;
    }

    /** Starts a new job with ESC @, which puts the printer's modes back to normal. */
    public Printer begin() {
        job.reset();
        return command(0x1B, '@');
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public Printer setAlign(int align) {
        return command(0x1B, 'a', align);
    }

    /** GS ! n for what follows: width and height, each the multiple less one. */
    public Printer setSize(int width, int height) {
        return command(0x1D, '!', width << 4 | height);
    }

    /**
     * Prints s in that alignment, ESC ! print mode (8 is bold) and GS ! size (17 is double width
     * and height), then goes back to left, normal and size 0.
     */
    public Printer text(String s, int align, int mode, int size) {
        command(0x1B, 'a', align, 0x1B, '!', mode, 0x1D, '!', size);
        print(s);
        return command(0x1B, 'a', 0, 0x1B, '!', 0, 0x1D, '!', 0);
    }

    public Printer print(String s) {
        byte[] bytes = s.getBytes(GBK);
        job.write(bytes, 0, bytes.length);
        return this;
    }

    public Printer newLines(int lines) {
        for (int i = 0; i < lines; i++) {
            job.write('\n');
        }
        return this;
    }

    public Printer table(TableTemplate table) {
        return print(table.toString());
    }

    /** Ends the job and sends it copies times, one copy after another. */
    public void finish(int copies) {
        byte[] bytes = job.toByteArray();
        for (int i = 0; i < copies; i++) {
            connection.write(bytes);
        }
    }

    private Printer command(int... bytes) {
        for (int b : bytes) {
            job.write(b);
        }
        return this;
    }
}
