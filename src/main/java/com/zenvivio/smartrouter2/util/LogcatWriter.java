/*
 * Copies the device log into a file by running "logcat -v time -d", which prints the current
 * buffer with timestamps and exits, and writing its output line by line to path. If the file
 * cannot be opened it closes the reader, destroys the process and returns without writing; a read
 * error ends the copy early, and all four streams are closed in finally.
 */
package com.zenvivio.smartrouter2.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class LogcatWriter {
    public static void dumpLogcat(String path) throws IOException {
        String cmd[] = {"logcat", "-v", "time", "-d"};
        Process p = Runtime.getRuntime().exec(cmd);
        
        //input stream
        InputStreamReader inReader = new InputStreamReader(p.getInputStream());
        //writer
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            inReader.close();
            p.destroy();
            return;
        }
        OutputStreamWriter oWriter = new OutputStreamWriter(fout);
        BufferedReader bReader = new BufferedReader(inReader);
        BufferedWriter bWriter = new BufferedWriter(oWriter);
        String line = "";
        try {
            while ((line = bReader.readLine()) != null) {
                bWriter.write(line);
                bWriter.newLine();
            }
        } catch (Exception e) {
        } finally {
            bWriter.close();
            oWriter.close();
            bReader.close();
            inReader.close();
        }
    }
}
