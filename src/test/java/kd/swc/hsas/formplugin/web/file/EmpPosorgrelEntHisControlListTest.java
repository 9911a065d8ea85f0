/*
 * Runs the shared work-experience abandon scenario twice and checks that entry version 51 keeps
 * data status "0" when the file is abandoned ("E"), or when the person's data source "1" matches
 * the salary parameter that locks every entity ('*').
 */
package kd.swc.hsas.formplugin.web.file;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.abandonWorkExperienceVersions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

/** J24: the work-experience history inside a salary file card refuses to abandon for an abandoned file or a locked data source. */
class EmpPosorgrelEntHisControlListTest {
    @Test
    void abandonIsRefusedForAnAbandonedFileOrALockedDataSource() {
        String out = abandonWorkExperienceVersions("E", "0", "[[51, 51]]");
        assertTrue(out.contains("tip: 该档案已废弃，不能操作") && out.contains("operation donothing_abandon cancelled"), out);
        // Checked before the second run, because the store then holds that scenario's state.
        assertEquals("0", Store.byId("hsas_empposorgrelentryhis", 51L).getString("datastatus"), out);

        String locked = abandonWorkExperienceVersions("C", "1", "[[51, 51]]");
        assertTrue(locked.contains("tip: 该人员数据来源为“HR”，薪酬参数不允许在薪酬系统中维护此信息，请到数据来源处维护,此处不能废弃。"), locked);
        assertTrue(locked.contains("operation donothing_abandon cancelled"), locked);
        assertEquals("0", Store.byId("hsas_empposorgrelentryhis", 51L).getString("datastatus"), locked);
    }
}
