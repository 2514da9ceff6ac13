/*
 * Handles listing, child lookup, insert and delete for a benefit record and its benefit change
 * lines through the template query layer. Callers first set fields through the setters and then
 * call doSelect, doSelectChild, doDelete or doInsert. Each of these builds a new TemplateQuery,
 * runs it and fires pre and post events through EventListener. parentobjid links the steps:
 * selection and deletion read it, and doInsert replaces it with the ObjId of the newly built
 * parent so the change lines attach to that record. maindata and benifitchangedata keep the last
 * rows selected or parsed.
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

public class BenifitImpl implements QueryEvent
{
//=============================================================
// Static fields
//=============================================================
   protected static Log                logger   = LogFactory.getLog(BenifitImpl.class);
   /**
    * GENERATE_LOG on this shared constants object gates every logger.info call in the class.
    */
   protected static ApplicationConstants ACONST = new ApplicationConstants(); 
   /**
    * Static and shared by all instances; it supplies the empty-value checks, object rules, MTM
    * relations and the extra statement run after an insert.
    */
   protected static TemplateUtility    tu       = new TemplateUtility();
//=============================================================
// Instance fields
//=============================================================
   protected TemplateTable            maindata = new TemplateTable();
   protected String                   searchdata;
   protected String                   object;
   protected String                   parentobjid;
   protected String                   filters;
   protected String                   bqn;
   protected String                   username;
   protected String                   groupuser;
   protected String                   token;
   protected String                   clientip;
   /**
    * Rows per page, default 30; doSelect uses it only when page is above zero.
    */
   protected int                      pagesize = 30;
   /**
    * Page numbers start at 1; 0 (the default) turns paging off.
    */
   protected int                      page;

//=============================================================
// XML Handler
//=============================================================
   protected String            mainxml;
//=============================================================
// XML format of children
//=============================================================
   protected String            benifitchangexml;
//=============================================================
// Delete lines
//=============================================================
   protected String            benifitchangedeleteid;
//=============================================================
// TemplateTable of children
//=============================================================
   protected TemplateTable     benifitchangedata = new TemplateTable();

//=============================================================
// Column filter of mainfields
//=============================================================
   public String BenifitFilter="";
   public String BenifitchangeFilter="";
//=============================================================
// public getters and setters
//=============================================================
   public void   setObject(String val)                 { object = val;        }
   public String getObject()                           { return object;       }
   public void   setFilters(String val)                { filters = val;       }
   public String getFilters()                          { return filters;      }
   public void   setBqn(String val)                    { bqn  = val;          }
   public String getBqn()                              { return bqn;          }
   public void   setClientip(String val)               { clientip = val;      }
   public String getClientip()                         { return clientip;     }
   public void   setPagesize(int val)                  { pagesize = val;      }
   public int    getPagesize()                         { return pagesize;     }
   public void   setPage(int val)                      { page = val;          }
   public int    getPage()                             { return page;         }
   public void   setToken(String val)                  { token = val;         }
   public String getToken()                            { return token;        }
   public void   setUsername(String val)               { username = val;      }
   public String getUsername()                         { return username;     }
   public void   setMainxml(String val)                { mainxml = val;       }
   public String getMainxml()                          { return mainxml;      }
   public void   setGroupuser(String val)              { groupuser = val;     }
   public String getGroupuser()                        { return groupuser;    }
   public void   setSearchdata(String val)             { searchdata = val;    }
   public String getSearchdata()                       { return searchdata;   }
   public void   setParentobjid(String val)            { parentobjid = val;   }
   public String getParentobjid()                      { return parentobjid;  }
   public String getBenifitchangexml()                { return benifitchangexml; }
   public void   setBenifitchangexml( String val)     { benifitchangexml = val;  }
   public String getBenifitchangedeleteid()           { return benifitchangedeleteid; }
   public void   setBenifitchangedeleteid( String val){ benifitchangedeleteid = val;  }
