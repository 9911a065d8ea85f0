/*
 * Drives the header of a cost allocation bill: status icons and labels, a QR code, a per-currency
 * amount summary, and which fields and buttons can be used. Before binding, it draws the financing
 * status from the model and the voucher status fetched by bill id. It then shows the barcode and
 * the sums of calamount grouped by calculation currency, building those as runtime labels in the
 * calamountinfo container. After loading, financing status "A" unlocks description, submit and
 * save and locks revoke; any other value does the reverse. Revoke is checked before it runs and
 * followed up after it; a successful revoke and any submit refresh the form.
 */
package kd.swc.hsas.formplugin.web.costallot;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.fs.util.StringUtils;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.swc.hsas.business.costallot.AllotBillHelper;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hsbp.common.util.SWCNumberGenerater;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.MapUtils;

/**
 * 分配单字段控制插件
 *
 */
public class AllotBillFieldControlEdit extends SWCDataBaseEdit {

	/**
	 * 财务状态
	 */
	private static final String FINANCING_STATUS = "financingstatus";

	/**
	 * 财务状态图标
	 */
	private static final String FINANCING_IMG = "financingimg";

	/**
	 * 财务状态LABEL
	 */
	private static final String FINANCING_LBL = "financinglbl";

	/**
	 * 凭证状态图标
	 */
	private static final String ACCOUNT_IMG = "accountimg";

	/**
	 * 凭证状态LABEL
	 */
	private static final String ACCOUNT_LBL = "accountlbl";
	
	/**
	 * 撤销按钮
	 */
	private static final String DELETEVOUCHER = "deletevoucher";
	
	/**
	 * 提交按钮
	 */
	private static final String SUBMITVOUCHER = "submit";
	
	/**
	 * 计算币别对应金额
	 */
	private static final String CALAMOUNTINFO = "calamountinfo";
	
	private static final String DESCRIPTION = "description";
	
	private static final String BAR_SUBMIT = "bar_submit";
	
	private static final String CALAMOUNTLABEL = "calamountlabel";
	
	private static final String CURRENCYFLEXPANE = "currencyFlexPane";

	private static final String BAR_SAVE = "bar_save";
	
	/**
	 * Serves as the "at least one" threshold for collection sizes and for the voucher count.
	 */
	private static final int ARR_ONE = 1;

    @Override
    public void afterLoadData(EventObject e) {
    	// 数据加载完成后根据财务状态设置字段是否可编辑
    	setDescriptionDisable();
    }

