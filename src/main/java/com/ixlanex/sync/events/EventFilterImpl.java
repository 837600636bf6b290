/*
 * Accepts or rejects raw file events using size, hidden, ignored and conflict checks, logging each
 * decision with a short reason at debug. Renames get their own rules that compare the old and new
 * paths; other events are checked on their current full path.
 */
package com.ixlanex.sync.events;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventFilterImpl implements EventFilter
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EventFilterImpl.class);

    private final PathFilter hidden;
    private final PathFilter ignored;
    private final PathFilter conflict;
    private final SizeFilter size;

    public EventFilterImpl(PathFilter hidden, PathFilter ignored, PathFilter conflict, SizeFilter size)
    {
        this.hidden = hidden;
        this.ignored = ignored;
        this.conflict = conflict;
        this.size = size;
    }

    /**
     * Logs the decision and its reason, then returns it unchanged so each exit stays one line.
     */
    private boolean result(boolean result, JNotifyEvent event, String message)
    {
        LOGGER.debug((result ? "accept" : "reject") + " " + message + " : " + event);
        return result;
    }

    @Override
    public boolean accept(JNotifyEvent event)
    {
        if (event == null)
        {
            return result(false, event, "null");
        }

        // Size is checked before the type, so an oversize rename is dropped regardless of its
        // paths.
        if (!size.accept(event.getFileSize()))
        {
            return result(false, event, "size");
        }

        JNotifyEvent.Type type = event.getType();
        if (type == JNotifyEvent.Type.RENAMED)
        {
            String from = event.getPathRelativeToSyncRoot();
            // Relative paths are joined to the root with the platform separator; a missing side
            // stays null rather than becoming the root plus "null".
            String fromAbsolute = from == null ? null : event.getRootPath() + File.separator + from;
            String to = event.getNewPathRelativeToSyncRoot();
            String toAbsolute = to == null ? null : event.getRootPath() + File.separator + to;
            // Only the destination is checked for hidden; a rename out of a hidden name still goes
            // on to the other checks.
            if (toAbsolute != null && !hidden.accept(toAbsolute))
            {
                return result(false, event, "hidden");
            }
            boolean isNullFrom = from == null;
            boolean isNullTo = to == null;
            // The ignored and conflict filters are called even for a null side, so they must take
            // a null path.
            boolean isIgnoredFrom = !ignored.accept(fromAbsolute);
            boolean isIgnoredTo = !ignored.accept(toAbsolute);
            boolean isConflictFrom = !conflict.accept(fromAbsolute);
            boolean isConflictTo = !conflict.accept(toAbsolute);

            // A side is normal only if present, not ignored and not a conflict; for example,
            // renaming docs/a.txt to a path the conflict filter rejects is dropped, but renaming
            // it to an ignored path is accepted.
            boolean normalFrom = (!isNullFrom) && (!isIgnoredFrom) && (!isConflictFrom);
            boolean normalTo = (!isNullTo) && (!isIgnoredTo) && (!isConflictTo);

            if (!normalFrom && !normalTo)
            {
                // ignore -> ignore, null -> null etc. nothing is interesting
                return result(false, event, "bad -> bad");
            }

            // ignored/conflict/null -> normal
            if (!normalFrom)
            {
                return result(true, event, "bad -> good");
            }

            // normal -> conflict
            if (isConflictTo)
            {
                return result(false, event, "good -> conflict");
            }

            // normal -> ignored/null
            if (!normalTo)
            {
                return result(true, event, "good -> ignored/null");
            }

            // normal -> normal transition: a plain rename.
            return result(true, event, "good -> good");
        }
        else
        {
            String path = event.getCurrentFullPath().toString();

            if (path == null)
            {
                return result(false, event, "path null");
            }

            // Ignored and conflict run before hidden, so the logged reason names the first check
            // that failed.
            if (!ignored.accept(path))
            {
                return result(false, event, "ignored");
            }

            if (!conflict.accept(path))
            {
                return result(false, event, "conflict");
            }

            // Deleted paths are not checked against the hidden filter.
            if ((type != JNotifyEvent.Type.DELETED) && !hidden.accept(path))
            {
                return result(false, event, "hidden");
            }

            return result(true, event, "");
        }
    }
}
