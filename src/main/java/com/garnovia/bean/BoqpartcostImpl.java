/*
 * Reads, deletes and inserts rows of the Boqpartcost object through TemplateQuery: the caller
 * fills the setters (object name, user, group, parent ObjId, search data, paging, XML), then calls
 * a do method. Each do method builds its statement on a fresh TemplateQuery, logs it when
 * GENERATE_LOG is true, runs it with getTableResultset, and wraps the run in EventListener pre and
 * post calls under "Boqpartcost". doSelect replaces the shared maindata with its result, and
 * doInsert replaces it with the parsed row data. doInsert stores the new ObjId in parentobjid, so
 * later calls on the same instance target that row.
 */
package com.garnovia.bean;

import cms.service.app.ApplicationConstants;
import cms.service.event.EventListener;
import cms.service.event.QueryEvent;
import cms.service.template.TemplateQuery;
import cms.service.template.TemplateTable;
import cms.service.template.TemplateUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Boqpartcost Object, TABLE Boqpartcost <br/>
 *
 */

public class BoqpartcostImpl implements QueryEvent {
    /**
     * The logger, constants and utility are static and shared by all instances; the instance
     * fields hold per-call state set through the setters.
     */
    protected static Log logger = LogFactory.getLog(BoqpartcostImpl.class);
    protected static ApplicationConstants ACONST = new ApplicationConstants();
    protected static TemplateUtility tu = new TemplateUtility();
    /**
     * Holds the last doSelect result or the row data parsed by doInsert; it starts as an empty
     * table.
     */
    protected TemplateTable maindata = new TemplateTable();
    protected String searchdata;
    protected String object;
    protected String parentobjid;
    protected String filters;
    protected String bqn;
    protected String username;
    protected String groupuser;
    protected String token;
    protected String clientip;
    /**
     * Rows per page, read only by doSelect and only when page is above zero.
     */
    protected int pagesize = 30;
    /**
     * Page number counted from one; the default of 0 leaves paging off, so no start row or row
     * count is set.
     */
    protected int page;
    /**
     * XML row data read by doInsert; if it is empty or null, doInsert returns false.
     */
    protected String mainxml;
    public String BoqpartcostFilter = "";

    public void setObject(String Object) {
        this.object = Object;
    }

    public String getObject() {
        return object;
    }

    public void setFilters(String Filters) {
        this.filters = Filters;
    }

    public String getFilters() {
        return filters;
    }

    public void setBqn(String Bqn) {
        this.bqn = Bqn;
    }

    public String getBqn() {
        return bqn;
    }

    public void setClientip(String clientip) {
        this.clientip = clientip;
    }

