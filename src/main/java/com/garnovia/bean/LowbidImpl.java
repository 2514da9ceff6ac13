/*
 * Runs select, child select, delete and insert for "Lowbid" records through TemplateQuery, and
 * wraps each one in EventListener pre and post notifications. Insert and delete also apply
 * TemplateUtility object rules before and after the statement. Callers set the bean properties
 * first. object plus searchdata or parentobjid drive doSelect, parentobjid and groupuser drive
 * doDelete, and mainxml, username and groupuser drive doInsert, which then stores the new record's
 * ObjId in parentobjid. Both doSelect and doInsert overwrite the shared maindata field, so it
 * holds the result of whichever ran last.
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

public class LowbidImpl implements QueryEvent{
protected static Log logger = LogFactory.getLog(LowbidImpl.class);
protected static ApplicationConstants ACONST = new ApplicationConstants();
/**
 * Static, so every instance of this class shares one TemplateUtility for the emptiness checks and
 * rule calls below.
 */
protected static TemplateUtility tu = new TemplateUtility();
/**
 * Replaced by doSelect with the query result and by doInsert with the parsed insert data, which
 * the insert rules and events then receive.
 */
protected TemplateTable maindata = new TemplateTable();
protected String searchdata, object, parentobjid, filters, bqn, username, groupuser, token, clientip;
/**
 * page starts at 0, which leaves doSelect unpaged until setPage is given a positive value.
 */
protected int pagesize = 30, page;
protected String mainxml;

 public LowbidImpl(){ }
 
 public void setObject( String in0){ this.object = in0;}
 public String getObject(){ return this.object;}
 
 public void setFilters( String in0){ this.filters = in0;}
 public String getFilters(){ return this.filters;}
 
 public void setBqn( String in0){ this.bqn = in0;}
 public String getBqn(){ return this.bqn;}
 
 public void setClientip( String in0){ this.clientip = in0;}
 public String getClientip(){ return this.clientip;}
 
 public void setPagesize( int in0){ this.pagesize = in0;}
 public int getPagesize(){ return this.pagesize;}
 
 public void setPage( int in0){ this.page = in0;}
 public int getPage(){ return this.page;}
 
 public void setToken( String in0){ this.token = in0;}
 public String getToken(){ return this.token;}
 
 public void setUsername( String in0){ this.username = in0;}
 public String getUsername(){ return this.username;}
 
 public void setMainxml( String in0){ this.mainxml = in0;}
 public String getMainxml(){ return this.mainxml;}
 
 public void setGroupuser( String in0){ this.groupuser = in0;}
 public String getGroupuser(){ return this.groupuser;}
 
 public void setSearchdata( String in0){ this.searchdata = in0;}
 public String getSearchdata(){ return this.searchdata;}
 
 public void setParentobjid( String in0){ this.parentobjid = in0;}
 public String getParentobjid(){ return this.parentobjid;}
 public String  LowbidFilter = "";

/**
 * Chooses one of four query builders from two tests: whether parentfilter is empty and whether
 * parentobjid is set. With parentobjid set, it selects the row whose ObjId equals it; otherwise it
 * builds the query from searchdata parsed by getArrayData.
 */