	@Override
    public void beforeBindData(EventObject e) {
		// 设置状态图片与状态文本
    	setStatusImgAndLabel();
    	// 设置凭证状态
    	setVouncherStatus();
    	// 设置二维码
    	setBarCode();
    	// 设置计算金额信息
    	setCalInfo();
    }
 
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		// 撤销操作：未提交财务时提示，无凭证时直接更新财务状态
		if (DELETEVOUCHER.equals(opKey)) {
			String financingstatus = getView().getModel().getDataEntity().getString(FINANCING_STATUS);
			// "A" is the not-submitted financing status, matching the label text in setStatusLbl,
			// so revoke is refused and cancelled with an error.
			if ("A".equals(financingstatus)) {
				getView().showErrorNotification(
						ResManager.loadKDString("分配单未提交财务，不能撤销！", "AllotBillFieldControlEdit_0", "swc-hsas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			int vouncherCount = AllotBillHelper.queryVouncherCount(this.getPkId());
			// With no vouchers there is nothing for the revoke operation to delete, so the
			// operation is cancelled and the financing status is updated directly, then refreshed
			// into view. With one or more vouchers the operation proceeds and afterDoOperation
			// updates the status.
			if (vouncherCount < ARR_ONE) {
		    	args.setCancel(true);
		    	AllotBillHelper.updateFinancingStatus(this.getPkId());
		    	getView().invokeOperation("refresh");
		    	getView().showSuccessNotification(ResManager.loadKDString("撤销成功！", "AllotBillFieldControlEdit_1", "swc-hsas-formplugin", new Object[0]));
			}
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 为工具栏tbmain添加点击事件监听
		this.addItemClickListeners("tbmain");
	}
	
	/**
	 * Sums subentry calamount per calculation currency under the key "id-sign", then builds one
	 * label per key and writes the sign plus the grouped amount into it. For example, 1000.50 and
	 * 200 in currency 1 with sign ¥, plus 20 in currency 2 with sign $, give "1-¥" = 1200.50 and
	 * "2-$" = 20. If "2-$" sorts last, the labels read "¥1,200.5 ; " and "$20".
	 */
	private void setCalInfo() {
		Map<String, BigDecimal> calInfoMap = new LinkedHashMap<>();
		DynamicObjectCollection entryentity = (DynamicObjectCollection)this.getModel().getValue("entryentity");
		if (entryentity == null || entryentity.size() < ARR_ONE) {
			return;
		}
		for (DynamicObject entity : entryentity) {
			DataEntityPropertyCollection entityProperties = entity.getDataEntityType().getProperties();
			if (!entityProperties.containsKey("subentryentity")) {
				// This break ends the scan of all entries, not just the current one.
				break;
			}
			DynamicObjectCollection subentryentity = entity.getDynamicObjectCollection("subentryentity");
			if (subentryentity == null || subentryentity.size() < ARR_ONE) {
				continue;
			}
			for (DynamicObject subEntity : subentryentity) {
				DataEntityPropertyCollection subEntityProperties = subEntity.getDataEntityType().getProperties();
				if(!subEntityProperties.containsKey("caltablecurrency") || !subEntityProperties.containsKey("calamount")) {
					// Likewise stops this entry's subentries as soon as the currency or amount
					// property is missing.
					break;
				}
				String calcurrencyId = subEntity.getString("caltablecurrency.id");
				String calcurrencySign = subEntity.getString("caltablecurrency.sign");
				if (StringUtils.isEmpty(calcurrencySign)) {
					// A blank sign becomes a space so the key keeps text after the dash. A key
					// ending in "-" would lose its trailing empty part in split("-"), and reading
					// index 1 later would fail.
					calcurrencySign = " ";
				}
				String amountKey = String.join("-", calcurrencyId,calcurrencySign);
				BigDecimal calamount = calInfoMap.get(amountKey);
				if (calamount == null) {
					calamount = subEntity.getBigDecimal("calamount");
				} else {
					calamount = calamount.add(subEntity.getBigDecimal("calamount"));
				}
				calInfoMap.put(amountKey, calamount);
			}
		}
		if (MapUtils.isNotEmpty(calInfoMap)) {
			// AllotBillHelper reorders the map by value; that order sets both where the labels sit
			// and which entry counts as last below.
			calInfoMap =  AllotBillHelper.sortMapByValue(calInfoMap);
			// 设置自由面板    FlexPanelAp
			FlexPanelAp currencyFlexPane = this.assembleRelatePanelAp();
			// 设置label界面   LabelAp
			for (String currencySign : calInfoMap.keySet()) {
				LabelAp currencyLabel = this.assembleRelatePageLabelAp(currencySign);
				currencyFlexPane.getItems().add(currencyLabel);
			}
			// 展示标签
			this.showFlex(currencyFlexPane);
			// 计算币别对应的金额值
			int i = 0;
			for (Map.Entry<String, BigDecimal> entry : calInfoMap.entrySet()) {
				i++;
				BigDecimal amountAmt = entry.getValue();
				String amountKey = entry.getKey();
				if (amountKey != null) {
					String amountSign = amountKey.split("-")[1];
					BigDecimal currencyAmt = amountAmt.stripTrailingZeros();
					String amountSumStr = "";
					// Only the last entry omits the " ; " separator, so the labels read as one
					// semicolon-joined list.
					if (i == calInfoMap.size()) {
						amountSumStr = amountSign +dealCurrencyAmt(currencyAmt);
					} else {
						amountSumStr = amountSign + dealCurrencyAmt(currencyAmt) + " ; ";
					} 
					this.setLabelValue(amountKey, amountSumStr);
				} else {
					this.setLabelValue(amountKey, "--");
				}
			}
		}
	}

	/**
	 * 展示币别金额面板
	 *
	 * @param flexPane
	 */
	private void showFlex(FlexPanelAp flexPane) {
		Container calamountinfoContainer = (Container)this.getView().getControl(CALAMOUNTINFO);
		// Copies the generated panel's runtime children into the existing container, indexes them
		// so getControl can find them by key, and pushes the panel's metadata to the client under
		// the container's key.
		calamountinfoContainer.getItems().addAll(((Container) flexPane.buildRuntimeControl()).getItems());
		// 重新生产索引与界面
		this.getView().createControlIndex(calamountinfoContainer.getItems());
		this.getView().updateControlMetadata(CALAMOUNTINFO, flexPane.createControl());
	}

	/**
	 * 设置label
	 *
	 * @param val
	 */
     private void setLabelValue(String currency, String val) {
		// The key is "calamountlabel" plus the full "id-sign" map key, the same key
		// assembleRelatePageLabelAp gave the label.
		Label calCurLabel = (Label) this.getView().getControl(CALAMOUNTLABEL + currency);
		calCurLabel.setText(val);
	}

	/**
	 * 构建自由面板容器
	 *
	 * @return FlexPanelAp
	 */
	private FlexPanelAp assembleRelatePanelAp() {
		final FlexPanelAp relatePanelAp = new FlexPanelAp();
		relatePanelAp.setKey(CURRENCYFLEXPANE);
		// A wrapping row layout lets many currency labels flow onto further lines.
		relatePanelAp.setWrap(true);
		// 从左至右排列
		relatePanelAp.setDirection("row");
		relatePanelAp.setAlignContent("flex-start");
		relatePanelAp.setAlignItems("flex-end");
		relatePanelAp.setJustifyContent("center");
		return relatePanelAp;
	}

	/**
	 * 构建label元数据
	 *
	 * @param currency
	 * @return LabelAp
	 */
	private LabelAp assembleRelatePageLabelAp(String currency) {
		LabelAp lblRelatePageAp = new SWCLabelAp.Builder(CALAMOUNTLABEL + currency).setGrow(1).setShrink(1).build();
		// Id and key share one string, so the label is found by either.
		lblRelatePageAp.setId(CALAMOUNTLABEL + currency);
		lblRelatePageAp.setFontSize(14);
		lblRelatePageAp.setClickable(true);
		Style style = lblRelatePageAp.getStyle();
		Margin margin = new Margin();
		style.setMargin(margin);
		// margin单位是px
		margin.setRight("50px");
		margin.setLeft("10px");
		margin.setTop("10px");
		lblRelatePageAp.setStyle(style);
		return lblRelatePageAp;
	}
	
	private String dealCurrencyAmt(BigDecimal currencyAmt) {
		String result = this.kilobitSign(currencyAmt.stripTrailingZeros());
		return result;
	}
	
	/**
	 * 金额添加千位符号
	 *
	 * @param currencyAmt
	 * @return String
	 */
	private String kilobitSign(BigDecimal currencyAmt) {
		if (currencyAmt == null) {
            return "";
        }
		// toPlainString avoids exponent form: stripTrailingZeros turns 1200 into 1.2E+3, which
		// prints as "1200" here.
		String currencyAmtStr = currencyAmt.toPlainString();
		int index = currencyAmtStr.indexOf('.');
		if (index > 0) {
			String decimalPartial = currencyAmtStr.substring(index);
			// Rounding mode 1 is ROUND_DOWN, which drops the fraction. Only the integer part gets
			// separators, and the original fraction text is appended, so 1234567.25 gives
			// "1,234,567" plus ".25".
			return formatCurrencyAmt(currencyAmt.setScale(0, 1)) + decimalPartial;
		}
		return formatCurrencyAmt(currencyAmt);
	}
	
	/**
	 * 按千位分隔格式化金额
	 *
	 * @param amountVal
	 * @return String
	 */
	private static String formatCurrencyAmt(BigDecimal amountVal) {
        // The ",###" pattern groups digits in threes and prints no decimals; amounts with no
        // decimal point come straight here.
        return new DecimalFormat(",###").format(amountVal);
    }
	
	private void setDescriptionDisable() {
		IDataModel dataModel = this.getModel();
		String financingStatus = (String)dataModel.getValue(FINANCING_STATUS);
		// Any value other than "A", including null, takes the locked branch.
		if ("A".equals(financingStatus)) {
			this.getView().setEnable(Boolean.TRUE, new String[] {DESCRIPTION});
			this.getView().setEnable(Boolean.TRUE, new String[] {BAR_SUBMIT});
			this.getView().setEnable(Boolean.FALSE, new String[] {DELETEVOUCHER});
			this.getView().setEnable(Boolean.TRUE, new String[] {BAR_SAVE});
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[] {DESCRIPTION});
			this.getView().setEnable(Boolean.FALSE, new String[] {BAR_SUBMIT});
			this.getView().setEnable(Boolean.TRUE, new String[] {DELETEVOUCHER});
			this.getView().setEnable(Boolean.FALSE, new String[] {BAR_SAVE});
		}
	}
	
	private void setBarCode() {
		// 取条码，为空时按规则生成
		String barCode = (String)this.getModel().getValue("barcode");
		// A generated number is only shown in the QR control; it is not written back to the
		// model's barcode field.
		if (SWCStringUtils.isEmpty(barCode)) {
			barCode = SWCNumberGenerater.getInstance().generaterNextNumber(new Date(),"FTFP");
		}
		//设置二维码展现
		QRCode qrCode = (QRCode)this.getView().getControl("qrcodeap");
		// The barcode text itself becomes the QR content.
		qrCode.setUrl(barCode);
	}
    
    /**
	 * 设置状态图片与状态文本
	 *
	 */
	private void setStatusImgAndLabel() {
    	IDataModel dataModel = this.getModel();
    	String financingStatus = (String)dataModel.getValue(FINANCING_STATUS);
    	this.setStatusLbl(FINANCING_STATUS, financingStatus, FINANCING_LBL);
    	this.setStatusImg(financingStatus,FINANCING_IMG);
    }
	
	/**
	 * 设置凭证状态
	 *
	 */
    private void setVouncherStatus() {
    	String fid = this.getPkId();
    	List<String> idList = new ArrayList<>();
    	idList.add(fid);
    	Map<String, String> vouncherStatusMap = AllotBillHelper.getVouncherStatus(idList);
    	String vouncherStatus = "";
    	// With no result the status stays empty text. The switch in getVouncherStatus maps that to
    	// its default text, and the branch below gives it the orange icon.
    	if (vouncherStatusMap != null && vouncherStatusMap.size() > 0) {
    		vouncherStatus = vouncherStatusMap.get(fid);
    	}
    	Image statusImg = (Image) this.getControl(ACCOUNT_IMG);
    	LabelAp statusLabel = new SWCLabelAp.Builder(ACCOUNT_LBL).setFontSize(12).build();
		// Only "E", posted, gets the green colour and icon; every other voucher status, A through
		// D included, is shown orange.
		if ("E".equals(vouncherStatus)) {
			statusLabel.setForeColor("#26B175");
			statusImg.setUrl("/icons/pc/other/hr_yrz_24_24.png");
		} else {
			statusLabel.setForeColor("#FC8555");
			statusImg.setUrl("/icons/pc/other/hr_rz_24_24.png");
		}
		// 设置状态文本
		statusLabel.setName(new LocaleString(getVouncherStatus(vouncherStatus)));
		// A fresh label is built and pushed as metadata, replacing the look of the existing
		// accountlbl control.
		getView().updateControlMetadata(statusLabel.getKey(), statusLabel.createControl());
    }
    
	private String getPkId() {
		IDataModel model = this.getView().getModel();
		Long id = (Long)model.getValue("id");
		// Reads the id from the model as a Long and turns it into text for the helper calls.
		return String.valueOf(id);
	}

	private String getBillNo() {
		IDataModel model = this.getView().getModel();
		String billNo = (String) model.getValue("billno");
		return billNo;
	}

    /**
	 * 设置状态文本
	 *
	 * @param statusFieldKey
	 * @param statusValue
	 * @param lblkey
	 */
	private void setStatusLbl(String statusFieldKey, String statusValue, String lblkey) {
		LabelAp statusLabel = new SWCLabelAp.Builder(lblkey).setFontSize(12).build();
		// Values other than A and B leave the label with no name or colour before it is pushed.
		switch (statusValue) {
		// 未提交
		case "A":
			statusLabel.setForeColor("#FC8555");
			// setStatusImgAndLabel passes FINANCING_STATUS, which selects the
			// submitted/not-submitted texts over the posted/unposted ones.
			if (SWCStringUtils.equals(FINANCING_STATUS, statusFieldKey)) {
				statusLabel.setName(new LocaleString(ResManager.loadKDString("未提交", "AllotBillFieldControlEdit_2", "swc-hsas-formplugin", new Object[0])));
			} else {
				statusLabel.setName(new LocaleString(ResManager.loadKDString("未记账", "AllotBillFieldControlEdit_3", "swc-hsas-formplugin", new Object[0])));
			}
			break;
		// 已提交
		case "B":
			statusLabel.setForeColor("#26B175");
			if (SWCStringUtils.equals(FINANCING_STATUS, statusFieldKey)) {
				statusLabel.setName(new LocaleString(ResManager.loadKDString("已提交", "AllotBillFieldControlEdit_4", "swc-hsas-formplugin", new Object[0])));
			} else {
				statusLabel.setName(new LocaleString(ResManager.loadKDString("已记账", "AllotBillFieldControlEdit_5", "swc-hsas-formplugin", new Object[0])));
			}
			break;
		default:
			break;
		}
		getView().updateControlMetadata(statusLabel.getKey(), statusLabel.createControl());
	}

	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
        // 删除凭证的处理逻辑
        case DELETEVOUCHER:
        	List<Object> pkIds = operationResult.getSuccessPkIds();
        	// The financing status is updated and the form refreshed only when the platform
        	// reports at least one successfully processed id; a failed revoke changes neither.
        	if (pkIds != null && pkIds.size() > 0) {
        		AllotBillHelper.updateFinancingStatus(this.getPkId());
        		getView().invokeOperation("refresh");
        	}
        	break;
        case SUBMITVOUCHER:
        	// Submit always refreshes, whatever its result, so the bill and its status labels are
        	// reloaded.
        	getView().invokeOperation("refresh");
        	break;
        // 查看明细
        case "donothing_checkallotdetail":
        	String billNo = getBillNo();
        	// Opens the detail list for this bill's number alone.
        	AllotBillHelper.showAllotDetailList(Collections.singletonList(billNo),getView());
        	break;
        default:
        	break;
        }

	}

