/*
 * Runs the select, child select, delete and insert operations for the record type "Bidhighlow"
 * through TemplateQuery. Each operation is wrapped in EventListener pre and post hooks, and delete
 * and insert are also wrapped in TemplateUtility object rules. Callers fill the bean through its
 * setters before calling an operation: doSelect reads object, username, parentobjid, searchdata,
 * page and pagesize; doDelete reads parentobjid and groupuser; doInsert reads mainxml, username
 * and groupuser. doSelect and doInsert both overwrite maindata, and doInsert replaces parentobjid,
 * so one instance carries state from one call to the next.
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

public class BidhighlowImpl implements QueryEvent {

protected static Log logger = LogFactory.getLog(BidhighlowImpl.class);
protected static ApplicationConstants ACONST = new ApplicationConstants();
/**
 * Static, so every instance of this class shares one TemplateUtility and one ApplicationConstants.
 */
protected static TemplateUtility tu = new TemplateUtility();
protected TemplateTable maindata = new TemplateTable();
protected String searchdata;
protected String object,parentobjid,filters,bqn,username,groupuser,token,clientip;
/**
 * pagesize defaults to 30; page defaults to 0, which leaves doSelect unpaged.
 */
protected int pagesize=30,page;
protected String mainxml;
public String BidhighlowFilter = "";

public void setObject(String idata) { object=idata; }
public String getObject() { return this.object; }    
public void setFilters(String idata) { filters=idata; }
public String getFilters() { return this.filters; }    
public void setBqn(String idata) { bqn=idata; }
public String getBqn() { return this.bqn; }    
public void setClientip(String idata) { clientip=idata; }
public String getClientip() { return this.clientip; }    
public void setPagesize(int idata) { pagesize=idata; }
public int getPagesize() { return this.pagesize; }    
public void setPage(int idata) { page=idata; }
public int getPage() { return this.page; }    
public void setToken(String idata) { token=idata; }
public String getToken() { return this.token; }    
public void setUsername(String idata) { username=idata; }
public String getUsername() { return this.username; }    
public void setMainxml(String idata) { mainxml=idata; }
public String getMainxml() { return this.mainxml; }    
public void setGroupuser(String idata) { groupuser=idata; }
public String getGroupuser() { return this.groupuser; }    
public void setSearchdata(String idata) { searchdata=idata; }
public String getSearchdata() { return this.searchdata; }    
public void setParentobjid(String idata) { parentobjid=idata; }
public String getParentobjid() { return this.parentobjid; }    



public TemplateTable doSelect(String[] column, String datatype[], String parentfilter) {   
    String sql = "";
    TemplateQuery ut = new TemplateQuery();
    EventListener.registerPreQueryParent("Bidhighlow",column,datatype);
    ut.setUserName(getUsername());
    // Four query shapes. A blank parentfilter picks the plain builders and a non-blank one picks
    // the ObjectFilter builders. Within each, a non-empty parentobjid selects the row whose ObjId
    // equals it; otherwise the criteria parsed from searchdata are used.
    if (tu.isEmptyValue(parentfilter)) {
        if (!tu.isEmptyValue(getParentobjid())) {
            ut.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
        } else {
            ut.makeSQL(getObject(), ut.getArrayData(getSearchdata()), column, datatype);
        }
    } else {
        if (!tu.isEmptyValue(getParentobjid())) {
            ut.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
        } else {
            ut.makeObjectFilterSQL(getObject(), ut.getArrayData(getSearchdata()), column, datatype, parentfilter);
        }
    }
    // Logged before the start row and row count are set on the query.
    if (ACONST.GENERATE_LOG) logger.info(ut.getQuery());
    if (getPage() > 0) {
    	// Pages count from 1: page 3 with pagesize 30 gives startrow 60 and asks for 30 rows.
    	int startrow=(getPage()-1)*getPagesize();
    	ut.setStartRow(startrow);
        ut.setNumRows(getPagesize());
    }
    // The result replaces maindata as well as being returned.
    maindata=ut.getTableResultset();
    EventListener.registerPostQueryParent("Bidhighlow", column, datatype);
    return maindata ;
}

