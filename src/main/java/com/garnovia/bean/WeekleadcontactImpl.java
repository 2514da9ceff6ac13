/*
 * Keeps the request settings for the "Weekleadcontact" object and runs one select, child select,
 * delete or insert against it through the cms template layer. A caller sets the object name, user,
 * search data, parent ObjId, paging or insert XML through the setters, then calls one operation;
 * each operation builds a fresh TemplateQuery. Every operation fires EventListener notifications
 * around its query, and delete and insert also apply TemplateUtility object rules before and
 * after. The instance shares state between calls: doInsert stores the new record's ObjId in
 * parentobjid, which a later doSelect or doDelete on the same instance then targets, and maindata
 * keeps the most recent result.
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

public class WeekleadcontactImpl implements QueryEvent
{
	
	protected static Log logger = LogFactory.getLog(WeekleadcontactImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	/**
	 * Static, so one TemplateUtility is shared by every instance; delete and insert call it for
	 * object rules and extra statements.
	 */
	protected static TemplateUtility tu = new TemplateUtility(); 
	
	/**
	 * Replaced, not merged: doSelect stores its result set here and doInsert stores the table data
	 * parsed from the insert XML.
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
	 * Used only when page is above zero.
	 */
	protected int pagesize = 30;

	/**
	 * Defaults to 0, which makes doSelect return all rows with no paging.
	 */
	protected int page;
	/**
	 * Input for doInsert; when empty, doInsert runs nothing and returns false.
	 */
	protected String mainxml;

	public String WeekleadcontactFilter="";
	
	public WeekleadcontactImpl()
	{}
	
	
	public void setObject(String object)
	{
		this.object=object;
	}
	public String getObject()
	{
		return object;
	}
	
	
	public void setFilters(String filters)
	{
		this.filters=filters;
	}
	public String getFilters()
	{
		return filters;
	}
	
	
	public void setBqn(String bqn)
	{
		this.bqn=bqn;
	}
	public String getBqn()
	{
		return bqn;
	}	
	
	
	public void setClientip(String clientip)
	{
		this.clientip=clientip;
	}
	public String getClientip()
	{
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
	
	/**
	 * @param String groupuser
	 */
	public void setGroupuser(String groupuser)
	{
		this.groupuser = groupuser;
	}
	/**
	 * @return String groupuser
	 */
	public String getGroupuser()
	{

		return groupuser;
	}

	
	
	/**
	 * @param String searchdata
	 */
	public void setSearchdata(String searchdata)
	{
		this.searchdata = searchdata;
	}

	/**
	 * @return String searchdata
	 */
	public String getSearchdata()
	{
		return searchdata;
	}
	
	/**
	 * @param String parentobjid
	 */
	public void setParentobjid(String parentobjid)
	{
		this.parentobjid=parentobjid;
	}	

	/**
	 * @return String parentobjid
	 */
	public String getParentobjid()
	{
		return parentobjid;
	}
	

	/**
	 * @param String[] column, String[] datatype, String parentfilter
	 * @return TemplateTable maindata
	 */
	public TemplateTable doSelect(String column[], String datatype[], String parentfilter)
	{
		String sql = "";
		
		
		TemplateQuery query = new TemplateQuery();
		
		
		EventListener.registerPreQueryParent("Weekleadcontact",column,datatype);
		query.setUserName(getUsername());
		
		// Four cases: with or without parentfilter, each either selecting the single row whose
		// ObjId equals parentobjid or searching with the parsed searchdata. The builders' return
		// values are not kept; the query text is read back from the query object for logging and
		// execution.
		if(TemplateUtility.isEmptyValue(parentfilter))
		{
				if(!TemplateUtility.isEmptyValue(getParentobjid()))
					query.makeTableSelect(getObject(),"ObjId","=",getParentobjid(),column,datatype);
				else
					query.makeSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype);
		}
		else
		{
				if(!TemplateUtility.isEmptyValue(getParentobjid()))
					query.makeTableSelectObjectFilter(getObject(),"ObjId","=",getParentobjid(),column,datatype,parentfilter);
				else
					query.makeObjectFilterSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype,parentfilter);
		}
		
		if(ApplicationConstants.GENERATE_LOG)
			logger.info(query.getQuery());
	
		/**
		 * Set start row and number of rows to return
		 * if page <= 0, then return full rows.
		 */
		
		if(getPage()>0)
		{
			// Page 1 gives startrow 0; page 3 with pagesize 30 gives startrow 60 and 30 rows.
			int startrow = ((getPage() -1) * getPagesize());
		    query.setStartRow(startrow);
		    query.setNumRows(getPagesize());
		}
	
		// Runs the query, so paging has to be set on it before this line.
		maindata = query.getTableResultset();
		// Fires whether or not any rows came back, unlike the child select.
		EventListener.registerPostQueryParent("Weekleadcontact",column,datatype);
		return maindata;
	}	

	/**
	 * @param String childname,String relfield,String pid,String[] column, String[] datatype, String childfilter
	 * @return TemplateTable
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String column[], String datatype[], String childfilter)
	{
			String sql = "";
			TemplateTable data =  new  TemplateTable();
			TemplateQuery query = new TemplateQuery();
			
			EventListener.registerPreQueryChild("Weekleadcontact",childname,pid,relfield,column,datatype);
			
			// An empty childfilter picks the plain child SQL; otherwise the filter is passed to
			// the builder.
			if(TemplateUtility.isEmptyValue(childfilter))
				sql =  query.makeChildSql(getObject(),childname,relfield,pid,column,datatype);
			else
				sql = query.makeChildObjectFilterSql(getObject(),childname,relfield,pid,column,datatype,childfilter);

			// Here the built SQL is set explicitly, unlike doSelect, which relies on the builder
			// storing it.
			query.setQuery(sql);
			data = query.getTableResultset();
			
			if(ApplicationConstants.GENERATE_LOG)
				logger.info(query.getQuery());

			// The post-query child event fires only when rows came back; an empty result is still
			// returned.
			if(data.getRowCount()>0)
				EventListener.registerPostQueryChild("Weekleadcontact",childname,pid,relfield,column,datatype);	
				
			return data;
	}

/**
	 * doDelete returns true if delete succeeds, false otherwise 
	 * 
     * @return boolean
	 */	
	public boolean doDelete(String[] childtabs)
	{
		TemplateQuery query = new TemplateQuery();
		
		// An empty statement means nothing is executed and false is returned with no rules or
		// events fired.
		String sql = query.removeSql("Weekleadcontact",getParentobjid(),childtabs,groupuser);

		
		if(!TemplateUtility.isEmptyValue(sql))
		{
			// Rules and the pre-delete event run before the statement executes, so they have
			// already fired even if it then returns no rows.
			tu.applyObjectRuleForDelete("Weekleadcontact",2,2,getParentobjid());
			EventListener.registerPreDeleteEvent("Weekleadcontact",getParentobjid());
			
			query.setQuery(sql);
			if(ApplicationConstants.GENERATE_LOG)
				logger.info(query.getQuery());
				
		   	// Success is judged by the result having at least one row; only then do the post rules
		   	// and event run.
		   	if(query.getTableResultset().getRowCount()>0)
		   	{
				tu.applyObjectRuleForDelete("Weekleadcontact",2,1,getParentobjid());
				EventListener.registerPostDeleteEvent("Weekleadcontact",getParentobjid());
				return true;
			}
		}
	 	return false;
	}

	/**
	 * doInsert returns true if insert succeeds, false otherwise
	 * @return boolean
	 */
	public boolean doInsert()
	{
		// Stays null when mainxml is empty, so that case fails the null check below just like a
		// null from makeBulkSQL.
		String sql=null;
		String usql="";		
		TemplateQuery query = new TemplateQuery();
		if(!TemplateUtility.isEmptyValue(getMainxml()))
		{
			// Builds the insert and parses the XML rows into maindata, which the pre-insert rule
			// and event then receive.
			sql = query.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
			maindata = query.getTableData();
			tu.applyObjectRule("Weekleadcontact",1,2,maindata);
			EventListener.registerPreInsertEvent("Weekleadcontact",maindata);
		}

		// The same duplicate-record warning is logged whether sql is null from empty XML or from
		// makeBulkSQL.
		if(sql == null)
		{
			if(ApplicationConstants.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}
		
		if(ApplicationConstants.GENERATE_LOG)
			logger.info("parent ObjId="+query.getObjId());
						
		// Records the new ObjId so the relation step below and later calls on this instance use
		// it.
		setParentobjid(query.getObjId());
		// The closing "end;" is appended to the generated text before it is executed.
		sql += "\t\t end;";
		query.setQuery(sql);

		if(ApplicationConstants.GENERATE_LOG)
			logger.info(query.getQuery());

		// Success is judged by the result having at least one row.
		if(query.getTableResultset().getRowCount()>0)
	    {
	    	/* Child modifications will continue here, if any */
	    	
			usql = (usql.equals(""))?"":"\n\t begin" + usql + "\n\t end;" ;
			// A non-empty usql is wrapped in its own begin/end block and run separately; an empty
			// one runs nothing.
			if(!usql.equals(""))
				tu.executeQuery(usql);

			if(ApplicationConstants.GENERATE_LOG)
				logger.info(usql);
				
			// Post rules, the many-to-many relation for the new ObjId and the post-insert event
			// run only after a successful insert.
			tu.applyObjectRule("Weekleadcontact",1,1,maindata);
			tu.applyMTMRelation("Weekleadcontact","Weekleadcontact",getParentobjid());
			EventListener.registerPostInsertEvent("Weekleadcontact",maindata);
			return true;
		}
	 
	 	return false;
	}

	
}
