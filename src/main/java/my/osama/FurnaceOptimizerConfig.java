/*
 * Reads the furnace speed multiplier from a config file in the Fabric config directory, writing a
 * default file on first run. The value is found by a single regex search rather than a TOML
 * parser, so section headers are ignored. A missing value, an unreadable file or an unparsable
 * value falls back to 2.0, and values outside 1.0–64.0 are clamped. `load` sets the volatile field
 * that `speedMultiplier()` returns.
 */
package my.osama;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

public final class FurnaceOptimizerConfig {
    public static final double DEFAULT_SPEED_MULTIPLIER = 2.0;

    private static final double MIN_SPEED_MULTIPLIER = 1.0;
    private static final double MAX_SPEED_MULTIPLIER = 64.0;
    private static final String CONFIG_FILE_NAME = FurnaceOptimizer.MOD_ID + "-common.toml";
    /**
     * Matches a whole line such as "speedMultiplier = 2.5  # note". (?m) makes ^ and $ match at
     * each line. Signed values, ".5", "3." and exponents are accepted, but the words NaN and
     * Infinity never match.
     */
    private static final Pattern SPEED_MULTIPLIER_PATTERN = Pattern.compile(
            "(?m)^\\s*speedMultiplier\\s*=\\s*([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?)\\s*(?:#.*)?$"
    );
    /**
     * Written as-is when the file does not exist, so its value must agree with
     * DEFAULT_SPEED_MULTIPLIER.
     */
    private static final String DEFAULT_CONFIG = "# Furnace Optimizer settings.\n"
            + "# This config is controlled by the server in multiplayer.\n"
            + "\n"
            + "[general]\n"
            + "# Cooking speed multiplier for furnaces, blast furnaces, smokers,\n"
            + "# and compatible modded block entities derived from AbstractFurnaceBlockEntity.\n"
            + "# 1.0 = vanilla speed, 2.0 = twice as fast, 3.0 = three times as fast.\n"
            + "# Fuel is advanced by the same amount, keeping fuel cost per item balanced.\n"
            + "speedMultiplier = 2.0\n";

    /**
     * Volatile so that threads calling speedMultiplier() see the value that load() last wrote.
     */
    private static volatile double speedMultiplier = DEFAULT_SPEED_MULTIPLIER;

    private FurnaceOptimizerConfig() {
    }

    public static void load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE_NAME);
        try {
            Files.createDirectories(path.getParent());
            // On first run the new file is not read back, and the default is used directly.
            if (Files.notExists(path)) {
                Files.writeString(path, DEFAULT_CONFIG, StandardCharsets.UTF_8);
                speedMultiplier = DEFAULT_SPEED_MULTIPLIER;
                return;
            }

            String contents = Files.readString(path, StandardCharsets.UTF_8);
            Matcher matcher = SPEED_MULTIPLIER_PATTERN.matcher(contents);
            // find() takes the first matching line anywhere in the file, so a later duplicate
            // speedMultiplier line is ignored.
            if (!matcher.find()) {
                FurnaceOptimizer.LOGGER.warn(
                        "No valid speedMultiplier was found in {}; using the default {}x",
                        path,
                        DEFAULT_SPEED_MULTIPLIER
                );
                speedMultiplier = DEFAULT_SPEED_MULTIPLIER;
                return;
            }

            double configuredMultiplier = Double.parseDouble(matcher.group(1));
            // A value like "1e999" passes the regex but parses to Infinity. Throwing here routes
            // it to the catch below, which applies the default.
            if (!Double.isFinite(configuredMultiplier)) {
                throw new NumberFormatException("speedMultiplier is not finite");
            }

            // Examples: 0.5 becomes 1.0 and 100 becomes 64.0, each with a warning. 2.5 is kept
            // unchanged.
            double effectiveMultiplier = Math.clamp(
                    configuredMultiplier,
                    MIN_SPEED_MULTIPLIER,
                    MAX_SPEED_MULTIPLIER
            );
            if (effectiveMultiplier != configuredMultiplier) {
                FurnaceOptimizer.LOGGER.warn(
                        "speedMultiplier {} is outside the supported range {}-{}; using {}",
                        configuredMultiplier,
                        MIN_SPEED_MULTIPLIER,
                        MAX_SPEED_MULTIPLIER,
                        effectiveMultiplier
                );
            }
            speedMultiplier = effectiveMultiplier;
        } catch (IOException | NumberFormatException exception) {
            FurnaceOptimizer.LOGGER.error(
                    "Could not load {}; using the default {}x",
                    path,
                    DEFAULT_SPEED_MULTIPLIER,
                    exception
            );
            speedMultiplier = DEFAULT_SPEED_MULTIPLIER;
        }
    }

    public static double speedMultiplier() {
        return speedMultiplier;
    }
}
