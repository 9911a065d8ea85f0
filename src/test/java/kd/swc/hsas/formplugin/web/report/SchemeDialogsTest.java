/*
 * Checks two dialogs. hsas_confirm returns the clicked option; hsas_salaryrptsharescheme returns
 * its name and description unless the name is too long.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class SchemeDialogsTest {

    @Test
    void confirmDialogReturnsTheChosenOption() {
        String out = String.join("\n", Host.run("{'open': {'formId': 'hsas_confirm', "
            + "'customParams': {'message': 'No scheme yet'}},"
            + " 'steps': [{'click': 'btnimport'}]}"));
        // The message custom parameter is shown in the dialog.
        assertTrue(out.contains("No scheme yet"), out);
        assertTrue(out.contains("returnDataToParent {option=import}"), out);
    }

    @Test
    void nameDialogReturnsNameAndDescriptionButRefusesATooLongName() {
        // dialog stops inside the steps list; each run appends its steps and the closing brackets.
        String dialog = "{'open': {'formId': 'hsas_salaryrptsharescheme', 'parentFormId': 'hsas_salaryrptdisplayschm',"
            + " 'customParams': {'name': 'Mine', 'schemedesc': 'May'}},"
            + " 'steps': [";
        String out = String.join("\n", Host.run(dialog + "{'click': 'btnok'}]}"));
        assertTrue(out.contains("returnDataToParent {schemedesc=May, name=Mine}"), out);
        // 256 characters is one above the 255 limit in the message, so the name is refused and
        // nothing returns.
        out = String.join("\n", Host.run(dialog + "{'setValue': 'name', 'value': '" + "x".repeat(256) + "'}, {'click': 'btnok'}]}"));
        assertTrue(out.contains("方案名称长度必须介于0和255之间"), out);
        assertFalse(out.contains("returnDataToParent"), out);
    }
}
