/*
 * Writes the SpringMvcIntrospector report for the ShopController fixture to a file under target,
 * then compares that file line by line with a baseline.
 */
package net.bellavo.kapt.springmvc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import net.bellavo.kapt.fixture.ShopController;
import net.bellavo.kapt.util.KaptFileUtils;

import org.junit.jupiter.api.Test;

class SpringMvcIntrospectorTest {

    @Test
    void reportMatchesBaseline() throws Exception {
        final SpringMvcIntrospector introspector = new SpringMvcIntrospector(Collections.singletonList(ShopController.class));
        final File saved = new File("target/shop-report.txt");
        // The report is read back from disk, so the comparison also covers saveAllLines, and the
        // copy stays under target to diff after a failure.
        KaptFileUtils.saveAllLines(introspector.getComparableReport().stream(), saved);

        assertEquals(KaptFileUtils.readAllLines("/shop-report.txt", StandardCharsets.UTF_8),
                Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8));
    }
}
