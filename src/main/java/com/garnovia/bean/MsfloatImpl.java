/*
 * Data-access bean for the "Msfloat" object. Callers fill in identity, session and search
 * properties through the setters, then call doSelect, doSelectChild, doDelete or doInsert. Each of
 * those builds SQL through a fresh TemplateQuery, runs it, and wraps the run in EventListener pre
 * and post callbacks. The parentobjid field is shared state: when it is set, doSelect fetches that
 * one ObjId instead of searching and doDelete removes it, and a successful doInsert overwrites it
 * with the new record's ObjId. Both the doSelect result and the parsed insert rows land in
 * maindata.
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

public class MsfloatImpl implements QueryEvent {

    /**
     * Static, so the logger, constants and utility are shared by every instance of this bean.
     */
    static protected Log logger = LogFactory.getLog(MsfloatImpl.class);
    static protected ApplicationConstants ACONST = new ApplicationConstants();
    static protected TemplateUtility tu = new TemplateUtility();
    protected TemplateTable maindata = new TemplateTable();
    protected String searchdata, object, parentobjid, filters, bqn;
    protected String username, groupuser, token, clientip;
    /**
     * The pagesize default is 30 rows; page defaults to 0, which doSelect treats as "no paging".
     */
    protected int pagesize = 30, page;
    protected String mainxml;

    public String MsfloatFilter ="";

    public void setObject(String object) {
        this.object = object;
    }

    public String getObject() {
        return object;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getFilters() {
        return this.filters;
    }

    public void setBqn(String bqn) {
        this.bqn = bqn;
    }

    public String getBqn() {
        return this.bqn;
    }

    public void setClientip(String clientip) {
        this.clientip = clientip;
    }

    public String getClientip() {
        return this.clientip;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public int getPagesize() {
        return this.pagesize;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return this.page;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return this.username;
    }

    public void setMainxml(String mainxml) {
        this.mainxml = mainxml;
    }

    public String getMainxml() {
        return this.mainxml;
    }

    public void setGroupuser(String groupuser) {
        this.groupuser = groupuser;
    }

    public String getGroupuser() {
        return this.groupuser;
    }

    public void setSearchdata(String searchdata) {
        this.searchdata = searchdata;
    }

    public String getSearchdata() {
        return this.searchdata;
    }

    public void setParentobjid(String parentobjid) {
        this.parentobjid = parentobjid;
    }

    public String getParentobjid() {
        return this.parentobjid;
    }

    /**
     * Picks one of four query builders from two tests: whether parentfilter is empty and whether
     * parentobjid is set. The result is stored in maindata before it is returned.
     */
    public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
        String sql = "";
        TemplateQuery query = new TemplateQuery();

        EventListener.registerPreQueryParent("Msfloat", column, datatype);

        query.setUserName(getUsername());

        // With no filter, a set parentobjid gives an exact ObjId lookup; otherwise the searchdata
        // string is parsed by getArrayData into search criteria.
        if (tu.isEmptyValue(parentfilter)) {
            if (!tu.isEmptyValue(getParentobjid())) {
                query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
            } else {
                query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
            }

        } else {
            // Same choice as above, but the ObjectFilter variants also receive parentfilter.
            if (!tu.isEmptyValue(getParentobjid())) {
                query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
            } else {
                query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
            }
        }
        if (ACONST.GENERATE_LOG) {
            logger.info(query.getQuery());
        }

        // Pages are 1-based: page 3 with pagesize 30 gives startrow (3-1)*30 = 60, fetching rows
        // 60 to 89. A page of 0 or less leaves the query unpaged.
        if (this.getPage() > 0) {
            int startrow = (this.getPage() - 1) * this.getPagesize();
            query.setStartRow(startrow);
            query.setNumRows(this.getPagesize());
        }

        // The post-query event fires after every doSelect, even when the result has no rows.
        maindata = query.getTableResultset();
        EventListener.registerPostQueryParent("Msfloat", column, datatype);
        return maindata;
    }

    /**
     * Loads rows of the child table childname related to parent pid through relfield, optionally
     * narrowed by childfilter. Unlike doSelect, the builder returns SQL text that is then set on
     * the query.
     */
    public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String childfilter) {
        String sql = "";
        TemplateTable data = new TemplateTable();
        TemplateQuery query = new TemplateQuery();
        EventListener.registerPreQueryChild("Msfloat", childname, pid, relfield, column, datatype);

        if (tu.isEmptyValue(childfilter)) {
            sql = query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
        } else {
            sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, childfilter);
        }

        query.setQuery(sql);
        data = query.getTableResultset();

        if (ACONST.GENERATE_LOG) {
            logger.info(query.getQuery());
        }

        // The post-child event fires only when at least one row came back; an empty result skips
        // it.
        if (data.getRowCount() > 0) {

            EventListener.registerPostQueryChild("Msfloat", childname, pid, relfield, column, datatype);
        }
        return data;
    }

    /**
     * Deletes the record identified by parentobjid together with the listed child tables. The SQL
     * comes from removeSql, which is also given groupuser.
     */
    public boolean doDelete(String[] childtabs) {

        TemplateQuery query = new TemplateQuery();
        String sql = query.removeSql("Msfloat", getParentobjid(), childtabs, this.groupuser);

        // When removeSql yields an empty statement, nothing runs, no rules or events fire, and the
        // method returns false.
        if (!tu.isEmptyValue(sql)) {

            // The delete rule runs with 2,2 before the statement and with 2,1 after it reports
            // rows, so callers see pre and post rule phases around the delete.
            tu.applyObjectRuleForDelete("Msfloat", 2, 2, getParentobjid());
            EventListener.registerPreDeleteEvent("Msfloat", getParentobjid());

            query.setQuery(sql);

            if (ACONST.GENERATE_LOG) {
                logger.info(query.getQuery());
            }

            // Success is judged by the result set having at least one row; otherwise the post rule
            // and event are skipped and false is returned.
            if (query.getTableResultset().getRowCount() > 0) {

                tu.applyObjectRuleForDelete("Msfloat", 2, 1, getParentobjid());
                EventListener.registerPostDeleteEvent("Msfloat", getParentobjid());

                return true;
            }
        }
        return false;
    }

    /**
     * Inserts a record from the XML in mainxml. On success, parentobjid holds the new ObjId, so
     * later calls on this bean act on the inserted record.
     */
    public boolean doInsert() {
        String sql = null;
        String usql = "";

        TemplateQuery query = new TemplateQuery();

        // With empty mainxml, sql stays null and the method falls through to the null check below,
        // returning false without running anything.
        if (!tu.isEmptyValue(getMainxml())) {

            // makeBulkSQL both returns the statement and fills the query's table data and ObjId,
            // which are read next; the rule and pre-insert event see the parsed rows before
            // anything executes.
            sql = query.makeBulkSQL(true, getMainxml(), "", getUsername(), getGroupuser());

            maindata = query.getTableData();
            tu.applyObjectRule("Msfloat", 1, 2, maindata);
            EventListener.registerPreInsertEvent("Msfloat", maindata);

        }

        // A null sql is logged as a duplicate parent record, and no post events fire.
        if (sql == null) {
            if (ACONST.GENERATE_LOG) {
                logger.info(" WARNING: Parent record exists! Duplicate record");
            }
            return false;
        }

        if (ACONST.GENERATE_LOG) {
            logger.info("parent ObjId=" + query.getObjId());
        }

        // Taken from the query before execution, so parentobjid changes even if the insert later
        // reports no rows.
        this.setParentobjid(query.getObjId());
        // Appends the "end;" terminator to the block text returned by makeBulkSQL.
        sql += "\t\t end;";

        query.setQuery(sql);

        if (ACONST.GENERATE_LOG) {
            logger.info(query.getQuery());
        }

        // The post-insert rule, the many-to-many relation call and the post event all run only
        // when execution returns at least one row.
        if (query.getTableResultset().getRowCount() > 0) {
            usql = (usql.equals("") ? "" : "\n\t begin" + usql + "\n\t end;");

            if (!usql.equals("")) {
                tu.executeQuery(usql);
            }
            if (ACONST.GENERATE_LOG) {
                logger.info(usql);
            }

            tu.applyObjectRule("Msfloat", 1, 1, maindata);
            tu.applyMTMRelation("Msfloat", "Msfloat", getParentobjid());

            EventListener.registerPostInsertEvent("Msfloat", maindata);

            return true;
        }

        return false;
    }
}
