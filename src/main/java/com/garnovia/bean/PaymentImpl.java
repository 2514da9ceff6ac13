/*
 * A Payment data bean: callers set its fields through setters, then read, delete or insert Payment
 * rows through TemplateQuery. doSelect and doSelectChild each choose between a plain and a
 * filter-aware query builder, and doSelect adds paging when page is above zero. doDelete and
 * doInsert wrap the database call in object rules and EventListener pre and post events, and run
 * the post steps only when the executed statement returns rows. doInsert stores the new ObjId in
 * parentobjid, which doSelect and doDelete later read on the same instance. The logger, constants
 * and utility are static, so every instance shares them.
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

public class PaymentImpl implements QueryEvent {
protected static Log logger = LogFactory.getLog(PaymentImpl.class);
protected static ApplicationConstants ACONST =new ApplicationConstants();
protected static TemplateUtility tu = new TemplateUtility();
/**
 * Holds either the last doSelect result or the table data parsed from mainxml in doInsert,
 * whichever ran last on this instance.
 */
protected TemplateTable maindata = new TemplateTable();
/**
 * Converted by query.getArrayData into search criteria, used only when doSelect runs without a
 * parentobjid.
 */
protected String searchdata;
protected String object;
/**
 * ObjId of the current record: doSelect narrows to it, doDelete removes it, and doInsert
 * overwrites it with the newly created ObjId.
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
protected int pagesize = 30;
/**
 * One-based page number; the default 0, or any negative value, turns paging off and returns all
 * matching rows.
 */
protected int page;
/**
 * XML payload for doInsert; when empty, no insert SQL is built, sql stays null and doInsert
 * returns false.
 */
