/*
 * Stand-in for the host framework's QueryEvent: the interface through which the host calls a bean.
 */
package cms.service.event;

import cms.service.template.TemplateTable;

public interface QueryEvent {

    TemplateTable doSelect(String[] column, String[] datatype, String parentfilter);

    TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String filter);

    boolean doDelete(String[] childtabs);

    boolean doInsert();
}
