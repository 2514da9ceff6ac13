/*
 * Stand-in for the host framework's EventListener: the host's custom-event hooks.
 * No handler is configured here; each hook logs when GENERATE_LOG is on and returns true.
 */
package cms.service.event;

import cms.service.app.ApplicationConstants;
import cms.service.template.TemplateTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventListener {

    protected static Log logger = LogFactory.getLog(EventListener.class);

    private static boolean log(String hook, String object) {
        if (ApplicationConstants.GENERATE_LOG) logger.info(hook + " " + object + ": no handler");
        return true;
    }

    public static boolean registerPreInsertEvent(String object, TemplateTable data) { return log("pre insert", object); }

    public static boolean registerPostInsertEvent(String object, TemplateTable data) { return log("post insert", object); }

    public static boolean registerPreDeleteEvent(String object, String objid) { return log("pre delete", object); }

    public static boolean registerPostDeleteEvent(String object, String objid) { return log("post delete", object); }

    public static boolean registerPreQueryParent(String object, String[] column, String[] datatype) { return log("pre query", object); }

    public static boolean registerPostQueryParent(String object, String[] column, String[] datatype) { return log("post query", object); }

    public static boolean registerPreQueryChild(String object, String childname, String pid, String relfield, String[] column, String[] datatype) {
        return log("pre child query", object);
    }

    public static boolean registerPostQueryChild(String object, String childname, String pid, String relfield, String[] column, String[] datatype) {
        return log("post child query", object);
    }
}
