/*
 * Holds the report directory; Lombok generates its builder and getter.
 */
package net.bellavo.kapt.util;

import java.io.File;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ConfigData {

    private File reportDirectory;
}
