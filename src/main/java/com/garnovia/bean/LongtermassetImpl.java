/*
 * Runs paged selects, child selects, deletes and inserts for Longtermasset records, each call
 * using a fresh TemplateQuery and wrapping the database step in EventListener pre and post
 * notifications. Insert and delete also apply TemplateUtility object rules. Callers set state
 * through the setters first: object is passed to every query builder, parentobjid picks one record
 * or, when empty, lets searchdata drive a search, and mainxml carries insert data. doSelect and
 * doInsert both replace maindata, and doInsert overwrites parentobjid with the new ObjId, so later
 * calls on the same instance target that record.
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

public class LongtermassetImpl implements QueryEvent{

     protected static Log logger = LogFactory.getLog(LongtermassetImpl.class);
     protected static ApplicationConstants ACONST=new ApplicationConstants();
     protected static TemplateUtility tu = new TemplateUtility ();
     /**
      * Holds the latest result. doSelect fills it with the fetched rows, and doInsert fills it
      * with the parsed insert data that its object rules and events receive.
      */
     protected TemplateTable maindata=new TemplateTable();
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
      * One-based page number. The default 0, or any negative value, makes doSelect set no start
      * row or row count.
      */
     protected int page;
     protected String mainxml;
     public String LongtermassetFilter="";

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

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setMainxml(String mainxml) {
        this.mainxml = mainxml;
    }

    public String getMainxml() {
        return mainxml;
    }

    public void setGroupuser(String groupuser) {
        this.groupuser = groupuser;
    }

    public String getGroupuser() {
        return groupuser;
    }

    public void setSearchdata(String searchdata) {
        this.searchdata = searchdata;
    }

    public String getSearchdata() {
        return searchdata;
    }

    public void setParentobjid(String parentobjid) {
        this.parentobjid = parentobjid;
    }

    public String getParentobjid() {
        return parentobjid;
    }


      /**
       * Picks one of four builders from two tests. Without a parentfilter, a non-empty parentobjid
       * gives an ObjId = parentobjid lookup, and an empty one gives a search from searchdata. With
       * a parentfilter, the same two cases use the object-filter builders. Their return values are
       * ignored, and getQuery and getTableResultset read the query back from templatequery. The
       * post-query event fires after the fetch whatever the row count.
       */
      @SuppressWarnings("unchecked")
    public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter){
      String sql="";
      TemplateQuery templatequery=new TemplateQuery();

      EventListener.registerPreQueryParent("Longtermasset", column, datatype);
         //set the user to TemplateQuery userobj
      templatequery.setUserName(getUsername());

      if(tu.isEmptyValue(parentfilter)){
         if(!tu.isEmptyValue(getParentobjid()))

             templatequery.makeTableSelect(getObject(),"ObjId", "=" ,getParentobjid(), column, datatype);
            else{
                 //TODO: WRITE SEARCH FILTER CLAUSE HERE !!!
                       templatequery.makeSQL(getObject(), templatequery.getArrayData(getSearchdata()), column, datatype);
             }
      }else{

          if(!tu.isEmptyValue(getParentobjid()))

                   templatequery.makeTableSelectObjectFilter(getObject(),"ObjId", "=" ,getParentobjid(), column, datatype, parentfilter);
        else
               templatequery.makeObjectFilterSQL(getObject(), templatequery.getArrayData(getSearchdata()),column,datatype,parentfilter);

      }

      if(ACONST.GENERATE_LOG)
               logger.info(templatequery.getQuery());

      // Converts the page to a zero-based start row. For example, page 3 with size 30 gives
      // startrow 60 and 30 rows. Both values must be set before getTableResultset runs.
      if(getPage() >0){
         int startrow=(getPage()-1)* getPagesize();
         templatequery.setStartRow(startrow);
         templatequery.setNumRows(getPagesize());
      }
      maindata=templatequery.getTableResultset();

      EventListener.registerPostQueryParent("Longtermasset", column, datatype);
      return maindata;
}

     /**
      * Unlike doSelect, the built SQL is set explicitly with setQuery, no paging applies, and
      * maindata is left untouched. The query is logged only after it has run, and the post-query
      * event fires only when at least one row comes back.
      */
     public TemplateTable doSelectChild(String childname, String relfield,String pid, String[] column, String[] datatype, String childfilter){
         String sql="";
         TemplateTable data=new TemplateTable();
         TemplateQuery templatequery =new TemplateQuery();

         EventListener.registerPreQueryChild("Longtermasset", childname,  pid, relfield, column, datatype);
         if(tu.isEmptyValue(childfilter)){
                sql=templatequery.makeChildSql(getObject(),childname,relfield, pid,column, datatype);

          }else{
              sql=templatequery.makeChildObjectFilterSql(getObject(),childname,relfield, pid, column, datatype, childfilter);
          }
          templatequery.setQuery(sql);
          data=templatequery.getTableResultset();

          if(ACONST.GENERATE_LOG)
                logger.info(templatequery.getQuery());

          if(data.getRowCount()>0){
            EventListener.registerPostQueryChild("Longtermasset", childname, pid, relfield, column, datatype);
          }
    return data;
  }

      /**
       * removeSql builds the statement from parentobjid, childtabs and groupuser. An empty
       * statement returns false before any rule or event runs. The post-delete rule and event run,
       * and true is returned, only if the executed query yields at least one row.
       */
      public boolean doDelete(String[] childtabs){
           TemplateQuery templatequery =new TemplateQuery();
           String sql=templatequery.removeSql("Longtermasset", getParentobjid(), childtabs, groupuser);

           if(!tu.isEmptyValue(sql)){
               //FOR EVENT PROCESSING
               //Apply Object rule for delete event and object number
               tu.applyObjectRuleForDelete("Longtermasset", ACONST.ACT_DELETE,ACONST.EVT_PRE, getParentobjid());

               EventListener.registerPreDeleteEvent("Longtermasset", getParentobjid());

               templatequery.setQuery(sql);

               if(ACONST.GENERATE_LOG)
                  logger.info(templatequery.getQuery());

               if(templatequery.getTableResultset().getRowCount() > 0){

                  //Apply Object rule for delete event and object number
                  tu.applyObjectRuleForDelete("Longtermasset", ACONST.ACT_DELETE,ACONST.EVT_POST, getParentobjid());

                  EventListener.registerPostDeleteEvent("Longtermasset", getParentobjid());

                       return true;
               }
           }
           return false;
    }

     /**
      * A null statement returns false with the duplicate warning. This also happens when mainxml
      * is empty, because sql keeps its initial null and no pre rule or event runs.
      */
     public boolean doInsert(){
       String sql=null;
       String usql="";
       TemplateQuery templatequery =new TemplateQuery();

       if(!tu.isEmptyValue(getMainxml())){

           sql=templatequery.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
           maindata=templatequery.getTableData();

           //Parent Object PRE Rule handling
           tu.applyObjectRule("Longtermasset", ACONST.ACT_INSERT,ACONST.EVT_PRE, maindata);

           EventListener.registerPreInsertEvent("Longtermasset", maindata);
      }

       if(sql==null){
           if(ACONST.GENERATE_LOG)
              logger.info(" WARNING: Parent record exists! Duplicate record");
           return false;
       }

       if(ACONST.GENERATE_LOG)
           logger.info("parent ObjId="+templatequery.getObjId());

       // This must precede applyMTMRelation below, which reads parentobjid.
       setParentobjid(templatequery.getObjId());

       sql+="\t\t end;";
       templatequery.setQuery(sql);

       if(ACONST.GENERATE_LOG)
          logger.info(templatequery.getQuery());

       // Only a non-empty result runs the post rule, the relations and the post event, in that
       // order.
       if(templatequery.getTableResultset().getRowCount() > 0) {
          if(usql.equals(""))
              usql="";
          else
             usql = "\n\t begin"+usql+"\n\t end;";
         if(!usql.equals(""))
             tu.executeQuery(usql);

        if(ACONST.GENERATE_LOG)
            logger.info(usql);

         //Parent Object POST Rule handling
          tu.applyObjectRule("Longtermasset", ACONST.ACT_INSERT, ACONST.EVT_POST, maindata);

          //SET MTM relations
          tu.applyMTMRelation("Longtermasset","Longtermasset",getParentobjid());

          EventListener.registerPostInsertEvent("Longtermasset", maindata);
          return true;
       }
       return false;
       }

}
