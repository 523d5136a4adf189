package bravevex.android.sdk.webdav.report;

import bravevex.android.sdk.webdav.model.Multistatus;
import bravevex.android.sdk.webdav.util.SardineUtil;

/**
 * Subclasses build the JAXB request body and parse the Multistatus response; toXml serializes
 * whatever toJaxb returns.
 */
public abstract class SardineReport<T> {

    /**
     * 转换成 JAXB 对象。
     *
     * @return JAXB 对象
     */
    public abstract Object toJaxb();

    /**
     * 将此对象转换成 XML。
     *
     * @return XML
     */
    public String toXml() {
        return SardineUtil.toXml(toJaxb());
    }

    /**
     * 根据 Multistatus 对象创建报告对象
     *
     * @param multistatus 状态对象
     * @return 报告对象
     */
    public abstract T fromMultistatus(Multistatus multistatus);

}
