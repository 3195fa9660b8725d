package com.zalvovik.hipertrack;

/**
 * One detail line of a service type or request item. The items only hold lists of these.
 */
public class DetailInfo {
}
