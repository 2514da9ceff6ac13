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
 * Query and persistence bean for Bidproject, with BidNote children inserted in the same statement
 * as the parent.
 */
public class BidprojectImpl implements QueryEvent{
	protected static Log logger =  LogFactory.getLog(BidprojectImpl.class);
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
	/** BidNote */
	protected String bidnotexml;
	/** BidNote Deleted records */
	protected String bidnotedeleteid;
	/**
	 * Holds the parsed BidNote XML for the child rule and event calls. It stays an empty table
	 * when no BidNote XML is given.
	 */
	protected TemplateTable bidnotedata = new TemplateTable();

	/** -- caller ip address */
	protected String clientip;
	
	public BidprojectImpl() {
		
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
	public String BidprojectFilter="";
	/**
	 * BidnoteFilter is declared for child queries, but doSelectChild takes its filter as an
	 * argument and does not read this field.
	 */
	public String BidnoteFilter="";
	

	protected String parentobjid;

	public void setParentobjid(String parentobjid) {
		this.parentobjid = parentobjid;
	}

	public String getParentobjid() {
		return parentobjid;
	}

	
	public String getBidnotexml() {
		return bidnotexml;
	}

	public void setBidnotexml(String bidnotexml) {
		this.bidnotexml = bidnotexml;
	}
	

	public String getBidnotedeleteid() {
		return  bidnotedeleteid;
	}

	public void setBidnotedeleteid(String bidnotedeleteid) {
		 this.bidnotedeleteid = bidnotedeleteid;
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
		EventListener.registerPreQueryParent("Bidproject",attributes,datatype);
		//---throws Event before-query parent end
		//--build query--
		query.setUserName(getUsername());
		// Four query shapes follow. An empty parentfilter with a parent id selects that row by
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
		
    // Paging applies only when page is 1 or more, and page 0 returns every row. For example, page
    // 2 with pagesize 30 starts at row 30 and reads 30 rows.
    if (this.getPage() > 0) {
	   int startrow = (getPage() - 1) * getPagesize();
	   query.setStartRow(startrow);
	   query.setNumRows(getPagesize());
    }
		maindata = query.getTableResultset();
		//--throws Event after-query parent begin
		EventListener.registerPostQueryParent("Bidproject",attributes,datatype);
		//---throws Event after-query parent end

		return maindata;
	}
	
	public TemplateTable doSelectChild(String childobj, String childobjrelfield, String pid,String attributes[],String datatype[],String childfilter) {
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		//--throws Event before query each child begin
		EventListener.registerPreQueryChild("Bidproject",childobj,pid,childobjrelfield,attributes,datatype);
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
		if((data.getRowCount()>0))
			//--throws Event after query each child begin
			EventListener.registerPostQueryChild("Bidproject",childobj,pid,childobjrelfield,attributes,datatype);
		//--throws Event after query each child end
		
		return data;
	}


		
	/** remove record by parent object id */
	public boolean doDelete(String childobjremove[]){
		TemplateQuery query = new TemplateQuery();
		// An empty SQL result skips every rule and event and returns false.
		String sql= query.removeSql("Bidproject",getParentobjid(),childobjremove,groupuser);
		if(!tu.isEmptyValue(sql)){
			//apply object level rule
			tu.applyObjectRuleForDelete("Bidproject", 2, 2, getParentobjid());
			//--throws Event before delete begin
			EventListener.registerPreDeleteEvent("Bidproject",getParentobjid());
			//---throws Event before delete end
			//--execute delete
			query.setQuery(sql);
			if(ACONST.GENERATE_LOG){
			logger.info(query.getQuery());
			}
			//--throws event after delete begin
			if(query.getTableResultset().getRowCount()>0){
				tu.applyObjectRuleForDelete("Bidproject", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Bidproject", getParentobjid());
				return true;
			}else
				return false;
			//-throws event after delete end
		}else
			return false;
	}
	//---insert object data by xml data---
	public boolean doInsert(){
		// sql stays null when mainxml is empty, and that case is reported as a duplicate below.
		String sql = null;
		String usql = "";
		TemplateQuery query= new TemplateQuery();
		//--insert parent xml begin
		if(!tu.isEmptyValue(getMainxml())){
			sql=query.makeBulkSQL(true, getMainxml() ,"",getUsername(),getGroupuser());
			maindata = query.getTableData();
			//apply object level rule
			tu.applyObjectRule("Bidproject", 1, 2, maindata);
			//throws Event before insert parent object begin
			EventListener.registerPreInsertEvent("Bidproject",maindata);
			//--throws Event before insert parent object end
		}

		
		// A missing or duplicate parent aborts the insert before any BidNote SQL is added.
		if( sql==null ) {//---duplicated
			if(ACONST.GENERATE_LOG){
			logger.info(" WARNING: Parent record exists! Duplicate record");
			}
			return false;
		}
		if(ACONST.GENERATE_LOG){
			logger.info("parent ObjId="+query.getObjId());
		}
		// The parent id must be set here, because copyParentBQN2Child below uses it to link the
		// BidNote rows.
		setParentobjid(query.getObjId());
		//--insert parent xml end

		//--insert child BidNote by xml data--
		if(!tu.isEmptyValue(getBidnotexml())){
			// Child SQL is appended to the parent statement after the parent id is known and
			// before the closing "end;", so all of it runs as one query. "BidNote2BidProject"
			// names the child-to-parent link used by makeBulkSQL.
			sql+=query.makeBulkSQL(false, getBidnotexml(), "BidNote2BidProject", getUsername(),getGroupuser());
			bidnotedata = query.getTableData();
			//apply object level rule
			tu.applyObjectRule("Bidnote", 1, 2, bidnotedata);
			// --throws Event before insert child object begin
			EventListener.registerPreInsertEvent("BidNote",bidnotedata);
			// --throws Event before insert child object end
			//--copy parent BQN(Business Query Name) to child object
			usql+="\n\t\t"+tu.copyParentBQN2Child(getObject(), "BidNote", "BidNote2BidProject", getParentobjid());
		}
		

		//--insert bidnote end
		sql += "		 end;";

		query.setQuery(sql);
		if(ACONST.GENERATE_LOG){
		logger.info(query.getQuery());
		}
		if(query.getTableResultset().getRowCount()>0){
			// usql is wrapped in begin/end only when children queued BQN copies. An empty usql
			// executes nothing.
			usql = usql.equals("")?"":"\n	 begin"+usql+"\n	 end;";
			if(!usql.equals("")) tu.executeQuery(usql);
			if(ACONST.GENERATE_LOG){
			logger.info(usql);
			}
			////apply object level rule
			tu.applyObjectRule("Bidproject", 1, 1, maindata);
			//Multiple-to-Multiple BQN relationship on Object
			tu.applyMTMRelation("Bidproject", "Bidproject", getParentobjid());
			//--throws Event after insert begin
			EventListener.registerPostInsertEvent("Bidproject",maindata);
			//--throws Event after insert end
			//apply object level rule
			tu.applyObjectRule("Bidnote", 1, 1, bidnotedata);
			//Multiple-to-Multiple BQN relationship on Object
			tu.applyMTMRelation("bidnote", "Bidproject", getParentobjid());
			//--throws Event after insert begin
			EventListener.registerPostInsertEvent("BidNote",bidnotedata);
			//--throws Event after insert end
			return true;
		}else {
			return false;
		}
	}

}
