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
 * Query bean for the Maincode object; selects, deletes and inserts Maincode rows together with
 * their SubCode child rows, firing events and object rules around each step.
 */
public class MaincodeImpl implements QueryEvent
{

	protected static Log logger = LogFactory.getLog(MaincodeImpl.class);
 	protected static ApplicationConstants ACONST = new ApplicationConstants();
 	protected static TemplateUtility tu = new TemplateUtility();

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
	 * Only used when page is greater than zero; otherwise doSelect returns every matching row.
	 */
	protected int pagesize = 30;
	protected int page;

	protected String mainxml;
	protected String subcodexml;
	protected String subcodedeleteid;

	protected TemplateTable subcodedata = new TemplateTable();

	public String MaincodeFilter = "";
	public String SubcodeFilter = "";


	/** Property for supporting CLASSNAME ATTRIBUTE **/

	public void setObject(String object)
	{
		this.object = object;
	}

	public String getObject()
	{
		return object;
	}

	/** Property for supporting EL Filter Specifications **/
   	public void setFilters (String filters)
   	{
			this.filters = filters;
   	}

  	public String getFilters ()
  	{
      	return filters;
  	}

  	/** Property for supporting BQN Methods Table **/
  	public void setBqn(String bqn)
	{
		this.bqn = bqn ;
	}

	public String getBqn()
	{
		return bqn;
	}

	/** Property for supporting IP Address **/
  	public void setClientip (String clientip)
	{
		this.clientip = clientip ;
	}

	public String getClientip()
	{
		return clientip;
	}
	/** Property for supporting Pagination **/
	public void setPagesize(int pagesize)
	{
		this.pagesize = pagesize ;
	}

	public int getPagesize()
	{
		return pagesize;
	}
	public void setPage(int page)
	{
		this.page = page ;
	}

	public int getPage()
	{
		return page;
	}
	/** Property for supporting AUTHORIZATION TOKEN **/
  	public void setToken (String token)
	{
		this.token = token ;
	}

	public String getToken()
	{
		return token;
	}


	/** Property for supporting USER NAME **/

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getUsername()
	{
		return username;
	}

  	/** Property for supporting PARAMETER XML MainCode **/
  	public void setMainxml (String mainxml)
	{
		this.mainxml = mainxml ;
	}

	public String getMainxml()
	{
		return mainxml;
	}

	/** Property for supporting GROUP USER **/

	public void setGroupuser(String groupuser)
	{
		this.groupuser = groupuser;
	}

	public String getGroupuser()
	{
		return groupuser;
	}

	/** Property for supporting PARAMETER SEARCH DATA XML **/
  	public void setSearchdata(String searchdata)
	{
		this.searchdata = searchdata;
	}

	public String getSearchdata()
	{
		return searchdata;
	}

  	/** Property for supporting PARENT HANDLE OBJECT ID **/
  	public void setParentobjid(String parentobjid)
	{
		this.parentobjid = parentobjid;
	}

	public String getParentobjid()
	{
		return parentobjid;
	}

  	/** Property for supporting PARAMETER XML SubCode LIST **/
  	public String getSubcodexml()
	{
		return subcodexml ;
	}

	public void setSubcodexml(String subcodexml)
	{
		this.subcodexml = subcodexml;
	}

  	/** Property for supporting SubCode ids to delete **/
  	public String getSubcodedeleteid()
	{
		return subcodedeleteid;
	}

	public void setSubcodedeleteid(String subcodedeleteid)
	{
		this.subcodedeleteid = subcodedeleteid;
	}

