/*
 * Builds, runs and logs the SQL behind "Monthly" records: it reads them as a parent or child
 * table, deletes them with their child tables, and inserts them from XML with optional Approval
 * children. The bean fields act as request parameters that must be set before an operation runs,
 * for example object, username, parentobjid or searchdata, and mainxml. Every operation wraps its
 * query in EventListener pre- and post-notifications. Deletes and inserts also call
 * TemplateUtility object rules before and after the write. A write counts as successful only when
 * its resultset returns at least one row.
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
 * Each operation creates its own TemplateQuery, so the only state shared between calls is held in
 * the fields below and the static logger, constants and utility.
 */
public class MonthlyImpl implements QueryEvent{
    //Generate logger
    protected static Log logger = LogFactory.getLog(MonthlyImpl.class);
    //Application constants
    protected static ApplicationConstants ACONST = new ApplicationConstants();
    //Template utility object and variable
    protected static TemplateUtility tu= new TemplateUtility();
    

    /**
     * Holds the rows of the latest doSelect, or the table data parsed from mainxml during
     * doInsert; the post-insert rules and events are applied to it.
     */
    protected TemplateTable maindata= new TemplateTable();
    //request parameters
    protected String 	searchdata;
    protected String 	object;
    /**
     * When set, doSelect selects the single row whose ObjId equals it, and doDelete removes that
     * record. doInsert overwrites it with the ObjId of the newly inserted parent.
     */
    protected String 	parentobjid;
    protected String    filters;
    protected String	bqn;
    protected String 	username;
    protected String	groupuser;
    protected String 	token;
    protected String    clientip;
    /**
     * Takes effect only when page is above zero; it is both the row count per page and the stride
     * between pages.
     */
    protected int		pagesize    = 30;
    /**
     * One-based page number; zero, the default, or a negative value leaves the query unpaged.
     */
    protected int		page;
    /**
     * Parent XML for doInsert; when it is empty, doInsert writes nothing and returns false.
     */
    protected String	mainxml;
    /**
     * Optional XML of Approval rows, inserted in the same script as the parent and linked through
     * Approval2Monthly.
     */
    protected String	approvalxml;
    protected String approvaldeleteid;
    protected TemplateTable approvaldata   = new TemplateTable();
    /**
     * Text before "@" pairs monthlyforcast columns with display aliases. Text after it lists the
     * tables, outer-joins monthlyforcast to monthly on monthly.objid, and orders by year code then
     * month code.
     */
    public String MonthlyFilter = "monthlyforcast.monthlyestimated FundRequested,monthlyforcast.monthlyapproved FundApproved,monthlyforcast.pctprojectestimate PctProjectEst,monthlyforcast.pctprojectapproved AlotedPercent@monthlyforcast,monthly@monthly.objid=monthlyforcast.monthlyforcast2monthly(+) order by monthly.yearcode,monthly.monthcode";
    public String ApprovalFilter = "";
    //set
    public void setObject(String object) {
        this.object = object;
    }
    
    //get
    public String getObject() {
        return object;
    }
    //set
    public void setFilters(String filters) {
        this.filters = filters;
    }
    
    //get
    public String getFilters() {
        return filters;
    }
    //set
    public void setBqn(String bqn) {
        this.bqn = bqn;
    }
    
    //get
    public String getBqn() {
        return bqn;
    }
    //set
    public void setClientip(String clientip) {
        this.clientip= clientip;
    }
    
    //get
    public String getClientip() {
        return clientip;
    }
    //set
    public void setPagesize(int pagesize) {
        this.pagesize= pagesize;
    }
    
    //get
    public int getPagesize() {
        return pagesize;
    }
    //set
    public void setPage(int page) {
        this.page= page;
    }
    
    //get
    public int getPage() {
        return page;
    }
    //set
    public void setToken(String token) {
        this.token= token;
    }
    
    //get
    public String getToken() {
        return token;
    }
    //set
    public void setUsername(String username) {
        this.username= username;
    }
    
    //get
    public String getUsername() {
        return username;
    }
    //set
    public void setMainxml(String mainxml) {
        this.mainxml= mainxml;
    }
    
    //get
    public String getMainxml() {
        return mainxml;
    }
    //set
    public void setGroupuser(String groupuser) {
        this.groupuser= groupuser;
    }
    
    //get
    public String getGroupuser() {
        return groupuser;
    }
    //set
    public void setSearchdata(String searchdata) {
        this.searchdata= searchdata;
    }
    
    //get
    public String getSearchdata() {
        return searchdata;
    }
    //set
    public void setParentobjid(String parentobjid) {
        this.parentobjid= parentobjid;
    }
    
