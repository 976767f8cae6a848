/*
 * Prints the Spring MVC report for every class that the lookup finds with RestController. It then
 * prints the parameter names recorded for ItemController.list. Both depend on report data that
 * exists only if the processors ran on this module.
 */
package net.bellavo.kapt.example;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import net.bellavo.kapt.api.AnnotationLookup;
import net.bellavo.kapt.api.IntrospectorFactory;
import net.bellavo.kapt.springmvc.SpringMvcIntrospector;

/**
 * Reads the reports that the kapt processors wrote when this module was compiled.
 */
public class ExampleMain {

    public static void main(final String[] args) throws IOException, NoSuchMethodException {
        final List<Class> controllers = AnnotationLookup.getClassesAnnotatedBy("org.springframework.web.bind.annotation.RestController");
        for (final String line : new SpringMvcIntrospector(controllers).getComparableReport()) {
            System.out.println(line);
        }
        // The lookup needs list's exact parameter types, int and String; a mismatch throws
        // NoSuchMethodException, which main declares.
        final Method list = ItemController.class.getMethod("list", int.class, String.class);
        System.out.println(String.format("%s parameter names: %s", list.getName(),
                IntrospectorFactory.getMethodInfo(list).get().getParamNames()));
    }
}
