/*
 * Lists the kinds of field a business number can be built from, each carrying a label string that
 * getFieldType returns.
 */
package com.evletix.fsc.common.constant;

public enum BusinessNoFieldType {
    YEAR("Year"),
    SEQUENCENO("SequenceNo"),
    OTHERTYPE("OtherType"),
    BUSINESSNO("BusinessNo"),
    GROUPNO("GroupNo");

    private String fieldType;

    BusinessNoFieldType(String fieldType){
        this.fieldType = fieldType;
    }
    
    public String getFieldType() {
        return fieldType;
    }
}
