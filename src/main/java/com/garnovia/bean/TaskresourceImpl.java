/*
 * Reads, deletes and inserts Taskresource records through the generic query helpers, in the same
 * pattern: set bean properties, then call one do method. doInsert can also insert TimeSheet child
 * rows from timesheetxml inside the same statement as the parent. It then runs a separate block
 * built from the parent row and the new id for those children. parentobjid, maindata and
 * timesheetdata are instance state written by one call and read by later ones.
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

public class TaskresourceImpl implements QueryEvent {

    protected static Log logger = LogFactory.getLog(TaskresourceImpl.class);
    protected static ApplicationConstants ACONST = new ApplicationConstants();
    /**
     * Static, so every instance shares it along with ACONST above; GENERATE_LOG on ACONST decides
     * whether statements are logged.
     */
    protected static TemplateUtility tu=new TemplateUtility();
    /**
     * Last selected rows, or the rows parsed from the main XML in doInsert; each of those calls
     * replaces it.
     */
    protected TemplateTable maindata=new TemplateTable();
    protected String searchdata;
    protected String object;
    /**
     * Current record id: doSelect reads only that row when it is set, doDelete removes it, and
     * doInsert replaces it with the new id.
     */
    protected String parentobjid;
    protected String filters;
    protected String bqn;
    protected String username;
    protected String groupuser;
    protected String token;
    protected String clientip;
    protected int pagesize=30;
    /**
     * One-based page number; 0 or less disables paging and returns every matching row.
     */
    protected int page;
    protected String mainxml;
    /**
     * XML for TimeSheet rows to insert as children of the new Taskresource; when empty, only the
     * parent row is inserted.
     */
    protected String timesheetxml;
    protected String timesheetdeleteid;

    /**
     * TimeSheet rows parsed in the last doInsert; it keeps its previous value, an empty table on a
     * new bean, when timesheetxml is empty.
     */
    protected TemplateTable timesheetdata=new TemplateTable();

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

    public String getTimesheetxml() {
        return timesheetxml;
    }

    public void setTimesheetxml(String timesheetxml) {
        this.timesheetxml = timesheetxml;
    }

    public String getTimesheetdeleteid() {
        return timesheetdeleteid;
    }

    public void setTimesheetdeleteid(String timesheetdeleteid) {
        this.timesheetdeleteid = timesheetdeleteid;
    }

    //------------------- GET DATA ------------------//
    public TemplateTable doSelect(String[] column,String[]datatype,String parentfilter) {
    String sql="";
    TemplateQuery query=new TemplateQuery();
    EventListener.registerPreQueryParent("Taskresource",column,datatype);

    query.setUserName(this.getUsername());
    // A set parentobjid selects the single row with that ObjId; otherwise searchdata becomes the
    // criteria. A non-empty parentfilter selects the ObjectFilter form of either path.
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
    // Example: page 2 with pagesize 30 starts at row 30 and returns 30 rows.
    if (this.getPage()>0){
    int startrow=(this.getPage()-1)*this.getPagesize();
    query.setStartRow(startrow);
    query.setNumRows(this.getPagesize());
    }
    maindata=query.getTableResultset();
    EventListener.registerPostQueryParent("Taskresource",column,datatype);
    return maindata;
    }

    //------------------- GET CHILD DATA ------------------//
    public TemplateTable doSelectChild(String childname,String relfield,String pid,String[] column,String[]datatype,String childfilter) {
    String sql="";
    TemplateTable data= new TemplateTable();
    TemplateQuery query=new TemplateQuery();
    EventListener.registerPreQueryChild("Taskresource",childname,pid,relfield,column,datatype);

    if (tu.isEmptyValue(childfilter)){
    sql=query.makeChildSql(this.getObject(),childname,relfield,pid,column,datatype);
    }else {
    sql=query.makeChildObjectFilterSql(this.getObject(),childname,relfield,pid,column,datatype,childfilter);
    }
    query.setQuery(sql);
    data=query.getTableResultset();
    if (ACONST.GENERATE_LOG){
        logger.info(query.getQuery());
    }
    // The post child event fires only when rows came back.
    if (data.getRowCount()>0){
    EventListener.registerPostQueryChild("Taskresource",childname,pid,relfield,column,datatype);
    }
    return  data;
    }

    //------------------- DELETE DATA ------------------//
    public boolean doDelete(String[] childtabs) {
    TemplateQuery query= new TemplateQuery();
    // An empty removal statement means there is nothing to delete, so the method returns false
    // without running rules or events.
    String sql=query.removeSql("Taskresource",this.getParentobjid(),childtabs,groupuser);
    if (!(tu.isEmptyValue(sql))){
    // rule codes: 2 = delete; stage 2 = before, 1 = after
    tu.applyObjectRuleForDelete("Taskresource",2,2, this.getParentobjid());
    EventListener.registerPreDeleteEvent("Taskresource",this.getParentobjid());
      query.setQuery(sql);                               
      if (ACONST.GENERATE_LOG){
        logger.info(query.getQuery());
      }
      // The after-stage rule and event run only when the executed removal returns rows.
      if(query.getTableResultset().getRowCount()>0){
      tu.applyObjectRuleForDelete("Taskresource",2,1, this.getParentobjid());
      EventListener.registerPostDeleteEvent("Taskresource",this.getParentobjid());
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
    // Without main XML, sql stays null and the insert returns false below.
    if (!(tu.isEmptyValue(this.getMainxml()))){
               sql=query.makeBulkSQL(true,this.getMainxml(),"",this.getUsername(),this.getGroupuser());
               maindata=query.getTableData();
                // rule codes: 1 = insert; stage 2 = before, 1 = after
                tu.applyObjectRule("Taskresource",1,2, maindata);
                EventListener.registerPreInsertEvent("Taskresource",maindata);
    }
    // A null sql is logged as a duplicate parent; nothing is executed and no after-stage step
    // runs.
    if (sql == null){
        if (ACONST.GENERATE_LOG){
        logger.info(" WARNING: Parent record exists! Duplicate record");
        }
      return false;
    }
    if (ACONST.GENERATE_LOG){
    logger.info("parent ObjId="+query.getObjId());
    }
    // Setting this before the TimeSheet part matters, since the child copy statements and the
    // relation steps are all built from parentobjid.
    this.setParentobjid(query.getObjId());

    if (!(tu.isEmptyValue(this.getTimesheetxml()))){
    // Appends the TimeSheet insert to the same sql, linked through TimeSheet2TaskResource, so the
    // parent and its children run as one statement. The before-stage Timesheet rule and event then
    // see the parsed child rows.
    sql=sql+query.makeBulkSQL(false,getTimesheetxml(),"TimeSheet2TaskResource",this.getUsername(),this.getGroupuser());
    timesheetdata=query.getTableData();
    tu.applyObjectRule("Timesheet",1,2, timesheetdata);
    EventListener.registerPreInsertEvent("TimeSheet",timesheetdata);
    String[] autofieldTimeSheetlist={"title"};
    // These statements go into usql rather than sql; they are built from maindata, the single
    // title field and the new parent id, so they run only after the main insert returned rows.
    usql=usql+"\n\t\t"+tu.copyParent2Child(maindata,"TimeSheet",autofieldTimeSheetlist,"TimeSheet2TaskResource",this.getParentobjid());
    usql=usql+"\n\t\t"+tu.copyParentBQN2Child(this.getObject(),"TimeSheet","TimeSheet2TaskResource",this.getParentobjid());
    }

    // The closing end; is added only after any TimeSheet part has been appended, so both share one
    // block.
    sql=sql+"\t\t end;";
    query.setQuery(sql);
    if (ACONST.GENERATE_LOG){
        logger.info(query.getQuery());
    }
    if (query.getTableResultset().getRowCount()>0){
    // An empty usql, as when no timesheet XML was given, skips the follow-up block entirely.
    usql=(usql.equals(""))?"":"\n\t begin"+usql+"\n\t end;";
    if (!(usql.equals(""))) tu.executeQuery(usql);
    if (ACONST.GENERATE_LOG){
         logger.info(usql);
    }
    // After-stage work runs in this order: follow-up block, Taskresource rule, many-to-many step
    // and event, then the Timesheet rule, relation and event.
    tu.applyObjectRule("Taskresource",1,1, maindata);
    tu.applyMTMRelation("Taskresource","Taskresource",this.getParentobjid());

    EventListener.registerPostInsertEvent("Taskresource",maindata);

    // These Timesheet steps run on every successful insert, including when timesheetxml was empty
    // and timesheetdata kept its earlier value.
    tu.applyObjectRule("Timesheet",1,1, timesheetdata);
    tu.applyMTMRelation("timesheet","Taskresource",this.getParentobjid());
    EventListener.registerPostInsertEvent("TimeSheet",timesheetdata);
    return true;
    }
    return false;
    }

    
    /**
     * Three parts separated by @: the selected columns with their aliases, the table list, and the
     * join conditions with ordering. It ties taskresource to milestone, partprice and ResourceUse
     * and sorts by TaskResource.name.
     */
    public String TaskresourceFilter="resourceuse.QntUsed ActualUnit,"+
    								 "ResourceUse.qntbalance QntBalance,"+
    								 "partprice.UmCode UmCode,"+
    								 "partprice.unitprice Rate@"+
    								 "ResourceUse,partprice,taskresource,milestone@"+
    								 "taskresource.taskresource2milestone=milestone.objid(+) and "+
    								 "taskresource.objid=resourceuse.resourceuse2taskresource and "+
    								 "taskresource.taskresource2partprice=partprice.objid order by TaskResource.name";
    
    public String TimesheetFilter = "";
    
    
  
}
