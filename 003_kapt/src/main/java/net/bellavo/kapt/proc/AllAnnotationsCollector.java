/*
 * Writes, for each annotation type handed to a round, a tab-separated report of every annotated
 * element's chain of enclosing elements, and gathers the methods, constructors and fields met
 * along those chains into a MemberRegistry. The report directory comes from the inherited
 * getConfig. After each annotation's file is written, the registry is saved both as one combined
 * file and as per-class files. An I/O or runtime failure stops the loop and is reported as a
 * compiler error.
 */
package net.bellavo.kapt.proc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

@SupportedAnnotationTypes("*")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class AllAnnotationsCollector extends KaptAnnotationProcessor {


    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // With no annotations in the round nothing is written.
        if (annotations.isEmpty()) {
            return true;
        }
        // A fresh registry per call, so the member files hold only this round's elements and a
        // later round with annotations rewrites them.
        MemberRegistry memberRegistry = new MemberRegistry();
        try {
            final File reportDirectory = getConfig().getReportDirectory();
            for (TypeElement annotation: annotations) {
                final File outputFile = new File(reportDirectory, annotation.getQualifiedName() + ".tsv");
                try (final Writer writer = new FileWriter(outputFile)) {
                    final Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(annotation);
                    for (Element annotatedElement : elements) {
                        final StringBuilder sb = new StringBuilder();
                        Element elem = annotatedElement;
                        String sep = "\n";
                        while (elem != null) {
                            final ElementKind kind = elem.getKind();
                            if (kind == ElementKind.PACKAGE) {
                                break;
                            }
                            // Members are registered wherever they occur in the chain, so an
                            // annotated parameter also registers its enclosing method.
                            if (kind == ElementKind.METHOD || kind == ElementKind.CONSTRUCTOR || kind == ElementKind.FIELD) {
                                memberRegistry.register(elem);
                            }
                            // Prepending puts the outermost element first, and the annotated
                            // element, seen first, ends the line with the newline; e.g. a field f
                            // in class p.C gives CLASS:p.C, a tab, FIELD:f and a newline.
                            sb.insert(0, String.format("%s:%s%s", kind, elem, sep));
                            elem = elem.getEnclosingElement();
                            sep = "\t";
                        }
                        writer.write(sb.toString());
                    }
                }
                // now save the collected member info
                memberRegistry.saveRegistry(new File(reportDirectory, "members.tsv"));
                // Saving inside the loop rewrites both registry outputs after each annotation,
                // each time with everything registered so far.
                memberRegistry.saveRegistryPerClass(reportDirectory);
            }
        } catch (RuntimeException | IOException e) {
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, e.getClass().getName() + ": " + e.getMessage() + " in " + getClass().getName());
        }
        // Returning false leaves the annotations unclaimed, so other processors still receive
        // them.
        return false;
    }

}
