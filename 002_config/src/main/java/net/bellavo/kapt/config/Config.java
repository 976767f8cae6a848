/*
 * Finds and caches the tool's settings for the whole process. getInstance takes a starting
 * directory from a supplier and passes it to lookupConfigFile, which returns either the
 * kapt.properties file or the repository root. loadProperties turns that into a ConfigData holding
 * the report directory. The directory is created, and the result is kept in a static field.
 */
package net.bellavo.kapt.config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.function.Supplier;

public class Config {

    private static ConfigData instance;
    private static final String CONFIG_FN = "kapt.properties";

    /**
     * Walks up from {@code initial} and returns the first config file found,
     * or the repository root directory if a {@code .git} directory is reached first.
     */
    private static File lookupConfigFile(File initial) {
        File dir = initial;
        // The config file is checked before .git in each directory, so a kapt.properties beside
        // .git wins, and the search stops at the nearest repository root.
        do {
            File kaptConfig = new File(dir, CONFIG_FN);
            if (kaptConfig.exists()) return kaptConfig;
            File gitdir = new File(dir, ".git");
            if (gitdir.exists()) return dir;
            dir = dir.getParentFile();
        } while (dir != null);

        // Reached only after the filesystem root was checked without finding either marker.
        throw new IllegalStateException(String.format("Cannot find '%s' above '%s'", CONFIG_FN, initial));
    }

    private static ConfigData loadProperties(File configFile) {
        // a directory means no config file was found; use defaults relative to it
        if (configFile.isDirectory()) {
            return ConfigData.builder()
                    .reportDirectory(new File(configFile, ".kapt"))
                    .build();
        }
        final Properties properties = new Properties();
        try {
            properties.load(new FileReader(configFile));
            String relativeReportDir = properties.getProperty("report.directory", ".kapt");
            // For example, /repo/kapt.properties with report.directory=out resolves to /repo/out.
            File absoluteReportDir = new File(configFile.getParent(), relativeReportDir);
            return ConfigData.builder()
                    .reportDirectory(absoluteReportDir)
                    .build();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ConfigData getInstance() {
        return getInstance(() -> new File(System.getProperty("user.dir", ".")));
    }

    public static ConfigData getInstance(Supplier<File> initial) {
        // Only the first call loads, so suppliers passed to later calls are ignored.
        if (instance == null) {
            instance = loadProperties(lookupConfigFile(initial.get()));
            // Creates the report directory and any missing parents before callers write reports.
            instance.getReportDirectory().mkdirs();
        }
        return instance;
    }
}
