/*
 * Shows the outcome of one calculation record: the embedded list is limited to that record's
 * failed rows, and an HTML panel above it sums up totals and failure counts by stage. The same
 * list filter is applied twice: once into the list's filter parameter before binding, and again
 * through the setFilter callback registered in registerListener, so later list queries keep it.
 * After data loads, counts stored on the record and per-stage counts from CalDetailHelper are
 * merged into two localized lines.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Html;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalDetailHelper;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class CalDetailEdit extends SWCDataBaseEdit implements SetFilterListener{

    private static final String CALDETAILLIST = "caldetaillist";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener must be registered here so that setFilter is called whenever the list
        // builds its query.
        BillList billlistap = this.getView().getControl(CALDETAILLIST);
        billlistap.addSetFilterListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        BillList billlistap = this.getView().getControl(CALDETAILLIST);
        Long recordId = (Long) this.getModel().getValue("id");
        // Matches list rows whose record field is the current entity's id and whose calstatus
        // equals the FAIL code; setFilter at the end repeats this exact filter.
        QFilter qFilter = new QFilter("record", "=", recordId);
        qFilter.and(new QFilter("calstatus", "=", CalStatusEnum.FAIL.getCode()));
        billlistap.getFilterParameter().getQFilters().add(qFilter);

    }

    @Override
    public void afterLoadData(EventObject e) {
        this.showCalReportDetail();
    }

    private void showCalReportDetail() {
        IDataModel model = this.getModel();
        DynamicObject obj = model.getDataEntity();
        CalDetailHelper helper = new CalDetailHelper();
        // Per-stage failure counts keyed by the strings "1" to "4"; a missing key is shown as 0
        // below.
        Map<String, Integer> rsMap = helper.queryCalDetail(obj.getLong("id"));

        Html html = this.getView().getControl("htmlap");

        // Loaded with no arguments so the {0} to {4} placeholders survive until
        // MessageFormat.format; {0} and {4} receive the opening and closing markup.
        String msg1 = ResManager.loadKDString("{0}，共计算：{1}条核算记录，成功：{2}条 ，失败：{3}条{4}","CalDetailEdit_0","swc-hsas-formplugin",new Object[] {});

        // The task number and name are HTML-escaped, while the div and span opened here stay open
        // until tailStr closes them.
        String headStr1 = new StringBuffer( "<div><span style='font-size:12px;'>" ).append(StringEscapeUtils.escapeHtml4(String.valueOf(obj.get("caltask.number")))).append( StringEscapeUtils.escapeHtml4(String.valueOf(obj.get("caltask.name"))) ).toString();
        // A null count on the record is shown as the literal 0, so the summary never prints
        // "null".
        String totalStr = new StringBuffer( "<span style = 'color:#007fff'>" ).append(obj.get("totalcount")==null?"0":obj.get("totalcount")).append( "</span>" ).toString();
        String suiccessStr = new StringBuffer( "<span style = 'color:#00bf00'>" ).append(obj.get("sucesscount")==null?"0":obj.get("sucesscount")).append( "</span>" ).toString();
        String failStr = new StringBuffer( "<span style = 'color:#ff0000'>" ).append(obj.get("failcount")==null?"0":obj.get("failcount")).append( "</span>" ).toString();
        String tailStr = "</span></div>";
        String headStr2 ="<div style='margin-top:10px;margin-bottom:10px;'> <span style='font-size:12px;'>";

        String msg2 = ResManager.loadKDString("{0}其中解析失败：{1}条，取数失败：{2}条，计算失败：{3}条，保存失败：{4}条","CalDetailEdit_1","swc-hsas-formplugin",new Object[] {});
        // The four stage spans fill the parse, fetch, calculation and save slots of msg2 in that
        // order; for example, a map holding only "1"=2 shows 2, 0, 0, 0.
        String parseFailStr = new StringBuffer( "<span style = 'color:#ff0000'>" ).append(rsMap.get("1") == null?"0":rsMap.get("1")).append( "</span>" ).toString();
        String fetchDataFailStr =new StringBuffer( "<span style = 'color:#ff0000'>" ).append(rsMap.get("2") == null?"0":rsMap.get("2")).append( "</span>" ).toString();
        String calFailStr = new StringBuffer( "<span style = 'color:#ff0000'>" ).append(rsMap.get("3") == null?"0":rsMap.get("3")).append( "</span>" ).toString();
        String saveFailStr = new StringBuffer( "<span style = 'color:#ff0000'>" ).append(rsMap.get("4") == null?"0":rsMap.get("4")).append( "</span>" ).toString();


        // The HTML goes in as arguments rather than as part of the pattern, so MessageFormat's
        // quote handling never touches the single-quoted style attributes. Because every argument
        // is already a String, no number formatting is applied.
        String str1 = MessageFormat.format(msg1, headStr1, totalStr, suiccessStr, failStr, tailStr);
        String str2 = MessageFormat.format(msg2, headStr2, parseFailStr, fetchDataFailStr, calFailStr, saveFailStr);
        StringBuilder desc = new StringBuilder();
        desc.append(str1);
        desc.append(str2);
        html.setConent(desc.toString());
    }

    @Override
    public void setFilter(SetFilterEvent args) {
        Long recordId = (Long) this.getModel().getValue("id");
        QFilter qFilter = new QFilter("record", "=", recordId);
        qFilter.and(new QFilter("calstatus", "=", CalStatusEnum.FAIL.getCode()));
        args.getQFilters().add(qFilter);
    }
}