//=============================================================
// public    doSelect
//=============================================================
   public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter)
   {
      String               sql = "";
      TemplateQuery        query = new TemplateQuery();
// >>>> Pre Event
      EventListener.registerPreQueryParent("Benifit",column,datatype);
// >>>> Bean
      query.setUserName(getUsername());
// 
// Generate query 
//
      if (tu.isEmptyValue(parentfilter)) {
// Normal filter
         if(tu.isEmptyValue(getParentobjid())) {
             // Searches on the values extracted from searchdata.
             query.makeSQL(getObject(),query.getArrayData(getSearchdata()),column, datatype);
         } else {
             // Selects the one row whose ObjId equals parentobjid.
             query.makeTableSelect(getObject(),"ObjId","=",getParentobjid(),column, datatype);
         }
      } else {
// Object Ownership
         if(tu.isEmptyValue(getParentobjid())) {
            // Same search with parentfilter as an ownership restriction.
            query.makeObjectFilterSQL(getObject(),query.getArrayData(getSearchdata()),column, datatype, parentfilter);
         } else {
            query.makeTableSelectObjectFilter(getObject(),"ObjId","=",getParentobjid(),column, datatype, parentfilter );
         }
      }
      if (ACONST.GENERATE_LOG)
      {
         logger.info(query.getQuery());
      }
// 
// Apply pages
//
      if (this.getPage() > 0)
      {
         // Example: page 2 with pagesize 30 gives startrow 30 and 30 rows. This must be set before
         // getTableResultset runs the query.
         int startrow = (this.getPage() - 1) * this.getPagesize();
         query.setStartRow(startrow);
         query.setNumRows(this.getPagesize());
      }
// 
// Get the query
//
      maindata = query.getTableResultset();     
// >>>> Post Event
      EventListener.registerPostQueryParent("Benifit",column,datatype);
      // maindata is overwritten with this result as well as returned.
      return maindata;
   }
//=============================================================
// public childquery doSelectChild()
//=============================================================
   public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String childfilter)
   {
      String               sql = "";
      TemplateTable        data = new TemplateTable();
      TemplateQuery        query = new TemplateQuery();

// >>>> Pre Child Event
      EventListener.registerPreQueryChild("Benifit",childname,pid,relfield,column,datatype);
// 
// Generate query 
//
      if (tu.isEmptyValue(childfilter))
      {
         // Query for the childname rows whose relfield equals pid.
         sql = query.makeChildSql(getObject(),childname, relfield, pid, column, datatype);
      }
      else
      {
         sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, childfilter);
      }
      query.setQuery(sql);
// 
// Get the query result
// 
      data = query.getTableResultset();     
      if (ACONST.GENERATE_LOG)
      {
         logger.info(query.getQuery());
      }
// >>>> Post Child Event
      if( data.getRowCount()>0) 
      {
        // Fires only for a non-empty result; the empty table is still returned.
        EventListener.registerPostQueryChild("Benifit",childname,pid,relfield,column,datatype);
      }
      return data;
   }
//=============================================================
// public doDelete
//=============================================================
   public boolean  doDelete(String[] childtabs)
   {
      // An empty removeSql result skips every rule and event and returns false.
      TemplateQuery query = new TemplateQuery();
      String        sql   = query.removeSql("Benifit",this.getParentobjid(),childtabs,groupuser);
      if(!tu.isEmptyValue(sql) )
      {
        // Third argument 2 before the delete statement runs, 1 after it succeeds.
        tu.applyObjectRuleForDelete("Benifit",2,2,getParentobjid());
        EventListener.registerPreDeleteEvent("Benifit",this.getParentobjid());
        query.setQuery(sql);
        if (ACONST.GENERATE_LOG) 
        {
          logger.info(query.getQuery());
        }
        // Zero rows means failure: post steps are skipped and false is returned, after the pre
        // steps already ran.
        if(query.getTableResultset().getRowCount()>0) 
        {
          tu.applyObjectRuleForDelete("Benifit",2,1,getParentobjid());
          EventListener.registerPostDeleteEvent("Benifit",this.getParentobjid());
          return true;
        } 
      }
      return false;
   }