  	/** Selects main table rows by parent object id or search data, optionally paged **/
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter)
  	{
  	// THIS IS THE MAIN TABLE METHOD
  		String sql = "";

		TemplateQuery query = new TemplateQuery();
  	// fire pre query event handler
  		EventListener.registerPreQueryParent("Maincode", column, datatype);

	 	query.setUserName(getUsername());


  		// A set parentobjid takes precedence over searchdata; parentfilter only switches to the
  		// object-filter variant of the same choice.
  		if (tu.isEmptyValue(parentfilter))
  		{
  			if (!tu.isEmptyValue (getParentobjid()))
	  			query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
		   	else
			   	query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
 		}
 		else
 		{
	  		if (!tu.isEmptyValue (getParentobjid()))
		  		query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
			else
				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
		}

		if (ACONST.GENERATE_LOG)
		 	logger.info(query.getQuery());

		// Pages are 1-based: page 3 with pagesize 30 gives startrow 60 and 30 rows; page 1 starts
		// at row 0.
		if (getPage() > 0)
		{
			int startrow = (this.getPage()-1)*this.getPagesize();
			query.setStartRow( startrow );
			query.setNumRows(this.getPagesize());
		}

		// The result is also kept in maindata, replacing any earlier selection.
		maindata = query.getTableResultset();

	 // fire event post query event handler
 		EventListener.registerPostQueryParent("Maincode", column, datatype);

		return maindata;
  	}


  	/** Selects child table rows related to the given parent id **/
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String childfilter)
  	{
  	// THIS IS A CHILD TABLE METHOD
  		String sql = "";
		TemplateTable data = new TemplateTable();

		TemplateQuery query = new TemplateQuery();
  	// fire pre query event handler
  		EventListener.registerPreQueryChild("Maincode", childname, pid, relfield, column, datatype);

  		if (tu.isEmptyValue(childfilter))
  		   	sql = query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
		else
		   	sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, childfilter);

		query.setQuery(sql);
		data = query.getTableResultset();

		if (ACONST.GENERATE_LOG)
		 	logger.info(query.getQuery());

    	// The post-query child event fires only when rows were found; the pre-query event always
    	// fires.
    	if (data.getRowCount() > 0)
    	{
		// fire post query event handler
	      	EventListener.registerPostQueryChild("Maincode", childname, pid, relfield, column, datatype);

		}

		return data;
  	}


  	/** Deletes the parent record and the given child tables **/
	public boolean doDelete(String[] childtabs)
  	{
  		TemplateQuery query = new TemplateQuery();
  	// make delete sql statement
	  	String sql = query.removeSql("Maincode", getParentobjid(), childtabs, groupuser);
  		// An empty delete statement returns false before any rule or event runs.
  		if (tu.isEmptyValue(sql))
	  		return false;

   	// apply delete object rule
	  	tu.applyObjectRuleForDelete("Maincode", 2, 2, getParentobjid());

//		fire event pre delete handler
 		EventListener.registerPreDeleteEvent("Maincode", getParentobjid());
    	query.setQuery(sql);

		if (ACONST.GENERATE_LOG)
		 	logger.info(query.getQuery());


    	// The post-delete rule and event run only when the statement returns rows.
    	if (query.getTableResultset().getRowCount() > 0)
    	{
    //		apply delete object rule
	  		tu.applyObjectRuleForDelete("Maincode", 2, 1, getParentobjid());

    //		fire event post delete handler
		    EventListener.registerPostDeleteEvent("Maincode", getParentobjid());
			return true;
		}

		return false;
	}

  	public boolean doInsert()
  	{
  		String sql = null;
  		String usql = "";

		TemplateQuery query = new TemplateQuery();

  	// make insert master sql
		if (!tu.isEmptyValue(getMainxml()))
		{
			sql = query.makeBulkSQL (true, getMainxml(), "MainCode2ProjectCode", getUsername(), getGroupuser());
		  	// maindata holds the parsed main rows; copyParent2Child reads it later to fill SubCode
		  	// fields.
		  	maindata = query.getTableData();
 	// apply object rule
		  	tu.applyObjectRule("Maincode", 1, 2, maindata);

//		fire pre insert event handler
			EventListener.registerPreInsertEvent("Maincode", maindata);
 		}

	 	// sql also stays null when mainxml is empty, so an insert without main XML returns false
	 	// and logs the duplicate warning.
	 	if (sql==null)
	 	{
			if (ACONST.GENERATE_LOG)
	 			logger.info(" WARNING: Parent record exists! Duplicate record");

	 		return false;
		}

		if (ACONST.GENERATE_LOG)
		 	logger.info("parent ObjId="+query.getObjId());

		// Must be set before the SubCode block, which links children through getParentobjid().
		setParentobjid( query.getObjId());

  	// make insert detail sql
		if (!tu.isEmptyValue(getSubcodexml()))
		{
		   	// Appends the SubCode SQL to the main SQL so both run as one statement.
		   	sql = sql + query.makeBulkSQL (false, getSubcodexml(), "SubCode2MainCode", getUsername(), getGroupuser());
		  	subcodedata = query.getTableData();
 		 	// apply object rule
		  	tu.applyObjectRule("Subcode", 1, 2, subcodedata);

//		fire pre insert event handler
			EventListener.registerPreInsertEvent("SubCode", subcodedata);
			// These parent fields are copied into each SubCode row after the insert.
			String[] autofieldSubCodelist = { "projectcode","mainjobcode" };
			usql = usql + "\n\t\t" + tu.copyParent2Child(maindata, "SubCode", autofieldSubCodelist, "SubCode2MainCode", getParentobjid());
			usql = usql + "\n\t\t" + tu.copyParentBQN2Child(getObject(), "SubCode", "SubCode2MainCode",  getParentobjid());
		}

		// Closes the combined statement; any further SQL has to be appended before this line.
		sql = sql +"\t\t end;";
		query.setQuery(sql);

		if (ACONST.GENERATE_LOG)
		 	logger.info(query.getQuery());

    	boolean retval = false;
    	if (query.getTableResultset().getRowCount() > 0)
    	{
     		// usql is non-empty only when subcodexml was given; it is wrapped in its own begin/end
     		// block and run only after the main insert returned rows.
     		usql = (usql.equals("")? "" :"\n\t begin"+ usql +"\n\t end;");
    		if (!usql.equals(""))
				tu.executeQuery(usql);

			if (ACONST.GENERATE_LOG)
		 		logger.info(usql);


     // apply object rule
		    tu.applyObjectRule("Maincode", 1, 1, maindata);
		    tu.applyMTMRelation("Maincode","Maincode", getParentobjid());
//	   		fire post insert event handler
		    EventListener.registerPostInsertEvent("Maincode", maindata);

     // apply object rule
		    tu.applyObjectRule("Subcode", 1, 1, subcodedata);
		    tu.applyMTMRelation("subcode","Maincode", getParentobjid());
//	   		fire post insert event handler
		    EventListener.registerPostInsertEvent("SubCode", subcodedata);
		   	retval = true;
		}

		return retval;

  	}



}
