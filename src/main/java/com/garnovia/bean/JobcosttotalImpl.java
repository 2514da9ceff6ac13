/*
 * Handles Jobcosttotal records through a TemplateQuery, offering a parent select, a child select,
 * a delete and an insert. Each operation is wrapped in EventListener pre and post notifications,
 * and delete and insert also call object rules around the statement. The setters must fill in the
 * instance state before a do method is called. parentobjid decides whether doSelect fetches a
 * single row and which record doDelete removes. A successful doInsert resets parentobjid to the id
 * it generated, and it keeps the parsed rows in maindata.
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

public class JobcosttotalImpl implements QueryEvent {
    protected static Log logger = LogFactory.getLog(JobcosttotalImpl.class);
    protected static ApplicationConstants ACONST=new ApplicationConstants();
    /**
     * These three helpers are static and shared by all instances, unlike the per-request fields
     * below.
     */
    protected static TemplateUtility tu=new TemplateUtility();

    /**
     * Written by doSelect with the query result and by doInsert with the parsed input rows, which
     * feed the insert rules and events.
     */
    protected TemplateTable maindata=new TemplateTable();
    protected String searchdata,object,parentobjid,filters,bqn,username,groupuser,token;
    protected String clientip;
    /**
     * pagesize starts at 30 and page at 0, and paging applies only when page is greater than zero.
     */
    protected int pagesize=30, page;
    protected String mainxml;
    public String JobcosttotalFilter="";

    public JobcosttotalImpl() {
    }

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


    /**
     * The two flags pick the builder. A non-empty parentfilter selects the object-filter variants.
     * A non-empty parentobjid selects a single row matched on ObjId equal to that id, and
     * otherwise searchdata, turned into an array by getArrayData, drives the query. The builder
     * leaves the query inside db, which is why getQuery and getTableResultset work without a
     * setQuery call.
     */
    public TemplateTable doSelect(String[] column,String[] datatype,String parentfilter){
        String sql="";
        TemplateQuery db = new TemplateQuery();
        EventListener.registerPreQueryParent("Jobcosttotal", column, datatype);
        db.setUserName(this.getUsername());
        if(tu.isEmptyValue(parentfilter)){
            if(!tu.isEmptyValue(this.getParentobjid())){
                db.makeTableSelect(this.getObject(),"ObjId","=",this.getParentobjid(),column,datatype);
            }else{
                db.makeSQL(this.getObject(),db.getArrayData(this.getSearchdata()),column,datatype);
            }
        }else{
            if(!tu.isEmptyValue(this.getParentobjid())){
                db.makeTableSelectObjectFilter(this.getObject(),"ObjId","=",this.getParentobjid(),column,datatype,parentfilter);
            }else{
                db.makeObjectFilterSQL(this.getObject(),db.getArrayData(this.getSearchdata()),column,datatype,parentfilter);
            }
        }
        if(ACONST.GENERATE_LOG){logger.info(db.getQuery());}
        if(this.getPage()>0){
            // Converts the 1-based page into a row offset: for example page 2 with pagesize 25
            // starts at row 25 and reads 25 rows.
            int startrow=(this.getPage()-1)*this.getPagesize();
            db.setStartRow(startrow);
            db.setNumRows(this.getPagesize());
        }
        maindata = db.getTableResultset();
        EventListener.registerPostQueryParent("Jobcosttotal", column, datatype);
        return maindata;
    }

    /**
     * Unlike doSelect, this method receives the SQL text back and passes it to setQuery itself.
     * The log line comes after execution, and the post-query child event is skipped when the
     * result is empty.
     */
    public TemplateTable doSelectChild(String childname,String relfield,String pid,String[] column,String[] datatype,String childfilter){
        String sql="";
        TemplateTable data=new TemplateTable();
        TemplateQuery db = new TemplateQuery();
        EventListener.registerPreQueryChild("Jobcosttotal",childname,pid,relfield, column, datatype);
        if(tu.isEmptyValue(childfilter)){
            sql=db.makeChildSql(this.getObject(), childname, relfield, pid, column,datatype);
        }else{
            sql=db.makeChildObjectFilterSql(this.getObject(), childname, relfield, pid, column,datatype,childfilter);
        }
        db.setQuery(sql);
        data=db.getTableResultset();
        if(ACONST.GENERATE_LOG){logger.info(db.getQuery());}
        if(data.getRowCount()>0){
            EventListener.registerPostQueryChild("Jobcosttotal",childname,pid,relfield, column, datatype);
        }
        return data;
    }

    /**
     * Removal uses parentobjid and groupuser, together with the given child tables. An empty
     * statement from removeSql ends the call with false before any rule or event fires. The
     * post-delete rule and event, which differ from the pre-delete rule only in the third
     * argument, run only when the statement returns rows.
     */
    public boolean doDelete(String[] childtabs){
        TemplateQuery db = new TemplateQuery();
        String sql=db.removeSql("Jobcosttotal", this.getParentobjid(),childtabs,groupuser);
        if(!tu.isEmptyValue(sql)){
            tu.applyObjectRuleForDelete("Jobcosttotal", 2, 2, this.getParentobjid());
            EventListener.registerPreDeleteEvent("Jobcosttotal",this.getParentobjid());
            db.setQuery(sql);
            if(ACONST.GENERATE_LOG){logger.info(db.getQuery());}
            if(db.getTableResultset().getRowCount()>0){
               tu.applyObjectRuleForDelete("Jobcosttotal", 2, 1, this.getParentobjid());
               EventListener.registerPostDeleteEvent("Jobcosttotal",this.getParentobjid());
               return true;
            }
        }
        return false;
    }

    /**
     * Parses mainxml into SQL and row data, then runs the pre-insert rule and event before
     * anything is executed. A null sql, caused either by an empty mainxml or by makeBulkSQL
     * returning null, yields false and logs a duplicate-record warning.
     */
    public boolean doInsert(){
        String sql=null;String usql="";
        TemplateQuery db = new TemplateQuery();
        if(!tu.isEmptyValue(this.getMainxml())){
            sql =db.makeBulkSQL(true,this.getMainxml(),"",this.getUsername(),this.getGroupuser()) ;
            maindata=db.getTableData();
            tu.applyObjectRule("Jobcosttotal", 1, 2, maindata);
            EventListener.registerPreInsertEvent("Jobcosttotal",maindata);
        }
        if(sql==null){
            if(ACONST.GENERATE_LOG){logger.info(" WARNING: Parent record exists! Duplicate record");}
            return false;
        }
        if(ACONST.GENERATE_LOG){logger.info("parent ObjId="+db.getObjId());}
        // Must happen before applyMTMRelation, which reads the id back through getParentobjid.
        this.setParentobjid(db.getObjId());
        // Adds the closing end; to the generated bulk statement before it is executed.
        sql +="\t\t end;";
        db.setQuery(sql);
        if(ACONST.GENERATE_LOG){logger.info(db.getQuery());}
        if(db.getTableResultset().getRowCount()>0){
            // usql is wrapped in begin/end only when it has content, and it is executed only in
            // that case.
            usql=(usql.equals(""))?"": "\n\t begin"+usql+"\n\t end;";
            if(!usql.equals("")){
                tu.executeQuery(usql);
            }
            if(ACONST.GENERATE_LOG){logger.info(usql);}

            tu.applyObjectRule("Jobcosttotal", 1, 1, maindata);
            tu.applyMTMRelation("Jobcosttotal","Jobcosttotal",this.getParentobjid());
            EventListener.registerPostInsertEvent("Jobcosttotal",maindata);
            return true;
        }
        return false;
    }
}
