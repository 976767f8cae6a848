/*
 * Carries the resolved settings, built through Lombok's generated builder and getters.
 */
package net.bellavo.kapt.config;

import java.io.File;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ConfigData {
    private File reportDirectory;
}
