/*
 * Reads a classpath resource into lines and writes a string stream to a file, one string per line;
 * the helpers share no state.
 */
package net.bellavo.kapt.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.bellavo.kapt.springmvc.SpringMvcIntrospector;

public class KaptFileUtils {

  public static List<String> readAllLines(final String resourceName, final Charset charset) throws IOException {
    // Lookup is relative to SpringMvcIntrospector's package unless the name starts with a slash.
    final InputStream inputStream = SpringMvcIntrospector.class.getResourceAsStream(resourceName);
    if (inputStream == null) {
      throw new FileNotFoundException("Resource not found: " + resourceName);
    }
    // Closing the reader also closes the resource stream.
    try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, charset))) {
      final List<String> result = new ArrayList<>();
      for (String line; (line = br.readLine()) != null; ) {
        result.add(line);
      }
      return result;
    }
  }

  public static void saveAllLines(final Stream<String> strings, final File file) throws IOException {
    // The file is created or truncated and written in the platform default charset and line
    // separator.
    try (final PrintWriter printWriter = new PrintWriter(file)) {
      strings.forEach(printWriter::println);
    }
  }
}
