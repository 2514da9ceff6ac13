/*
 * Gives the "Ppschedule" object its query, child query, delete and insert operations, each built
 * on a new TemplateQuery. Every database call is framed by EventListener pre and post events, and
 * inserts and deletes also pass through TemplateUtility object rules. The caller sets the bean's
 * fields first: object name, parent ObjId, search data, page and page size, user, group and insert
 * XML. maindata carries state between calls: doSelect overwrites it with the result, and doInsert
 * overwrites it with the data parsed from mainxml. doInsert also records the inserted ObjId in
 * parentobjid, which later selects and deletes on the same bean then use.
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

public class PpscheduleImpl implements QueryEvent
{
        protected static Log logger = LogFactory.getLog(PpscheduleImpl.class);
        protected static ApplicationConstants ACONST = new ApplicationConstants();
            protected static TemplateUtility tu = new TemplateUtility();          
		/**
		 * Last parent result or parsed insert data; each doSelect or doInsert with XML overwrites
		 * it.
		 */
		protected TemplateTable maindata = new  TemplateTable();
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
                 * Page size for doSelect, used only when page is greater than zero.
                 */
                protected int pagesize = 30;
                protected int page;
                protected String mainxml;
                public String PpscheduleFilter = "";

    public void setObject(String obj) {
        this.object = obj;
    }

    public String getObject() {
        return this.object;
    }                

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getFilters() {
        return this.filters;
    }

    public void setBqn(String bqn) {
        this.bqn = bqn;
    }

    public String getBqn() {
        return this.bqn;
    }

        public void setClientip(String clientip) {
        this.clientip = clientip;
    }

    public String getClientip() {
        return this.clientip;
    }


    public void setPagesize(int size) {
        this.pagesize = size;
    }

    public int getPagesize() {
        return this.pagesize;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return this.page;
    }
    
    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }
    public void setUsername(String user) {
        this.username = user;
    }

    public String getUsername() {
        return this.username;
    }

    public void setMainxml(String xml) {
        this.mainxml = xml;
    }

    public String getMainxml() {
        return this.mainxml;
    }    

    public void setGroupuser(String groupuser) {
        this.groupuser = groupuser;
    }

    public String getGroupuser() {
        return this.groupuser;
    }

    public void setSearchdata(String searchdata) {
        this.searchdata = searchdata;
    }

    public String getSearchdata() {
        return this.searchdata;
    }

    public void setParentobjid(String pid) {
        this.parentobjid = pid;
    }

    public String getParentobjid() {
        return this.parentobjid;
    }

    /**
     * The branch depends on two checks, an empty filter and a set parent ObjId, giving four
     * builders. A set ObjId yields an ObjId = parentobjid selection. An unset ObjId builds from
     * getArrayData applied to the search data. A non-empty filter swaps in the object-filter form.
     * The post-query event is raised unconditionally after the fetch.
     */
    public TemplateTable doSelect(String[] datacolumns, String datatypes[],String filter)  {
  				String sql ="";
  				TemplateQuery query =new TemplateQuery();
				EventListener.registerPreQueryParent("Ppschedule", datacolumns, datatypes);
				query.setUserName(getUsername());
				if (tu.isEmptyValue(filter)) {
					if (!tu.isEmptyValue(getParentobjid()))
						query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), datacolumns, datatypes);                                
					else
						query.makeSQL(getObject(), query.getArrayData(getSearchdata()), datacolumns, datatypes);
				} else {
					if (!tu.isEmptyValue(getParentobjid()))
						query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), datacolumns, datatypes,filter);
					else
						query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), datacolumns, datatypes,filter);
				}	

				if (ACONST.GENERATE_LOG)
		       		logger.info(query.getQuery());
				// Page numbers start at 1: page 2 with pagesize 30 gives startrow 30 and a 30-row
				// window, while page 0 or below fetches without limits.
				if (getPage() > 0) {
					int startrow = ((getPage() - 1) * getPagesize());
					query.setStartRow(startrow);
					query.setNumRows(getPagesize());
				}
		        // Executes the built query and keeps its result in maindata as well as returning
		        // it.
		        maindata = query.getTableResultset();
                EventListener.registerPostQueryParent("Ppschedule", datacolumns, datatypes);
                return maindata;
  }

  /**
   * Looks up childname rows whose searchfield equals keyval, taking the filter builder only for a
   * non-empty filter. No paging or user name is set here. The post-query-child event fires only if
   * rows were found, unlike the unconditional event in doSelect.
   */
  public TemplateTable doSelectChild(String childname,String searchfield,String keyval,String[] datacolumns, String datatypes[],String filter)  {
  				String sql ="";
                                TemplateTable data = new  TemplateTable();
  				TemplateQuery query =new TemplateQuery();
	
                EventListener.registerPreQueryChild("Ppschedule", childname,keyval, searchfield, datacolumns, datatypes);
				if (tu.isEmptyValue(filter))
					sql = query.makeChildSql(getObject(), childname,searchfield,keyval,datacolumns,datatypes);
				else
					sql = query.makeChildObjectFilterSql(getObject(), childname,searchfield,keyval,datacolumns,datatypes,filter);
				// makeChildSql and makeChildObjectFilterSql return text, so it is loaded into the
				// query before execution.
				query.setQuery(sql);
				data = query.getTableResultset();					

					if (ACONST.GENERATE_LOG)
			       		logger.info(query.getQuery());
                  if (data.getRowCount()>0) {                                   
                         EventListener.registerPostQueryChild("Ppschedule", childname,keyval, searchfield, datacolumns, datatypes);
                      }
        	  	return data;
                }

		/**
		 * Removes the record at parentobjid together with childtabs, scoped by the group user
		 * passed to removeSql. Empty SQL from removeSql returns false with no rules or events run.
		 * Otherwise the pre-delete rules and event come first, then execution, then the
		 * post-delete rules and event only when rows are reported.
		 */
		public boolean doDelete(String[] childtabs)  {
			TemplateQuery query =new TemplateQuery();
			String sql = query.removeSql("Ppschedule", getParentobjid(),childtabs,groupuser);

				if (tu.isEmptyValue(sql)) {
	        	    return false;
                                }

                            // This pre-delete rule call passes 2 as its third argument, while the
                            // post-delete call passes 1.
                            tu.applyObjectRuleForDelete("Ppschedule", 2, 2, getParentobjid());
                	    EventListener.registerPreDeleteEvent("Ppschedule", getParentobjid());                                
			query.setQuery(sql);
			if (ACONST.GENERATE_LOG)
			       logger.info(query.getQuery());
			// The delete counts as done only when the returned result has one or more rows.
			boolean isdeleted = (query.getTableResultset().getRowCount() > 0);
			if (isdeleted) {
        	    tu.applyObjectRuleForDelete("Ppschedule", 2, 1, getParentobjid());                                
            	    EventListener.registerPostDeleteEvent("Ppschedule", getParentobjid());                                
                            }                                
                    	     return isdeleted;
		}

        /**
         * Builds a bulk insert from mainxml with makeBulkSQL, which also sets the query's table
         * data and ObjId that are read right after it. The pre-insert rules and event run on that
         * data before execution. On a result with rows, the post-insert rules, the many-to-many
         * relation call and the post-insert event run in that order, and true is returned.
         */
        public boolean doInsert() {
        			String sql = null; 
        			String usql = "";        			 			
						TemplateQuery query =new TemplateQuery();

                		if (!tu.isEmptyValue(this.getMainxml())) {
                                      sql = query.makeBulkSQL(true, this.getMainxml(),"",this.getUsername(),this.getGroupuser());
                                      maindata =query.getTableData();
                             	      tu.applyObjectRule("Ppschedule", 1, 2, maindata);                                
                	            	 EventListener.registerPreInsertEvent("Ppschedule",maindata);
                                }
                                 // A null sql covers both a null from makeBulkSQL and an empty
                                 // mainxml where makeBulkSQL was skipped; either way the method
                                 // returns false after the duplicate warning, if logging is
                                 // enabled.
                                 if (sql==null) { /* exists */
                                     if (ACONST.GENERATE_LOG)
                                             logger.info(" WARNING: Parent record exists! Duplicate record");
                                     return false;
                                  }

                                 if (ACONST.GENERATE_LOG)
                                    logger.info("parent ObjId="+query.getObjId());
                                    // The ObjId is saved before execution so applyMTMRelation and
                                    // later bean calls refer to the new record.
                                    setParentobjid(query.getObjId());                                

        			// Closes the generated SQL with an end; terminator before running it.
        			sql+="\t\t end;";                                                             				
   			        query.setQuery(sql);
   			                            if (ACONST.GENERATE_LOG)
   			                              logger.info(query.getQuery());

                                 // No rows returned means the insert failed: false is returned
                                 // without the post-insert steps, though parentobjid already holds
                                 // the new ObjId.
                                 if (query.getTableResultset().getRowCount() > 0) { 
                                            usql = usql.equals("") ? "" : "\n\t begin"+usql+"\n\t end;";
                                            if (!usql.equals("")) {
                                                tu.executeQuery(usql);
                                                }
						if (ACONST.GENERATE_LOG)
							logger.info(usql);
                                             // The post-insert rule call reuses the maindata given
                                             // to the pre-insert call, passing 1 rather than 2 as
                                             // the third argument.
                                             tu.applyObjectRule("Ppschedule", 1, 1, maindata);                                                                                
				             tu.applyMTMRelation("Ppschedule","Ppschedule",this.getParentobjid());                                 
                                           EventListener.registerPostInsertEvent("Ppschedule",maindata);    
			                                return true;
                                         } else {
                                                        return false;
                                    }
                                              
          }
        
        
        
    }
