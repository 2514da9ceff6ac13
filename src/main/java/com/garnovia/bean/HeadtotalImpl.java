/*
 * Provides query, child-query, delete and insert operations for the "Help" object, building each
 * statement through TemplateQuery and wrapping each one in EventListener pre and post hooks keyed
 * by the literal name "Help". Callers first fill the instance through its setters (object name,
 * parent ObjId, search data, paging, user and group, insert XML). The do methods then read that
 * state instead of taking it as arguments. doSelect and doInsert both replace the shared maindata
 * table. A successful bulk build in doInsert writes the new record's ObjId into parentobjid, so
 * later calls on the same instance refer to that record.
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

public class HeadtotalImpl implements QueryEvent {

  protected static Log logger =
    LogFactory.getLog(HeadtotalImpl.class);  
  /**
   * ACONST and tu are static and shared by every instance; ACONST.GENERATE_LOG decides whether
   * each logger.info call in the methods below runs.
   */
  protected static ApplicationConstants ACONST = new ApplicationConstants();
  protected static TemplateUtility tu = new TemplateUtility();
  /**
   * Holds the latest doSelect result or the table data parsed by doInsert; each of those calls
   * replaces it rather than adding to it.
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
   * Rows per page are used only when page is above zero, so this default of 30 has no effect until
   * setPage gets a positive value.
   */
  protected int pagesize = 30;
  protected int page;
  protected String mainxml;
  public String HeadtotalFilter = "";

  public HeadtotalImpl() { }

  public void setObject(String in) { object = in; }
  public String getObject() { return this.object; }

  public void setFilters(String in) { filters = in; }
  public String getFilters() { return this.filters; }

  public void setBqn(String in) { bqn = in; }
  public String getBqn() { return this.bqn; }

  public void setClientip(String in){ clientip = in; }
  public String getClientip(){ return this.clientip; }

  public void setPagesize(int in){ pagesize = in; }
  public int getPagesize(){ return this.pagesize; }

  public void setPage(int in){ page = in; }
  public int getPage(){ return this.page; }

  public void setToken(String in){ token = in; }
  public String getToken(){ return this.token; }

  public void setUsername(String in){ username = in; }
  public String getUsername(){ return this.username; }

  public void setMainxml(String in){ mainxml = in; }
  public String getMainxml(){ return this.mainxml; }

  public void setGroupuser(String in){ groupuser = in; }
  public String getGroupuser(){ return this.groupuser; }
  
    public void setSearchdata(String searchdata) {
        this.searchdata = searchdata;
    }


    public String getSearchdata() {
        return searchdata;
    }
    
    /**
     * When set, doSelect fetches this one record by ObjId instead of searching. doDelete removes
     * this record, and a successful bulk build in doInsert overwrites it.
     */
    public void setParentobjid(String in){ parentobjid = in; }
    public String getParentobjid(){ return this.parentobjid; }

  public TemplateTable doSelect(String[] column, String[] datatype,
                                String parentfilter) {
    String sql = "";
    TemplateQuery query = new TemplateQuery();
    // The pre-query hook fires before any SQL is built, with the same column and datatype arrays
    // later handed to the post hook.
    EventListener.registerPreQueryParent("Headtotal", column,datatype);
  
     query.setUserName(getUsername());
    // One of four builders is picked from two tests, an empty parent filter and an empty parent
    // ObjId; a non-empty ObjId takes precedence, and searchdata is then not consulted.
    if (tu.isEmptyValue(parentfilter)) {
        if (!tu.isEmptyValue(getParentobjid())) {
            query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(),
                                        column, datatype);
        } else {

                query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);

        }
    } else {
        if (!tu.isEmptyValue(getParentobjid())) {
          query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(),
                                            column, datatype, parentfilter);
       }else{
          query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()),        
                                 column, datatype, parentfilter);
       }
 
    }  
    if (ACONST.GENERATE_LOG){
        logger.info(query.getQuery());
    }
    // Pages count from 1: page 3 with pagesize 30 gives startrow 60 and 30 rows, while page 0 or
    // below leaves the query unpaged.
    if (this.getPage() > 0) {
      int startrow = (this.getPage() - 1) * this.getPagesize();
      query.setStartRow(startrow);
      query.setNumRows(this.getPagesize());
    }  
    maindata = query.getTableResultset(); 
    EventListener.registerPostQueryParent("Headtotal",column, datatype);
    return maindata;
  }
    
    public TemplateTable doSelectChild(String childname,String relfield,String pid, String[] column, String[] datatype,
                                      String childfilter) {
        String sql = "";
        TemplateTable data = new TemplateTable();
        TemplateQuery query = new TemplateQuery();
        // The pre hook fires on every call, but the post hook below fires only when at least one
        // child row comes back.
        EventListener.registerPreQueryChild("Headtotal", childname, pid, relfield,column, datatype);
         
        if (tu.isEmptyValue(childfilter)){
          sql=query.makeChildSql(getObject(),childname,relfield,pid,column,datatype);  
        }else{
          sql=query.makeChildObjectFilterSql(getObject(),childname,relfield,pid,column,datatype,childfilter);
        }  
        query.setQuery(sql);
      data = query.getTableResultset();
      if (ACONST.GENERATE_LOG)
        logger.info(query.getQuery());
      if (data.getRowCount()>0){
        EventListener.registerPostQueryChild("Headtotal", childname, pid, relfield,column, datatype);
      }
     return data;
     
  }
  
  public boolean doDelete(String[] childtabs) {
    boolean deletedone=false;
    TemplateQuery query = new TemplateQuery();
   // removeSql takes the parent ObjId, the child table names and the group user. An empty result
   // means nothing runs, no rule or event fires, and false is returned.
   String sql=query.removeSql("Headtotal",getParentobjid(),childtabs,groupuser);
    if (!tu.isEmptyValue(sql)){
      // The rule call with 2,2 comes before the delete, and the 2,1 call comes after it only on
      // success; both use the parent ObjId, which must already be set.
      tu.applyObjectRuleForDelete("Headtotal", 2, 2, getParentobjid());
      EventListener.registerPreDeleteEvent("Headtotal", getParentobjid());  
      query.setQuery(sql);
      if (ACONST.GENERATE_LOG)
        logger.info(query.getQuery());
      // The statement runs inside getTableResultset, and only a non-empty result set counts as a
      // completed delete.
      if (query.getTableResultset().getRowCount()>0){
        tu.applyObjectRuleForDelete("Headtotal", 2, 1, getParentobjid());
        EventListener.registerPostDeleteEvent("Headtotal", getParentobjid());  
        deletedone=true;
      }
    } 
    return deletedone;
  }
  
  public boolean doInsert() {
    boolean insertdone=false;
    String sql = null;
    String usql="";
    TemplateQuery query = new TemplateQuery();
    // With no insert XML, sql stays null, so the method skips to the else branch and returns
    // false.
    if (!tu.isEmptyValue(getMainxml())){
         // The same query object then supplies the table data and the new ObjId read below.
         // Pre-insert rules and the event see that data before any statement runs.
         sql=query.makeBulkSQL(true,getMainxml(), "",getUsername(),getGroupuser());
         maindata = query.getTableData();
         tu.applyObjectRule("Headtotal", 1, 2, maindata);
         EventListener.registerPreInsertEvent("Headtotal", maindata);
    }   
    // The else branch is taken when sql is null, which happens for empty insert XML or when
    // makeBulkSQL itself yields null.
    if (sql != null){ 
       if (ACONST.GENERATE_LOG)
            logger.info("parent ObjId=" + query.getObjId());
      // Stored before execution so applyMTMRelation, and any later call on this instance, refer to
      // the newly created record.
      setParentobjid(query.getObjId());
      // Closes the block text built by makeBulkSQL before it is set as the query.
      sql = sql+"\t\t end;";
        query.setQuery(sql);
      if (ACONST.GENERATE_LOG)
        logger.info(query.getQuery());
       // Success again means a non-empty result set; only then do the post rules, relation step
       // and event run, and true is returned.
       if (query.getTableResultset().getRowCount()>0){
                  usql=usql.equals("")?"":"\n\t begin"+usql+"\n\t end;";
          if(!usql.equals("")){
            tu.executeQuery(usql);
           }
          if (ACONST.GENERATE_LOG) logger.info(usql);
           // The 1,1 rule call and the post-insert event get the same maindata that the pre-insert
           // steps received.
           tu.applyObjectRule("Headtotal", 1, 1, maindata);
           tu.applyMTMRelation("Headtotal", "Headtotal", getParentobjid());
           EventListener.registerPostInsertEvent("Headtotal", maindata);
           insertdone=true;
        }  
        }  else {
            if (ACONST.GENERATE_LOG)
            logger.info(" WARNING: Parent record exists! Duplicate record");
            insertdone = false;
        }
   return insertdone;
  }
}
