/*
 * Locates the project's configuration once, on first use of the class, and turns it into the
 * shared ConfigData in INSTANCE. The search starts in the working directory and climbs through
 * parent directories. The first hit, either a kapt.properties file or a .git directory, becomes
 * the config source. If neither is found, the failure surfaces while the class is being
 * initialized.
 */
package net.bellavo.kapt.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

public class Config {

    public static final ConfigData INSTANCE = new Config().loadProperties();

    private final AtomicReference<Object> configFile = new AtomicReference<>();

    private static final String CONFIG_FN = "kapt.properties";

    private File lookupConfigFile() {
        final File initial = new File(System.getProperty("user.dir", "."));
        File dir = initial;
        // At each level kapt.properties wins over .git, but a .git in a lower directory wins over
        // a kapt.properties further up.
        do {
            // file kapt.properties has top priority
            File kaptConfig = new File(dir, CONFIG_FN);
            if (kaptConfig.exists()) {
                return kaptConfig;
            }
            // .git directory is second
            File gitdir = new File(dir, ".git");
            if (gitdir.exists()) {
                return gitdir;
            }
            dir = dir.getParentFile();
        } while(dir != null);
        throw new IllegalStateException(String.format("Cannot find '%s' above '%s'", CONFIG_FN, initial));
    }

    private ConfigData loadProperties() {
        final File configFile = getConfigFile();
        // A .git hit has no properties, so reports go to .kapt inside that .git directory.
        if (configFile.isDirectory()) {
            return ConfigData.builder()
                    .reportDirectory(new File(configFile, ".kapt"))
                    .build();
        }
        Properties properties = new Properties();
        try {
            properties.load(new FileReader(configFile));
            // report.directory overrides the default, which is a .kapt directory beside
            // kapt.properties.
            return ConfigData.builder()
                    .reportDirectory(new File(properties.getProperty("report.directory", new File(configFile.getParent(), ".kapt").getAbsolutePath())))
                    .build();
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public File getConfigFile() {
        Object value = configFile.get();
        if (value == null) {
            // The value is checked again under the lock, so concurrent first calls run the
            // directory search only once.
            synchronized (configFile) {
                value = configFile.get();
                if (value == null) {
                    final File actualValue = lookupConfigFile();
                    // The reference itself stands for a null result, so the search runs once and
                    // later calls return null without searching again.
                    value = actualValue != null ? actualValue : configFile;
                    configFile.set(value);
                }
            }
        }
        return value != configFile ? (File) value : null;
    }
}
