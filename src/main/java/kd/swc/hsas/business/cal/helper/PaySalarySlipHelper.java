package kd.swc.hsas.business.cal.helper;

import kd.swc.hsas.common.enums.PayStateEnum;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.util.Map;
import java.util.HashMap;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.bos.form.IFormView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * PaySalarySlipHelper
 */
public class PaySalarySlipHelper {
    /** A chosen salary view fills the caption and remark from the view, or clears them. */
    public static void setSalaryViewValue(IFormView view, IDataModel model, DynamicObject salaryView) {
        model.setValue("caption", salaryView == null ? null : salaryView.getString("caption"));
        model.setValue("remark", salaryView == null ? null : salaryView.getString("remark"));
        model.setValue("isshowpayflow", salaryView != null && salaryView.getBoolean("isshowpayflow"));
    }

    /** A new view needs the salary view and the caption; the first empty one is named in a tip. */
    public static boolean checkValue(IDataModel model, IFormView view) {
        if (model.getValue("salaryview") == null) {
            view.showTipNotification(ResManager.loadKDString("请填写“工资条视图”。", "PaySalarySlipHelper_2", "swc-hsas-business"));
            return false;
        }
        Object caption = model.getValue("caption");
        if (caption == null || caption.toString().trim().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请填写“工资条标题”。", "PaySalarySlipHelper_3", "swc-hsas-business"));
            return false;
        }
        return true;
    }

    /** Records the re-release of a paid record's payslip (hsas_salarysliprelease). */
    public static void saveSalarySlipReleaseRecord(IDataModel model) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("hsas_salarysliprelease");
        Object view = model.getValue("salaryview");
        DynamicObject salaryView = view instanceof DynamicObject ? (DynamicObject) view : null;
        record.set("caltasklist", model.getValue("caltasklist"));
        record.set("useview", model.getValue("useview"));
        record.set("salaryview", salaryView == null ? null : salaryView.getPkValue());
        record.set("caption", model.getValue("caption"));
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new java.util.Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /** Hands the choice back for the second confirmation and closes the dialog. */
    public static void showOperationConfirm(IFormView view, IDataModel model, String useView) {
        String payState = view.getFormShowParameter().getCustomParam("paystate");
        String content = PayStateEnum.PAID.getCode().equals(payState)
            ? ResManager.loadKDString("所选数据已发放，重发工资条后员工将收到新的工资条。", "PaySalarySlipHelper_4", "swc-hsas-business") : "";
        Map<String, Object> returnData = new HashMap<>(8);
        returnData.put("isOk", true);
        returnData.put("content", content);
        returnData.put("useview", useView);
        returnData.put("calSalarySlipView", getCalSalarySlipViewDTO(model.getDataEntity()));
        view.getPageCache().put("isClose", "1");
        view.returnDataToParent(returnData);
        view.close();
    }

    /** The release's view choice from the dialog's data. */
    public static CalSalarySlipViewDTO getCalSalarySlipViewDTO(DynamicObject dialog) {
        CalSalarySlipViewDTO dto = new CalSalarySlipViewDTO();
        Object view = dialog.get("salaryview");
        DynamicObject salaryView = view instanceof DynamicObject ? (DynamicObject) view : null;
        dto.setSalaryViewId(salaryView == null ? null : (Long) salaryView.getPkValue());
        dto.setCaption(dialog.getString("caption"));
        dto.setRemark(dialog.getString("remark"));
        dto.setShowPayFlow(dialog.getBoolean("isshowpayflow"));
        dto.setEncryptLevel(dialog.getString("encryptlevel"));
        dto.setEncryptType(dialog.getString("encrypttype"));
        return dto;
    }
}
