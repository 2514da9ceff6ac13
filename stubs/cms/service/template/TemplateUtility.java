/*
 * Stand-in for the host framework's TemplateUtility. The parent-to-child copies and executeQuery do their
 * real work on the database of TemplateQuery. The rule, many-to-many and console engines run on metadata
 * that the host keeps and that is no part of this project: here they are plain stand-ins that log the call
 * when GENERATE_LOG is on and return false (nothing configured).
 */
package cms.service.template;

import cms.service.app.ApplicationConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateUtility {

    protected static Log logger = LogFactory.getLog(TemplateUtility.class);

    public static boolean isEmptyValue(String value) {
        return value == null || value.trim().isEmpty();
    }

    static boolean isPlainId(String value) {
        return value != null && value.matches("[A-Za-z0-9]+");
    }

    public TemplateTable executeQuery(String sql) {
        TemplateQuery query = new TemplateQuery();
        query.setQuery(sql);
        return query.getTableResultset();
    }

    public String copyParentBQN2Child(String parent, String child, String relfield, String pid) {
        return copyFields(parent, child, new String[] {"BQN"}, relfield, pid);
    }

    public String copyParent2Child(TemplateTable parentdata, String child, String[] fields, String relfield, String pid) {
        return copyFields(relfield.substring(relfield.indexOf('2') + 1), child, fields, relfield, pid);
    }

    // runs later as plain text through executeQuery, so pid is spliced only when it is a plain id
    private String copyFields(String parent, String child, String[] fields, String relfield, String pid) {
        if (!isPlainId(pid)) return "";
        StringBuilder set = new StringBuilder();
        for (String field : fields) {
            if (set.length() > 0) set.append(", ");
            set.append(field).append(" = (select ").append(field).append(" from ").append(parent)
               .append(" where ObjId = '").append(pid).append("')");
        }
        return "update " + child + " set " + set + " where " + relfield + " = '" + pid + "';";
    }

    public boolean applyObjectRule(String object, int action, int stage, TemplateTable data) {
        return notConfigured("object rule", object);
    }

    public boolean applyObjectRuleForDelete(String object, int action, int stage, String objid) {
        return notConfigured("object rule for delete", object);
    }

    public boolean applyMTMRelation(String child, String parent, String pid) {
        return notConfigured("many-to-many relation", child);
    }

    public boolean applyConsoleObject(String object, TemplateTable data, String username, String groupuser, boolean isparent) {
        return notConfigured("console object", object);
    }

    private boolean notConfigured(String engine, String object) {
        if (ApplicationConstants.GENERATE_LOG) logger.info(engine + " " + object + ": nothing configured");
        return false;
    }
}
