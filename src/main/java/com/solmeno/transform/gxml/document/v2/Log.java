/*
 * JAXB mapping of a log element that collects its warning children as WarningLog entries in a list
 * that starts empty.
 */
package com.solmeno.transform.gxml.document.v2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="log")
@XmlAccessorType(XmlAccessType.FIELD)
public class Log {

    /**
     * Each warning element becomes one WarningLog, in document order.
     */
    @XmlElement(name="warning")
    protected List<WarningLog> warnings = new ArrayList<WarningLog>();

    public List<WarningLog> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<WarningLog> warnings) {
        this.warnings = warnings;
    }


}