//=============================================================
// public doInsert
//=============================================================
   public boolean  doInsert()
   {
      // Null unless mainxml is non-empty and yields a statement; a null value ends the insert with
      // false.
      String               sql = null;
      String               usql = "";
      TemplateQuery        query = new TemplateQuery();
//
// Main table
//
// ---- Apply main xml
      if (!tu.isEmptyValue(getMainxml()))
      {
        sql     = query.makeBulkSQL(true, getMainxml(), "", getUsername(),getGroupuser());
        // Parsed main rows are read before the same query builds the change-line SQL.
        maindata = query.getTableData();
// ---- Apply main object rule before insert
        tu.applyObjectRule("Benifit",1,2,maindata);
        EventListener.registerPreInsertEvent("Benifit",maindata);
      }
      if (sql == null)
      {
         if (ACONST.GENERATE_LOG) 
         {
           logger.info(" WARNING: Parent record exists! Duplicate record");
         }
         return false;
      }
// ---- Current Transaction
      if (ACONST.GENERATE_LOG) 
      {
        logger.info("parent ObjId=" + query.getObjId());
      }
      // Replaces any caller-set parentobjid with the new parent's ObjId, which the change-line
      // link, BQN copy and MTM relation use.
      setParentobjid(query.getObjId());
//
// BenifitChange - 1TON
//
      if (!tu.isEmptyValue(getBenifitchangexml()))
      {
        // Change-line SQL is appended to the parent SQL with BenifitChange2Benifit as the relation
        // field, forming one batch.
        sql = sql + query.makeBulkSQL(false, getBenifitchangexml(), "BenifitChange2Benifit", getUsername(),getGroupuser());
        benifitchangedata = query.getTableData();
        tu.applyObjectRule("Benifitchange",1,2,benifitchangedata);
        EventListener.registerPreInsertEvent("BenifitChange",benifitchangedata);
        // Queued follow-up statement; it runs only if the main batch reports rows.
        usql = usql + "\n\t\t"+tu.copyParentBQN2Child(getObject(),"BenifitChange","BenifitChange2Benifit",getParentobjid());
      }
//
// Get SQL
//
      sql = sql + "\t\t end;";
      // The batch is set only after every part has been appended and closed.
      query.setQuery(sql);
      if (ACONST.GENERATE_LOG) 
      {
        logger.info(query.getQuery());
      }
// 
// ---- Execute Query
//
      if(query.getTableResultset().getRowCount()>0) {
         // Wraps queued statements in begin ... end; only when there are any; with no change XML,
         // usql stays empty and nothing extra is executed.
         usql = usql.equals("")?"":"\n\t begin"+usql+"\n\t end;";
         if(!usql.equals("")) {
            tu.executeQuery(usql);
         }
// ---- Log results
         if (ACONST.GENERATE_LOG) 
         {
           logger.info(usql);
         }
// ---- Apply Object rules
//
// Main table
//
         tu.applyObjectRule("Benifit",1,1,maindata);
// ---- Apply MTM Relations
         tu.applyMTMRelation("Benifit", "Benifit", this.getParentobjid()); 
         EventListener.registerPostInsertEvent("Benifit",maindata);
//
// BenifitChange - 1TON
//
         tu.applyObjectRule("Benifitchange",1,1,benifitchangedata);
         tu.applyMTMRelation("benifitchange", "Benifit", this.getParentobjid()); 
         EventListener.registerPostInsertEvent("BenifitChange",benifitchangedata);
         return true;
      } else {
         // No rows came back; the pre-insert rules and events have already run by this point.
         return false;
      }
   }
}
