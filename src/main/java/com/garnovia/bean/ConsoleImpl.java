/*
 * Runs select, child select, delete and insert operations for the "Console" object. Callers first
 * fill the fields through the setters (object name, parent id, search data, paging, user, group,
 * XML payload) and then call an operation. Each operation builds its SQL through a fresh
 * TemplateQuery and runs it. It wraps the run with EventListener pre/post notifications, and for
 * insert and delete it also applies TemplateUtility object rules before and after. doInsert stores
 * the generated ObjId in parentobjid, so later calls on the same instance address the new record.
 * maindata keeps the last parent result set or the last inserted table data.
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

public class ConsoleImpl implements QueryEvent 
{
	
	/**
	 * These static helpers are shared by every instance, so configuration read from ACONST (such
	 * as GENERATE_LOG) applies to all of them.
	 */
	protected static Log logger = LogFactory.getLog(ConsoleImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	
         /**
          * Replaced by the result of doSelect, or by the parsed table data in doInsert, and later
          * passed to the insert rules and events.
          */
         protected TemplateTable maindata=new TemplateTable();
            protected String searchdata;
            protected String object;
		   protected String  parentobjid;
                protected String filters;
                protected String bqn;
                protected String username;
                protected String groupuser;
                protected String token,clientip;

                /**
                 * pagesize defaults to 30 and page to 0. Because doSelect pages only when page is
                 * above 0, an unset page returns every matching row.
                 */
                protected int pagesize=30,page;
                protected String mainxml;
                 
        public String ConsoleFilter = "";
            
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
        public String getClientip()     {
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
        public String getToken()     {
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
  
        /**
         * Picks one of four query builders from whether parentfilter and parentobjid are empty. It
         * applies paging, then runs the query and stores the rows in maindata, all between the
         * pre- and post-query parent events.
         */
        public TemplateTable doSelect(String column[],String datatype[],String parentfilter)
        {
            String sql="";

                TemplateQuery query=new TemplateQuery();
                EventListener.registerPreQueryParent("Console",column,datatype);
                query.setUserName(getUsername());
                
                // A parent id selects a single record; otherwise the search data drives the query.
                if((tu.isEmptyValue(parentfilter) )&&(!tu.isEmptyValue(getParentobjid())))
                            {
                            query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column,datatype);
                            }
                else 
                            if((!tu.isEmptyValue(parentfilter) )&&(!tu.isEmptyValue(getParentobjid())))
                                {
                                query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(),column,datatype,parentfilter);
                                }
                                else if((!tu.isEmptyValue(parentfilter) )&&(tu.isEmptyValue(getParentobjid())))
                                     	{
                                         query.makeObjectFilterSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype,parentfilter);
                                     	}			 
                                else
                                {
                                 query.makeSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype);
                                }
                
                // The logged query is the one just built, before the paging bounds below are
                // applied.
                if(ACONST.GENERATE_LOG)
                {
                    logger.info(query.getQuery());
                }
                
                // Paging is one-based: page 3 with pagesize 30 gives startrow (3-1)*30 = 60 and at
                // most 30 rows. Page 0 or a negative page leaves the row range unset.
                if(getPage()>0)
                    {
                     int	startrow=(getPage()-1)*getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
                    }
                
               
                  maindata=query.getTableResultset();

                     EventListener.registerPostQueryParent("Console",column,datatype);
		
            return maindata;
        }
        /**
         * Loads the rows of table childname whose relfield links to parent id pid, adding
         * childfilter when it is not empty. The result goes into a new table and is never stored
         * in maindata.
         */
        public TemplateTable doSelectChild(String childname,String relfield,String pid, String column[],String datatype[],String childfilter)
        {
             String sql="";

		TemplateTable data = new TemplateTable();
		TemplateQuery query=new TemplateQuery();
		EventListener.registerPreQueryChild("Console",childname,pid,relfield,column,datatype);
                if (tu.isEmptyValue(childfilter))
                		sql= query.makeChildSql(getObject(),childname,relfield,pid,column,datatype);
                else
			        sql= query.makeChildObjectFilterSql(getObject(),childname,relfield,pid,column,datatype,childfilter);
                
		// The child SQL is returned as a string instead of being kept inside the query, so it has
		// to be set explicitly before getTableResultset runs it.
		query.setQuery(sql);
		data=query.getTableResultset();
		if(ACONST.GENERATE_LOG)
		{
			logger.info(query.getQuery());
		}
		// The post-query child event fires only when at least one row came back. An empty child
		// result gets the pre-query event alone.
		if(data.getRowCount()>0)
		        EventListener.registerPostQueryChild("Console",childname,pid,relfield,column,datatype);
                
                return data;
        }
        
        
        
        /**
         * Deletes the record held in parentobjid, together with the child tables named in
         * childtabs, using the group user when building the SQL. It returns true only when the
         * delete statement yields rows.
         */
        public boolean doDelete(String[] childtabs)
        {
            boolean dvalue=false;
            TemplateQuery query=new TemplateQuery();
            String sql=query.removeSql("Console",getParentobjid(),childtabs, groupuser);	
             // When removeSql produces empty SQL, no rule or event fires and false is returned.
             if(!tu.isEmptyValue(sql))
                {
        			// The before-delete rule and the pre-delete event run ahead of the statement,
        			// so they still see the record.
        			tu.applyObjectRuleForDelete("Console",ACONST.EVENT_DELETE,ACONST.OBJETRULE_ACTION_BEFORE,getParentobjid());
                                EventListener.registerPreDeleteEvent("Console",getParentobjid());
                          query.setQuery(sql);
                if(ACONST.GENERATE_LOG)
                {
                    logger.info(query.getQuery());
                }
                // Success is judged by the row count of the result set. The after-delete rule and
                // post-delete event run only on that path.
                if(query.getTableResultset().getRowCount()>0)
                {
        			tu.applyObjectRuleForDelete("Console",ACONST.EVENT_DELETE,ACONST.OBJETRULE_ACTION_AFTER,getParentobjid());
                                EventListener.registerPostDeleteEvent("Console",getParentobjid());
                    return true;
                }
            }
            return dvalue;
        }
        
        /**
         * Builds bulk insert SQL from the XML in mainxml, runs it, and records the new ObjId in
         * parentobjid. It returns true only when the statement yields rows.
         */
        public boolean doInsert()
        {
           	boolean dvalue=false;
		String sql=null;
		String usql="";
		TemplateQuery query=new TemplateQuery();
		// With an empty mainxml, sql stays null and the method falls through to the null branch
		// below, returning false.
		if(!tu.isEmptyValue(getMainxml()))
		{
                    sql = query.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
                    maindata = query.getTableData();
                    tu.applyObjectRule("Console",ACONST.EVENT_INSERT,ACONST.OBJETRULE_ACTION_BEFORE,maindata);
                    EventListener.registerPreInsertEvent("Console",maindata);
		}
		// A null sql here is logged as a duplicate parent record, whether it came from makeBulkSQL
		// or from an empty mainxml.
		if(sql==null)
                {
                    if(ACONST.GENERATE_LOG)
                    {                       
                        logger.info(" WARNING: Parent record exists! Duplicate record");
                    }                         
                    return false;
                }
                
		if(ACONST.GENERATE_LOG)
		{                         
		    logger.info("parent ObjId="+query.getObjId());
		}
                // parentobjid is set before execution so that the after-insert rule, the MTM
                // relation and later calls all use the generated id.
                setParentobjid (query.getObjId());
          
		// Appends the closing end; of a block to the built SQL before it is executed.
		sql = sql+"\t\t end;";
		query.setQuery(sql);
		
		if(ACONST.GENERATE_LOG)
		{
			logger.info(query.getQuery());
		}
		
		 if(query.getTableResultset().getRowCount()>0)
		{ 
			if(!usql.equals(""))
			usql="\n\t begin"+usql+"\n\t end;";
			if(!usql.equals(""))
			tu.executeQuery(usql);
			if(ACONST.GENERATE_LOG)
			{
				logger.info(usql);
			}
			// After-insert rules, the MTM relation for the new id and the post-insert event run
			// only when execution returned rows.
			tu.applyObjectRule("Console",ACONST.EVENT_INSERT,ACONST.OBJETRULE_ACTION_AFTER,maindata);
			tu.applyMTMRelation("Console","Console",getParentobjid() );
                        EventListener.registerPostInsertEvent("Console",maindata);
			dvalue=true;
		}
	return dvalue;
        }
  
}
