/*
 * Formats a logback event as one text record: the epoch-millisecond timestamp, the level padded to
 * five characters, the logger name fitted to exactly 30 characters in brackets, and then the
 * message. If the event carries a throwable, its full stack trace is added after the message. The
 * combined text is then split on newlines, and each line is cut into chunks of at most 150
 * characters that keep its leading spaces. The chunks are joined with a newline plus a fixed run
 * of spaces, so continuation lines are indented.
 */
package com.ixlanex.sync.manager;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.LayoutBase;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LogLayout extends LayoutBase<ILoggingEvent>
{
    private static final String NEW_LINE_AND_INDENT = "\n                                                     ";
    /**
     * Option passed to the throwable converter so that it prints the whole stack trace rather than
     * a shortened one.
     */
    private List<String> STACK_OPTION_LIST = Arrays.asList("full");

    @Override
    public String doLayout(ILoggingEvent event)
    {
        String timestamp;
        String level;
        String logger;
        String message;

        //timestamp
        {
            timestamp = String.valueOf(event.getTimeStamp());
        }
        
        //level
        {
            level = event.getLevel().toString();
            // Pads on the right, so the bracket that follows starts at the same column for every
            // level.
            level = StringUtils.rightPad(level, 5);
        }
        
        //logger
        {
            final int max = 30;
            logger = event.getLoggerName();
            final int length = logger.length();
            // Long names keep only their last 30 characters. For example, a 43-character name
            // drops its first 13, which keeps the class end visible. Shorter names are left-padded
            // with spaces to 30.
            if(length > max)
                logger = logger.substring(length - max);
            else
                logger = StringUtils.leftPad(logger, max);
        }
        
        //message
        {
            message = event.getFormattedMessage();
            IThrowableProxy throwableProxy = event.getThrowableProxy();
            if(throwableProxy != null)
            {
                // A converter is built and started for each event that has a throwable; it must be
                // started before convert is called.
                ThrowableProxyConverter converter = new ThrowableProxyConverter();
                converter.setOptionList(STACK_OPTION_LIST);
                converter.start();
                String error = converter.convert(event);
                message += "\n" + error;
            }
            final int newLineLength = 150;
            List<String> lines = new LinkedList<String>();
            // String.split drops trailing empty strings, so a trailing newline adds no empty last
            // line.
            String[] split = message.split("\n");
            for (String string : split)
            {
                int nbSpaces = 0;
                String spaces = "";
                for (char c : string.toCharArray())
                {
                    if(c != ' ')
                        break;
                    nbSpaces++;
                }
                spaces = StringUtils.repeat(" ", nbSpaces);
                string = nbSpaces == 0 ? string : string.substring(nbSpaces);
                // Leading spaces count toward the width. For example, 4 spaces followed by 300
                // characters gives max 146, which yields chunks of 146, 146 and 8, each prefixed
                // with 4 spaces.
                int max = newLineLength - nbSpaces;

                while(string.length() > max)
                {
                    String substring = spaces + string.substring(0, max);
                    lines.add(substring);
                    string = string.substring(max);
                }
                lines.add(spaces + string);
            }
            message = StringUtils.join(lines, NEW_LINE_AND_INDENT);
        }
        
        //return
        {
            StringBuilder builder = new StringBuilder(128)
                .append(timestamp)
                .append(' ')
                .append(level)
                .append(" [")
                .append(logger)
                .append("] ")
                .append(message)
                .append('\n');
            return builder.toString();
        }
    }
}