protected String mainxml;
public String PaymentFilter = "";
public void setObject(String object) {
this.object = object;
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
public void setBqn(String  bqn) {
    this.bqn=bqn;
}
public String  getBqn() {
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
/*
 * For select table item
 */
public TemplateTable  doSelect (
String[] column, String[] datatype, String parentfilter){
String sql="";
TemplateQuery query = new TemplateQuery();
//Apply Event method.. it may changes column,datatype arrays.
EventListener.registerPreQueryParent("Payment",column,datatype);
query.setUserName(getUsername());
// Four cases: without a filter, a set parentobjid selects the row whose ObjId equals it, otherwise
// makeSQL builds from searchdata; with a filter, the same split uses the filter-aware builders.
if(tu.isEmptyValue(parentfilter)){
// Root object does not have filter
if(!tu.isEmptyValue(getParentobjid()))
     query.makeTableSelect(getObject(),"ObjId","=",getParentobjid(),column,datatype);
else
  query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
}else{
// Root object use filter
if(!tu.isEmptyValue(getParentobjid())){
query.makeTableSelectObjectFilter(getObject(),"ObjId","=",getParentobjid(),column,datatype,parentfilter);
}else{
query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
}
}
// The builders leave their SQL on the query object itself, which is why it can be logged here
// without a setQuery call.
if (ACONST.GENERATE_LOG) {
logger.info(query.getQuery());
}
// Jika page > 0 , gunakan pagination
if(getPage()>0){
// Example: page 3 with pagesize 30 gives start row (3 - 1) * 30 = 60 and asks for 30 rows.
int startrow = (getPage() - 1 )* getPagesize();
query.setStartRow(startrow);
query.setNumRows(getPagesize());
}
// The result is kept in maindata as well as returned, so the latest selection stays on the
// instance.
maindata = query.getTableResultset();
//Apply Event method.. it may changes column,datatype arrays.
EventListener.registerPostQueryParent("Payment",column,datatype);
return maindata;
}
/*
 * For select child table item
 */
public TemplateTable doSelectChild(
String childname, String relfield, String pid,
String[] column, String[] datatype, String childfilter){
String sql ="";
TemplateTable data =  new TemplateTable();
TemplateQuery query = new TemplateQuery();
//Apply Event method.. it may changes column,datatype arrays.
EventListener.registerPreQueryChild("Payment",childname,pid,relfield,column,datatype);
// Both child builders take the parent object, child name, relation field and parent id pid;
// childfilter only decides which builder is used.
if(tu.isEmptyValue(childfilter)){
// Child object does not have filter
  sql = query.makeChildSql(getObject(),childname,relfield,pid,column,datatype);
}else{
// Child object use filter
sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, childfilter);
}
// Unlike doSelect, the child builders return the SQL as a string, so it must be set on the query
// before getTableResultset executes it.
query.setQuery(sql);
data =query.getTableResultset();
if (ACONST.GENERATE_LOG) {
logger.info(query.getQuery());
}
// The post-query child event fires only when at least one child row came back, whereas doSelect
// always fires its post event.
if (data.getRowCount() > 0) {
//Apply Event method.. it may changes column,datatype arrays.
EventListener.registerPostQueryChild("Payment",childname,pid,relfield,column,datatype);
}
return data;
}
/**
 * Returns true only when removeSql yields a statement and running it returns rows; the record is
 * taken from parentobjid, so that must be set first.
 */
public boolean doDelete(String[] childtabs) {
TemplateQuery query = new TemplateQuery();
String sql = query.removeSql("Payment", getParentobjid(), childtabs,groupuser);
// Check Permit
if (!tu.isEmptyValue(sql)) {
// Execute Relation/Rule Here.
// Object Rule :  Child, immediate
tu.applyObjectRuleForDelete("Payment", ACONST.POLICY_CHILD, ACONST.POLICY_IMMEDIATE,getParentobjid());
// Apply Event method.
EventListener.registerPreDeleteEvent("Payment",getParentobjid());
// The immediate rule and pre-delete event have already run at this point, before the delete
// statement executes.
query.setQuery(sql);
if (ACONST.GENERATE_LOG) {
logger.info(query.getQuery());
}
// Check result
if (query.getTableResultset().getRowCount() > 0) {
// Object Rule :  Child, Post Event
tu.applyObjectRuleForDelete("Payment", ACONST.POLICY_CHILD, ACONST.POLICY_POST, getParentobjid());
EventListener.registerPostDeleteEvent("Payment",getParentobjid());
return true;
}
}
return false;
}
/**
 * Order: build SQL from mainxml, apply the cancel rule and pre-insert event, end and run the SQL,
 * then on returned rows apply the post rule, the MTM relation and the post-insert event.
 */
public boolean doInsert() {
String sql = null; 						// Parent   SQL
String usql = ""; 						// Upper SQL
TemplateQuery query = new TemplateQuery();
if (!tu.isEmptyValue(getMainxml())) {
sql = query.makeBulkSQL(true, getMainxml(), "Payment2Budget",getUsername(),getGroupuser());
maindata = query.getTableData();
// Execute Relation/Rule Here.
// Check Object Policy
// Rule :  Parent , Cancel
tu.applyObjectRule("Payment", ACONST.POLICY_PARENT, ACONST.POLICY_CANCEL,maindata);
//Apply Event method.
EventListener.registerPreInsertEvent("Payment",maindata);
}
// A null sql covers both an empty mainxml and a makeBulkSQL call that built nothing, which the
// warning treats as a duplicate parent.
if (sql == null) {
if (ACONST.GENERATE_LOG) {
logger.info(" WARNING: Parent record exists! Duplicate record");
}
return false;
}
// Get ObjId
if (ACONST.GENERATE_LOG) {
logger.info("parent ObjId=" + query.getObjId());
}
// Set before the insert runs, so parentobjid holds the new ObjId even if the insert then returns
// false.
setParentobjid(query.getObjId());
// Close the generated block
sql = sql + "\t\t end;";
query.setQuery(sql);
if (ACONST.GENERATE_LOG) {
logger.info(query.getQuery());
}
// Check Result
if (query.getTableResultset().getRowCount() > 0) {
// Wrap upper SQL in its own block
usql = usql.equals("") ? "" : "\n\t begin" + usql + "\n\t end;";

// The extra statement is executed separately through the utility, after the main insert has
// returned rows.
if (!usql.equals("")) {
tu.executeQuery(usql);
}
if (ACONST.GENERATE_LOG) {
logger.info(usql);
}
// Object Rule :  Parent, Post Event
tu.applyObjectRule("Payment", ACONST.POLICY_PARENT, ACONST.POLICY_POST,maindata);
// Add MTM Relation
tu.applyMTMRelation("Payment", "Payment", getParentobjid());
//Apply Event method.
EventListener.registerPostInsertEvent("Payment",maindata);
return true;
} else {
return false;
}

}
}
