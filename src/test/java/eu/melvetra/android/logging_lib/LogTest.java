/*
 * Checks how the logging library filters by level and writes to its file, using only the static
 * Log API. Each test logs some lines, then reads every file that Log.getLogFilePaths names and
 * searches the joined text. The tests share Log's static state and its file, so each one matches
 * messages by their own words, not by line position.
 */
package eu.melvetra.android.logging_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /**
     * Joins the file contents in list order, each decoded with the platform default charset, so
     * one search covers every log file.
     */
    private static String read(List<String> paths) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String path : paths) {
            text.append(new String(Files.readAllBytes(Paths.get(path))));
        }
        return text.toString();
    }

    @Test
    public void appStartLogsToFileAndLevelChangeFilters() throws IOException {
        Log.d("T", "debug one");
        Log.i("T", "info one");
        Log.w("T", "warn one");
        Log.changeMinLogLevel(Log.LOG_LEVEL_ERROR);
        Log.w("T", "warn two");
        Log.e("T", "error two");

        List<String> paths = Log.getLogFilePaths();
        assertEquals(1, paths.size());
        assertTrue(paths.get(0).endsWith("/logs/eu.calvinix.android-latest.log"));
        String text = read(paths);
        assertFalse(text.contains("debug one"));
        // A logged line has the tag, a space, then the message, so the tag is matched together
        // with it.
        assertTrue(text.contains("T info one"));
        assertTrue(text.contains("T warn one"));
        assertFalse(text.contains("warn two"));
        assertTrue(text.contains("T error two"));
    }

    @Test
    public void debugLevelTakesVerboseAndUnknownLevelMeansInfo() throws IOException {
        Log.changeMinLogLevel(Log.LOG_LEVEL_DEBUG);
        Log.v("T", "verbose at debug");
        // 7 is no named level; the asserts below expect it to filter the way the info level does.
        Log.changeMinLogLevel(7);
        Log.d("T", "debug at unknown");
        Log.i("T", "info at unknown");

        String text = read(Log.getLogFilePaths());
        assertTrue(text.contains("verbose at debug"));
        assertFalse(text.contains("debug at unknown"));
        assertTrue(text.contains("info at unknown"));
    }

    @Test
    public void initAgainWritesEachLineOnce() throws IOException {
        Log.init(RuntimeEnvironment.getApplication(), Log.LOG_LEVEL_INFO);
        Log.i("T", "only once");

        String text = read(Log.getLogFilePaths());
        // indexOf equals lastIndexOf only when the text occurs at most once, so a line written
        // twice after the second init fails here.
        assertEquals(text.indexOf("only once"), text.lastIndexOf("only once"));
    }
}
