/*
 * Reports the annotated elements of each round, grouped by annotation type. Supporting "*" makes
 * the compiler offer it every annotation type present. For each type it writes a .tsv file under
 * the configured report directory, with one line per annotated element showing its chain of
 * enclosing elements. It returns false, so the annotations stay unclaimed and other processors
 * still see them.
 */
package net.bellavo.kapt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;

import net.bellavo.kapt.util.Config;

@SupportedAnnotationTypes("*")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class AllAnnotationsCollector
    extends AbstractProcessor
{

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        if (annotations.isEmpty()) return true;
        try {
            for (TypeElement annotation : annotations) {
                // The file is named after the annotation's qualified name, so
                // javax.persistence.Entity gives javax.persistence.Entity.tsv. It is opened
                // without append, so a later round replaces it.
                File outputFile = new File(Config.INSTANCE.getReportDirectory(), annotation.getQualifiedName() + ".tsv");
                outputFile.getParentFile().mkdirs();
                try (Writer writer = new FileWriter(outputFile)){
                    Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(annotation);
                    for (Element annotatedElement : elements) {
                        StringBuilder sb = new StringBuilder();
                        Element elem = annotatedElement;
                        {
                            String sep = "\n";
                            // Walks outward until the package is reached, prepending each level. A
                            // method m() in class a.B yields "CLASS:a.B\tMETHOD:m()\n", with the
                            // newline only after the innermost element.
                            while (elem != null && elem.getKind() != ElementKind.PACKAGE) {
                                sb.insert(0, String.format("%s:%s%s", elem.getKind(), elem, sep));
                                elem = elem.getEnclosingElement();
                                sep = "\t";
                            }
                        }
                        writer.write(sb.toString());
                    }
                }
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        return false; // annotations are not claimed
    }

}
