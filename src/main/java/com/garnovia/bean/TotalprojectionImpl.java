/*
 * Provides the same query bean pattern for Totalprojection records. Setters fill the fields that
 * every do method reads, so they must be called first. Selects build a parent or child query with
 * TemplateQuery, optionally paged, and bracket it with EventListener query events. Delete and
 * insert run object rules and events on both sides of the statement, and count success as a
 * non-zero row count. maindata carries the rows of the most recent select or insert.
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

public class TotalprojectionImpl implements QueryEvent
{
	protected static Log logger = LogFactory.getLog(TotalprojectionImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	protected TemplateTable         maindata = new TemplateTable();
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
	 * Rows per page used only when page is above zero.
	 */
	protected int    pagesize=30;
	protected int    page;
	protected String mainxml;
	/**
	 * Not read by any method here.
	 */
	public  String TotalprojectionFilter="";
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
	       this.page = page;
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
	public void setSearchdata(String searchdata) 
	{
	        this.searchdata=searchdata;
	}
	public String getSearchdata()
	{
	return searchdata;
	  }
	public void setParentobjid(String parentobjid)
	{
	        this.parentobjid=parentobjid;
	}
	public String getParentobjid()
	{
	return parentobjid;
	  }
	//====================================Select============================================//
	public TemplateTable doSelect(String column[],String datatype[],String parentfilter)
	{
           String sql = "";
           TemplateQuery tq=new TemplateQuery();
           EventListener.registerPreQueryParent("Totalprojection",column,datatype);
	   tq.setUserName(getUsername());
	   // An empty parentfilter selects the plain query builders, and a non-empty one selects the
	   // object-filter variants. Within each, a set parentobjid fetches the single record whose
	   // ObjId matches. An empty parentobjid instead searches with the criteria parsed from
	   // searchdata.
	   if(tu.isEmptyValue(parentfilter)) {
	   if(!tu.isEmptyValue(getParentobjid()))
	   tq.makeTableSelect(getObject(),"ObjId","=",getParentobjid(),column,datatype);
	   else
           tq.makeSQL(getObject(),tq.getArrayData(getSearchdata()),column,datatype);
	   }
	   else {
	   if(!tu.isEmptyValue(getParentobjid()))
	   tq.makeTableSelectObjectFilter(getObject(),"ObjId","=",getParentobjid(),column,datatype,parentfilter);
	   else
           tq.makeObjectFilterSQL(getObject(),tq.getArrayData(getSearchdata()),column,datatype,parentfilter);
	   }
	   if(ACONST.GENERATE_LOG)
           logger.info(tq.getQuery());
	   // Page 1 with pagesize 30 gives startrow 0; page 2 gives startrow 30. Either way, 30 rows
	   // are fetched.
	   if(getPage()>0)
	   {
	   int fetchsize  = getPagesize();
	   int startrow   = (getPage()-1)*fetchsize ;
	   tq.setStartRow(startrow);
	   tq.setNumRows(fetchsize);
	   }	
	   // Executes the query kept in tq; the result also replaces maindata.
	   maindata=tq.getTableResultset();
	   EventListener.registerPostQueryParent("Totalprojection",column,datatype);
	   return maindata;
	}
	//====================================SelectChild============================================//
	public TemplateTable doSelectChild(String childname,String relfield,String pid,String column[],String datatype[],String childfilter)
	{
	String sql = "";
	TemplateTable child = new TemplateTable();
	TemplateQuery tq=new TemplateQuery();
	EventListener.registerPreQueryChild("Totalprojection",childname,pid,relfield,column,datatype);
	// A blank childfilter uses the plain child SQL, and anything else uses the filtered form; both
	// join the child to pid via relfield.
	if(tu.isEmptyValue(childfilter)) 
	sql=tq.makeChildSql(getObject(),childname,relfield,pid,column,datatype);
        else
	sql=tq.makeChildObjectFilterSql(getObject(),childname,relfield,pid,column,datatype,childfilter);
	tq.setQuery(sql);
	child=tq.getTableResultset();
	if(ACONST.GENERATE_LOG)
        logger.info(tq.getQuery());
	// Post-query listeners are skipped for an empty child result.
	if(child.getRowCount()>0)			
	EventListener.registerPostQueryChild("Totalprojection",childname,pid,relfield,column,datatype);
	return child;
	}
	//====================================DELETE============================================//
	public boolean doDelete(String[] childtabs)
	{
		TemplateQuery tq = new TemplateQuery();
		// removeSql receives the group user along with the record id and child tables; an empty
		// string means no delete is attempted.
		String sql = tq.removeSql("Totalprojection",getParentobjid(),childtabs,groupuser);
		if(tu.isEmptyValue(sql) == false)
		{
			tu.applyObjectRuleForDelete("Totalprojection",2,2,getParentobjid());
			EventListener.registerPreDeleteEvent("Totalprojection",getParentobjid());
			tq.setQuery(sql);
			if(ACONST.GENERATE_LOG)
	                logger.info(tq.getQuery());
			// Post-delete rule and event run only when the statement reports at least one row.
			if(tq.getTableResultset().getRowCount()>0)
			{	
				tu.applyObjectRuleForDelete("Totalprojection",2,1,getParentobjid());
				EventListener.registerPostDeleteEvent("Totalprojection",getParentobjid());
				return true;
			}
		}
		return false;
	}
	//====================================INSERT============================================
	public boolean doInsert()
	{
	String sql=null,usql="";
	TemplateQuery tq=new TemplateQuery();
	// An empty mainxml skips building entirely, so sql stays null and the method returns false
	// below.
	if(tu.isEmptyValue(getMainxml())==false)
	{
	  sql=tq.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
	  // The builder's parsed rows go into maindata, which the rule with codes 1,2 and the
	  // pre-insert event receive.
	  maindata=tq.getTableData();
	  tu.applyObjectRule("Totalprojection",1,2,maindata);
         EventListener.registerPreInsertEvent("Totalprojection",maindata);
	}
	if(sql==null)
	{	 
	 if(ACONST.GENERATE_LOG)
         logger.info(" WARNING: Parent record exists! Duplicate record");
	 return false;
	 }
	 if(ACONST.GENERATE_LOG)
         logger.info("parent ObjId="+tq.getObjId());
	// Records the new record's id first; the many-to-many step after a successful run relies on
	// it.
	setParentobjid(tq.getObjId()); 
	// Closes the generated bulk statement with end; before execution.
	sql=sql+"\t\t end;";
	tq.setQuery(sql);
	if(ACONST.GENERATE_LOG)
        logger.info(tq.getQuery());
	if(tq.getTableResultset().getRowCount()>0)
	{
                if(usql.equals("")) usql="";
	        else usql = "\n\t begin"+usql+"\n\t end;";
	        if(!usql.equals("")) tu.executeQuery(usql);
	   	if(ACONST.GENERATE_LOG)
                   logger.info(usql);
		// On success, the rule runs again with codes 1,1, relations are linked to the new id, and
		// listeners are told.
		tu.applyObjectRule("Totalprojection",1,1,maindata);
		tu.applyMTMRelation("Totalprojection","Totalprojection",getParentobjid());
		EventListener.registerPostInsertEvent("Totalprojection",maindata);
		return true;
	}
  	return false;
   }
}
