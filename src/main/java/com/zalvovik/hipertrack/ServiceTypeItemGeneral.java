/*
 * Holds one service type's ID, code, name and description plus a list of DetailInfo entries, which
 * ServiceTypeAdapter reads to build each row. The adapter treats an empty ID as its "no services"
 * placeholder row.
 */
package com.zalvovik.hipertrack;

import java.util.ArrayList;

public class ServiceTypeItemGeneral {
	private String service_type_code;
	private String service_type_id;
	private String service_type_desc;
	private String service_type_name;
	/**
	 * Starts as an empty list, so it is non-null until setProductList is given null.
	 */
	private ArrayList<DetailInfo> productList = new ArrayList<DetailInfo>();

	public ArrayList<DetailInfo> getProductList() {
		return productList;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to that list show through.
	 */
	public void setProductList(ArrayList<DetailInfo> productList) {
		this.productList = productList;
	}

	/**
	 * Leaves the name null, so ServiceTypeAdapter.getView shows an empty title for this row.
	 */
	public ServiceTypeItemGeneral(String _service_type_id,
                                  String _service_type_code, String _service_type_desc) {
		this.service_type_id = _service_type_id;
		this.service_type_code = _service_type_code;
		this.service_type_desc = _service_type_desc;
	}

	/**
	 * Takes its arguments in the order ID, code, name, description; the name comes before the
	 * description.
	 */
	public ServiceTypeItemGeneral(String _service_type_id,
                                  String _service_type_code,
                                  String _service_type_name,
                                  String _service_type_desc) {
		this.service_type_id = _service_type_id;
		this.service_type_code = _service_type_code;
		this.service_type_desc = _service_type_desc;
		this.service_type_name = _service_type_name;
	}

	public String getServiceTypeCode() {
		return service_type_code;
	}

	public void setServiceTypeCode(String code) {
		this.service_type_code = code;
	}

	public String getServiceTypeID() {
		return service_type_id;
	}

	public void setServiceTypeID(String id) {
		this.service_type_id = id;
	}

	public String getServiceTypeDesc() {
		return service_type_desc;
	}

	public void setServiceTypeDesc(String desc) {
		this.service_type_desc = desc;
	}

	public String getServiceTypeName() {
		return service_type_name;
	}

	public void setServiceTypeName(String name) {
		this.service_type_name = name;
	}
}
