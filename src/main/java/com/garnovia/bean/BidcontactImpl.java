/*
 * Runs select, child select, delete and insert operations for the Bidcontact object through
 * TemplateQuery, using state the caller sets through the setters beforehand. Each operation
 * brackets its query with EventListener pre and post hooks under the name Bidcontact, and delete
 * and insert also call TemplateUtility object rules before and after. The parentobjid field is
 * shared: doSelect and doDelete read it to choose or target the record, and doInsert overwrites it
 * with the generated id. The maindata field keeps the latest table produced by doSelect or
 * doInsert.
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

public class BidcontactImpl implements QueryEvent
{
    /**
     * Static logger, constants and utility are shared by every instance; GENERATE_LOG on ACONST
     * decides whether queries are logged.
     */
    protected static Log logger = LogFactory.getLog(BidcontactImpl.class);
	protected static ApplicationConstants ACONST=new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	protected TemplateTable maindata =new TemplateTable();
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
     * Rows per page when paging is on; it only takes effect when page is above zero.
     */
    protected int pagesize=30;
    /**
     * Defaults to 0, which leaves paging off in doSelect.
     */
    protected int page;
    protected String mainxml;

	public String BidcontactFilter="";

	public void setObject( String object ){
		this.object=object;
	}

	public String getObject(){
		return object;
	}
	public void setFilters( String filters ){
		this.filters=filters;
	}

	public String getFilters(){
		return filters;
	}
	public void setBqn( String bqn ){
		this.bqn=bqn;
	}

	public String getBqn(){
		return bqn;
	}
	public void setClientip( String clientip ){
		this.clientip=clientip;
	}

	public String getClientip(){
		return clientip;
	}
    public void setPagesize(int pagesize)
	{
       this.pagesize=pagesize;
    }

	public int getPagesize()
	{
		return pagesize;
	}

	public void setPage(int page)
	{
       this.page=page;
	}

	public int getPage()
	{
		return page;
	}

    public void setToken(String token)
	{
       this.token=token;
	}

	public String getToken()
	{
		return token;
	}
    public void setUsername(String username)
	{
       this.username=username;
	}

	public String getUsername()
	{
		return username;
	}
    public void setMainxml(String mainxml)
	{
       this.mainxml=mainxml;
	}

	public String getMainxml()
	{
		return mainxml;
	}
	public void setGroupuser(String groupuser)
	{
       this.groupuser=groupuser;
	}

	public String getGroupuser()
	{
		return groupuser;
	}
	public void setSearchdata( String searchdata ) {
		this.searchdata=searchdata;
	}

	public String getSearchdata() {
		return searchdata;
	}
	public void setParentobjid( String parentobjid ) {
		this.parentobjid=parentobjid;
	}
	public String getParentobjid() {
		return parentobjid;
	}

  // select records of this object, by parent objid or by search data
  public TemplateTable doSelect(String col[], String datatype[], String parentfilter )
  {
    String sql="";
    TemplateQuery query = new TemplateQuery();
    EventListener.registerPreQueryParent("Bidcontact",col,datatype);
	query.setUserName(this.getUsername());
	// Picks one of four query builders: without parentfilter, a set parentobjid selects by ObjId
	// equality, otherwise the search data is turned into criteria by getArrayData; with a
	// parentfilter, the ObjectFilter variants of the same two calls are used instead.
	if (tu.isEmptyValue(parentfilter))
	{
	  if  (!tu.isEmptyValue(this.getParentobjid()))
		{
	  	query.makeTableSelect(this.getObject(),"ObjId","=",this.getParentobjid(), col,datatype);
		}
		else {
			query.makeSQL(this.getObject(), query.getArrayData(this.getSearchdata()), col, datatype);
		}
			 
	}
	else
	{
	  if  (!tu.isEmptyValue(this.getParentobjid()))
		{
	  	query.makeTableSelectObjectFilter(this.getObject(),"ObjId","=",this.getParentobjid(), col,datatype, parentfilter);
		}
		else {
			query.makeObjectFilterSQL(this.getObject(), query.getArrayData(this.getSearchdata()), col, datatype, parentfilter);
		}
	}
	
	if (ACONST.GENERATE_LOG) logger.info(query.getQuery());
	// Pages are 1-based: page 3 with pagesize 30 gives startrow (3-1)*30 = 60 and 30 rows, while
	// page 0 or below fetches without limits.
	if (this.getPage()>0)
	{
		int startrow=(this.getPage()-1)*this.getPagesize();
	    query.setStartRow(startrow);
	    query.setNumRows(this.getPagesize());
	}
	// The result is kept in maindata as well as returned, so a later doInsert or doSelect replaces
	// it.
	maindata = query.getTableResultset();
	EventListener.registerPostQueryParent("Bidcontact",col,datatype);
    return maindata;
  }

