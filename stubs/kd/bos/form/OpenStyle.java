// Stand-in for the host platform's way a form opens: how it shows (modal, new tab...), the target container and an inline style.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
    private ShowType showType = ShowType.Default;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    private kd.bos.form.StyleCss inlineStyleCss;

    public void setInlineStyleCss(kd.bos.form.StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public kd.bos.form.StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

}
