/*
 * Sets up logback in code for the whole application, and only the first call has any effect. It
 * adds two appenders to the root logger: one to the console and one to a time-rolled file in the
 * user configuration folder. Both use the "logPattern" property. The level comes from "logLevel",
 * falls back to INFO when that property is absent, and is applied to both the root logger and the
 * "com.ixlanex.sync" logger.
 */
package com.ixlanex.sync.manager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.nio.charset.Charset;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.LoggerFactory;

public class LogManager
{
    public static void init()
    {
        // Without this guard, a repeated call would attach a second pair of appenders, and every
        // event would then be written twice.
        if(initialized)
            return;
        initialized = true;
        Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        LoggerContext loggerContext = rootLogger.getLoggerContext();
        rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        
        //ConsoleAppender
        {
            ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<ILoggingEvent>();
            appender.setContext(loggerContext);
            appender.setName("console");
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(loggerContext);
            encoder.setCharset(Charset.defaultCharset());
            // The encoder must be started before it is handed to the appender, and the appender
            // must be started before events reach it.
            encoder.setPattern(AppProperties.getString("logPattern"));
            encoder.start();
            appender.setEncoder(encoder);
            appender.start();
            rootLogger.addAppender(appender);
        }
        
        //FileAppender
        {
            RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
            appender.setContext(loggerContext);
            TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<ILoggingEvent>();
            appender.setFile(UserPreferences.getConfigurationFolderPath() + SystemUtils.FILE_SEPARATOR + AppProperties.getString("logFileName"));
            // One policy object serves as both the rolling and the triggering policy. setParent
            // links it back to the appender, and this must happen before policy.start().
            appender.setRollingPolicy(policy);
            appender.setTriggeringPolicy(policy);
            policy.setParent(appender);
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(loggerContext);
            encoder.setCharset(Charset.defaultCharset());
            encoder.setPattern(AppProperties.getString("logPattern"));
            encoder.start();
            appender.setEncoder(encoder);
            policy.setMaxHistory(AppProperties.getInt("logMaxHistory"));
            policy.setFileNamePattern(UserPreferences.getConfigurationFolderPath() + SystemUtils.FILE_SEPARATOR + AppProperties.getString("logFileNamePattern"));
            policy.setContext(loggerContext);
            // The policy is started before the appender, so the appender starts with a policy that
            // is already active.
            policy.start();
            appender.start();
            rootLogger.addAppender(appender);
        }
        
        String level = AppProperties.getString("logLevel");
        // Level.toLevel maps a string it does not recognise to DEBUG, not INFO. INFO is used only
        // when the property is missing.
        Level logLevel = level == null ? Level.INFO : Level.toLevel(level);
        
        //Root Level
        rootLogger.setLevel(logLevel);

        //Set our logger
        Logger internalLogger = loggerContext.getLogger("com.ixlanex.sync");
        internalLogger.setLevel(logLevel);
    }

    /**
     * Set on the first call to init and never reset.
     */
    private static boolean initialized = false;
}
