package com.garnovia.bean;

import cms.service.app.ApplicationConstants;
import cms.service.event.EventListener;
import cms.service.event.QueryEvent;
import cms.service.template.TemplateQuery;
import cms.service.template.TemplateTable;
import cms.service.template.TemplateUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** ServicetotalImpl - implements QueryEvent
 \param  object", "type": "string", "instruction": "specify object name 
 \param  filters", "type": "string", "instruction": "specify filter condition 
 \param  bqn", "type": "string", "instruction": "specify bqn if you have predefine SQL 
 \param  clientip", "type": "string", "instruction": "client ip address from the browser 
 \param  page", "type": "int", "instruction": "page number for pagination 
 \param  pagesize", "type": "int", "instruction": "number of rows per page 
 \param  token", "type": "string", "instruction": "unique session token identifier 
 \param  userName", "type": "string", "instruction": "name of the user 
 \param  groupuser", "type": "string", "instruction": "group of user specifier 
 \param  mainxml", "type": "string", "instruction": "xml document from json string 
 \param  searchdata", "type": "string", "instruction": "jsondata for filtering purpose 

*/
public class ServicetotalImpl implements QueryEvent
{
protected static Log logger = LogFactory.getLog(ServicetotalImpl.class);
protected static ApplicationConstants ACONST = new ApplicationConstants();
protected static TemplateUtility tu = new TemplateUtility();
/**
 * doSelect and doInsert overwrite this, so it reflects the latest call.
 */
protected TemplateTable maindata =  new TemplateTable();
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
 * The default is 30. It is used only when page is greater than zero.
 */
protected int pagesize=30;
protected int page;
protected String mainxml;
public String ServicetotalFilter = "";
public ServicetotalImpl()
{
// constructor
}
public void setObject(String object){
this.object=object;
}
public String getObject(){
return this.object;
}
public void setFilters(String filters){
this.filters=filters;
}
public String getFilters(){
return this.filters;
}
public void setBqn(String bqn){
this.bqn=bqn;
}
public String getBqn(){
return this.bqn;
}
public void setClientip(String clientip){
this.clientip=clientip;
}
public String getClientip(){
return this.clientip;
}
public void setPagesize(int pagesize){
this.pagesize=pagesize;
}
public int getPagesize(){
return this.pagesize;
}
public void setPage(int page){
this.page=page;
}
public int getPage(){
return this.page;
}
public void setToken(String token){
this.token=token;
}
public String getToken(){
return this.token;
}
public void setUsername(String username){
this.username=username;
}
public String getUsername(){
return this.username;
}
public void setMainxml(String mainxml){
this.mainxml=mainxml;
}
public String getMainxml(){
return this.mainxml;
}

public void setGroupuser(String groupuser){
this.groupuser=groupuser;
}
public String getGroupuser(){
return this.groupuser;
}

public void setSearchdata(String searchdata){
this.searchdata=searchdata;
}
public String getSearchdata(){
return this.searchdata;
}
public void setParentobjid(String parentobjid){
this.parentobjid=parentobjid;
}

public String getParentobjid(){
return this.parentobjid;
}
//////////////////////////////////////////////////
//select query - returns TemplateTable //
//////////////////////////////////////////////////
public TemplateTable doSelect(String [] column , String[] datatype , String parentfilter){
String sqlquery = "";
TemplateQuery tq = new TemplateQuery();
// begin before execute query 
EventListener.registerPreQueryParent("Servicetotal",column,datatype);
tq.setUserName(this.getUsername());
// When parentfilter is blank, a non-blank parentobjid selects by ObjId equal to it and searchdata
// is not used. Otherwise the rows are filtered by the parsed searchdata.
if(tu.isEmptyValue(parentfilter)){
    if(!tu.isEmptyValue(this.getParentobjid())){
        tq.makeTableSelect(this.getObject() , "ObjId" , "=" , this.getParentobjid(),column,datatype);
    }else {
        tq.makeSQL(this.getObject() , tq.getArrayData(this.getSearchdata()),column , datatype);
    }
}else{
    // These are the same two cases, but with parentfilter passed on.
    if(!tu.isEmptyValue(this.getParentobjid())){
        tq.makeTableSelectObjectFilter(this.getObject() , "ObjId" , "=" , this.getParentobjid(),column,datatype,parentfilter);
    }else {
        tq.makeObjectFilterSQL(this.getObject() , tq.getArrayData(this.getSearchdata()),column , datatype , parentfilter);
    }
}

// The query is logged here, before the paging window is set.
if(ACONST.GENERATE_LOG)logger.info(tq.getQuery());
    // Pages are counted from 1: page 2 with pagesize 30 gives startRow 30 and reads 30 rows. If
    // page is zero or less, no window is set.
    if(getPage()>0){
        int startRow = (this.getPage()-1)*this.getPagesize();
        tq.setStartRow(startRow);
        tq.setNumRows(this.getPagesize());
     }
// Paging has to be set before this call, which executes the query and overwrites maindata.
maindata = tq.getTableResultset();
// end after execute query 
EventListener.registerPostQueryParent("Servicetotal",column,datatype);
return maindata;
}
//////////////////////////////////////////////////
//select query - returns TemplateTable //
//////////////////////////////////////////////////
public TemplateTable doSelectChild(String childTableName , String relationtype , String pid ,String [] column , String[] datatype , String childfilter){
String sqlquery = "";
TemplateTable childdata = new TemplateTable();
TemplateQuery tq = new TemplateQuery();
// begin before execute query 
EventListener.registerPreQueryChild("Servicetotal" , childTableName , pid, relationtype ,column,datatype);
if(tu.isEmptyValue(childfilter))
    sqlquery = tq.makeChildSql(this.getObject() , childTableName , relationtype , pid ,column,datatype);
else
    sqlquery = tq.makeChildObjectFilterSql(this.getObject() , childTableName , relationtype , pid ,column,datatype,childfilter);
tq.setQuery(sqlquery);
childdata = tq.getTableResultset();
if(ACONST.GENERATE_LOG)logger.info(tq.getQuery());
// end after execute query 
if(childdata.getRowCount() > 0){
    EventListener.registerPostQueryChild("Servicetotal" , childTableName , pid, relationtype ,column,datatype);
}
return childdata;
}

//////////////////////////////////////////////////
//remove query - returns boolean //
//////////////////////////////////////////////////
public boolean doDelete(String[] tab){
TemplateQuery tq = new TemplateQuery();
String sql_del = tq.removeSql("Servicetotal" , this.getParentobjid() ,tab , this.groupuser );
// If removeSql yields a blank statement, the method returns false without running any rule or
// event.
if(!tu.isEmptyValue(sql_del)){

    // apply object rule 
    tu.applyObjectRuleForDelete("Servicetotal" , 2 , 2 , this.getParentobjid());
    // register pre delete event here 
    EventListener.registerPreDeleteEvent("Servicetotal" , this.getParentobjid() );
tq.setQuery(sql_del);
if(ACONST.GENERATE_LOG)logger.info(tq.getQuery());
TemplateTable ds = tq.getTableResultset();
// True is returned only when the delete returns rows, and only then do the post rule and
// post-delete event fire.
if(ds.getRowCount() > 0){
  // apply object rule 
  tu.applyObjectRuleForDelete("Servicetotal" , 2 , 1 , this.getParentobjid());
  // registerPostDeleteEvent
  EventListener.registerPostDeleteEvent("Servicetotal",this.getParentobjid());
  return true;
}
}
return false;
}
//////////////////////////////////////////////////
//insert query - returns boolean //
//////////////////////////////////////////////////
public boolean doInsert(){
String sql=null;
String usql= "";
TemplateQuery tq = new TemplateQuery();
if(!tu.isEmptyValue(this.getMainxml())){
    sql = tq.makeBulkSQL(true,this.getMainxml(),"",this.getUsername() , this.getGroupuser());
maindata = tq.getTableData();
// apply object rule 
tu.applyObjectRule("Servicetotal" , 1 , 2 , maindata);
// register pre-execute query 
EventListener.registerPreInsertEvent("Servicetotal" , maindata);
}
// A null sql means either mainxml was blank or makeBulkSQL returned null. The pre-insert rule and
// event ran only in the latter case.
if(sql==null){
if(ACONST.GENERATE_LOG)logger.info(" WARNING: Parent record exists! Duplicate record");
return false;
}
if(ACONST.GENERATE_LOG)	logger.info("parent ObjId="+tq.getObjId());
// parentobjid is set to the new ObjId before execution so the MTM merge uses it. It keeps that
// value even when no rows come back.
this.setParentobjid(tq.getObjId());
// The closing end; is added to the built statement before execution.
sql = sql+"\t\t end;";
tq.setQuery(sql);
if(ACONST.GENERATE_LOG)logger.info(tq.getQuery());
TemplateTable ds = tq.getTableResultset();
// The post rule, the MTM merge and the post-insert event all require a non-empty result.
if(ds.getRowCount() > 0){
    usql = (usql.equals("")) ? "":"\n\t begin"+usql+"\n\t end;";
    if(!(usql.equals(""))) tu.executeQuery(usql);
    if(ACONST.GENERATE_LOG)logger.info(usql);
	tu.applyObjectRule("Servicetotal" , 1 , 1 , maindata);
	// merge MTMRelation
tu.applyMTMRelation("Servicetotal","Servicetotal",this.getParentobjid());
EventListener.registerPostInsertEvent("Servicetotal" , maindata);
return true;
}
return false;
}
}
