/*
 * Checks that uploads sent with durationFlag 1 report a "duration" field in milliseconds. It
 * covers a WAV stored on disk or in the database, with lower- or upper-case suffixes. It also
 * checks that the temporary copy used for database uploads is removed, that a text file gets an
 * empty duration, and that a duration sent in the form is kept instead of being read.
 */
package bap.plugins.upload;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/** Audio and video duration on upload, read by JAVE through Debian's ffmpeg (-Dffmpeg.home=/usr/bin). */
public class DurationTest {

    /** A silent mono WAV of 1.5 seconds. */
    private static byte[] wav() throws Exception {
        // 8000 Hz, 16-bit, mono, signed, little-endian. 12000 frames / 8000 Hz = 1.5 s, and 12000
        // frames * 2 bytes = 24000 zero bytes.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[24000]), format, 12000),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    private static String duration(String fileName, byte[] content, String saveType, String... fields) throws Exception {
        // Extra fields are appended after the fixed form. The helper returns only the duration the
        // upload reports.
        String[] form = {"folder", "/media", "plicyType", "uuid", "saveType", saveType, "folderPolicy", "0", "durationFlag", "1"};
        String[] all = Stream.concat(Stream.of(form), Stream.of(fields)).toArray(String[]::new);
        return TestHost.uploaded(fileName, content, all).getString("duration");
    }

    @Test
    public void durationIsReadFromTheSavedFileAndFromATempCopyThatIsThenDeleted() throws Exception {
        assertEquals("1500", duration("voice.wav", wav(), "1"));
        assertEquals("1500", duration("voice.wav", wav(), "0"));
        assertEquals("an upper-case suffix", "1500", duration("VOICE.WAV", wav(), "1"));
        assertEquals("an upper-case suffix", "1500", duration("VOICE.WAV", wav(), "0"));
        // The database uploads read their duration from a copy in the temp directory. The wait
        // gives its deletion time before the directory must be empty.
        Thread.sleep(2000);
        try (Stream<Path> temp = Files.list(Paths.get("temp"))) {
            assertEquals(0, temp.count());
        }
    }

    @Test
    public void noDurationForOtherFilesAndASentDurationIsKept() throws Exception {
        assertEquals("", duration("notes.txt", "text".getBytes(), "1"));
        // With duration 42 sent in the form, the uploaded WAV keeps 42 instead of the 1500 it
        // would report.
        assertEquals("42", duration("voice.wav", wav(), "1", "duration", "42"));
    }
}
