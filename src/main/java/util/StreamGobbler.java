package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Copies a stream to a PrintStream line by line until it ends, so a process's output shows.
 */
public class StreamGobbler implements Runnable {

    private final InputStream input;
    private final PrintStream output;

    public StreamGobbler(InputStream input, PrintStream output) {
        this.input = input;
        this.output = output;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.println(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
