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
 * Query and persistence bean for the Bidnote object. Every event and rule call in this class
 * passes the literal name "Bidnote", while the SQL builders use getObject(), so the two only agree
 * when object is set to match.
 */
public class BidnoteImpl implements QueryEvent{
	protected static Log logger =  LogFactory.getLog(BidnoteImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	protected TemplateTable maindata = new TemplateTable();

	/** -- object name */
	protected String object;
	/** -- the filter for query */
	protected String filters;
	/** stores query parameter object */
	protected String bqn;
	/** records per a page */
	protected int pagesize = 30;
	/** which page of the query */
	protected int page;
	/** -- caller ip address */
	protected String clientip;
	
	public BidnoteImpl() {
		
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
	/** The token key to be used for authentication process */
	protected String token;

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}	
	/** the name of the calling user */
	protected String username;

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
	
	/** the main object data in XML format, recognized as Root Object */
	protected String mainxml;

	public void setMainxml(String mainxml) {
		this.mainxml = mainxml;
	}

	public String getMainxml() {
		return mainxml;
	}
	
	protected String groupuser ;
	public void setGroupuser(String groupuser) {
		this.groupuser = groupuser;
	}

	public String getGroupuser() {
		return groupuser;
	}
	
	protected String searchdata;

	public void setSearchdata(String searchdata) {
		this.searchdata = searchdata;
	}

	public String getSearchdata() {
		return searchdata;
	}
	
	//---may define filters applied onto child objects---
	public String BidnoteFilter="";
	

	protected String parentobjid;

	public void setParentobjid(String parentobjid) {
		this.parentobjid = parentobjid;
	}

	public String getParentobjid() {
		return parentobjid;
	}

	/**
	 * Queries the parent object
	 * @param attributes the column name to be queried
	 * @param datatype the data type of the column, case sensitive
	 * @param parentfilter the additional filters for parent object
	 * @return maindata the query results
	 */
	public TemplateTable doSelect(String attributes[],String datatype[],String parentfilter){
		String sql = "";
		TemplateQuery query = new TemplateQuery();
		//--throws Event before-query parent begin
		EventListener.registerPreQueryParent("Bidnote",attributes,datatype);
		//---throws Event before-query parent end
		//--build query--
		query.setUserName(getUsername());
		// Four query shapes follow. An empty parentfilter with a parent id selects that one row by
		// ObjId, and without an id the search is built from searchdata. A non-empty filter picks
		// the filtered variant of each.
		if(tu.isEmptyValue(parentfilter)){
			if(!tu.isEmptyValue(getParentobjid()))
				query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(),attributes,datatype);
			else
				query.makeSQL(getObject(),query.getArrayData(getSearchdata()),attributes,datatype);
		}else{
			if(!tu.isEmptyValue(getParentobjid()))
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(),attributes,datatype,parentfilter);
			else
				query.makeObjectFilterSQL(getObject(),query.getArrayData(getSearchdata()),attributes,datatype,parentfilter);
		}
		//--query parent object
		if(ACONST.GENERATE_LOG){
			logger.info(query.getQuery());
		}
		
    // Paging applies only when page is 1 or more, and page 0 returns every row. Rows are counted
    // from zero, so page 3 with the default pagesize of 30 starts at row 60 and reads 30 rows.
    if (this.getPage() > 0) {
	   int startrow = (getPage() - 1) * getPagesize();
	   query.setStartRow(startrow);
	   query.setNumRows(getPagesize());
    }
		// The logged query text was taken before the paging settings, and the result is also kept
		// in maindata for later calls on this bean.
		maindata = query.getTableResultset();
		//--throws Event after-query parent begin
		EventListener.registerPostQueryParent("Bidnote",attributes,datatype);
		//---throws Event after-query parent end

