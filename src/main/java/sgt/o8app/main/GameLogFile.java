/*
 * Keeps a plain-text game log in a GameLog folder under the app's external files directory.
 * appendLog adds one line per call, readLog reads the whole file back, and uploadLog reports the
 * content through Logger and then deletes the file. Every method locks on the class and recomputes
 * the folder path first.
 */
package sgt.o8app.main;

import com.more.laozi.MyApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import app.util.Logger;

public class GameLogFile {
    private static String logDirectory;

    private static synchronized void ensureLogDirectory() {
        // The folder is recomputed and recreated on every call, so it is restored if it was
        // removed between calls.
        logDirectory = MyApp.getInstance().getExternalFilesDir(null) + "/GameLog";
        File file = new File(logDirectory);
        if (!file.exists()) file.mkdirs();
    }

    public static File getLogFile() {
        synchronized (GameLogFile.class) {
            ensureLogDirectory();
            File logFile = null;
            File file = new File(logDirectory);
            if (file.exists()) {
                File[] files = file.listFiles();
                // Returns whichever entry listFiles gives first, not a file looked up by name;
                // null when the folder is empty.
                if (files != null && files.length > 0) logFile = files[0];
            }
            return logFile;
        }
    }

    public static synchronized String readLog() {
        ensureLogDirectory();
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            FileReader fileReader = new FileReader(logDirectory + "/GameLog.txt");
            br = new BufferedReader(fileReader);
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                // readLine strips line endings and nothing is added back, so entries "a" and "b"
                // written by appendLog read back as "ab".
                sb.append(line);
            }
        } catch (Exception ex) {
            // A missing file lands here, leaving the result empty.
            ex.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
        }
        return sb.toString();
    }

    public static synchronized void deleteLog() {
        if (getLogFile() != null) getLogFile().delete();
    }

    public static synchronized void uploadLog() {
        if (!readLog().isEmpty()) {
            // The log is read once for the check and again for the report; deleting afterwards
            // makes the next upload start from an empty log.
            Logger.report("Battle_GameLog", readLog());
            deleteLog();
        }
    }

    public static synchronized void appendLog(String log) {
        ensureLogDirectory();
        FileWriter fileWriter = null;

        try {
            // true opens the file in append mode; each entry ends with CRLF.
            fileWriter = new FileWriter(logDirectory + "/GameLog.txt",true);
            fileWriter.write(log + "\r\n");
            fileWriter.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
