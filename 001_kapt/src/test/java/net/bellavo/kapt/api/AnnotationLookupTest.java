/*
 * Checks that AnnotationLookup finds, by the annotation's fully qualified name, the classes and
 * the members carrying it in the ShopController fixture.
 */
package net.bellavo.kapt.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Member;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.bellavo.kapt.fixture.ShopController;

import org.junit.jupiter.api.Test;

class AnnotationLookupTest {

    @Test
    void classesAnnotatedBy() {
        final List<Class> expected = Collections.singletonList(ShopController.class);
        assertEquals(expected, AnnotationLookup.getClassesAnnotatedBy("org.springframework.web.bind.annotation.RestController"));
        // also used on a method, whose line is no class
        assertEquals(expected, AnnotationLookup.getClassesAnnotatedBy("org.springframework.web.bind.annotation.RequestMapping"));
    }

    @Test
    void membersAnnotatedBy() {
        // Names are sorted before the comparison so the check does not depend on the order in
        // which the lookup returns members.
        final List<String> names = AnnotationLookup.getMembersAnnotatedBy("java.lang.Deprecated").stream()
                .map(Member::getName)
                .sorted()
                .collect(Collectors.toList());
        // Exactly these three members may carry Deprecated; a missing or extra one fails the test.
        assertEquals(Arrays.asList("clear", "old", "stock"), names);
    }
}
