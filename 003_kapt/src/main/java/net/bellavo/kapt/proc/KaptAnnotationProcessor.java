/*
 * Gives processors their ConfigData by looking up a resource in the compiler's class output
 * location, taking its parent directory, and handing that to Config as a lambda.
 */
package net.bellavo.kapt.proc;

import java.io.File;
import java.io.IOException;

import javax.annotation.processing.AbstractProcessor;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

import net.bellavo.kapt.config.Config;
import net.bellavo.kapt.config.ConfigData;

public abstract class KaptAnnotationProcessor extends AbstractProcessor {

    protected ConfigData getConfig() throws IOException {
        // a resource in the class output location reveals that directory
        final FileObject fileObject = processingEnv.getFiler().getResource(StandardLocation.CLASS_OUTPUT, "", "Hello");
        return Config.getInstance(() -> new File(fileObject.toUri()).getParentFile());
    }

}