//Begin child table=> SELECT SECTION
public TemplateTable doSelectChild(String childname, String relfield, String pid,   String[] column, String datatype[], String childfilter) {   
    String sql = "" ;
    TemplateTable data = new TemplateTable();
    TemplateQuery ut = new TemplateQuery();
    EventListener.registerPreQueryChild("Bidhighlow", childname, pid,  relfield, column, datatype);
    // Unlike doSelect, the child builders return the statement, which is then set on the query
    // explicitly.
    if (tu.isEmptyValue(childfilter)) {
        sql = ut.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
    
    } else {
        sql = ut.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, childfilter);
    }  
    ut.setQuery(sql);
    data = ut.getTableResultset();
    if (ACONST.GENERATE_LOG) logger.info(ut.getQuery());
    int rcount = data.getRowCount();
    // The post-query child event fires only when at least one child row came back; an empty result
    // skips it.
    if (rcount > 0) EventListener.registerPostQueryChild("Bidhighlow",childname, pid, relfield, column, datatype);
    return data ;
}
//End of section=> child table SELECT SECTION

//BEGIN MAIN TABLE=> DELETE          
public boolean doDelete(String[] childtabs) {
    TemplateQuery ut = new TemplateQuery();
    // groupuser is read from the field directly. An empty statement returns false before any rule
    // or event runs.
    String sql = ut.removeSql("Bidhighlow", getParentobjid(), childtabs, groupuser);
    if (! tu.isEmptyValue(sql)) {
    	// Rules run with 2,2 before the delete and 2,1 after it, matching the 1,2 and 1,1 pairing
    	// in doInsert.
    	tu.applyObjectRuleForDelete("Bidhighlow",2,2,getParentobjid());
        EventListener.registerPreDeleteEvent("Bidhighlow", getParentobjid());
        ut.setQuery(sql) ;
        if (ACONST.GENERATE_LOG)logger.info(ut.getQuery());
        int rcount = ut.getTableResultset().getRowCount();
        // A row count of zero returns false after the pre-delete rule and event have already run,
        // and without the post ones.
        if (rcount > 0) {
        	tu.applyObjectRuleForDelete("Bidhighlow",2,1,getParentobjid());
            EventListener.registerPostDeleteEvent("Bidhighlow", getParentobjid());
            return true;
        }
    }
    return false;
}
//END MAIN TABLE => DELETE 

//BEGIN MAIN TABLE=> INSERT         
public boolean doInsert() {
    String sql = null, usql = "";
    TemplateQuery ut = new TemplateQuery();
    // With an empty mainxml, sql stays null and the method returns false below.
    if (!tu.isEmptyValue(getMainxml())) {
           sql = ut.makeBulkSQL(true, getMainxml(),"", getUsername(), getGroupuser());
           maindata = ut.getTableData();
           tu.applyObjectRule("Bidhighlow",1,2,maindata);
           EventListener.registerPreInsertEvent("Bidhighlow", maindata);
    }
    // A null from makeBulkSQL ends here too; the log reports either case as a duplicate parent
    // record.
    if (sql == null) {
        if (ACONST.GENERATE_LOG) logger.info(" WARNING: Parent record exists! Duplicate record");
        return false;
    }
    if (ACONST.GENERATE_LOG) logger.info("parent ObjId="+ut.getObjId());
    // parentobjid is overwritten before the statement runs, so it changes even when the insert
    // then returns false.
    setParentobjid(ut.getObjId());
    // Closes the generated statement block before execution.
    sql += "\t\t end;" ;
    ut.setQuery(sql) ;
    if (ACONST.GENERATE_LOG)logger.info(ut.getQuery());
    int rcount = ut.getTableResultset().getRowCount();
    if (rcount > 0) {
        usql = (usql.equals("")) ? "" : "\n\t begin" + usql + "\n\t end;";
        if (!usql.equals("")) tu.executeQuery(usql);
        if (ACONST.GENERATE_LOG) logger.info(usql);
        // On success: the after-insert rule, then the many-to-many relation for the new
        // parentobjid, then the post-insert event.
        tu.applyObjectRule("Bidhighlow",1,1,maindata);
        tu.applyMTMRelation("Bidhighlow", "Bidhighlow", getParentobjid());
        EventListener.registerPostInsertEvent("Bidhighlow", maindata);
        return true;
        }
    return false;
}

}
