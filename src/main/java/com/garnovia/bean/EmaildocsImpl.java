/*
 * Runs list, child-list, delete and insert operations for "Emaildocs" records through a fresh
 * TemplateQuery per call. Each operation is bracketed by EventListener pre/post registrations, and
 * delete and insert also apply TemplateUtility object rules. The caller fills the bean properties
 * (object, username, parentobjid, searchdata, page, pagesize, mainxml, groupuser) before calling a
 * do method. The only state carried between calls lives in the instance fields: doSelect and
 * doInsert replace maindata, and doInsert overwrites parentobjid with the new record's ObjId.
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

public class EmaildocsImpl implements QueryEvent{

    protected static Log logger = LogFactory.getLog(EmaildocsImpl.class);
    protected static ApplicationConstants ACONST = new ApplicationConstants();
    /**
     * Static, so one logger, constants holder and utility object are shared by every instance of
     * this bean.
     */
    protected static TemplateUtility tu = new TemplateUtility();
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
     * Paging size, read by doSelect only when page is greater than zero.
     */
    protected int pagesize=30;
    /**
     * Defaults to 0, which makes doSelect fetch without a start row or row limit.
     */
    protected int page;
    protected String mainxml;
    
    
    public String EmaildocsFilter="";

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
        return filters;
    }

    public void setBqn(String bqn) {
        this.bqn = bqn;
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

    public void setGroupuser(String groupuser) {
        this.groupuser = groupuser;
    }

    public String getGroupuser() {
        return groupuser;
    }

    public void setSearchdata(String searchdata) {
        this.searchdata = searchdata;
    }

    public String getSearchdata() {
        return searchdata;
    }

    public void setParentobjid(String parentobjid) {
        this.parentobjid = parentobjid;
    }

    public String getParentobjid() {
        return parentobjid;
    }

    public EmaildocsImpl() {
    }

    

    /**
     * Chooses one of four query builders from two tests: whether parentfilter is empty, and
     * whether parentobjid is set. With a parent id it selects the row whose ObjId equals it;
     * otherwise it builds the query from searchdata. The result is stored in maindata as well as
     * returned.
     */
    public TemplateTable doSelect(String[] column, String[] datatype,String parentfilter) {
        String sql = "";
        TemplateQuery tq= new TemplateQuery();
        // The pre-query event fires before any query is built, even if the build or fetch later
        // fails.
        EventListener.registerPreQueryParent("Emaildocs",column,datatype);
        tq.setUserName(getUsername());
        if(tu.isEmptyValue(parentfilter)){
        if (!tu.isEmptyValue(getParentobjid())) {
            // From Object View
            tq.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
            
        } //from search condition from object view
        else {
            // The raw searchdata string is converted by getArrayData into the condition array that
            // makeSQL expects.
            tq.makeSQL(getObject(), tq.getArrayData(this.getSearchdata()), column, datatype);
        }
        }else{
            if (!tu.isEmptyValue(getParentobjid())) {
                // From Object View
                tq.makeTableSelectObjectFilter(getObject(), "ObjId","=", getParentobjid(), column, datatype,parentfilter);
                
            } //from search condition from object view
            else {
                tq.makeObjectFilterSQL(getObject(), tq.getArrayData(this.getSearchdata()), column, datatype,parentfilter);
            }
        }
        // The query is logged before paging is applied, so the logged text is taken before
        // setStartRow and setNumRows are called.
        if(ACONST.GENERATE_LOG){
             logger.info(tq.getQuery());
        }
        if (getPage()>0){
            // Row offset for a one-based page number: page 1 gives 0, and page 3 with pagesize 30
            // gives 60, with 30 rows requested.
            int startrow=(this.getPage()-1)*this.getPagesize();
            tq.setStartRow(startrow);
            tq.setNumRows(this.getPagesize());
        }
        // The query runs here; the post-query event is registered only after the fetch has
        // returned.
        this.maindata = tq.getTableResultset();
        EventListener.registerPostQueryParent("Emaildocs",column,datatype);
        return this.maindata;
    }

    /**
     * Builds the child query with or without childfilter, installs it with setQuery, and runs it.
     * The pre-query event always fires, but the post-query event fires only when at least one
     * child row is returned.
     */
    public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype,String childfilter) {
        String sql = "";
        TemplateTable data = new TemplateTable();
        TemplateQuery tq= new TemplateQuery();

        EventListener.registerPreQueryChild("Emaildocs",childname, pid, relfield, column, datatype);
        if(tu.isEmptyValue(childfilter))
            sql = tq.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
        else
            sql = tq.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, childfilter);

        tq.setQuery(sql);
        data = tq.getTableResultset();
        if(ACONST.GENERATE_LOG){
            logger.info(tq.getQuery());
        }
        // An empty child result skips the post-query event entirely.
        if(data.getRowCount()>0){
            EventListener.registerPostQueryChild("Emaildocs",childname, pid, relfield, column, datatype);
        }
        return data;
    }

    /**
     * Deletes the record identified by parentobjid, together with the child tables named in
     * childtabs, as built by removeSql for groupuser. An empty statement returns false before any
     * rule or event runs.
     */
    public boolean doDelete(String[] childtabs) {
        TemplateQuery tq= new TemplateQuery();
        String sql="";
        sql = tq.removeSql("Emaildocs", getParentobjid(), childtabs, groupuser);
        if (!tu.isEmptyValue(sql)) {

                // apply rule before delete
                tu.applyObjectRuleForDelete("Emaildocs", 2, 2, getParentobjid());
                EventListener.registerPreDeleteEvent("Emaildocs",getParentobjid());
                tq.setQuery(sql);
                if(ACONST.GENERATE_LOG){
                    logger.info(tq.getQuery());
                }
                // Success is judged only by the result having at least one row; otherwise the
                // after-delete rule and post-delete event are skipped.
                if(tq.getTableResultset().getRowCount()>0){
                    // apply rule after delete
                    tu.applyObjectRuleForDelete("Emaildocs", 2, 1, getParentobjid());
                    EventListener.registerPostDeleteEvent("Emaildocs",getParentobjid());
                    return true;

                }else{
                    return false;
                }
            
        }else{
            return false;
        }

    }

    /**
     * Builds insert SQL from mainxml, runs the pre-insert rule and event, executes the statement,
     * and on success runs the after-insert rule, many-to-many relation handling and post-insert
     * event. It returns false when mainxml is empty or makeBulkSQL yields null.
     */
    public boolean doInsert() {
        String sql=null;
        String usql="";
        TemplateQuery tq= new TemplateQuery();
            //insert main object
        if(!tu.isEmptyValue(this.getMainxml())){
                sql = tq.makeBulkSQL(true,this.getMainxml(),"",this.getUsername(),this.getGroupuser());
                // maindata is replaced by the parsed table data, which the pre- and post-insert
                // rules and events receive.
                maindata = tq.getTableData();
                //apply rule PRE INSERT
                tu.applyObjectRule("Emaildocs", 1, 2, maindata);
                EventListener.registerPreInsertEvent("Emaildocs",maindata);
            }
        //handle duplicate
        if(sql==null){
            if(ACONST.GENERATE_LOG){
                logger.info(" WARNING: Parent record exists! Duplicate record");
            }
            return false;
        }
        if(ACONST.GENERATE_LOG){
            logger.info("parent ObjId="+tq.getObjId());
        }
        // parentobjid is overwritten with the new ObjId before execution, so applyMTMRelation uses
        // it and later calls on this instance target the new record.
        this.setParentobjid(tq.getObjId());
        // close the statement block
        sql+="\t\t end;";
        tq.setQuery(sql);
        if(ACONST.GENERATE_LOG){
            logger.info(tq.getQuery());
        }
        // The insert counts as successful only when the result has at least one row; on zero rows
        // no after-insert rule, relation or event runs.
        if(tq.getTableResultset().getRowCount()>0){
            if (usql.equals("")) {
                usql = "";
            } else {
                usql = "\n\t begin" + usql + "\n\t end;";
            }
            if (!usql.equals("")) {
                tu.executeQuery(usql);
            }
            if(ACONST.GENERATE_LOG){
               logger.info(usql);
            }

            // apply rule after insert
            tu.applyObjectRule("Emaildocs", 1, 1, maindata);
           
            // Insert MTM records
            tu.applyMTMRelation("Emaildocs", "Emaildocs", this.getParentobjid());
            // The post-insert event gets the same maindata passed to the pre-insert hooks.
            EventListener.registerPostInsertEvent("Emaildocs", maindata);
            return true;
        }else{
            return false;
        }
       
    }

}
