/*
 * A dialog for editing a display scheme's name and description. After binding, it copies the
 * "name" and "schemedesc" custom parameters into the model and refreshes both controls. Clicking
 * OK first checks the name against the maximum length of its text property, then against the
 * scheme names the parent page cached. It returns both values to the parent and closes only when
 * both checks pass.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DisplaySchemeEditPlugin extends AbstractFormPlugin {

    private static final String     BTN_OK           = "btnok";
    private static final String     KEY_SCHEME_NAME  = "name";
    private static final String     KEY_SCHEME_DESC  = "schemedesc";

    /**
     * Registers listener.
     *
     * @param e The EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is wired, so click handles no other key.
        this.addClickListeners(new String[] {BTN_OK});
    }
    
    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        Object schemename = params.get(KEY_SCHEME_NAME);
        Object schemedesc = params.get(KEY_SCHEME_DESC);
        IDataModel model = this.getModel();
        model.setValue(KEY_SCHEME_NAME, schemename);
        model.setValue(KEY_SCHEME_DESC, schemedesc);
        // The refresh is needed because the values are set after binding has already happened.
        this.getView().updateView(KEY_SCHEME_NAME);
        this.getView().updateView(KEY_SCHEME_DESC);
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                // Each failed check shows its own notification and leaves the dialog open, so the
                // user can correct the name.
                if (!checkNameLength()) {
                    return;
                }

                if (!checkNameExists()) {
                    return;
                }

                // Only two entries are stored; the expected size of 16 just presizes the map.
                Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
                IDataModel model = this.getModel();
                returnData.put(KEY_SCHEME_NAME, model.getValue(KEY_SCHEME_NAME));
                returnData.put(KEY_SCHEME_DESC, model.getValue(KEY_SCHEME_DESC));
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
        }
    }
    
    /**
     * @return 名称长度未超出最大长度返回true; 否则返回false
     */
    private boolean checkNameLength() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String currName = dataEntity.getString("name");
        // 检查名称长度是否超出最大长度
        TextEdit nameControl = (TextEdit)this.getView().getControl("name");
        TextProp prop = (TextProp)nameControl.getProperty();
        // Only the maximum is enforced, and an empty name passes; the minimum appears only in the
        // message text.
        if (StringUtils.isNotEmpty(currName) && currName.length() > prop.getMaxLenth()) {
            String tip = ResManager.loadKDString("方案名称长度必须介于%d和%d之间", "DisplaySchemeEditPlugin_1",
                    "swc-hsas-formplugin", new Object[0]);
            // The localized template takes two %d values, in the order minimum then maximum.
            this.getView().showErrorNotification(String.format(tip, prop.getMinLenth(), prop.getMaxLenth()));
            return false;
        }
        
        return true;
    }
    
    /**
     * 
     * @return 若存在相同名称，返回false; 否则返回true
     */
    private boolean checkNameExists() {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        // A missing id becomes the text "null", so in practice no node is skipped.
        String pkId = String.valueOf(params.get("id"));
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String currName = dataEntity.getString("name");
        
        // 与父列表中的数据进行比较
        IFormView parentView = this.getView().getParentView();
        String schmNodeStr = parentView.getPageCache().get("schmNodes");
        // If the parent cached no node list, no comparison is possible and the name is accepted.
        if (schmNodeStr == null) {
            return true;
        }

        @SuppressWarnings("unchecked")
        List<TreeNode> schmNodes = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(schmNodeStr);

        TreeNode schmNode = null;
        for (int i = 0; i < schmNodes.size(); i++) {
            schmNode = schmNodes.get(i);
            // Skipping the scheme's own node lets an edit keep its unchanged name.
            if (schmNode.getId().equals(pkId)) { // 如果是自己，跳过
                continue;
            }

            // Names are compared exactly and case-sensitively with each node's display text.
            if (schmNode.getText().equals(currName)) {
                this.getView().showTipNotification(ResManager.loadKDString("已存在相同名称的方案，请修改方案名称。",
                        "DisplaySchemeEditPlugin_0", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }
    
}
