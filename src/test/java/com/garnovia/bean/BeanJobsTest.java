/*
 * Tests the four bean jobs (insert, select, child select and delete) through the QueryEvent
 * interface, each bean built by ServiceHost.createBean from alternating property names and values.
 * The insert helper fails the test at once when doInsert returns false, and hands back the new
 * record's id for later lookups. The select and children helpers pass a datatype array of nulls
 * and an empty filter; tests that need a filter call doSelect or doSelectChild themselves with a
 * bean's named filter string. Only the delete test removes what it inserts, so each search relies
 * on names that the other tests do not match.
 */
package com.garnovia.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.service.app.ServiceHost;
import cms.service.event.QueryEvent;
import cms.service.template.TemplateQuery;
import cms.service.template.TemplateTable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

// The beans' jobs, each bean created as the host creates it: by object name, then its setters.
class BeanJobsTest {

    /**
     * Reads the varargs as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * at properties[i + 1]. The LinkedHashMap keeps the given order, so the setters run in that
     * order; for example, bean("Profile", "parentobjid", id) sets only parentobjid.
     */
    static QueryEvent bean(String object, String... properties) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < properties.length; i += 2) map.put(properties[i], properties[i + 1]);
        return ServiceHost.createBean(object, map);
    }

    /**
     * The returned id is read through the bean's getParentobjid after the insert, so it is only
     * meaningful once doInsert has returned true.
     */
    static String insert(String object, String... properties) throws Exception {
        QueryEvent bean = bean(object, properties);
        assertTrue(bean.doInsert(), object + " not inserted");
        return ServiceHost.parentObjId(bean);
    }

    static TemplateTable select(QueryEvent bean, String... columns) {
        return bean.doSelect(columns, new String[columns.length], "");
    }

    /**
     * The parent bean gets no properties; the rows come back because their relfield column equals
     * pid.
     */
    static TemplateTable children(String object, String child, String relfield, String pid, String... columns) throws Exception {
        return bean(object).doSelectChild(child, relfield, pid, columns, new String[columns.length], "");
    }

    @Test
    void insertWritesTheRecordAndItsChildrenWithTheParentsBqn() throws Exception {
        // The BQN is given only in the main row, and username and groupuser are bean properties
        // rather than XML columns.
        String id = insert("Profile", "mainxml", "<Profile><row><Name>Ann</Name><BQN>HR</BQN></row></Profile>",
                           "adduserxml", "<AddUser><row><Name>ann1</Name></row><row><Name>ann2</Name></row></AddUser>",
                           "experiencexml", "<Experience><row><Name>welder</Name></row></Experience>",
                           "username", "ann", "groupuser", "hr");
        // The new ObjId is expected as 32 lowercase hex digits.
        assertTrue(id.matches("[0-9a-f]{32}"));
        TemplateTable parent = select(bean("Profile", "parentobjid", id), "Name", "UserName", "GroupUser");
        assertEquals("Ann|ann|hr", row(parent, 0, "Name", "UserName", "GroupUser"));
        // Each AddUser row is expected to hold the parent's id in AddUser2Profile and the parent's
        // BQN, though the child XML gave neither.
        TemplateTable users = children("Profile", "AddUser", "AddUser2Profile", id, "Name", "BQN", "AddUser2Profile");
        assertEquals(2, users.getRowCount());
        assertEquals("ann1|HR|" + id, row(users, 0, "Name", "BQN", "AddUser2Profile"));
        assertEquals("ann2|HR|" + id, row(users, 1, "Name", "BQN", "AddUser2Profile"));
        TemplateTable experience = children("Profile", "Experience", "Experience2Profile", id, "Name", "BQN");
        assertEquals("welder|HR", row(experience, 0, "Name", "BQN"));

        // " ann " differs from the stored "Ann" only by case and spaces, and it is refused as a
        // duplicate; an empty mainxml is refused too.
        assertFalse(bean("Profile", "mainxml", "<Profile><row><Name> ann </Name></row></Profile>").doInsert());
        assertFalse(bean("Profile", "mainxml", "").doInsert());
    }

    @Test
    void insertIsRefusedWholeWhenTheXmlCannotBeReadOrAChildRowFails() throws Exception {
        // The root element is never closed, so the XML cannot be parsed.
        assertFalse(bean("Profile", "mainxml", "<Profile><row><Name>Broken</Name></row>").doInsert());
        QueryEvent profile = bean("Profile", "mainxml", "<Profile><row><Name>Bob</Name></row></Profile>",
                                  "adduserxml", "<AddUser><row><NoSuchColumn>x</NoSuchColumn></row></AddUser>");
        // The child row names a column that AddUser lacks.
        assertFalse(profile.doInsert());
        // No Bob row is found afterwards, so the parent row was not kept either: the insert is all
        // or nothing.
        assertEquals(0, select(bean("Profile", "searchdata", "Name|=|Bob"), "Name").getRowCount());
    }

    @Test
    void aDuplicateNameCountsOnlyUnderTheSameRelation() throws Exception {
        String xml = "<Maincode><row><Name>Dig</Name><MainCode2ProjectCode>%s</MainCode2ProjectCode></row></Maincode>";
        // The same Name goes in twice under different MainCode2ProjectCode values; the third
        // insert repeats both Name and relation and is refused.
        insert("Maincode", "mainxml", String.format(xml, "P1"));
        insert("Maincode", "mainxml", String.format(xml, "P2"));
        assertFalse(bean("Maincode", "mainxml", String.format(xml, "P1")).doInsert());
    }

    @Test
    void insertCopiesTheParentsFieldsIntoTheChild() throws Exception {
        String id = insert("Jobmaster", "mainxml", "<Jobmaster><row><Name>Frame</Name><projectcode>PC</projectcode>"
                                                   + "<mainjobcode>MJ</mainjobcode><subjobcode>SJ</subjobcode>"
                                                   + "<mainoffsettime>3</mainoffsettime><suboffsettime>4</suboffsettime></row></Jobmaster>",
                           "joblistxml", "<JobList><row><Name>weld</Name></row></JobList>");
        String[] fields = {"projectcode", "mainjobcode", "subjobcode", "mainoffsettime", "suboffsettime"};
        TemplateTable list = children("Jobmaster", "JobList", "JobList2JobMaster", id, fields);
        // The child XML gave only a Name, so these five values can only have come from the
        // Jobmaster row.
        assertEquals("PC|MJ|SJ|3|4", row(list, 0, fields));
    }

    @Test
    void selectFindsByIdBySearchAndByPage() throws Exception {
        String first = insert("Currency", "mainxml", "<Currency><row><Name>Euro</Name></row></Currency>");
        insert("Currency", "mainxml", "<Currency><row><Name>Eurodollar</Name></row></Currency>");
        insert("Currency", "mainxml", "<Currency><row><Name>Yen</Name></row></Currency>");

        // Setting parentobjid selects the single record whose ObjId it names.
        TemplateTable byId = select(bean("Currency", "parentobjid", first), "ObjId", "Name");
        assertEquals(first + "|Euro", row(byId, 0, "ObjId", "Name"));
        assertEquals(1, byId.getRowCount());
        // The like match ignores case: eu% finds Euro and Eurodollar but not Yen.
        assertEquals(2, select(bean("Currency", "searchdata", "Name|like|eu%"), "Name").getRowCount());
        // Two triples are both applied, so only the exact Euro row remains.
        TemplateTable exact = select(bean("Currency", "searchdata", "Name|like|eu%|Name|=|Euro"), "Name");
        assertEquals("Euro", row(exact, 0, "Name"));
        assertEquals(1, exact.getRowCount());
        // In Name order the matches are Euro and then Eurodollar, so page 2 with a page size of 1
        // holds only Eurodollar.
        TemplateTable page = select(bean("Currency", "searchdata", "Name|like|eu%", "page", "2", "pagesize", "1"), "Name");
        assertEquals("Eurodollar", row(page, 0, "Name"));
        assertEquals(1, page.getRowCount());

        // An operator outside the accepted set, and a field that is not a plain name, both give no
        // rows rather than an error.
        assertEquals(0, select(bean("Currency", "searchdata", "Name|contains|Euro"), "Name").getRowCount());
        assertEquals(0, select(bean("Currency", "searchdata", "Name or 1=1|=|x"), "Name").getRowCount());
    }

    @Test
    void anObjectFilterOuterJoinKeepsTheRecordWithoutItsJoinedRow() throws Exception {
        String bare = insert("Balancesheet", "mainxml", "<Balancesheet><row><Name>FY25</Name></row></Balancesheet>");
        String full = insert("Balancesheet", "mainxml", "<Balancesheet><row><Name>FY26</Name></row></Balancesheet>");
        insert("Netasset", "mainxml", "<Netasset><row><Name>FY26 assets</Name><NetAsset2BalanceSheet>" + full
                                      + "</NetAsset2BalanceSheet><netasset>100</netasset><totalasset>250</totalasset></row></Netasset>");
        QueryEvent sheets = bean("Balancesheet", "searchdata", "Name|like|FY2%");
        // The Balancesheet filter adds the NetAsset and TotalAsset columns from a joined Netasset
        // row.
        TemplateTable found = sheets.doSelect(new String[] {"ObjId"}, new String[1], ServiceHost.filter(sheets, "Balancesheet"));
        assertEquals(2, found.getRowCount());
        // FY25 has no Netasset row but is still returned, with both joined columns empty.
        assertEquals(bare + "||", row(found, 0, "ObjId", "NetAsset", "TotalAsset"));
        assertEquals(full + "|100|250", row(found, 1, "ObjId", "NetAsset", "TotalAsset"));

        String leave = "<Earnedvacation><row><Name>%s</Name><yearcode>2026</yearcode><vacationcode>AL</vacationcode></row></Earnedvacation>";
        String untotalled = insert("Earnedvacation", "mainxml", String.format(leave, "Leave A"));
        String totalled = insert("Earnedvacation", "mainxml", String.format(leave, "Leave B"));
        TemplateQuery total = new TemplateQuery();
        // With isparent true the text starts with begin, and the appended " end;" closes the
        // block, so getTableResultset runs the statements together and reports the changed rows.
        total.setQuery(total.makeBulkSQL(true, "<vacationtotal><row><totaldays>20</totaldays><yearcode>2026</yearcode><vacationcode>AL</vacationcode>"
                                               + "<vacationtotal2earnedvacation>" + totalled + "</vacationtotal2earnedvacation></row></vacationtotal>", "", "", "") + " end;");
        assertEquals(1, total.getTableResultset().getRowCount());
        QueryEvent earned = bean("Earnedvacation", "searchdata", "Name|like|Leave%");
        TemplateTable kept = earned.doSelect(new String[] {"ObjId"}, new String[1], ServiceHost.filter(earned, "Earnedvacation"));
        assertEquals(2, kept.getRowCount());
        // The leave row with no vacationtotal row is kept, with an empty TotalDays.
        assertEquals(untotalled + "|", row(kept, 0, "ObjId", "TotalDays"));
        assertEquals(totalled + "|20", row(kept, 1, "ObjId", "TotalDays"));
    }

    @Test
    void childrenAreThoseOfTheGivenParentWithTheFiltersColumns() throws Exception {
        // The projectxml row fixes the ObjId PRJ1, and both JobList child rows below point to it
        // through joblist2project.
        insert("Phase", "mainxml", "<Phase><row><Name>Phase one</Name></row></Phase>",
               "projectxml", "<Project><row><ObjId>PRJ1</ObjId><Name>Bridge</Name><title>Bridge works</title></row></Project>");
        String child = "<JobList><row><Name>%s</Name><joblist2project>PRJ1</joblist2project></row></JobList>";
        String mine = insert("Jobmaster", "mainxml", "<Jobmaster><row><Name>Deck</Name></row></Jobmaster>",
                             "joblistxml", String.format(child, "pour"));
        // This second Jobmaster's child "drill" must not appear among the children of mine.
        insert("Jobmaster", "mainxml", "<Jobmaster><row><Name>Piers</Name></row></Jobmaster>", "joblistxml", String.format(child, "drill"));

        TemplateTable plain = children("Jobmaster", "JobList", "JobList2JobMaster", mine, "Name");
        assertEquals("pour", row(plain, 0, "Name"));
        assertEquals(1, plain.getRowCount());
        QueryEvent jobmaster = bean("Jobmaster");
        // The Joblist filter adds the Title column of the project that each JobList row points to.
        TemplateTable titled = jobmaster.doSelectChild("JobList", "JobList2JobMaster", mine, new String[] {"Name"}, new String[1],
                                                       ServiceHost.filter(jobmaster, "Joblist"));
        assertEquals("pour|Bridge works", row(titled, 0, "Name", "Title"));
        assertEquals(1, titled.getRowCount());
    }

    @Test
    void deleteRemovesTheRecordAndItsChildrenOnlyForItsGroup() throws Exception {
        String id = insert("Profile", "mainxml", "<Profile><row><Name>Cy</Name></row></Profile>",
                           "adduserxml", "<AddUser><row><Name>cy1</Name></row></AddUser>", "groupuser", "hr");
        String[] tabs = {"AddUser"};
        // The wrong group is refused, and a bean with no parentobjid is refused as well; the
        // checks below show that both the record and its child survive.
        assertFalse(bean("Profile", "parentobjid", id, "groupuser", "sales").doDelete(tabs));
        assertFalse(bean("Profile", "groupuser", "hr").doDelete(tabs));
        assertEquals(1, select(bean("Profile", "parentobjid", id), "Name").getRowCount());
        assertEquals(1, children("Profile", "AddUser", "AddUser2Profile", id, "Name").getRowCount());

        // With the matching group the record and its AddUser children are removed together.
        assertTrue(bean("Profile", "parentobjid", id, "groupuser", "hr").doDelete(tabs));
        assertEquals(0, select(bean("Profile", "parentobjid", id), "Name").getRowCount());
        assertEquals(0, children("Profile", "AddUser", "AddUser2Profile", id, "Name").getRowCount());
        // Deleting an id that is already gone returns false.
        assertFalse(bean("Profile", "parentobjid", id).doDelete(tabs));
    }

    // the row's values of the columns, joined by |
    static String row(TemplateTable table, int row, String... columns) {
        String[] values = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String value = table.getFieldValue(columns[i], row);
            // A null value becomes an empty string, so a missing joined value shows as nothing
            // between two pipes, as in bare + "||".
            values[i] = value == null ? "" : value;
        }
        return String.join("|", values);
    }
}
