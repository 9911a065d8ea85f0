/*
 * Shows a confirmation page before a payroll calculation and starts the calculation on request.
 * afterBindData writes counts passed in the show parameters into an HTML control. The startcal
 * operation calls startCal, which collects the task parameters and the calculation table ids
 * cached on the parent page, runs CalTableCalService.cal, and returns the task id, record id,
 * count and start time to the parent before closing.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 开始计算前的确认页面
 */

public class CalConfirmPlugin  extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CalConfirmPlugin.class);
    private static final String DESCRIPTION = "description";
    private static final String STARTCAL = "startcal";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // All four counts come from the opener as Integer values; String.format prints a missing
        // one as "null".
        Integer totalCount = (Integer) parameter.getCustomParam("totalCount");
        Integer unCalCount = (Integer) parameter.getCustomParam("unCalCount");
        Integer calCount = (Integer) parameter.getCustomParam("calCount");
        Integer salaryItemCount = (Integer) parameter.getCustomParam("salaryItemCount");
        Html html = (Html) this.getView().getControl(DESCRIPTION);
        // 本次计算共选中%s条核算记录，%s条核算记录已审核不能进行计算
        String msg1 = ResManager.loadKDString("本次计算共选中%s条核算记录，%s条核算记录已审核不能进行计算", "CalConfirmPlugin_1", "swc-hsas-formplugin",
                new Object[0]);
        // Selected total first and uncalculable count second, in the order of the placeholders.
        msg1 = String.format(msg1, totalCount, unCalCount);
        // 涉及%s个核算人员，%s个发薪档案，%s个薪酬项目
        String msg2 = ResManager.loadKDString("涉及%s个核算人员，%s个发薪档案，%s个薪酬项目", "CalConfirmPlugin_2", "swc-hsas-formplugin",
                new Object[0]);
        // calCount fills the first two placeholders and salaryItemCount the third.
        msg2 = String.format(msg2, calCount, calCount, salaryItemCount);
        // 可进行计算的共%s条核算记录
        String msg3 = ResManager.loadKDString("可进行计算的共%s条核算记录", "CalConfirmPlugin_4", "swc-hsas-formplugin",
                new Object[0]);
        // The calculable count is wrapped in a blue span before it is placed into its message.
        String numberMsg = "<span style='color:blue'>" + calCount + "</span>";
        msg3 = String.format(msg3, numberMsg);

        // Each message goes in its own indented div with a 14px span, so they render as separate
        // lines.
        String startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px;'>";
        String endDiv = "</span></div>";
        StringBuilder desc = new StringBuilder();
        // Shown in the order selected and blocked, calculable, then persons, files and items,
        // followed by the prompt.
        desc.append(startDiv).append(msg1).append(endDiv);
        desc.append(startDiv).append(msg3).append(endDiv);
        desc.append(startDiv).append(msg2).append(endDiv);
        // 如需继续请点"开始计算"
        desc.append(startDiv)
                .append(ResManager.loadKDString("如需继续请点\"开始计算\"", "CalConfirmPlugin_3", "swc-hsas-formplugin", new Object[0]))
                .append(endDiv);
        html.setConent(desc.toString());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        // The event source is cast to FormOperate to read the operation key; only startcal is
        // acted on.
        FormOperate operate = (FormOperate) arg.getSource();
        if (SWCStringUtils.equals(operate.getOperateKey(), STARTCAL)) {
            this.startCal();
        }
    }

    private void startCal() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        // The table id list is taken from the parent view's cache and removed once the calculation
        // has started, so a failed attempt can be started again.
        SWCPageCache page = new SWCPageCache(this.getView().getParentView());
        // Read through a wrapper around the parent view's cache, so the parent must have stored
        // the list under calTableIdList before opening this page.
        List<Long> calTableIdList = (List<Long>) page.get("calTableIdList", List.class);
        Long calRuleHisId = (Long) parameter.getCustomParam("calRuleHisId");
        Long paySubjectHisId = (Long) parameter.getCustomParam("paySubjectHisId");
        Integer calCount = (Integer) parameter.getCustomParam("calCount");
        String calTaskStartDate = (String) parameter.getCustomParam("startdate");
        String calTaskEndDate = (String) parameter.getCustomParam("enddate");
        Integer salaryItemCount = (Integer) parameter.getCustomParam("salaryItemCount");
        // Passed through to the calculation together with the rule and pay subject ids and the
        // task dates.
        Boolean isHandleProration = (Boolean) parameter.getCustomParam("ishandleproration");


        CalTableCalService calService = new CalTableCalService();
        Date startDate = new Date();

        try {
            Map<String, Object> paramMap = new HashMap<>(8);
            // The same start time is passed to the calculation and returned to the parent, which hands
            // it to the progress dialog as "yyyy-MM-dd HH:mm:ss" text.
            paramMap.put("starttime", startDate);
            paramMap.put("calTaskStartDate", calTaskStartDate);
            paramMap.put("calTaskEndDate", calTaskEndDate);
            paramMap.put("salaryItemCount", salaryItemCount);
            paramMap.put("ishandleproration", isHandleProration);
            paramMap.put("calRuleHisId", calRuleHisId);
            paramMap.put("paySubjectHisId", paySubjectHisId);
            // Returns the id of the calculation record, which is sent back to the parent below.
            Long calRecordId = calService.cal(calTaskId, calTableIdList, paramMap);
            page.remove("calTableIdList");
            // Goes to the parent as the return data; the parent gets the start time as text, not
            // as a Date.
            Map<String, Object> map = new HashMap<>(4);
            map.put("calTaskId", calTaskId);
            map.put("calRecordId", calRecordId);
            map.put("calCount", calCount);
            map.put("starttime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startDate));
            this.getView().returnDataToParent(map);
            this.getView().close();
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

}
