package kd.swc.hsas.opplugin.file;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Status operations of salary files (hsas_salaryfile): "audit" makes a draft file (A) effective (C), or lapsed
 * (D) when its end date is already past; "saveafteraudit" saves a changed effective file with the
 * status its end date gives (lapsed once the date has come, effective again when it is moved on); "unable" sets the end date chosen by the user (option
 * "newBrled") on an effective file (C) and lapses it when that date has come; "donothing_delete" deletes draft files only.
 */
public class SalaryFileStatusOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileStatusOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        Date now = new Date();
        for (DynamicObject data : e.getDataEntities()) {
            DynamicObject stored = helper.queryOne(data.getPkValue());
            if (stored == null) {
                continue;
            }
            // The operation's own data (the form's data when run from a card) carries the change.
            DynamicObject file = data.containsProperty("status") ? data : stored;
            switch (e.getOperationKey()) {
                case "audit":
                    if (!"A".equals(stored.getString("status"))) {
                        refuse(file, ResManager.loadKDString(": 只有待生效的档案才能生效。", "SalaryFileStatusOp_1", "swc-hsas-opplugin"));
                        break;
                    }
                    Date bsled = file.getDate("bsled");
                    file.set("status", bsled != null && !bsled.after(now) ? "D" : "C");
                    helper.updateOne(file);
                    break;
                case "unable":
                    if (!"C".equals(stored.getString("status"))) {
                        refuse(file, "E".equals(stored.getString("status"))
                            ? ResManager.loadKDString(": 已废弃的档案不能失效。", "SalaryFileStatusOp_2", "swc-hsas-opplugin")
                            : ResManager.loadKDString(": 您选择的档案已失效或待生效，如果需要修改失效日期，请到档案中修改。", "SalaryFileStatusOp_3", "swc-hsas-opplugin"));
                        break;
                    }
                    Date newBsled = parse(getOption().getVariableValue("newBrled", ""));
                    file.set("bsled", newBsled);
                    if (newBsled != null && !newBsled.after(now)) {
                        file.set("status", "D");
                    }
                    helper.updateOne(file);
                    break;
                case "saveafteraudit":
                    // an effective or lapsed file is saved with the status its end date gives
                    Date end = file.getDate("bsled");
                    if ("C".equals(file.getString("status")) || "D".equals(file.getString("status"))) {
                        file.set("status", end != null && !end.after(now) ? "D" : "C");
                    }
                    helper.updateOne(file);
                    break;
                case "donothing_delete":
                    if ("A".equals(stored.getString("status"))) {
                        helper.deleteOne(file.getPkValue());
                    } else {
                        refuse(file, ResManager.loadKDString(": 只有待生效的档案才能删除。", "SalaryFileStatusOp_0", "swc-hsas-opplugin"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void refuse(DynamicObject file, String message) {
        getOperationResult().addErrorInfo(new OperateErrorInfo(file.getString("number") + message, file.getPkValue()));
    }

    private static Date parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException ex) {
            LOGGER.error(ex);
            return null;
        }
    }
}