/**
 * Returns the childobject rows linked to pid through relfield; unlike doSelect, the post-query
 * hook fires only when at least one row comes back, and no paging or user name is applied.
 */
public TemplateTable doSelectChild(String childobject, String relfield, String pid, String col[], String datatype[], String childfilter)
{
	String sql="";
	TemplateTable data = new TemplateTable();
	TemplateQuery query = new TemplateQuery();

	EventListener.registerPreQueryChild("Bidcontact",childobject, pid,relfield,col,datatype);
	if (tu.isEmptyValue(childfilter))
	{
		sql=query.makeChildSql(this.getObject(),childobject, relfield, pid, col, datatype);
	}
	else
	{
		sql=query.makeChildObjectFilterSql(this.getObject(),childobject, relfield, pid, col,datatype, childfilter);
	}
	// The builders here return the statement text, so it must be set on the query before running
	// it.
	query.setQuery(sql);
	data = query.getTableResultset();
	if (ACONST.GENERATE_LOG) logger.info(query.getQuery());
	if (data.getRowCount()>0)
	{
		EventListener.registerPostQueryChild("Bidcontact",childobject, pid,relfield,col,datatype);
	}
	return data;
}

  /**
   * Deletes the record named by parentobjid, so that field must be set first; returns false when
   * removeSql yields empty text or the executed statement returns no rows.
   */
  public boolean doDelete( String[] childtabs )
  {
    TemplateQuery query = new TemplateQuery();
    String sql=query.removeSql("Bidcontact", this.getParentobjid(), childtabs, this.groupuser);
		if (!tu.isEmptyValue(sql))
		{
				// The pre-delete rule and hook run before execution; when no rows come back the
				// post-delete rule and hook are skipped.
				tu.applyObjectRuleForDelete("Bidcontact",2,2,this.getParentobjid());
      	EventListener.registerPreDeleteEvent("Bidcontact",this.getParentobjid());

				query.setQuery(sql);
				if (ACONST.GENERATE_LOG) logger.info(query.getQuery());

				// Local variable hiding the field, so a delete leaves the maindata field as it
				// was.
				TemplateTable maindata = query.getTableResultset();
				if (maindata.getRowCount()>0)
				{
					tu.applyObjectRuleForDelete("Bidcontact",2,1,this.getParentobjid());
		  	EventListener.registerPostDeleteEvent("Bidcontact",this.getParentobjid());
					return true;
				}
		  	return false;
		}
		return false;
  }

  /**
   * Needs mainxml set: with it empty, sql stays null and the method returns false after logging
   * the duplicate warning.
   */
  public boolean doInsert()
  {
    String sql=null;
    String usql="";
    TemplateQuery query = new TemplateQuery();
	if (!tu.isEmptyValue(this.getMainxml()))
	{
 		 sql = query.makeBulkSQL(true,this.getMainxml(),"",this.getUsername(),this.getGroupuser());
		 // The parsed table becomes maindata and is handed to the pre-insert rule and hook, and
		 // later to the post-insert ones.
		 maindata=query.getTableData();
		 tu.applyObjectRule("Bidcontact",1,2,maindata);

		 EventListener.registerPreInsertEvent("Bidcontact",maindata);
	}

	if (sql==null)
    {
		if (ACONST.GENERATE_LOG) logger.info(" WARNING: Parent record exists! Duplicate record");
		return false;
	}
	if (ACONST.GENERATE_LOG) logger.info("parent ObjId="+query.getObjId());
	// Stored before the insert executes, so parentobjid holds the generated id even when the
	// insert returns false.
	this.setParentobjid(query.getObjId());
	// Appends an end; terminator to the text from makeBulkSQL before it is set as the query.
	sql=sql+"\t\t end;";
	query.setQuery(sql);
	if (ACONST.GENERATE_LOG) logger.info(query.getQuery());

	// Success means the executed statement returned at least one row; only then do the post-insert
	// rule, the many-to-many step and the post-insert hook run, in that order.
	if (query.getTableResultset().getRowCount()>0)
	{
		if (usql.equals(""))
		{
			usql="";
		}
		else
		{
			usql="\n\t begin" +usql+"\n\t end;";
		}
		if (!usql.equals("")) tu.executeQuery(usql);
		if (ACONST.GENERATE_LOG) logger.info(usql);

		tu.applyObjectRule("Bidcontact",1,1,maindata);
		//apply many to many relationship
	    tu.applyMTMRelation("Bidcontact","Bidcontact",this.getParentobjid());
			EventListener.registerPostInsertEvent("Bidcontact",maindata);
			return true;
	}
	return false;
  }
}
