/*
 * Checks that a crash minidump left under the app's external files directory reaches the fake FTP
 * server after login. The test writes a small dump into a game-and-version folder, reaches the
 * lobby, then waits for the same folder path to hold a .dmp name.
 */
package host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashDumpUploadTest extends StartJob {
    @Test
    public void aGamesCrashDumpGoesToTheFtpServerAfterTheNextLogIn() throws Exception {
        // what a game module that crashed left behind: its minidump
        File dump = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "GameCrashDump/game_1/GameVersion_3/mini.dmp");
        // The folders must exist before the write, because Files.write does not create missing
        // parent directories.
        dump.getParentFile().mkdirs();
        Files.write(dump.toPath(), new byte[] {'M', 'D', 'M', 'P', 1, 2, 3});
        reachLobby();
        String folder = "/GameCrashDump/game_1/GameVersion_3";
        // The exists check runs first, so listNames is only asked about a folder that is already
        // there. The match is on the extension, not the exact file name.
        waitFor(() -> phone.ftp.files.exists(folder) && phone.ftp.files.listNames(folder).toString().contains(".dmp"));
    }
}
