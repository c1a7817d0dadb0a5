package core.shared;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Utility class for configuring log levels system-wide
 */
public class CustomLogLevels {
    
    // Custom BASIC level (less verbose than INFO but more important than DEBUG)
    public static final Level BASIC = Level.forName("BASIC", 350);
    
    /**
     * Initializes custom log levels
     */
    public static void initialize() {
        // The level will be automatically registered when accessed
        System.out.println("Custom BASIC log level initialized at level " + BASIC.intLevel());
    }
    
    /**
     * Sets the global log level for all loggers
     * 
     * @param levelString The log level to set (DEBUG, BASIC, INFO, WARN, ERROR, FATAL)
     * @throws Exception If there's an error configuring log levels
     */
    public static void configureGlobalLogLevel(String levelString) throws Exception {
        // Names are matched in upper case. BASIC is found because its static field registers it
        // when this class loads. A null levelString throws here.
        Level level = Level.getLevel(levelString.toUpperCase());
        
        if (level == null) {
            System.err.println("Invalid log level: " + levelString + ". Using INFO instead.");
            level = Level.INFO;
        }
        
        // Get the Log4j 2.x configuration
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        
        // Get the root logger and set level
        LoggerConfig rootConfig = config.getLoggerConfig(LogManager.ROOT_LOGGER_NAME);
        // Loggers with no config of their own inherit from root.
        rootConfig.setLevel(level);
        
        // Set all logger configs to the specified level
        for (LoggerConfig loggerConfig : config.getLoggers().values()) {
            // Loggers with their own config would otherwise keep their previous level.
            loggerConfig.setLevel(level);
        }
        
        // Apply the changes
        context.updateLoggers();
        
        // Nothing takes effect until updateLoggers() has run.
        System.out.println("Global log level set to: " + level.name());
    }
}