		return maindata;
	}
	
	/**
	 * Runs one child query for parent id pid. A non-empty childfilter narrows it through the
	 * filtered builder.
	 */
	public TemplateTable doSelectChild(String childobj, String childobjrelfield, String pid,String attributes[],String datatype[],String childfilter) {
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		//--throws Event before query each child begin
		EventListener.registerPreQueryChild("Bidnote",childobj,pid,childobjrelfield,attributes,datatype);
		//--throws Event before query each child end
		if(tu.isEmptyValue(childfilter))
			sql = query.makeChildSql(getObject(), childobj, childobjrelfield, pid, attributes, datatype);
		else
			sql = query.makeChildObjectFilterSql(getObject(), childobj, childobjrelfield, pid, attributes, datatype,childfilter);
		query.setQuery(sql);
		data = query.getTableResultset();
		if(ACONST.GENERATE_LOG){
			logger.info(query.getQuery());
		}
		// The after-query child event fires only when at least one child row came back, and it is
		// the only statement under the if.
		if((data.getRowCount()>0))
			//--throws Event after query each child begin
			EventListener.registerPostQueryChild("Bidnote",childobj,pid,childobjrelfield,attributes,datatype);
		//--throws Event after query each child end
		
		return data;
	}


		
	/** remove record by parent object id */
	public boolean doDelete(String childobjremove[]){
		// removeSql decides what gets removed, and an empty result means there is nothing to run,
		// so the method returns false with no rules or events fired.
		TemplateQuery query = new TemplateQuery();
		String sql= query.removeSql("Bidnote",getParentobjid(),childobjremove,groupuser);
		if(!tu.isEmptyValue(sql)){
			//apply object level rule
			tu.applyObjectRuleForDelete("Bidnote", 2, 2, getParentobjid());
			//--throws Event before delete begin
			EventListener.registerPreDeleteEvent("Bidnote",getParentobjid());
			//---throws Event before delete end
			//--execute delete
			query.setQuery(sql);
			if(ACONST.GENERATE_LOG){
			logger.info(query.getQuery());
			}
			//--throws event after delete begin
			if(query.getTableResultset().getRowCount()>0){
				// The third argument is 1 here and 2 before the delete. The same codes appear
				// around insert, where 2 precedes the statement and 1 follows it.
				tu.applyObjectRuleForDelete("Bidnote", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Bidnote", getParentobjid());
				return true;
			}else
				return false;
			//-throws event after delete end
		}else
			return false;
	}
	//---insert object data by xml data---
	public boolean doInsert(){
		// sql stays null when mainxml is empty, so the duplicate branch below also handles a call
		// that has no XML at all.
		String sql = null;
		String usql = "";
		TemplateQuery query= new TemplateQuery();
		//--insert parent xml begin
		if(!tu.isEmptyValue(getMainxml())){
			sql=query.makeBulkSQL(true, getMainxml() ,"",getUsername(),getGroupuser());
			// maindata is the parsed form of mainxml. The object rule and event handlers receive
			// it before any SQL runs.
			maindata = query.getTableData();
			//apply object level rule
			tu.applyObjectRule("Bidnote", 1, 2, maindata);
			//throws Event before insert parent object begin
			EventListener.registerPreInsertEvent("Bidnote",maindata);
			//--throws Event before insert parent object end
		}

		
		// A null from makeBulkSQL is reported as a duplicate parent record, and insertion stops
		// with false.
		if( sql==null ) {//---duplicated
			if(ACONST.GENERATE_LOG){
			logger.info(" WARNING: Parent record exists! Duplicate record");
			}
			return false;
		}
		if(ACONST.GENERATE_LOG){
			logger.info("parent ObjId="+query.getObjId());
		}
		// The new parent id is stored before execution, so children and the later relation call
		// can refer to it.
		setParentobjid(query.getObjId());
		//--insert parent xml end
		sql += "		 end;";

		query.setQuery(sql);
		if(ACONST.GENERATE_LOG){
		logger.info(query.getQuery());
		}
		if(query.getTableResultset().getRowCount()>0){
			// usql collects follow-up statements and is wrapped in its own begin/end block only
			// when something was added. This class never appends to it, so it stays empty.
			usql = usql.equals("")?"":"\n	 begin"+usql+"\n	 end;";
			if(!usql.equals("")) tu.executeQuery(usql);
			if(ACONST.GENERATE_LOG){
			logger.info(usql);
			}
			////apply object level rule
			tu.applyObjectRule("Bidnote", 1, 1, maindata);
			//Multiple-to-Multiple BQN relationship on Object
			tu.applyMTMRelation("Bidnote", "Bidnote", getParentobjid());
			//--throws Event after insert begin
			EventListener.registerPostInsertEvent("Bidnote",maindata);
			//--throws Event after insert end
			return true;
		}else {
			return false;
		}
	}

}
