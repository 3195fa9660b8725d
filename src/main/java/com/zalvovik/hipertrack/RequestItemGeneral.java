/*
 * Holds one task row: its id, code and description, optional information-only and footer text, and
 * a list of DetailInfo entries. Both constructors start the list empty. The three-argument form
 * leaves the information-only and footer fields null. getProductList returns the live list, so a
 * caller that adds to it changes this item, and setProductList replaces the list reference
 * outright.
 */
package com.zalvovik.hipertrack;

import java.util.ArrayList;

public class RequestItemGeneral {
    private String task_id;
    private String  task_code, task_desc;
    private String  iusr_information_only, task_footer_text;
    /**
     * Never null after construction unless setProductList is passed null.
     */
    private ArrayList<DetailInfo> productList;

    public RequestItemGeneral(String id, String code, String desc){
        this.productList = new ArrayList<DetailInfo>();
        this.task_id = id;
        this.task_code = code;
        this.task_desc = desc;
    }

    /**
     * Same as the three-argument constructor, plus the two optional text fields.
     */
    public RequestItemGeneral(String id, String code, String desc, String iusr_information_only, String task_footer_text){
        this.productList = new ArrayList<DetailInfo>();
        this.task_id = id;
        this.task_code = code;
        this.task_desc = desc;
        this.iusr_information_only = iusr_information_only;
        this.task_footer_text = task_footer_text;
    }

    public String getIusr_information_only() {
        return iusr_information_only;
    }

    public void setIusr_information_only(String iusr_information_only) {
        this.iusr_information_only = iusr_information_only;
    }

    public String getTask_footer_text() {
        return task_footer_text;
    }

    public void setTask_footer_text(String task_footer_text) {
        this.task_footer_text = task_footer_text;
    }

    public ArrayList<DetailInfo> getProductList() {
        return productList;
    }

    public void setProductList(ArrayList<DetailInfo> productList) {
        this.productList = productList;
    }

    public String getTaskCode() {
        return task_code;
    }

    public void setTaskCode(String task_code) {
        this.task_code = task_code;
    }

    public String getTaskID() {
        return task_id;
    }

    public void setTaskID(String task_id) {
        this.task_id = task_id;
    }

    public String getTaskDesc() {
        return task_desc;
    }

    public void setTaskDesc(String task_desc) {
        this.task_desc = task_desc;
    }

}
