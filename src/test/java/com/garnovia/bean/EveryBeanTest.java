/*
 * For every bean class in the bean source folder, inserts a record named "every <object>" under
 * group "all", finds it again by an exact Name search, deletes it by its id and checks that it is
 * gone. Failing objects are collected instead of stopping the loop, so one run names all of them.
 */
package com.garnovia.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.service.event.QueryEvent;
import cms.service.template.TemplateTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

// Every bean inserts one record, finds it by searchdata and deletes it: its object, rules and SQL meet.
class EveryBeanTest {

    @Test
    void everyBeanInsertsFindsAndDeletesItsRecord() throws Exception {
        // The path is resolved against the working directory; if the folder is missing, list
        // returns null and Arrays.sort throws.
        String[] files = new File("src/main/java/com/garnovia/bean").list((dir, name) -> name.endsWith("Impl.java"));
        Arrays.sort(files);
        // The fixed count of 162 makes the test fail when a bean class is added or removed.
        assertEquals(162, files.length);
        List<String> failed = new ArrayList<>();
        for (String file : files) {
            // For example, ProfileImpl.java gives Profile.
            String object = file.substring(0, file.length() - "Impl.java".length());
            String name = "every " + object;
            boolean inserted = BeanJobsTest.bean(object, "mainxml", "<" + object + "><row><Name>" + name + "</Name></row></" + object + ">",
                                                 "groupuser", "all").doInsert();
            TemplateTable found = BeanJobsTest.select(BeanJobsTest.bean(object, "searchdata", "Name|=|" + name), "ObjId", "Name");
            // The id stays null unless exactly one row matched, and a null id marks that object as
            // failed.
            String id = found.getRowCount() == 1 ? found.getFieldValue("ObjId", 0) : null;
            QueryEvent remover = BeanJobsTest.bean(object, "parentobjid", id, "groupuser", "all");
            if (!inserted || id == null || !remover.doDelete(new String[0])
                || BeanJobsTest.select(BeanJobsTest.bean(object, "parentobjid", id), "Name").getRowCount() != 0)
                failed.add(object);
        }
        assertEquals(List.of(), failed);
    }
}
