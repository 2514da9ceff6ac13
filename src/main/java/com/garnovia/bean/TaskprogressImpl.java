/*
 * Reads, deletes and inserts Taskprogress records through the generic query helpers. A caller
 * first sets the bean properties (object name, user, parent id, search text, paging, XML payload)
 * and then calls one do method, which builds a fresh TemplateQuery from that state. Pre and post
 * query events wrap each read. Object rules and events wrap delete and insert, and their
 * after-stage calls run only when the executed statement returns rows. doInsert stores the new
 * record's id in parentobjid, so a later doSelect on the same bean reads that record by ObjId.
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

public class TaskprogressImpl implements QueryEvent {

    protected static Log logger = LogFactory.getLog(TaskprogressImpl.class);
    /**
     * ACONST and tu are static, so every instance shares them. GENERATE_LOG on ACONST decides
     * whether each built statement is logged.
     */
    protected static ApplicationConstants ACONST = new ApplicationConstants();
    protected static TemplateUtility tu=new TemplateUtility();
    /**
     * Holds the rows from the last doSelect, or the rows parsed from doInsert's main XML; each of
     * those calls replaces it.
     */
    protected TemplateTable maindata=new TemplateTable();
    protected String searchdata;
    protected String object;
    /**
     * Id of the current record: when set, doSelect reads only that row and doDelete removes it,
     * and doInsert overwrites it with the new record's id.
     */
    protected String parentobjid;
    protected String filters;
    protected String bqn;
    protected String username;
    protected String groupuser;
    protected String token;
    protected String clientip;
    /**
     * Rows per page, applied only when page is above zero.
     */
    protected int pagesize=30;
    /**
     * One-based page number; 0, the default, or any lower value turns paging off and every
     * matching row is returned.
     */
    protected int page;
    protected String mainxml;
    public String TaskprogressFilter = "";

    public void setObject(String object) {
    this.object=object;
    }

    public String getObject() {
    return object;
    }

    public void setFilters(String filters) {
    this.filters=filters;
    }

    public String getFilters() {
    return filters;
    }

    public void setBqn(String bqn) {
    this.bqn=bqn;
    }

    public String getBqn() {
    return bqn;
    }

    public void setClientip(String clientip) {
    this.clientip=clientip;
    }

    public String getClientip() {
    return clientip;
    }

    public void setPagesize(int pagesize) {
    this.pagesize=pagesize;
    }

    public int getPagesize() {
    return pagesize;
    }

    public void setPage(int page) {
    this.page=page;
    }

    public int getPage() {
    return page;
    }

    public void setToken(String token) {
    this.token=token;
    }

    public String getToken() {
    return token;
    }

    public void setUsername(String username) {
    this.username=username;
    }

    public String getUsername() {
    return username;
    }

    public void setMainxml(String mainxml) {
    this.mainxml=mainxml;
    }

    public String getMainxml() {
    return mainxml;
    }

    public void setGroupuser(String groupuser) {
    this.groupuser=groupuser;
    }

    public String getGroupuser() {
    return groupuser;
    }

    public void setSearchdata(String searchdata) {
    this.searchdata=searchdata;
    }

    public String getSearchdata() {
    return searchdata;
    }

    public void setParentobjid(String parentobjid) {
    this.parentobjid=parentobjid;
    }

    public String getParentobjid() {
    return parentobjid;
    }

    //------------------- GET DATA ------------------//
    public TemplateTable doSelect(String[] column,String[]datatype,String parentfilter) {
    String sql="";
    TemplateQuery query=new TemplateQuery();
    // The post event below fires even when the query returns no rows.
    EventListener.registerPreQueryParent("Taskprogress",column,datatype);

    query.setUserName(this.getUsername());
    // Picks one of four builders. With parentobjid set, it selects the row whose ObjId equals it;
    // otherwise getArrayData turns searchdata into criteria. A non-empty parentfilter switches
    // either path to its ObjectFilter variant.
    if (tu.isEmptyValue(parentfilter)){
    if (!tu.isEmptyValue(this.getParentobjid())){
     query.makeTableSelect(this.getObject(),"ObjId","=",this.getParentobjid(),column,datatype);
     }else {
        query.makeSQL(this.getObject(),query.getArrayData(this.getSearchdata()),column,datatype);
    }
    }else {
     if (!tu.isEmptyValue(this.getParentobjid())){
     query.makeTableSelectObjectFilter(this.getObject(),"ObjId","=",this.getParentobjid(),column,datatype,parentfilter);
     }else {
        query.makeObjectFilterSQL(this.getObject(),query.getArrayData(this.getSearchdata()),column,datatype,parentfilter);
    }
    }
    if (ACONST.GENERATE_LOG){
    logger.info(query.getQuery());
    }
    // Example: page 3 with pagesize 30 gives startrow (3-1)*30 = 60 and 30 rows; the query was
    // logged above, before these bounds were set.
    if (this.getPage()>0){
    int startrow=(this.getPage()-1)*this.getPagesize();
    query.setStartRow(startrow);
    query.setNumRows(this.getPagesize());
    }
    maindata=query.getTableResultset();
    EventListener.registerPostQueryParent("Taskprogress",column,datatype);
    return maindata;
    }

    //------------------- GET CHILD DATA ------------------//
    public TemplateTable doSelectChild(String childname,String relfield,String pid,String[] column,String[]datatype,String childfilter) {
    String sql="";
    TemplateTable data= new TemplateTable();
    TemplateQuery query=new TemplateQuery();
    EventListener.registerPreQueryChild("Taskprogress",childname,pid,relfield,column,datatype);

    if (tu.isEmptyValue(childfilter)){
    // Builds the select for childname rows tied to parent pid through relfield; childfilter is
    // added only when it is non-empty.
    sql=query.makeChildSql(this.getObject(),childname,relfield,pid,column,datatype);
    }else {
    sql=query.makeChildObjectFilterSql(this.getObject(),childname,relfield,pid,column,datatype,childfilter);
    }
    query.setQuery(sql);
    data=query.getTableResultset();
    if (ACONST.GENERATE_LOG){
        logger.info(query.getQuery());
    }
    // Unlike doSelect, the post event fires only when at least one child row came back.
    if (data.getRowCount()>0){
    EventListener.registerPostQueryChild("Taskprogress",childname,pid,relfield,column,datatype);
    }
    return  data;
    }

    //------------------- DELETE DATA ------------------//
    public boolean doDelete(String[] childtabs) {
    TemplateQuery query= new TemplateQuery();
    // Builds the removal for the current parentobjid together with the listed child tables; an
    // empty result returns false before any rule or event runs.
    String sql=query.removeSql("Taskprogress",this.getParentobjid(),childtabs,groupuser);
    
    if (!(tu.isEmptyValue(sql))){
      // rule codes: 2 = delete; stage 2 = before, 1 = after
      tu.applyObjectRuleForDelete("Taskprogress",2,2, this.getParentobjid());
      EventListener.registerPreDeleteEvent("Taskprogress",this.getParentobjid());
      query.setQuery(sql);
       if (ACONST.GENERATE_LOG){
        logger.info(query.getQuery());
       }
      // A result with rows counts as success. With none, the before-stage rule and event have
      // already run but no after-stage ones follow.
      if(query.getTableResultset().getRowCount()>0){
      tu.applyObjectRuleForDelete("Taskprogress",2,1, this.getParentobjid());
      EventListener.registerPostDeleteEvent("Taskprogress",this.getParentobjid());
      return true;
      }
    }
    return false;
    }

    //------------------- INSERT DATA ------------------//
    public boolean doInsert() {
    String sql=null;
    String usql="";
    TemplateQuery query=new TemplateQuery();
    // With no main XML, sql stays null and the method returns false below.
    if (!(tu.isEmptyValue(this.getMainxml()))){
               sql=query.makeBulkSQL(true,this.getMainxml(),"",this.getUsername(),this.getGroupuser());
               maindata=query.getTableData();
                // rule codes: 1 = insert; stage 2 = before, 1 = after
                tu.applyObjectRule("Taskprogress",1,2, maindata);
                EventListener.registerPreInsertEvent("Taskprogress",maindata);
    }
    // A null sql, whether from empty XML or from makeBulkSQL, is logged as a duplicate parent and
    // nothing is executed.
    if (sql == null){
        if (ACONST.GENERATE_LOG){
        logger.info(" WARNING: Parent record exists! Duplicate record");
        }
      return false;
    }
    if (ACONST.GENERATE_LOG){
    logger.info("parent ObjId="+query.getObjId());
    }
    // The new id must be stored here, because the many-to-many step after a successful insert
    // reads parentobjid.
    this.setParentobjid(query.getObjId());

    // The closing end; is appended only here, so the generated text is not executed before this
    // point.
    sql=sql+"\t\t end;";
    query.setQuery(sql);
    if (ACONST.GENERATE_LOG){
        logger.info(query.getQuery());
    }
    if (query.getTableResultset().getRowCount()>0){
    // Any follow-up statements get their own begin/end block, run only after the main insert
    // returned rows; an empty usql runs nothing.
    usql=(usql.equals(""))?"":"\n\t begin"+usql+"\n\t end;";
    if (!(usql.equals(""))) tu.executeQuery(usql);
    if (ACONST.GENERATE_LOG){
         logger.info(usql);
    }
    // The after-stage rule sees the same parsed rows that the before-stage rule received.
    tu.applyObjectRule("Taskprogress",1,1, maindata);
    tu.applyMTMRelation("Taskprogress","Taskprogress",this.getParentobjid());

    EventListener.registerPostInsertEvent("Taskprogress",maindata);
    return true;
    }
    return false;
    }
}
