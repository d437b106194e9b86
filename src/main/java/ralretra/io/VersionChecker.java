package ralretra.io;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches a version number from a text file and compares it with a local version as floats.
 */
public class VersionChecker {

    private final String FIXED_URL_STRING = "http://vendor.example/files/dscript_version.txt";
    private final String versionUrl;

    /**
     * Initialises version checker to read the URL that the system property dscript.version.url
     * names, else the hardcoded URL.
     */
    public VersionChecker()
    {
        this.versionUrl = System.getProperty("dscript.version.url", this.FIXED_URL_STRING);
    }

    /**
     * Initialise the version checker to read an entered URL.
     *
     * @param url URL to read version number from.
     */
    public VersionChecker(String url)
    {
        this.versionUrl = url;
    }

    /**
     * Read the version number file from a web server.
     *
     * @return Version number as a string.
     * @throws IOException
     */
    public String readVerFromWebFile() throws IOException
    {

        URL url = new URL(this.versionUrl);

        // Only the first line of the file is used. An empty file makes nextLine throw
        // NoSuchElementException, and the scanner is closed either way.
        try (Scanner scanner = new Scanner(url.openStream())) {
            return scanner.nextLine();
        }
    }

    /**
     * Check to see if the web version number is greater than the provided
     * version number.
     *
     * @param currentVersion The version number to compare.
     * @return boolean if the current version is older than the web version.
     * @throws IOException
     */
    public boolean checkIfIsOutOfDate(String currentVersion) throws IOException
    {

        String webVersionString = readVerFromWebFile();

        // Versions compare as decimal numbers, so "1.10" equals "1.1" and is lower than "1.2".
        // Text that is not a number throws NumberFormatException.
        float webVersion = Float.parseFloat(webVersionString);
        float localVersion = Float.parseFloat(currentVersion);

        // The check relies on Float.compare returning exactly 1 when the web version is greater.
        // Equal or older web versions report up to date.
        if (Float.compare(webVersion, localVersion) != 1) {
            return false;
        } else {
            return true;
        }
    }

}
