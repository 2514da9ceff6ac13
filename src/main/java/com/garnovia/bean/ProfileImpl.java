/*
 * Builds, runs and logs SQL through TemplateQuery for a Profile record and its five child record
 * sets: add-user, assistance, profile-setting, experience and subscription. Callers first fill the
 * instance through its setters (object, username, groupuser, parentobjid, searchdata, page and the
 * XML payloads), then call doSelect, doSelectChild, doDelete or doInsert, each of which makes its
 * own TemplateQuery. EventListener hooks fire around each operation, and doDelete and doInsert
 * also call TemplateUtility object rules before and after the SQL runs. doInsert joins parent and
 * child SQL into one batch, and only after that batch returns rows does it run a second batch
 * built by copyParentBQN2Child.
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

public class ProfileImpl implements QueryEvent {

    /**
     * The logger, constants and utility are static, so every instance shares them;
     * ACONST.GENERATE_LOG decides whether queries are logged at all.
     */
    protected static Log logger = LogFactory.getLog( ProfileImpl.class);
    protected static ApplicationConstants ACONST = new ApplicationConstants();
    protected static TemplateUtility tu = new TemplateUtility();

    /**
     * Holds the last result of doSelect, or the parent rows parsed by doInsert, which are later
     * handed to the post-insert rule and event.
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
     * Used only when page is greater than zero; otherwise doSelect fetches without a row window.
     */
    protected int pagesize = 30;
    /**
     * Defaults to 0, which doSelect treats as no paging; pages are counted from 1.
     */
    protected int page;

    /**
     * Parent payload for doInsert; when it is empty, doInsert builds nothing and returns false
     * before any child payload is used.
     */
    protected String mainxml;

    /**
     * Each xml field below feeds one child block in doInsert, which is skipped when that field is
     * empty.
     */
    protected String adduserxml;
    protected String adduserdeleteid;

    protected String assistancexml;
    protected String assistancedeleteid;

    protected String profilesettingxml;
    protected String profilesettingdeleteid;

    protected String experiencexml;
    protected String experiencedeleteid;

    protected String subscriptionxml;
    protected String subscriptiondeleteid;

    /**
     * Filled by doInsert from query.getTableData right after that child's makeBulkSQL call;
     * children with no XML keep their earlier contents, yet are still passed to the post-insert
     * rules and events.
     */
    protected TemplateTable adduserdata = new TemplateTable();
    protected TemplateTable assistancedata = new TemplateTable();
    protected TemplateTable profilesettingdata = new TemplateTable();
    protected TemplateTable experiencedata = new TemplateTable();
    protected TemplateTable subscriptiondata = new TemplateTable();

    public String ProfileFilter = "";
    public String AdduserFilter = "";
    public String AssistanceFilter = "";
    public String ProfilesettingFilter = "";
    public String ExperienceFilter = "";
    public String SubscriptionFilter = "";

    public void setObject(String object){this.object=object;}

    public String getObject(){return this.object;}

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getFilters(){return this.filters;}

    public void setBqn(String bqn){
        this.bqn=bqn;
    }

    public String getBqn(){return bqn;}

    public void setClientip(String ip){clientip=ip;}

    public String getClientip(){return clientip;}

    public void setPagesize(int pagesize) {
        this.pagesize=pagesize;
    }

    public int getPagesize() {return pagesize;}

    public void setPage(int page) {this.page=page;}

    public int getPage() {return this.page;}

    public void setToken(String token){this.token=token;};

    public String getToken(){return this.token;}

    public void setUsername(String username) {
        this.username=username;
    }

    public String getUsername() {
        return this.username;
    }

    public void setMainxml(String mainxml) {this.mainxml=mainxml;}

    public String getMainxml(){return this.mainxml;}

    public void setGroupuser(String g){groupuser=g;};

    public String getGroupuser(){return groupuser;}

    public void setSearchdata(String searchdata){this.searchdata=searchdata;}

    public String getSearchdata(){return this.searchdata;}



    public void setParentobjid(String id){this.parentobjid=id;}

    public String getParentobjid(){return parentobjid;}
    
    public String getAdduserxml(){
        return this.adduserxml;
    }
    
    public void setAdduserxml(String adduserxml){
        this.adduserxml=adduserxml;
    }
    
    public String getAdduserdeleteid(){
        return this.adduserdeleteid;
    }
    
    public void setAdduserdeleteid(String adduserdeleteid){
        this.adduserdeleteid=adduserdeleteid;
    }

    
    public String getAssistancexml(){
        return this.assistancexml;
    }
    
    public void setAssistancexml(String assistancexml){
        this.assistancexml=assistancexml;
    }
    
    public String getAssistancedeleteid(){
        return this.assistancedeleteid;
    }
    
    public void setAssistancedeleteid(String assistancedeleteid){
        this.assistancedeleteid=assistancedeleteid;
    }

    
    public String getProfilesettingxml(){
        return this.profilesettingxml;
    }
    
    public void setProfilesettingxml(String profilesettingxml){
        this.profilesettingxml=profilesettingxml;
    }
    
    public String getProfilesettingdeleteid(){
        return this.profilesettingdeleteid;
    }
    
    public void setProfilesettingdeleteid(String profilesettingdeleteid){
        this.profilesettingdeleteid=profilesettingdeleteid;
    }

    
    public String getExperiencexml(){
        return this.experiencexml;
    }
    
    public void setExperiencexml(String experiencexml){
        this.experiencexml=experiencexml;
    }
    
    public String getExperiencedeleteid(){
        return this.experiencedeleteid;
    }
    
    public void setExperiencedeleteid(String experiencedeleteid){
        this.experiencedeleteid=experiencedeleteid;
    }

    
    public String getSubscriptionxml(){
        return this.subscriptionxml;
    }
    
    public void setSubscriptionxml(String subscriptionxml){
        this.subscriptionxml=subscriptionxml;
    }
    
    public String getSubscriptiondeleteid(){
        return this.subscriptiondeleteid;
    }
    
    public void setSubscriptiondeleteid(String subscriptiondeleteid){
        this.subscriptiondeleteid=subscriptiondeleteid;
    }
    //====== select ==========

    public TemplateTable doSelect(String[] column, String[] datatype,String parentfilter) {
        String sql = "";

        // Chooses one of four builders: without parentfilter it selects by ObjId equal to
        // parentobjid, or else from searchdata parsed by getArrayData; with parentfilter it uses
        // the matching object-filter variants. A parentobjid therefore takes precedence over
        // searchdata.
        TemplateQuery query = new TemplateQuery();
        EventListener.registerPreQueryParent("Profile", column, datatype);

        // The user name is set before the builder runs, so whatever the builder does with it is
        // already in place.
        query.setUserName(getUsername());
        if (tu.isEmptyValue(parentfilter)){
            if (!tu.isEmptyValue(getParentobjid()))
                query.makeTableSelect(getObject(), "ObjId","=", getParentobjid(), column, datatype);
            else
               query.makeSQL( getObject(), query.getArrayData(getSearchdata()),column, datatype);

        }else{
            if (!tu.isEmptyValue(getParentobjid()))
                query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
            else
                query.makeObjectFilterSQL( getObject(), query.getArrayData(getSearchdata()),column, datatype, parentfilter);
        }
        // Logged before the row window is set, so the logged text carries no paging.
        if ( ACONST.GENERATE_LOG)  logger.info(query.getQuery());

        // Example: page 3 with pagesize 30 gives startrow (3-1)*30 = 60 and asks for 30 rows; page
        // 0 or below leaves start and count unset.
        if (getPage()>0){
            int startrow = (getPage()-1)*getPagesize();
            query.setStartRow(startrow);
            query.setNumRows(getPagesize());
        }

        // Overwrites maindata, so a later doInsert on the same instance starts from this result
        // unless mainxml replaces it.
        maindata = query.getTableResultset();

        // Fires even when the result is empty, unlike the child post-query event.
        EventListener.registerPostQueryParent("Profile", column, datatype);

        return maindata;
    }

    /**
     * Builds SQL for childname rows tied to parent id pid through relfield, and adds the
     * object-filter variant only when filter is non-empty.
     */
    public TemplateTable doSelectChild(String childname, String relfield, String pid,String[] column, String[] datatype,String filter){
        String sql = "";
        TemplateTable data = new TemplateTable();

        TemplateQuery query = new TemplateQuery();
        EventListener.registerPreQueryChild("Profile", childname, pid, relfield, column, datatype);
        if (tu.isEmptyValue(filter))
            sql = query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
        else
            sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype,filter);
        // The builder's SQL is set on the query before getTableResultset runs it.
        query.setQuery(sql);
        data = query.getTableResultset();
        if ( ACONST.GENERATE_LOG)  logger.info(query.getQuery());

        // The post-query child event fires only when at least one row came back.
        if (data.getRowCount()>0)
            EventListener.registerPostQueryChild("Profile", childname, pid, relfield, column, datatype);
        return data;
    }
    
    /**
     * Gets delete SQL for the current parentobjid, with dependentTabs and groupuser passed
     * through; an empty result means nothing runs, no rules or events fire, and the method returns
     * false.
     */
    public boolean doDelete(String[] dependentTabs){
        TemplateQuery query = new TemplateQuery();
        String result = query.removeSql("Profile",getParentobjid(),dependentTabs,groupuser);
        if (!tu.isEmptyValue(result)){
            // Runs the object rule with codes 2 and 2 before the delete; after a successful delete
            // the same rule runs with 2 and 1.
            tu.applyObjectRuleForDelete("Profile",
                                2,
                                2,
                                getParentobjid() );
            EventListener.registerPreDeleteEvent("Profile",getParentobjid());
            query.setQuery(result);
            if (ACONST.GENERATE_LOG) logger.info(query.getQuery());
            // Success is judged only by the resultset having at least one row; with zero rows the
            // pre-delete rule and event have fired but the post ones do not.
            if (query.getTableResultset().getRowCount() > 0 ){
                tu.applyObjectRuleForDelete("Profile",
                                2,
                                1,
                                getParentobjid() );
                EventListener.registerPostDeleteEvent("Profile",getParentobjid());
                return true;
            }
            else return false;
        }else return false;
    }
    
    /**
     * Builds one SQL batch: the parent rows first, then each child whose XML is set, each linked
     * through its "X2Profile" name. The flag true marks the parent call and false marks child
     * calls.
     */
    public boolean doInsert( ) {
        String sql = null;
        String usql="";
        TemplateQuery query = new TemplateQuery();
        //main entity to insert
        if (!tu.isEmptyValue(getMainxml() )){
            sql = query.makeBulkSQL(true, getMainxml(), "", getUsername(), getGroupuser());
            maindata = query.getTableData();
            tu.applyObjectRule("Profile", 1, 2, maindata);
            EventListener.registerPreInsertEvent("Profile", maindata );
        }
        // sql stays null when mainxml is empty, and also when makeBulkSQL returns null, which the
        // log reports as an existing parent.
        if (sql==null) {
            if (ACONST.GENERATE_LOG) logger.info(" WARNING: Parent record exists! Duplicate record");
            return false;
        }
        if (ACONST.GENERATE_LOG) logger.info("parent ObjId=" + query.getObjId() );
        // The ObjId produced for the parent must be stored before the child blocks, because
        // copyParentBQN2Child and the post-insert relations all read getParentobjid.
        setParentobjid(query.getObjId());

        //adduser insert at create time
        if (!tu.isEmptyValue(getAdduserxml())){
            // getTableData is read right after each makeBulkSQL call, since the next call changes
            // what it returns.
            sql = sql + query.makeBulkSQL(false, getAdduserxml(), "AddUser2Profile", getUsername(), getGroupuser());
            adduserdata = query.getTableData();
            tu.applyObjectRule("Adduser", 1, 2, adduserdata);
            EventListener.registerPreInsertEvent("AddUser", adduserdata );
            // Statements collected here run only after the main batch succeeds, each on a new line
            // with two tabs.
            usql = usql + "\n\t\t"+tu.copyParentBQN2Child(getObject(),"AddUser","AddUser2Profile",getParentobjid());
        }
        //assistance insert at create time
        if (!tu.isEmptyValue(getAssistancexml())){
            sql = sql + query.makeBulkSQL(false, getAssistancexml(), "Assistance2Profile", getUsername(), getGroupuser());
            assistancedata = query.getTableData();
            tu.applyObjectRule("Assistance", 1, 2, assistancedata);
            EventListener.registerPreInsertEvent("Assistance", assistancedata );
            usql = usql + "\n\t\t"+tu.copyParentBQN2Child(getObject(),"Assistance","Assistance2Profile",getParentobjid());
        }
        //profilesetting insert at create time
        if (!tu.isEmptyValue(getProfilesettingxml())){
            sql = sql + query.makeBulkSQL(false, getProfilesettingxml(), "ProfileSetting2Profile", getUsername(), getGroupuser());
            profilesettingdata = query.getTableData();
            tu.applyObjectRule("Profilesetting", 1, 2, profilesettingdata);
            EventListener.registerPreInsertEvent("ProfileSetting", profilesettingdata );
            usql = usql + "\n\t\t"+tu.copyParentBQN2Child(getObject(),"ProfileSetting","ProfileSetting2Profile",getParentobjid());
        }
        //experience insert at create time
        if (!tu.isEmptyValue(getExperiencexml())){
            sql = sql + query.makeBulkSQL(false, getExperiencexml(), "Experience2Profile", getUsername(), getGroupuser());
            experiencedata = query.getTableData();
            tu.applyObjectRule("Experience", 1, 2, experiencedata);
            EventListener.registerPreInsertEvent("Experience", experiencedata );
            usql = usql + "\n\t\t"+tu.copyParentBQN2Child(getObject(),"Experience","Experience2Profile",getParentobjid());
        }
        //subscription insert at create time
        if (!tu.isEmptyValue(getSubscriptionxml())){
            sql = sql + query.makeBulkSQL(false, getSubscriptionxml(), "Subscription2Profile", getUsername(), getGroupuser());
            subscriptiondata = query.getTableData();
            tu.applyObjectRule("Subscription", 1, 2, subscriptiondata);
            EventListener.registerPreInsertEvent("Subscription", subscriptiondata );
            usql = usql + "\n\t\t"+tu.copyParentBQN2Child(getObject(),"Subscription","Subscription2Profile",getParentobjid());
        }
        // Adds the closing terminator to the joined parent and child SQL before it is run as one
        // query.
        sql = sql + "\t\t end;";
        query.setQuery(sql);
        if ( ACONST.GENERATE_LOG)  logger.info(query.getQuery());
        // The child-copy batch, the post rules and the events run only when the main batch returns
        // rows; otherwise the method returns false after only the pre-insert rules and events.
        if (query.getTableResultset().getRowCount()>0){
                // Wraps the collected statements in begin/end only when at least one child was
                // given; for example, two children give "\n\t begin\n\t\t<a>\n\t\t<b>\n\t end;",
                // and with none nothing is executed.
                usql = (usql.equals(""))?"":"\n\t begin"+usql+"\n\t end;";
                if(!usql.equals("")) tu.executeQuery(usql);
                if ( ACONST.GENERATE_LOG)  logger.info(usql);
                // Post-insert rules, many-to-many relations and events run for the parent and then
                // for each child in a fixed order, including children that had no XML in this
                // call.
                tu.applyObjectRule("Profile", 1, 1, maindata);
                tu.applyMTMRelation("Profile", "Profile", getParentobjid());
                EventListener.registerPostInsertEvent("Profile", maindata);
                tu.applyObjectRule("Adduser", 1, 1, adduserdata);
                tu.applyMTMRelation("adduser", "Profile", getParentobjid());
                EventListener.registerPostInsertEvent("AddUser", adduserdata);
                tu.applyObjectRule("Assistance", 1, 1, assistancedata);
                tu.applyMTMRelation("assistance", "Profile", getParentobjid());
                EventListener.registerPostInsertEvent("Assistance", assistancedata);
                tu.applyObjectRule("Profilesetting", 1, 1, profilesettingdata);
                tu.applyMTMRelation("profilesetting", "Profile", getParentobjid());
                EventListener.registerPostInsertEvent("ProfileSetting", profilesettingdata);
                tu.applyObjectRule("Experience", 1, 1, experiencedata);
                tu.applyMTMRelation("experience", "Profile", getParentobjid());
                EventListener.registerPostInsertEvent("Experience", experiencedata);
                tu.applyObjectRule("Subscription", 1, 1, subscriptiondata);
                tu.applyMTMRelation("subscription", "Profile", getParentobjid());
                EventListener.registerPostInsertEvent("Subscription", subscriptiondata);
                return true;
        }
        return false;
    }

}
