/*
 * Runs as a thread that copies an input stream line by line to standard output, each line preceded
 * by the prefix, and also to an optional output stream. It stops at the end of the stream, or
 * silently on any exception.
 */
package calrevik.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

public class StreamPumper extends Thread {

    private
    InputStream in;

    private
    String prefix;

    private
    OutputStream out;

    public StreamPumper(InputStream in, String prefix) {
        this(in, prefix, null);
    }

    public StreamPumper(InputStream in, String prefix, OutputStream out) {
        this.in = in;
        this.prefix = prefix;
        this.out = out;
    }

    @Override
    public void run() {
        try {
            PrintWriter pw = null;

            if (out != null) {
                pw = new PrintWriter(out);
            }
            // Decodes with the platform default charset; neither stream is closed here.
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line = null;

            while ((line = br.readLine()) != null) {
                if (pw != null) {
                    pw.println(line);
                }
                System.out.println(prefix + line);
            }

            // The PrintWriter is created without auto-flush, so the copy is only flushed once the
            // input ends.
            if (pw != null) {
                pw.flush();
            }

        } catch (Exception e) {
            // errors end the pumping silently
        }
    }
}
