package kd.swc.hsas.opplugin.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * A person's bank cards (hsas_perbankcard). dodelete marks a card deleted (status B; it stays on
 * record). save stores the card; with option ischangemainaccount=true a card saved as main account
 * first demotes the person's other active main account.
 */
public class PerBankCardOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper cards = new SWCDataServiceHelper("hsas_perbankcard");
        for (DynamicObject card : e.getDataEntities()) {
            if ("dodelete".equals(e.getOperationKey())) {
                card.set("status", "B");
            } else if ("true".equals(getOption().getVariableValue("ischangemainaccount", null)) && card.getBoolean("mainaccount")) {
                for (DynamicObject other : cards.query(null, new QFilter[] {new QFilter("person.id", "=", card.getLong("person.id")),
                    new QFilter("mainaccount", "=", 1), new QFilter("status", "=", "A"), new QFilter("id", "!=", card.getPkValue())})) {
                    other.set("mainaccount", Boolean.FALSE);
                    SaveServiceHelper.save(new DynamicObject[] {other});
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {card});
        }
    }
}
