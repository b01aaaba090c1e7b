package t3.utils.properties;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Properties;

import org.pmw.tinylog.Logger;

/**
 * The application's settings, read from ~/.t3/app.properties at every call,
 * so that a change in the file counts at once.
 */
public enum AppProperties {

    INSTANCE;

    private Properties read() {
        Properties properties = new Properties();
        // user.home is read per call, so the tests can point it elsewhere.
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("user.home"), ".t3", "app.properties"))) {
            properties.load(reader);
        } catch (NoSuchFileException ex) {
            // no settings yet: the defaults apply
        } catch (IOException ex) {
            // Logged only; the defaults then apply, as for a missing file.
            Logger.error(ex, "AppProperties: failed to read the settings.");
        }
        return properties;
    }

    public boolean getCheckForUpdates() {
        // Any value but "true" (any case) is false; a missing key gives true.
        return Boolean.parseBoolean(read().getProperty("checkForUpdates", "true"));
    }

    public boolean getNotifyAboutUpdates() {
        return Boolean.parseBoolean(read().getProperty("notifyAboutUpdates", "true"));
    }

    public String getInstallationUUID() {
        return read().getProperty("installationUUID");
    }
}
