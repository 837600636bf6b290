/*
 * Carries a severity, a message, an optional cause and a server-unavailable flag, and builds the
 * user-facing text from them. getLocalizedMessage prefers a translated pattern keyed by an
 * I18nException cause. Otherwise it falls back to the raw message joined with the cause's message.
 * Equality rests on creation time, message and cause.
 */
package com.ixlanex.sync.events;

import com.ixlanex.sync.exception.I18nException;
import com.ixlanex.sync.view.i18n.I18N;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public class AlertEvent extends AbstractSyncEvent
{
    public enum Level {ERROR, WARN, INFO};

    /**
     * The INFO default is always overwritten by the constructor argument.
     */
    private Level level = Level.INFO;
    private String message;
    private Throwable throwable;
    /**
     * Set when the alert also means the server cannot be reached; the alert handler then marks the
     * connection unavailable.
     */
    private boolean isServerUnavailable;

    public AlertEvent(Level severity, boolean isServerUnavailable, String message, Throwable throwable)
    {
        super();
        this.level = severity;
        this.isServerUnavailable = isServerUnavailable;
        this.message = message;
        this.throwable = throwable;
    }

    public Level getLevel()
    {
        return level;
    }

    public boolean isServerUnavailable()
    {
        return isServerUnavailable;
    }

    public String getMessage()
    {
        return message;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }

    public String getLocalizedMessage()
    {
        Throwable throwable = getThrowable();
        if (throwable == null)
        {
            return getMessage();
        }

        String messageKey = null;
        if (throwable instanceof I18nException)
        {
            messageKey = ((I18nException) throwable).getLocalizedMessageKey();
        }

        if (messageKey != null)
        {
            try
            {
                String localizedMessage = I18N.getString(messageKey);
                if (!StringUtils.isEmpty(localizedMessage))
                {
                    // The message fills the {0} slot; for example the pattern "Sync failed: {0}"
                    // with message "Could not perform sync" yields "Sync failed: Could not perform
                    // sync".
                    return MessageFormat.format(localizedMessage, getMessage());
                }
            }
            catch (Exception e)
            {
                // Any failure in lookup or formatting yields the cause's class name instead of
                // propagating.
                return getThrowable().getClass().getSimpleName() + " (problem constructing localized message)";
            }
        }

        // Reached when the cause has no key or the looked-up pattern is empty.
        return getMessage() + ": " + getThrowable().getMessage();
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append(AlertEvent.class.getSimpleName()).append(" (").append(message).append(")");
        return result.toString();
    }

    @Override
    public boolean equals(Object otherObject)
    {
        if (this == otherObject)
        {
            return true;
        }

        if (otherObject instanceof AlertEvent)
        {
            AlertEvent that = (AlertEvent) otherObject;
            return (this.creationTime == that.creationTime && this.message.equals(that.message) &&
                    (this.throwable == null ? that.throwable == null : this.throwable.equals(that.throwable)));
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Uses only creation time and message, a subset of the fields equals compares, so equal
        // alerts always hash alike.
        return 3 * Long.valueOf(creationTime).hashCode() + 5 * message.hashCode();
    }
}