public TemplateTable doSelect(String[] column,String[] datatype,String parentfilter)
 {
     String sql = "";
     TemplateQuery query = new TemplateQuery();
    EventListener.registerPreQueryParent("Lowbid", column, datatype);
    query.setUserName(getUsername());
    if( tu.isEmptyValue(parentfilter) ){
      if( !tu.isEmptyValue(getParentobjid()) ){  // Edit mode
          query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
      }else
          query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
    }else{
      if( !tu.isEmptyValue(getParentobjid()) ){  // Edit mode
          query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
      }else
          query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);   
    }
    if(ApplicationConstants.GENERATE_LOG) logger.info(query.getQuery());
    // Paging example: page 3 with pagesize 30 gives startrow (3-1)*30 = 60 and 30 rows; page 0 or
    // below fetches everything.
    if( getPage()>0 )
    {
        int startrow  = (getPage()-1)*getPagesize();
        query.setStartRow(startrow);
        query.setNumRows(getPagesize());
    }
    // The post-query event fires whether or not any rows came back, unlike doSelectChild.
    maindata = query.getTableResultset();
    EventListener.registerPostQueryParent("Lowbid", column, datatype);
    return maindata;
 }

 /**
  * Builds child-table SQL for the parent id pid through relfield, using the filtered builder only
  * when childfilter is non-empty.
  */
 public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column,String[] datatype,String childfilter)
 {
    String sql = "";
    TemplateTable data = new TemplateTable();
    TemplateQuery query = new TemplateQuery();
    EventListener.registerPreQueryChild("Lowbid", childname, pid, relfield, column, datatype);
    if( tu.isEmptyValue(childfilter) )
        sql = query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
    else
        sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype,childfilter);
    query.setQuery(sql);
    data = query.getTableResultset();
    if(ApplicationConstants.GENERATE_LOG) logger.info(query.getQuery());
    // The post-child event is raised only when at least one child row was found.
    if( data.getRowCount() > 0 ){
        EventListener.registerPostQueryChild("Lowbid", childname, pid, relfield, column, datatype);
    }
    return data;
 }

 /**
  * Deletes the record named by parentobjid, so setParentobjid must be called first; childtabs and
  * groupuser go to removeSql.
  */
 public boolean doDelete(String[] childtabs)
 {
     boolean status = false;
     TemplateQuery query = new TemplateQuery();
     String sql = query.removeSql("Lowbid", getParentobjid(), childtabs,groupuser);
     // An empty statement ends the delete with false before any rule or event runs.
     if( tu.isEmptyValue(sql) )
           return status;
     
     // delete rule, 2 = before the statement runs
     tu.applyObjectRuleForDelete("Lowbid", 2, 2, getParentobjid());
     EventListener.registerPreDeleteEvent("Lowbid", getParentobjid());
     query.setQuery(sql);
     if(ApplicationConstants.GENERATE_LOG) logger.info(query.getQuery());
     TemplateTable pdata = query.getTableResultset();
     // Success is judged only by the result set having rows; otherwise false is returned and no
     // after-rule or post event fires.
     if( pdata.getRowCount() > 0 ){
       //-BEGIN ON DELETE SUCCESS
      // delete rule, 1 = after the statement succeeded
      tu.applyObjectRuleForDelete("Lowbid", 2, 1, getParentobjid());
      EventListener.registerPostDeleteEvent("Lowbid", getParentobjid());
       return true;
     }
    return status;
 }

 /**
  * Builds the insert from mainxml and runs the before-insert rule and event while the data is
  * parsed, then executes. It returns true only when the statement yields rows.
  */
 public boolean doInsert()
 {
     String sql = null;
     String usql = "";
     String param = "";
     TemplateQuery query = new TemplateQuery();
        if( !tu.isEmptyValue(getMainxml()) )
        {
                sql =  query.makeBulkSQL(true, getMainxml(), param, getUsername(), getGroupuser());
                maindata = query.getTableData();
               
                // insert rule, 2 = before the statement runs
                tu.applyObjectRule("Lowbid", 1, 2, maindata);
                EventListener.registerPreInsertEvent("Lowbid", maindata);
        }
    
     
    // sql stays null when mainxml is empty, because makeBulkSQL is never called, or when
    // makeBulkSQL returns null; either way nothing is executed.
    if( sql == null ){
        if(ApplicationConstants.GENERATE_LOG) logger.info(" WARNING: Parent record exists! Duplicate record");
         return false;
    }
    if(ApplicationConstants.GENERATE_LOG) logger.info("parent ObjId="+query.getObjId());
    // The new ObjId is stored here so that applyMTMRelation below, and any later doDelete or
    // edit-mode doSelect on this bean, use the inserted record.
    setParentobjid(query.getObjId());
    
    // The statement from makeBulkSQL is closed with end; here, so any further statements must be
    // appended before this line, as MachinaryImpl does.
    sql = sql + "\t\t end;";
     query.setQuery(sql);
     if(ApplicationConstants.GENERATE_LOG) logger.info(query.getQuery());
     TemplateTable pdata = query.getTableResultset();
     if( pdata.getRowCount() > 0 ){
         // usql is wrapped in its own begin ... end; block and run separately only when something
         // was added to it; this method adds nothing.
         if(usql.equals("")) usql=""; else usql = "\n\t begin"+usql+"\n\t end;";
         if(!usql.equals("")) tu.executeQuery(usql);
         if(ApplicationConstants.GENERATE_LOG) logger.info(usql);
             //-BEGIN ON INSERT SUCCESS
   // insert rule, 1 = after the statement succeeded
   tu.applyObjectRule("Lowbid", 1, 1, maindata);
   // Runs after the insert succeeded, keyed by the parentobjid just set.
   tu.applyMTMRelation("Lowbid",  "Lowbid", getParentobjid());
   EventListener.registerPostInsertEvent("Lowbid", maindata);
        return true;
     }
    return false;
 }

}