    //get
    public String getParentobjid() {
        return parentobjid;
    }
    
    
    //get
    public String getApprovalxml() {
        return approvalxml;
    }
    //set
    public void setApprovalxml(String approvalxml) {
        this.approvalxml= approvalxml;
    }
    //get
    public String getApprovaldeleteid() {
        return approvaldeleteid;
    }
    //set
    public void setApprovaldeleteid(String approvaldeleteid) {
        this.approvaldeleteid = approvaldeleteid;
    }

    /*
     *	This select method will search all data against specific parameters
     * <p>
     * @param column:	standard fields for non-static datatype fields and their formats
     * @param datatype: Field type (Number, String or Date)
     * @return TemplateTable:	TemplateTable object
     * @see TemplateUtility, QueryEvent, TemplateQuery, TemplateTable
     */
    public TemplateTable doSelect(String column[], String datatype[], String filter) {
        String sql = "";
        TemplateQuery query = new TemplateQuery();
        // The pre-query event fires before any SQL is built, and the post-query event below fires
        // after the rows are fetched, whether or not any came back.
        EventListener.registerPreQueryParent("Monthly",column, datatype);
        query.setUserName(getUsername());
        // Picks one of four query builders. With an empty filter and a parent id set, it selects
        // by ObjId; with no parent id, it searches with the array parsed from searchdata. A
        // non-empty filter switches to the ObjectFilter variant of the same two cases.
        if(tu.isEmptyValue(filter))
        {
            if (!tu.isEmptyValue(getParentobjid()))
            {
                query.makeTableSelect(
                    getObject(),
                    "ObjId",
                    "=",
                    getParentobjid(),
                    column, datatype);
            }
            else
            {
                query.makeSQL(getObject(),
                    query.getArrayData(getSearchdata()), column, datatype);
            }
        }
        else
        {
            if (!tu.isEmptyValue(getParentobjid()))
            {
                query.makeTableSelectObjectFilter(
                    getObject(),
                    "ObjId",
                    "=",
                    getParentobjid(),
                    column, datatype,
                    filter);
            }
            else
            {
                query.makeObjectFilterSQL(getObject(),
                    query.getArrayData(getSearchdata()), column, datatype, filter);
            }
        }
        if (ACONST.GENERATE_LOG)
        {
            logger.info(query.getQuery());
        }
        if (getPage() > 0)
        {
            // Converts the page number to a zero-based offset, e.g. page 3 with pagesize 30 gives
            // startrow 60 and fetches 30 rows.
            int startrow= (getPage() - 1) * getPagesize();
            query.setStartRow(startrow);
            query.setNumRows(getPagesize());
        }
        maindata= query.getTableResultset();
        EventListener.registerPostQueryParent("Monthly",column, datatype);
        return maindata;
    }
    
