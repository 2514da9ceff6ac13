/*
 * Holds the request state for the "Addequipment" object (object name, parent ObjId, search data,
 * user, group and paging) and performs its select, child select, delete and insert through
 * TemplateQuery. Each operation uses a fresh TemplateQuery, wraps the SQL run in EventListener
 * pre- and post-hooks, and reads its inputs from fields filled in by the setters. doInsert writes
 * the new ObjId into parentobjid, so a later doSelect or doDelete on the same instance targets the
 * inserted row.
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

	public class AddequipmentImpl implements QueryEvent
	{
	   	protected static Log logger = LogFactory.getLog(AddequipmentImpl.class);
		protected static ApplicationConstants ACONST = new ApplicationConstants();
		/**
		 * Shared across all instances because it is static; it runs object rules, many-to-many
		 * links and raw queries.
		 */
		protected static TemplateUtility tu = new TemplateUtility();
   	    /**
   	     * Replaced on each doSelect and on doInsert with the latest parent result table.
   	     */
   	    protected TemplateTable maindata = new  TemplateTable();
		protected String searchdata;															
    	protected String object;																
    	/**
    	 * A non-empty value makes doSelect look up by ObjId and makes doDelete target this row.
    	 */
    	protected String parentobjid;															
    	protected String filters;																
    	protected String bqn;																
    	protected String username;																
		protected String groupuser;
    	protected String token;			
		protected String clientip;																
		/**
		 * Default page size of 30 rows, used only when page is positive.
		 */
		protected int pagesize=30;																
		/**
		 * One-based; 0, which is the default, disables paging.
		 */
		protected int page;																	
		protected String mainxml;															
		public String AddequipmentFilter="";													

		public void setObject(String object) {
		     this.object=object;
		}

		public String getObject(){
		     return this.object;
		}

	   	public void setFilters(String filters) {
			this.filters=filters;
		}

		public String getFilters(){
			return this.filters;
		}

		public void setBqn(String bqn) {
			this.bqn=bqn;
		}

		public String getBqn(){
			return this.bqn;
		}

		public void setClientip(String clientip) {
			this.clientip=clientip;
		}

		public String getClientip(){
			return this.clientip;
		}

		public void setPagesize(int pagesize) {
			this.pagesize=pagesize;
		}

		public int getPagesize(){
			return this.pagesize;
		}

		public void setPage(int page) {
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

		public void setGroupuser(String groupuser) {
			this.groupuser=groupuser;
		}

		public String getGroupuser(){
			return this.groupuser;
		}
         
		public void setSearchdata(String searchdata) {
			this.searchdata=searchdata;
 		}

		public String getSearchdata() {
			return this.searchdata;
		}
	     
		public void setParentobjid(String parentobjid) {
			this.parentobjid=parentobjid;
		}

		public String getParentobjid(){
			return this.parentobjid;
		}


		/**
		 * The four branches come from two tests: whether parentfilter is empty and whether a
		 * parent ObjId is set; with no id, searchdata is converted by getArrayData into criteria.
		 */
		public TemplateTable doSelect (String[] column, String[] datatype,String parentfilter)
		{
			String sql="";
			TemplateQuery query = new TemplateQuery();
			EventListener.registerPreQueryParent("Addequipment",column,datatype);
			query.setUserName(getUsername());
			if (TemplateUtility.isEmptyValue(parentfilter))
			{
				if (!TemplateUtility.isEmptyValue(getParentobjid()))
				{
					query.makeTableSelect(getObject(),"ObjId","=",getParentobjid(),column,datatype);
				}
				else {
				query.makeSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype);
				}
		      }else {
				if (!TemplateUtility.isEmptyValue(getParentobjid()))
				{ query.makeTableSelectObjectFilter(getObject(),"ObjId","=",getParentobjid(),column,datatype,parentfilter); }
				else
				query.makeObjectFilterSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype, parentfilter);
			}

			if (ACONST.GENERATE_LOG)
			{
				logger.info(query.getQuery());
			}
				if (getPage()>0)
				{
					// Page 2 with pagesize 30 gives start row 30 and 30 rows; page 1 starts at row
					// 0.
					int startrow=(getPage()-1)*getPagesize();
					query.setStartRow(startrow);
					query.setNumRows(getPagesize());
				}
				maindata=query.getTableResultset();
				// Fires after every select, whatever the row count.
				EventListener.registerPostQueryParent("Addequipment",column,datatype);
				return maindata;
       }
		  
	/**
	 * Relates childname to this object through relfield and the parent id pid, adding childfilter
	 * when it is non-empty; no username or paging is set.
	 */
	public  TemplateTable doSelectChild(String childname, String relfield,String pid,String[] column, String[] datatype,String childfilter)
	{
		String sql="";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		
			EventListener.registerPreQueryChild("Addequipment",childname,pid,relfield,column,datatype);
			if (TemplateUtility.isEmptyValue(childfilter))
			{  	
				sql=query.makeChildSql(getObject(),childname,relfield,pid,column, datatype);}
			else
				sql=query.makeChildObjectFilterSql(getObject(),childname,relfield,pid,column,datatype,childfilter);
				query.setQuery(sql);
				data = query.getTableResultset();
			if (ACONST.GENERATE_LOG)
			{
				logger.info(query.getQuery());
			}
			// The post-child hook is skipped when no child rows are found.
			if (data.getRowCount() > 0)
			{
			EventListener.registerPostQueryChild("Addequipment",childname,pid,relfield,column,datatype);
			}
			return data;
		}

		/**
		 * removeSql builds a delete of the parent ObjId and the given child tables for groupuser;
		 * an empty statement means nothing runs and false is returned.
		 */
		public boolean doDelete(String []childtabs)
		{  
			TemplateQuery query = new TemplateQuery();
			String sql=query.removeSql("Addequipment",getParentobjid(),childtabs,groupuser);
			if (!TemplateUtility.isEmptyValue(sql))
			{
		        //execute pre related events such events registered for any of the child tables 
                 //delete as a single query if OK completed post related events
   		         tu.applyObjectRuleForDelete("Addequipment",2,2,getParentobjid()); 
				 EventListener.registerPreDeleteEvent("Addequipment",getParentobjid());	
								
				query.setQuery(sql);
					if (ACONST.GENERATE_LOG){logger.info(query.getQuery());}
						
				if (query.getTableResultset().getRowCount()>0)
				{   
    				tu.applyObjectRuleForDelete("Addequipment",2,1,getParentobjid()); 

                     EventListener.registerPostDeleteEvent("Addequipment",getParentobjid());		

         			   return true;
				}
				
			}
			return false;
		}

         public boolean doInsert()
    	   {
    		  String sql=null;
             String usql="";
    			TemplateQuery query = new TemplateQuery();
             //from bean action determine main xml or related xml
             if (!tu.isEmptyValue(getMainxml()))
             {        
                      // The rule argument is passed as an empty string here; a null result means
                      // the parent record already exists.
                      sql=query.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
   //get the result table of the dynamic template query
                     maindata=query.getTableData();                              
   // execute any object row and relation rules specific to this object
                      tu.applyObjectRule("Addequipment",1,2,maindata);

    // execute all pre insert events of this object
                    EventListener.registerPreInsertEvent("Addequipment",maindata);
                }
    		      // Also taken when mainxml is empty, since sql then remains null.
    		      if (sql == null)
    				{
    					if (ACONST.GENERATE_LOG){logger.info(" WARNING: Parent record exists! Duplicate record");}
    					return false;
    				}
    				else{
    						if (ACONST.GENERATE_LOG){logger.info("parent ObjId="+query.getObjId());}
    						// The generated ObjId becomes the parent id used by applyMTMRelation
    						// and by later calls.
    						setParentobjid(query.getObjId());
    						// Terminates the generated SQL text with end; before it is set on the
    						// query.
    						sql=sql+"\t\t end;";
    	  	   			   	query.setQuery(sql);
    	  	   			   if (ACONST.GENERATE_LOG){logger.info(query.getQuery());}
    	  					// The insert counts as done only when its result set has rows.
    	  					if (query.getTableResultset().getRowCount()>0)
    	  					{
    				   			   // usql is empty at this point, so nothing extra is executed.
    				   			   usql=usql.equals("")?"":"\n\t begin"+usql+"\n\t end;";
    				   			   if (!usql.equals(""))
    							   tu.executeQuery(usql);
    				   			 	if (ACONST.GENERATE_LOG){logger.info(usql);}
    							//-- post related events
                               tu.applyObjectRule("Addequipment",1,1,maindata);

    						   tu.applyMTMRelation("Addequipment","Addequipment",getParentobjid());
                               EventListener.registerPostInsertEvent("Addequipment",maindata);
                               return true;

    	  					}
                   }
                   // False when the insert result had no rows; post rules and events are skipped.
                   return false;
        }

	}
