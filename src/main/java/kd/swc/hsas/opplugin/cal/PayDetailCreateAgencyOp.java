package kd.swc.hsas.opplugin.cal;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Operation donothing_createagency of hsas_paydetail: puts the unpaid pay details that have no agency bill yet
 * on agency pay bills (hsas_agencypaybill, entry paydetailentry), one bill, or one per pay currency when
 * isSplitCur; the details and their records become CREATEDBILL. The new bill ids go to the app cache of the
 * calling page under "billIdSet".
 */
public class PayDetailCreateAgencyOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean split = Boolean.parseBoolean(getOption().getVariableValue("isSplitCur", "false"));
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject target : e.getDataEntities()) {
            DynamicObject detail = detailHelper.queryOne(target.getPkValue());
            if (detail == null || !PayStateEnum.UNPAY.getCode().equals(detail.getString("paystate"))
                || !AgencyPayStateEnum.NOT_GENERATE.getCode().equals(detail.getString("agencypaystate"))) {
                continue;
            }
            Object currencyKey = split ? detail.getLong("paycurrency.id") : "all";
            DynamicObject bill = bills.computeIfAbsent(currencyKey, k -> {
                DynamicObject newBill = billHelper.generateEmptyDynamicObject();
                newBill.set("billno", String.format("DFD-%05d", billHelper.count(new QFilter[0]) + bills.size() + 1));
                newBill.set("caltask", detail.get("caltask"));
                newBill.set("paycurrency", split ? detail.get("paycurrency") : null);
                newBill.set("totalamount", BigDecimal.ZERO);
                return newBill;
            });
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("paydetailentry");
            DynamicObject entry = entries.addNew();
            entry.set("paydetailid", detail.getLong("id"));
            entry.set("amount", detail.getBigDecimal("amount"));
            bill.set("totalamount", bill.getBigDecimal("totalamount").add(detail.getBigDecimal("amount")));
            detail.set("paystate", PayStateEnum.CREATEDBILL.getCode());
            detail.set("agencypaystate", "1");
            detailHelper.saveOne(detail);
            DynamicObject calTable = calTableHelper.queryOne(detail.getLong("caltableid"));
            if (calTable != null) {
                calTable.set("paystate", PayStateEnum.CREATEDBILL.getCode());
                calTableHelper.saveOne(calTable);
            }
        }
        Set<String> billIds = new HashSet<>();
        for (DynamicObject bill : bills.values()) {
            billIds.add(String.valueOf(billHelper.saveOne(bill)));
        }
        AppCache.get(getOption().getVariableValue("pageid")).put("billIdSet", billIds);
    }
}