    /*
     *	This select method will search all related child table data
     * against specific parameters (ParentObjId)
     * @param childname:	Child table name of connected relation
     * @param relfield: 	Join by field name
     * @param pid:	Parent object id value e.g. 19992
     * @param column:	All column and its datatype
     * @param datatype: Field type (Number, String or Date)
     * @return TemplateTable:	TemplateTable object
     * @see QueryEvent, TemplateQuery, TemplateTable
     * <p>
     */
    public TemplateTable doSelectChild(String childname, String relfield,
        String pid, String column[], String datatype[], String filter) {
        String sql = "";
        TemplateTable		data = new TemplateTable();
        TemplateQuery query = new TemplateQuery();
        EventListener.registerPreQueryChild("Monthly",childname, pid, relfield,column, datatype);
        if(tu.isEmptyValue(filter))
        {
            // Builds a query on the child table that relates to this object through relfield,
            // restricted to parent id pid.
            sql= query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
        }
        else
        {
            sql= query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, filter);
        }
        // The child SQL is returned as text, so it must be set on the query before fetching.
        query.setQuery(sql);
        data = query.getTableResultset();
        if (ACONST.GENERATE_LOG)
        {
            logger.info(query.getQuery());
        }
        // The post-query child event fires only when rows were found, unlike doSelect, where the
        // post event always fires.
        if(data.getRowCount() > 0)
        {
            EventListener.registerPostQueryChild("Monthly",childname, pid, relfield, column, datatype);
        }
        return data;
    }
    
    /**
     *	This delete method method will delete parent record all child table data against specific parameters (ParentObjId)
     * <p>
     * @param childtabs	: Array of child tables ; for deleting all childs data
     * @return boolean value: returns true if record deleted successfully otherwise false
     */
    public boolean doDelete(String childtabs[])
    {
        TemplateQuery query = new TemplateQuery();
        // The delete script covers the parent at parentobjid and each table named in childtabs,
        // and is built with groupuser. When it comes back empty, no rules or events run and the
        // method returns false.
        String sql= query.removeSql("Monthly", getParentobjid(), childtabs, groupuser);
        if (!tu.isEmptyValue(sql))
        {
            tu.applyObjectRuleForDelete("Monthly",2,2, getParentobjid());
            EventListener.registerPreDeleteEvent("Monthly", getParentobjid());
            query.setQuery(sql);
            if (ACONST.GENERATE_LOG)
            {
                logger.info(query.getQuery());
            }
            // A resultset with no rows is treated as a failed delete, so the post-delete rule and
            // event are skipped and false is returned.
            if (query.getTableResultset().getRowCount() > 0)
            {
                tu.applyObjectRuleForDelete("Monthly",2,1, getParentobjid());
                EventListener.registerPostDeleteEvent("Monthly", getParentobjid());
                return true;
            }
        }
        return false;
    }
    /*
     *	This insert method will insert all parent & child records against XML
     * <p>
     * @return boolean value: returns true if record inserted successfully otherwise false
     * @see TemplateUtility, QueryEvent, TemplateQuery
     */
    public boolean doInsert() {
        // Starts as null so that both an empty mainxml and a null from makeBulkSQL reach the early
        // false return below.
        String sql 	= null;
        String usql	= "";
        TemplateQuery query	= new TemplateQuery();
        if (!tu.isEmptyValue(getMainxml()))
        {
            // The true flag marks this as the parent script, whose generated ObjId is read back
            // through getObjId.
            sql = query.makeBulkSQL(true, getMainxml(),"Monthly2Budget",
                getUsername(), getGroupuser());
            maindata= query.getTableData();
            tu.applyObjectRule("Monthly",1,2,maindata);
            EventListener.registerPreInsertEvent("Monthly", maindata);
        }
        // The warning text speaks of a duplicate, but this branch is also reached when mainxml was
        // empty.
        if (sql == null)
        {
            if (ACONST.GENERATE_LOG)
            {
                logger.info(" WARNING: Parent record exists! Duplicate record");
            }
            return false;
        }
        if (ACONST.GENERATE_LOG)
        {
            logger.info("parent ObjId="
                + query.getObjId());
        }
        // The new parent ObjId must be stored before the approval rows are built, because the BQN
        // copy statement uses it.
        setParentobjid(query.getObjId());
        if (!tu.isEmptyValue(getApprovalxml()))
        {
            // Approval rows are appended to the same script as the parent, with the false flag,
            // and the combined text is run in a single call.
            sql += query.makeBulkSQL(false, getApprovalxml(), "Approval2Monthly",getUsername(), getGroupuser());
            approvaldata= query.getTableData();	
            tu.applyObjectRule("Approval",1,2,approvaldata);
            EventListener.registerPreInsertEvent("Approval", approvaldata);
            // Collects follow-up statements that run only after the main script has returned rows.
            usql	+= "\n\t\t" + tu.copyParentBQN2Child(getObject(),
                "Approval", "Approval2Monthly", getParentobjid());
        }
        // Appends the closing end; to the combined parent and approval script before it runs.
        sql	+= "\t\t end;";
        query.setQuery(sql);
        if (ACONST.GENERATE_LOG)
        {
            logger.info(query.getQuery());
        }
        // Success is judged by the main script returning at least one row; otherwise nothing more
        // runs and false is returned.
        if (query.getTableResultset().getRowCount() > 0)
        {
            // Wraps the collected statements in their own block only when there are any, e.g. one
            // BQN copy becomes a begin, that statement and end; with no approvals the string stays
            // empty and nothing extra runs.
            usql	= usql.equals("") ? "" : "\n\t begin"
                + usql + "\n\t end;";
            if(!usql.equals(""))
            {
                tu.executeQuery(usql);
            }
            if (ACONST.GENERATE_LOG)
            {
                logger.info(usql);
            }
            // The post-insert rules, many-to-many relations and events run for Monthly and then
            // for Approval. The Approval set runs even when no approval XML was given, using
            // approvaldata as it stands.
            tu.applyObjectRule("Monthly",1,1,maindata);
            tu.applyMTMRelation("Monthly", "Monthly", getParentobjid());
            EventListener.registerPostInsertEvent("Monthly", maindata);
            tu.applyObjectRule("Approval",1,1,approvaldata);
            tu.applyMTMRelation("approval","Monthly",getParentobjid());
            EventListener.registerPostInsertEvent("Approval", approvaldata);
            return true;
            
        }
        return false;
    }
    
}