    /**
     * 设置状态图标
     *
     * @param statusValue
     * @param imgKey
     */
	private void setStatusImg(String statusValue, String imgKey) {
		Image statusImg = (Image) this.getControl(imgKey);
		// Values other than A and B leave the icon unchanged.
		switch (statusValue) {
		// 未提交
		case "A":
			statusImg.setUrl("/icons/pc/other/hr_rz_24_24.png");
			break;
		// 已提交
		case "B":
			statusImg.setUrl("/icons/pc/other/hr_yrz_24_24.png");
			break;
		default:
			break;
		}
	}
    
    /**
	 * 获取凭证状态
	 *
	 * @param vouncherStatus
	 * @return String
	 */
	private String getVouncherStatus(String vouncherStatus) {
		// Maps voucher status codes to display text. Anything outside A to E, including the empty
		// string from setVouncherStatus, reads as not generated.
		switch (vouncherStatus) {
		case "A":
			vouncherStatus = ResManager.loadKDString("暂存", "AllotBillFieldControlEdit_6", "swc-hsas-formplugin", new Object[0]);
			break;
		case "B":
			vouncherStatus = ResManager.loadKDString("已提交", "AllotBillFieldControlEdit_4", "swc-hsas-formplugin", new Object[0]);
			break;
		case "C":
			vouncherStatus = ResManager.loadKDString("已审核", "AllotBillFieldControlEdit_7", "swc-hsas-formplugin", new Object[0]);
			break;
		case "D":
			vouncherStatus = ResManager.loadKDString("已废弃", "AllotBillFieldControlEdit_8", "swc-hsas-formplugin", new Object[0]);
			break;
		case "E":
			vouncherStatus = ResManager.loadKDString("已过账", "AllotBillFieldControlEdit_9", "swc-hsas-formplugin", new Object[0]);
			break;
		default:
			vouncherStatus = ResManager.loadKDString("未生成", "AllotBillFieldControlEdit_10", "swc-hsas-formplugin", new Object[0]);
			break;
		}
		return vouncherStatus;
	}

}
