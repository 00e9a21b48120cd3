/*
 * Serializable bean with a business class, a level and a premium sum. It has plain getters and
 * setters and a toString that prints all three fields.
 */
package com.evletix.fsc.drools.model;

import java.io.Serializable;

public class Notification implements Serializable {

    private String businessClass;
    private String level;
    /**
     * A boxed Double, so it may be null; toString then prints "null" rather than failing.
     */
    private Double sumPremium;

    public String getBusinessClass() {
        return businessClass;
    }

    public void setBusinessClass(String businessClass) {
        this.businessClass = businessClass;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Double getSumPremium() {
        return sumPremium;
    }

    public void setSumPremium(Double sumPremium) {
        this.sumPremium = sumPremium;
    }

    @Override
    public String toString() {
        return "Notification{" +
                "businessClass='" + businessClass + '\'' +
                ", level='" + level + '\'' +
                ", sumPremium=" + sumPremium +
                '}';
    }
}