    public String getClientip() {
        return clientip;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public int getPagesize() {
        return pagesize;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setMainxml(String mainxml) {
        this.mainxml = mainxml;
    }

    public String getMainxml() {
        return mainxml;
    }

    /**
     * The group user is passed to makeBulkSQL in doInsert and to removeSql in doDelete.
     */
    public void setGroupuser(String username) {
        this.groupuser = username;
    }

    public String getGroupuser() {
        return groupuser;
    }
    /**
     * Search data is turned into an array by getArrayData, and only when no parent ObjId is set.
     */
    public void setSearchdata(String param){
        this.searchdata = param;
    }
    public String getSearchdata() {
        return searchdata;
    }
    /**
     * When set, doSelect matches the row whose ObjId equals this value and doDelete removes it;
     * doInsert overwrites it with the new row's ObjId.
     */
    public void setParentobjid(String param) {
        this.parentobjid = param;
    }

    public String getParentobjid() {
        return parentobjid;
    }

    public BoqpartcostImpl(){}
    /**
     * Get dataset based on parent filter & pagination.
     *
     * @param column
     *            Column names to access
     * @param datatype
     *            Table column value data types
     * @param parentfilter
     *            Parent filter
     * @return TemplateTable
     */

    public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
        String sql = "";
        TemplateQuery query = new TemplateQuery();
        // The pre-query event fires before the statement is built, so it runs whatever the result
        // turns out to be.
        EventListener.registerPreQueryParent("Boqpartcost", column, datatype);
        query.setUserName(getUsername());

        // Two tests pick one of four builders: whether parentfilter is empty and whether a parent
        // ObjId is set. In both filter cases an ObjId match takes the place of the search data.
        if (tu.isEmptyValue(parentfilter)) {
            if (!tu.isEmptyValue(getParentobjid())) {
                query.makeTableSelect(getObject(), "ObjId", "=",
                    getParentobjid(), column, datatype);
            } else {
                query.makeSQL(getObject(), query.getArrayData(getSearchdata()),
                    column, datatype);
            }
        } else {
            if (!tu.isEmptyValue(getParentobjid())) {
                query.makeTableSelectObjectFilter(getObject(), "ObjId", "=",
                    getParentobjid(), column, datatype, parentfilter);
            } else {
                query.makeObjectFilterSQL(getObject(),
                    query.getArrayData(getSearchdata()), column, datatype,
                    parentfilter);
            }
        }
        if (ACONST.GENERATE_LOG == true) {
            logger.info(query.getQuery());
        }

        // Example: page 2 with page size 30 gives start row (2 - 1) * 30 = 30 and a row count of
        // 30; page 1 gives start row 0.
        if (getPage() > 0) { // page set
            int startrow = (getPage() - 1) * getPagesize();
            query.setStartRow(startrow);
            query.setNumRows(getPagesize());
        }
        // Paging must be set before this call because this is where the query runs; the result
        // also replaces maindata.
        maindata = query.getTableResultset();
        EventListener.registerPostQueryParent("Boqpartcost", column, datatype);
        return maindata;
    }

    /**
     * Get related child records based on relation field, parent id and child
     * filter condition (if exists).
     *
     * @param childname
     *            Child table name
     * @param relfield
     *            Relation field
     * @param pid
     *            Row id
     * @param column
     *            Child table column names which is used for data access
     * @param datatype
     *            Child table column value data (data types)
     * @param childfilter
     *            Filter condition on child table
     * @return TemplateTable
     */

    public TemplateTable doSelectChild(String childname, String relfield,
        String pid, String[] column, String[] datatype, String childfilter) {
        String sql = "";
        TemplateTable data = new TemplateTable();
        TemplateQuery query = new TemplateQuery();
        EventListener.registerPreQueryChild("Boqpartcost", childname, pid, relfield,
            column, datatype);

        // An empty childfilter picks the plain child SQL, and any other value picks the filtered
        // form; both take the same child name, relation field and pid.
        if (tu.isEmptyValue(childfilter)) {
            sql = query.makeChildSql(getObject(), childname, relfield, pid,
                column, datatype);
        } else {
            sql = query.makeChildObjectFilterSql(getObject(), childname,
                relfield, pid, column, datatype, childfilter);
        }
        query.setQuery(sql);
        // Unlike doSelect, the child rows go into a local table and maindata is left as it was.
        // The statement is logged after it has run.
        data = query.getTableResultset();

        if (ACONST.GENERATE_LOG == true) {
            logger.info(query.getQuery());
        }

        // The post-query child event fires only when at least one row came back, but the pre event
        // always fires.
        if (data.getRowCount() > 0) { // Enters only if data found
            EventListener.registerPostQueryChild("Boqpartcost", childname, pid,
                relfield, column, datatype);

        }
        return data;
    }

    /**
     * Remove object instance.
     * <p/> <p>Delete object and all related child record</p>
     *
     * @param childtabs
     *            Name of child tables to be removed
     * @return true if the delete returned rows, after the post-delete rule
     *         has been applied
     */

    public boolean doDelete(String[] childtabs) {
        TemplateQuery query = new TemplateQuery();
        // An empty statement from removeSql skips every rule and event, and the method returns
        // false.
        String sql = query.removeSql("Boqpartcost", getParentobjid(), childtabs,
            groupuser);
        if (!tu.isEmptyValue(sql)) {
            // The pre-delete rule (2, 2) and the pre-delete event run before the statement, so
            // they fire even if the delete then returns no rows.
            tu.applyObjectRuleForDelete("Boqpartcost", 2,
                2, getParentobjid());
            EventListener.registerPreDeleteEvent("Boqpartcost", getParentobjid());
            query.setQuery(sql);
            if (ACONST.GENERATE_LOG == true) {
                logger.info(query.getQuery());
            }
            TemplateTable temp = query.getTableResultset();
            if (temp.getRowCount() > 0) {
                // This second rule call passes 1 where the first passed 2. It runs with the post
                // event only when the statement returned rows, which is the only path that returns
                // true.
                tu.applyObjectRuleForDelete("Boqpartcost",
                    2, 1,
                    getParentobjid());
                EventListener.registerPostDeleteEvent("Boqpartcost",
                    getParentobjid());
                return true;
            }
        }
        return false;
    }

    /**
     * Generates insert query based on xml data, using makeBulkSql method of
     * template query.
     * <p/> <p>Insert record using supplied xml data</p>
     *
     * @return true if the insert returned rows
     */

    public boolean doInsert() {
        String sql = null, usql = "";
        TemplateQuery query = new TemplateQuery();
        // With no XML, sql stays null and control falls into the duplicate-record branch below.
        if (!tu.isEmptyValue(getMainxml())) { // Parent Row Insert
            sql = query.makeBulkSQL(true, getMainxml(), "", getUsername(),
                getGroupuser());
            // The row data parsed alongside the SQL replaces maindata and goes to the pre rule (1,
            // 2) and the pre-insert event before any SQL runs.
            maindata = query.getTableData();
            tu.applyObjectRule("Boqpartcost", 1,
                2, maindata);
            EventListener.registerPreInsertEvent("Boqpartcost", maindata);
        }

        // A null sql means either the XML was empty or makeBulkSQL returned null; both cases log
        // the same duplicate warning and return false.
        if (sql == null) {
            if (ACONST.GENERATE_LOG == true) {
                logger
                    .info(" WARNING: Parent record exists! Duplicate record");
            }
            return false;
        }
        if (ACONST.GENERATE_LOG == true) {
            logger.info("parent ObjId=" + query.getObjId());
        }
        // The new ObjId is stored before the insert runs, so parentobjid changes even if the
        // statement then returns no rows.
        setParentobjid(query.getObjId());

        // An end; terminator is appended to the statement text before it is set on the query.
        sql = sql + "\t\t end;";
        query.setQuery(sql);
        if (ACONST.GENERATE_LOG == true) {
            logger.info(query.getQuery());
        }
        TemplateTable temp = query.getTableResultset();
        if (temp.getRowCount() > 0) {
            usql = usql.equals("") ? ""
                : ("\n\t begin" + usql + "\n\t end;");
            if (!(usql.equals(""))) {
                tu.executeQuery(usql);
            }
            if (ACONST.GENERATE_LOG == true) {
                logger.info(usql);
            }
            // After a run that returned rows, the post rule (1, 1), the many-to-many relation step
            // for the new ObjId and the post-insert event run in that order.
            tu.applyObjectRule("Boqpartcost", 1,
                1, maindata);
            tu.applyMTMRelation("Boqpartcost", "Boqpartcost", getParentobjid());
            EventListener.registerPostInsertEvent("Boqpartcost", maindata);
            return true;
        }
        return false;
    }

}
