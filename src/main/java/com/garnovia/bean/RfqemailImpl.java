/*
 * Lists, deletes and inserts RFQ email records and their attached email document rows through the
 * TemplateQuery and TemplateUtility layer. Callers first fill the instance state through the
 * setters: object type, user, group user, parent objid, search data, paging and XML payloads. Then
 * they call one operation, which builds its SQL in a fresh TemplateQuery. Each operation fires
 * EventListener pre-events before running and post-events after success. doInsert writes the
 * parent from mainxml, appends the document rows from emaildocsxml into the same statement, and
 * stores the new parent objid for the follow-up calls. The logger, ACONST and tu statics are
 * shared by every instance.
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

public class RfqemailImpl implements QueryEvent {


	/**
	 * Shared by all instances; ACONST.GENERATE_LOG gates every log line in this class.
	 */
	protected static Log logger = LogFactory.getLog(RfqemailImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu=new TemplateUtility();

	/**
	 * Replaced on each doSelect with the fetched rows, and on doInsert with the parent rows parsed
	 * from mainxml.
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
	protected int pagesize=30;
	/**
	 * Defaults to 0, which leaves doSelect unpaged because paging applies only when page is above
	 * 0.
	 */
	protected int page;
	protected String mainxml;
	protected String emaildocsxml;
	protected String emaildocsdeleteid;

    /**
     * Holds the document rows parsed during doInsert; stays an empty table when emaildocsxml is
     * empty, and that empty table is still passed to the post-insert rule and event calls.
     */
    protected TemplateTable emaildocsdata = new TemplateTable();

	public String RfqemailFilter="RFQEmailDocs.attachments url@RFQEmail, RFQEmailDocs@RFQEmail.objid=RFQEmailDocs2RFQEmail(+)";

    public String EmaildocsFilter="";

	/**
	* Setting the object type to be used for query
	*/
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
	
	

	/**
	* Setting the Business Query Name
	*/
	public void setBqn(String bqn) {
		this.bqn=bqn;
	}
	
	public String getBqn() {
		return bqn;
	}
	
	/**
	* Setting the Client IP address
	*/
	public void setClientip(String clientip) {
		this.clientip=clientip;
	}
	
	public String getClientip() {
		return clientip;
	}
	
	/**
	* Setting the Page size for Lazy Load Query
	*/
	public void setPagesize(int pagesize) {
		this.pagesize=pagesize;
	}
	
	public int getPagesize() {
		return pagesize;
	}

	/**
	* Setting the Page no to be fetched 
	*/
	public void setPage(int page) {
		this.page=page;
	}
	
	public int getPage() {
		return page;
	}

	/**
	* Setting the token to check client session
	*/
	public void setToken(String token) {
		this.token=token;
	}
	
	public String getToken() {
		return token;
	}
	
	
	/**
	* Setting the Login UserName 
	*/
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

	/**
	* Setting the GroupUser 
	*/
	public void setGroupuser(String groupuser) {
		this.groupuser=groupuser;
	}
	
	public String getGroupuser() {
		return groupuser;
	}

	/**
	* Setting the SearchCriteria 
	*/
	public void setSearchdata(String searchdata) {
		this.searchdata=searchdata;
	}
	
	public String getSearchdata() {
		return searchdata;
	}
	
    /**
	* Setting the Parent ObjId
	*/
	public void setParentobjid(String parentobjid) {
		this.parentobjid=parentobjid;
	}
	
	public String getParentobjid() {
		return parentobjid;       
	}  
	
	
	public String getEmaildocsxml() {
		return emaildocsxml;
	}
	public void setEmaildocsxml(String emaildocsxml) {
		this.emaildocsxml = emaildocsxml;
	}

	public String getEmaildocsdeleteid() {
		return emaildocsdeleteid;
	}
	public void setEmaildocsdeleteid(String emaildocsdeleteid) {
		this.emaildocsdeleteid = emaildocsdeleteid;
	}
		
	/**
	* Function to list the records 
	*/		
	public TemplateTable doSelect(String column[],String datatype[],String parentfilter) {
		
		String sql="";
		TemplateQuery query= new TemplateQuery();
		
		// The pre-query event fires before any SQL is built, so listeners see only the column and
		// datatype arrays.
		EventListener.registerPreQueryParent("Rfqemail",column,datatype);
		query.setUserName(getUsername());
		// Four builders are possible: a set parent objid selects by ObjId equality, otherwise the
		// parsed search data drives the query; a non-empty parentfilter switches to the
		// object-filter variant of either.
		if(tu.isEmptyValue(parentfilter)) {
			if(!tu.isEmptyValue(getParentobjid())) {     
				query.makeTableSelect(getObject(),"ObjId","=",getParentobjid(),column,datatype);
			}else{
				query.makeSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype);
			}
		}else{
			if(!tu.isEmptyValue(getParentobjid())) {     
				query.makeTableSelectObjectFilter(getObject(),"ObjId","=",getParentobjid(),column,datatype,parentfilter);
			}else{
				query.makeObjectFilterSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype,parentfilter);
			}
		}

		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		} 


		if(getPage()>0) {
			// Page is 1-based: page 3 with pagesize 30 gives startrow (3-1)*30 = 60 and fetches 30
			// rows; page 1 starts at row 0.
			int startrow=(getPage()-1) * getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
		}

		// Kept in maindata as well as returned, so the last listing stays readable on this
		// instance.
		maindata=query.getTableResultset();

		EventListener.registerPostQueryParent("Rfqemail",column,datatype);
		return maindata;

    	}


	/**
	* Function to list the child records 
	*/		
	public TemplateTable doSelectChild(String childname,String relfield,String pid,String column[],String datatype[],String childfilter) {
		

		String sql="";
		TemplateTable data = new TemplateTable();
		TemplateQuery query= new TemplateQuery();

		EventListener.registerPreQueryChild("Rfqemail",childname,pid,relfield,column,datatype);

		// An empty childfilter uses the plain child query; otherwise the filter is added to the
		// child selection by relfield and pid.
		if(tu.isEmptyValue(childfilter)) {
			sql=query.makeChildSql(getObject(),childname,relfield,pid,column,datatype);
		}else{
			sql=query.makeChildObjectFilterSql(getObject(),childname,relfield,pid,column,datatype,childfilter);
		}
		query.setQuery(sql);
		data=query.getTableResultset();

		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}

		// The post-query child event fires only when rows came back; an empty result skips it.
		if(data.getRowCount()>0) {
			EventListener.registerPostQueryChild("Rfqemail",childname,pid,relfield,column,datatype);
		}
		return data;
		
	}

	/**
	* Function to delete the record and its transaction
	*/
	public boolean doDelete(String childtabs[]) {
		TemplateQuery query = new TemplateQuery();
		// Empty SQL from removeSql skips every rule, event and query and makes the method return
		// false.
		String sql=query.removeSql("Rfqemail",getParentobjid(),childtabs,groupuser);
		if(!tu.isEmptyValue(sql)) {
		 	// The rule call before running passes 2,2 and the one after success passes 2,1, both
		 	// for the same parent objid.
		 	tu.applyObjectRuleForDelete("Rfqemail",2,2,getParentobjid());
			EventListener.registerPreDeleteEvent("Rfqemail",getParentobjid());
		 	query.setQuery(sql);
			if (ACONST.GENERATE_LOG) {
				logger.info(query.getQuery());
			} 

			/*
			 * Delete the record only if 
			 * all the validations return Success 
			 */

			if(query.getTableResultset().getRowCount()>0) {

			 	// Reached only when the delete statement's resultset reports rows; a zero count
			 	// returns false with no post-delete event.
			 	tu.applyObjectRuleForDelete("Rfqemail",2,1,getParentobjid());
				EventListener.registerPostDeleteEvent("Rfqemail",getParentobjid());
			 	return true;
			}
		}
		return false;
	
	}
	/**
	* Function to add new record
	*/
	public boolean doInsert() {

		// Stays null when mainxml is empty, which sends the method to the duplicate-record warning
		// and a false return.
		String sql =null;
		String usql ="";
		TemplateQuery query= new TemplateQuery();

		if(!tu.isEmptyValue(getMainxml())) {
			// The true flag marks the parent statement; getTableData then returns the rows parsed
			// from that XML.
			sql=query.makeBulkSQL(true,getMainxml(),"RFQEmail2RFQ",getUsername(),getGroupuser());
			maindata=query.getTableData();

			/*
			 * Validate using objectrule  
			 */
			
			tu.applyObjectRule("Rfqemail",1,2,maindata);
			EventListener.registerPreInsertEvent("Rfqemail",maindata);
	
		}

		if(sql==null) {
			if (ACONST.GENERATE_LOG) {
				logger.info(" WARNING: Parent record exists! Duplicate record");
			}
			return false;
		}
		if (ACONST.GENERATE_LOG) {
			logger.info("parent ObjId="+query.getObjId());
		}
		// Overwrites any earlier parent objid, so the child BQN copy and the relation calls below
		// use the newly created record.
		setParentobjid(query.getObjId());

		
		if(!tu.isEmptyValue(getEmaildocsxml())) {
			// Same query object with flag false: the document statement is appended to the parent
			// one, and getTableData now yields the document rows.
			sql=sql+query.makeBulkSQL(false,getEmaildocsxml(),"EmailDocs2RFQEmail",getUsername(),getGroupuser());
			 
			emaildocsdata=query.getTableData();

			/*
			 * Validate using objectrule  
			 */

			tu.applyObjectRule("Emaildocs",1,2,emaildocsdata);   
			EventListener.registerPreInsertEvent("EmailDocs",emaildocsdata);
			// Follow-up statement collected here and run only after the main statement succeeds,
			// since it needs the inserted parent.
			usql+="\n\t\t"+tu.copyParentBQN2Child(getObject(),"EmailDocs","EmailDocs2RFQEmail",getParentobjid());

		}

		// Appends the closing end; that terminates the combined parent and document statement.
		sql=sql+"\t\t end;";

		query.setQuery(sql);
		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}

		if(query.getTableResultset().getRowCount()>0) {

			// Wrapped in its own begin/end block only when a follow-up statement was collected.
			usql=usql.equals("")?"":"\n\t begin"+usql+"\n\t end;";
			if(!usql.equals("")) {
				tu.executeQuery(usql);
			}
			if (ACONST.GENERATE_LOG) {
				logger.info(usql);
			}

			/*
			 * On success, notify the transaction that it is commited 
			 */
			
			tu.applyObjectRule("Rfqemail",1,1,maindata);   

			tu.applyMTMRelation("Rfqemail","Rfqemail",getParentobjid());
			EventListener.registerPostInsertEvent("Rfqemail",maindata);

			// Runs even with no documents, using the empty table from emaildocsdata.
			tu.applyObjectRule("Emaildocs",1,1,emaildocsdata);   

			tu.applyMTMRelation("emaildocs","Rfqemail",getParentobjid());
			EventListener.registerPostInsertEvent("EmailDocs",emaildocsdata);

			return true;
		}
		return false;

	}
		
}
