/*
 * Reads and writes the licence file on external storage. read is the one parser, so hasLicense and
 * getLicenseData always agree on what counts as a licence. writeLicense first compares the new
 * licence with the current file and reports the outcome as a status code instead of throwing.
 */
package license;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the licence in a file on external storage: the key on the first line, the data on the
 * second.
 */
public final class LicenseManager
{
    static File file()
    {
        return new File(Environment.getExternalStorageDirectory(), "dj/license.dat");
    }

    private static String[] read()
    {
        try
        {
            // The -1 limit keeps a trailing empty line, so only text with exactly one newline
            // passes: "k\nd" splits into two lines, while "k\nd\n" splits into three and is
            // rejected.
            String[] lines = new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8).split("\n", -1);
            return lines.length == 2 ? lines : null;
        }
        catch (IOException e)
        {
            // A missing or unreadable file counts as no licence.
            return null;
        }
    }

    public static boolean hasLicense()
    {
        return read() != null;
    }

    /** The data part of the licence held, or null without one. */
    public static String getLicenseData()
    {
        String[] lines = read();
        return lines == null ? null : lines[1];
    }

    /** Binds the scanned key to this device's serial. */
    public static String buildLicenseKey(String serial, String key)
    {
        return serial + "|" + key;
    }

    /** 0 when written, -5 when the same key and data are kept already, -1 when it can't write. */
    public static int writeLicense(String key, String data)
    {
        String[] lines = read();
        if (lines != null && lines[0].equals(key) && lines[1].equals(data))
        {
            return -5;
        }
        File f = file();
        try
        {
            // Creates the folder on the first write; Files.write then replaces the whole file.
            Files.createDirectories(f.getParentFile().toPath());
            Files.write(f.toPath(), (key + "\n" + data).getBytes(StandardCharsets.UTF_8));
            return 0;
        }
        catch (IOException e)
        {
            return -1;
        }
    }
}
